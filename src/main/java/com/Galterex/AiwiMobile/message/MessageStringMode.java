/*
 * Holds a one-byte string-mode flag received through setData: any nonzero byte means enabled, and
 * zero means disabled.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageStringMode extends BaseMessage {
	private ByteBuffer mData = null;
	
	public MessageStringMode() {
		setType(MessageTypes.MESSAGE_STRING_MODE);
		setDataLength(1);
		mData = ByteBuffer.allocate(1);
		mData.order(ByteOrder.nativeOrder());
		
	}
	
	public boolean isEnableStringMode(){
		return mData.get(0) != 0;
	}
	
	public void setData(byte[] data){
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		// Only the first input byte is used; an empty array throws ArrayIndexOutOfBoundsException.
		mData.put(data[0]);
	}
}
