/*
 * Sends a string as a short character count at byte 0, followed by each character as a 2-byte
 * value in native byte order, up to MAX_STRING_LENGTH characters.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageString extends BaseMessage{
	
	private ByteBuffer mData = null;
	
	public MessageString() {
		int datalength = 2 + (MAX_STRING_LENGTH * 2);
		setType(MessageTypes.MESSAGE_STRING);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());
	}
	
	public void setString(String string){
		short max_length = 0;
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		char[] charArray = string.toCharArray();
		
		// The count tells the receiver how many characters are valid, since bytes beyond them may
		// remain from a longer earlier string. "Hi", for example, stores 2 at byte 0, 'H' at byte
		// 2 and 'i' at byte 4.
		max_length = charArray.length < MAX_STRING_LENGTH ? (short)charArray.length : MAX_STRING_LENGTH;				
		mData.putShort(0, max_length);
		
		for(int i=0; i<max_length; i++){
			mData.putShort(i * 2 + 2, (short)charArray[i]);
		}		
	}
	
	public ByteBuffer getData(){
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		return mData;
	}
	
	public ByteBuffer getPackage(){
		ByteBuffer packet = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		packet.order(ByteOrder.nativeOrder());
		packet.put(getHeader());
		packet.put(getData());
		((Buffer) packet).flip();
		((Buffer) packet).clear();		
		return packet;
	}	
	
}
