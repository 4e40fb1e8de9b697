/*
 * Builds the switch-view message: a three-byte payload holding a short view id at offset 0 and a
 * one-byte success flag at offset 2. Both values are written with absolute puts in native byte
 * order, so the setters can be called in any order. getPackage then places the BaseMessage header
 * and this payload in one buffer.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageSwitchView extends BaseMessage {

	private ByteBuffer mData = null;

	/** Constructor
	 * 
	 * 
	 */
	public MessageSwitchView() {
    	setType(MessageTypes.MESSAGE_SWITCHVIEW);
    	// Two bytes for the view id and one byte for the flag.
    	setDataLength(2 + 1);
    	mData = ByteBuffer.allocate(getDataLength());
    	mData.order(ByteOrder.nativeOrder());
	}

	/** 设置View ID
	 * @param viewId view id
	 * 
	 */
	public void setViewId(short viewId) {
		mData.putShort(0, viewId);
	}

	/** 设置是否切换View成功标志
	 * @param isSwitchViewOk true or false
	 * 
	 */
	public void setIsSwitchViewOk(boolean isSwitchViewOk) {
		// Writes 1 for success and 0 otherwise.
		mData.put(2, (isSwitchViewOk ? (byte) 1 : 0));
	}

	/**
	 * The flip and clear leave position 0 and limit at capacity, so all three bytes are readable.
	 * The setters use absolute puts and never move the position.
	 */
	@Override
	public ByteBuffer getData() {
    	((Buffer) mData).flip();
    	((Buffer) mData).clear();
    	return mData;
	}

	@Override
	public ByteBuffer getPackage() {
		// 17 bytes of header precede the data
		ByteBuffer pack = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		pack.order(ByteOrder.nativeOrder());
		pack.put(getHeader());
		pack.put(getData());
		
		((Buffer) pack).flip();
		((Buffer) pack).clear();
		return pack;	
	}
}
