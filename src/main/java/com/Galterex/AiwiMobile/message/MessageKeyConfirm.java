/*
 * Incoming message that carries one eight-byte timestamp double, read in native byte order.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageKeyConfirm extends BaseMessage {
	private ByteBuffer mData;

	public MessageKeyConfirm() {
		int dataLength = 8;

		setType(MessageTypes.MESSAGE_KEYCONFIRM);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public double getTimestamp() {
		return mData.getDouble(0);
	}

	@Override
	public void setData(byte[] data) {
		// byte array may be less than mData
		mData.flip();
		mData.clear();
		// More than 8 bytes throws BufferOverflowException, and fewer leave the remaining
		// timestamp bytes unchanged.
		mData.put(data);
	}
}
