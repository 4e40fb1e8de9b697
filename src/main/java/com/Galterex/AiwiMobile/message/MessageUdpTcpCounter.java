/*
 * Carries a single int counter as a four-byte native-order payload. setCounter writes the counter
 * at offset 0, and getData hands back the buffer rewound for reading.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageUdpTcpCounter extends BaseMessage {

	private ByteBuffer mData = null;

	/** Constructor
	 * 
	 * 
	 */
	public MessageUdpTcpCounter() {
    	setType(MessageTypes.MESSAGE_UDPTCPCOUNTER);
    	setDataLength(4);
    	mData = ByteBuffer.allocate(getDataLength());
    	mData.order(ByteOrder.nativeOrder());
	}

	/** 设置计数器
	 * @param count 计数器
	 * 
	 */
	public void setCounter(int count) {
		// The absolute put leaves position 0, so repeated calls overwrite the same four bytes.
		mData.putInt(0, count);
	}

	/**
	 * The flip and clear give position 0 and limit 4.
	 */
	@Override
	public ByteBuffer getData() {
    	((Buffer) mData).flip();
    	((Buffer) mData).clear();
    	return mData;
	}
}
