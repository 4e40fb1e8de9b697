/*
 * Stores a one-byte sensitivity value received through setData, keeping only the first byte of the
 * input.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageSensitivity extends BaseMessage{

	private ByteBuffer mData = null;
	
	public MessageSensitivity() {
		setType(MessageTypes.MESSAGE_SENSITIVITY);
		setDataLength(1);
		mData = ByteBuffer.allocate(1);
		mData.order(ByteOrder.nativeOrder());
	}
	
	public void setData(byte[] data){
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		mData.put(data[0]);
	}
	
	public int getSensitivity(){
		// The byte is sign-extended, so stored values 128 to 255 read back as -128 to -1.
		return mData.get(0);
	}	

}
