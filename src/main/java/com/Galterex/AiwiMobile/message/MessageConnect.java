/*
 * Uses a one-byte payload to say whether the PIN was correct, with 1 for yes and 0 for no.
 * setIsPinCorrect writes the byte directly, and setData reduces received bytes to that same 0 or
 * 1.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageConnect extends BaseMessage {

	private ByteBuffer mData;

	public MessageConnect() {
		int dataLength = 1;

		setType(MessageTypes.MESSAGE_CONNECT);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public void setIsPinCorrect(boolean isCorrect) {
		mData.put(0, isCorrect ? (byte) 0x01 : (byte) 0x00);
	}

	public boolean isPinCorrect() {
		// Only exactly 1 counts as correct.
		return mData.get(0) == 0x01;
	}

	@Override
	public void setData(byte[] data) {
		mData.flip();
		mData.clear();
		// Any decoded value other than 1 is stored as 0, so the byte is always 0 or 1.
		mData.put(Utility.byteArrayToIntLE(data) != 1 ? (byte) 0 : (byte) 1);
	}

	@Override
	public ByteBuffer getData() {
		mData.flip();
		mData.clear();
		return mData;
	}

	public ByteBuffer getPackage() {
		ByteBuffer package_ = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		package_.order(ByteOrder.nativeOrder());
		package_.put(this.getHeader());
		package_.put(this.getData());
		package_.flip();
		package_.clear();

		return package_;
	}
}
