/*
 * Receives a view-removal message carrying a two-byte view id, which setData decodes and getViewId
 * reads back.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageRemoveView extends BaseMessage{

	private ByteBuffer mData = null;
	
	public MessageRemoveView() {
		setType(MessageTypes.MESSAGE_REMOVEVIEW);
		setDataLength(2);
		mData = ByteBuffer.allocate(2);
		mData.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * The short is sign-extended to int, so ids above 32767 come back negative.
	 */
	public int getViewId(){
		return mData.getShort(0);
	}
	
	public void setData(byte[] data){
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		mData.putShort(0, Utility.byteArrayToShort(data, false));		
	}
	
}
