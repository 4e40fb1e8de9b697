/*
 * Holds a two-byte PIN payload. setData copies received bytes in from offset 0, getPinCode reads
 * them back as a short in native byte order, and getPackage puts the header in front for sending.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessagePin extends BaseMessage{
	private ByteBuffer mData = null;

	public MessagePin(){
		setType(MessageTypes.MESSAGE_PIN);
		setDataLength(2);
		mData = ByteBuffer.allocate(2);
		mData.order(ByteOrder.nativeOrder());
	}
	
	public short getPinCode(){
		return mData.getShort(0);
	}
	
	/**
	 * The reset puts the position at 0, so the relative put writes from the start. More than two
	 * bytes throws BufferOverflowException, and fewer leave the remaining byte unchanged.
	 */
	public void setData(byte[] data){
			((Buffer) mData).flip();
			((Buffer) mData).clear();
			mData.put(data);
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
