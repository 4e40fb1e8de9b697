/*
 * Sends accelerometer readings packed into one byte per axis, a 3-byte payload after the header.
 * setAccelerometer runs each axis through convertAccelerometerToRelativeIndex and stores byte 0 of
 * Utility.intToByteArray's result. getPackage joins header and payload into one 20-byte buffer.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMotionAcc extends BaseMessage {
	private ByteBuffer mData;

	public MessageMotionAcc() {
		int dataLength = 3;

		setType(MessageTypes.MESSAGE_MOTION_ACC);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public static int getObjectSize()
	{
		// header plus three bytes of payload
		return HEADER_LENGTH + 3;
	}

	@Override
	public int getDataLength() {
		// in byte
		return 3;
	}

	public void setAccelerometer(double x, double y, double z) {
		// x goes to offset 0, y to 1 and z to 2, all absolute puts, so the position never moves.
		mData.put(0, Utility.intToByteArray(convertAccelerometerToRelativeIndex(x), false)[0]);
		mData.put(1, Utility.intToByteArray(convertAccelerometerToRelativeIndex(y), false)[0]);
		mData.put(2, Utility.intToByteArray(convertAccelerometerToRelativeIndex(z), false)[0]);
	}

	@Override
	public ByteBuffer getData() {
		mData.flip();
		mData.clear();
		return mData;
	}

	public ByteBuffer getPackage() {
		// 3 + 17 = 20 bytes.
		ByteBuffer package_ = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		package_.order(ByteOrder.nativeOrder());
		package_.put(this.getHeader());
		package_.put(this.getData());
		package_.flip();
		package_.clear();

		return package_;
	}

	private int convertAccelerometerToRelativeIndex(double originalValue) {
		int newValue;

		float maxValue = 2.37f;
		float minValue = -2.37f;
		float maxRelativeValue = 255;
		float minRelativeValue = 0;

		// Values above 2.37 clamp to 255 and values below -2.37 clamp to 0. The range in between
		// is shifted and scaled so that -2.37..2.37 spans 0..255.
		if (originalValue > maxValue) {
			// if the original value is bigger than max value
			newValue = (int) maxRelativeValue;
		} else if (originalValue < minValue) {
			// if the original value is smaller than min value
			newValue = (int) minRelativeValue;
		} else {
			// scale the range -2.37..2.37 onto 0..255
			newValue = (int) ((originalValue - minValue) * 100.0 / 1.858823537826538);
		}
		// The in-range result is truncated. For example, 0.0 gives 237 / 1.8588 ≈ 127.5, so 127,
		// and 1.0 gives 337 / 1.8588 ≈ 181.3, so 181.
		return newValue;
	}
}
