/*
 * Incoming one-byte message whose payload is a merge count, read as a signed byte.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMergeMotion extends BaseMessage {
	private ByteBuffer mData;

	public MessageMergeMotion() {
		int dataLength = 1;

		setType(MessageTypes.MESSAGE_MERGE_MOTION);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public int getMergeCount() {
		return mData.get(0);
	}

	@Override
	public void setData(byte[] data) {
		// byte array maybe less than mData
		mData.flip();
		mData.clear();
		// The absolute put at index 0 uses only data[0] and ignores the buffer position.
		mData.put(0, data[0]);
	}
}
