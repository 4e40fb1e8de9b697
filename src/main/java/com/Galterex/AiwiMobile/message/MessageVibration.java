/*
 * Holds a one-byte vibration level. setData copies the level from a raw message, and getNumber
 * reads it back.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageVibration extends BaseMessage {

	private ByteBuffer mData = null;

	/** Constructor
	 * 
	 * 
	 */
	public MessageVibration() {
    	setType(MessageTypes.MESSAGE_VIBRATION);
    	setDataLength(1);
    	mData = ByteBuffer.allocate(getDataLength());
    	mData.order(ByteOrder.nativeOrder());
	}

	/** 获取震动等级
	 * @return 震动等级
	 * 
	 */
	public int getNumber() {
		// The byte is sign-extended, so stored values 128–255 come back negative.
		return mData.get(0);
	}
	
	/** 设置消息包的原始数据
	 * @param data 原始数据包
	 * 
	 */
	@Override
	public void setData(byte[] data) {
		// Only data[0] is used. An empty array throws ArrayIndexOutOfBoundsException.
		mData.put(0, data[0]);
	}
}
