/*
 * Incoming one-byte message whose payload is a frequency value, which getFrequency reads back as a
 * signed byte.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageFrequency extends BaseMessage {
	private ByteBuffer mData;

	public MessageFrequency() {
		int dataLength = 1;

		setType(MessageTypes.MESSAGE_FREQUENCY);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public int getFrequency() {
		return mData.get(0);
	}

	@Override
	public void setData(byte[] data) {
		// byte array maybe less than mData
		mData.flip();
		mData.clear();
		// Only data[0] is used; empty data throws ArrayIndexOutOfBoundsException.
		mData.put(data[0]);
	}
}
