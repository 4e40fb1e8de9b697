/*
 * Packs accelerometer, gyroscope and raw-heading vectors plus heading fields into one motion
 * message. The setters only store values in MotionData objects and fields. getData and getPackage
 * serialize them in a fixed order: accelerometer, gyroscope, the heading-available byte, magnetic
 * heading and heading accuracy as doubles, then the raw heading. getDataLength is overridden to
 * return getObjectSize, which sizes both buffers and the header's length field.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.AiwiMobile.Connection.MotionData;
import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;

public class MessageMotion extends BaseMessage {
	private MotionData mAccelerometer;
	private MotionData mGyroscope;
	private byte mHeadingAvailable;
	private double mMagneticHeading;
	private double mHeadingAccuracy;
	private MotionData mRawHeading;

	public MessageMotion() {
		setType(MessageTypes.MESSAGE_MOTION);
		// The header's length field is set to getObjectSize(), which is the payload size the
		// receiver reads.
		setDataLength(getObjectSize());
		
		mAccelerometer = new MotionData();
		mGyroscope = new MotionData();
		mHeadingAvailable = 0;
		mMagneticHeading = 0;
		mHeadingAccuracy = 0;
		mRawHeading = new MotionData();
	}

	public static int getObjectSize()
	{
		return HEADER_LENGTH + 3 * MotionData.getObjectSize();
	}

	/**
	 * The payload is getObjectSize() bytes: three vectors plus the 17 bytes of heading flag and
	 * the two heading doubles, as set in the header.
	 */
	@Override
	public int getDataLength() {
		return getObjectSize();
	}

	public void setAccelerometer(double x, double y, double z) {
		mAccelerometer.setMotion(x, y, z);
	}

	public void setGyroscope(double x, double y, double z) {
		mGyroscope.setMotion(x, y, z);
	}

	public void setAccuracy(int accuracy) {
		// The int accuracy is stored as a double and sent as eight bytes.
		mHeadingAccuracy = accuracy;
	}

	public void setRawHeading(double x, double y, double z) {
        // The flag turns to 1 on the first non-zero vector, and nothing in this class resets it to
        // 0.
        if (x != 0 || y != 0 || z != 0)
        {
            mHeadingAvailable = 1;
        }
		mRawHeading.setMotion(x, y, z);
	}

	@Override
	public ByteBuffer getData() {
		// Payload only, with no header, unlike getPackage.
		ByteBuffer package_ = ByteBuffer.allocate(getObjectSize());

		// add payload
		package_.put(mAccelerometer.getData());
		package_.put(mGyroscope.getData());

		package_.put(mHeadingAvailable);
        package_.put(Utility.doubleToByteArray(mMagneticHeading, false));
        package_.put(Utility.doubleToByteArray(mHeadingAccuracy, false));

		package_.put(mRawHeading.getData());

		package_.flip();
		package_.clear();

		return package_;
	}
	
	public ByteBuffer getPackage() {
		ByteBuffer package_ = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		
		//add header
		package_.put(this.getHeader().array());
		
		//add payload
		package_.put(mAccelerometer.getData().array());
		package_.put(mGyroscope.getData().array());
		
		package_.put(mHeadingAvailable);
        package_.put(Utility.doubleToByteArray(mMagneticHeading, false));
        package_.put(Utility.doubleToByteArray(mHeadingAccuracy, false));
		
		package_.put(mRawHeading.getData().array());
		// Leaves position 0 and limit at capacity, so the caller reads the whole
		// header-plus-payload buffer.
		package_.flip();
		package_.clear();
		
		return package_;
	}
}
