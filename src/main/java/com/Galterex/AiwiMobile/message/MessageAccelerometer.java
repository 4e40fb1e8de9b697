/*
 * Carries three accelerometer doubles as a 24-byte native-order payload after the common header.
 * setAccelerometerData fills the payload for sending and setData fills it from received bytes.
 * getPackage joins header and payload into one 41-byte buffer.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageAccelerometer extends BaseMessage {
	private ByteBuffer mData;

	public MessageAccelerometer() {
		int dataLength = 24; // 3 double data

		setType(MessageTypes.MESSAGE_ACCELEROMETER);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public void setAccelerometerData(double x, double y, double z) {
		// Rewinding first lets repeated calls overwrite the same 24 bytes instead of overflowing.
		mData.position(0);
		mData.putDouble(x);
		mData.putDouble(y);
		mData.putDouble(z);
	}

	@Override
	public void setData(byte[] data) {
		mData.flip();
		mData.clear();

		// x, y and z come from byte offsets 0, 8 and 16 of data.
		mData.putDouble(Utility.byteArrayToDouble(data, 0, 8));
		mData.putDouble(Utility.byteArrayToDouble(data, 8, 8));
		mData.putDouble(Utility.byteArrayToDouble(data, 16, 8));
	}

	@Override
	public ByteBuffer getData() {
		mData.flip();
		mData.clear();
		return mData;
	}

	public ByteBuffer getPackage() {
		// 17 + 24 = 41 bytes. getHeader and getData rewind their buffers so that each put copies
		// all of it, and the final flip and clear rewind package_ for the caller.
		ByteBuffer package_ = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		package_.order(ByteOrder.nativeOrder());
		package_.put(this.getHeader());
		package_.put(this.getData());
		package_.flip();
		package_.clear();

		return package_;
	}
}
