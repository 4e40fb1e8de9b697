/*
 * Sends the screen size as an 8-byte payload, with width as an int at byte 0 and height at byte 4
 * in native byte order. getPackage puts the header in front.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageScreenResolution extends BaseMessage{
	
	private ByteBuffer mData = null;

	public MessageScreenResolution(){
		int datalength = 8;
		setType(MessageTypes.MESSAGE_SCREENRESOLUTION);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * Absolute puts leave the position alone, so getData still exposes all 8 bytes.
	 */
	public void setResolution(int width, int height){
		mData.putInt(0, width);
		mData.putInt(4, height);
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
