/*
 * Sends a sensor list string as a fixed MAX_STRING_LENGTH-byte payload holding one byte per
 * character. getPackage puts the header in front.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageSensorList extends BaseMessage{
	
	private ByteBuffer mData = null;

	public MessageSensorList(){
		setType(MessageTypes.MESSAGE_SENSOR_LIST);
		setDataLength(MAX_STRING_LENGTH);
		mData = ByteBuffer.allocate(MAX_STRING_LENGTH);
		mData.order(ByteOrder.nativeOrder());
	}
	
	public void setSensorList(String sensorList){
		// Longer strings are cut to MAX_STRING_LENGTH characters. A shorter string leaves the
		// bytes past its end as the constructor or an earlier call left them; "ab", for example,
		// writes only bytes 0 and 1.
		int length = MAX_STRING_LENGTH;
		char[] list = sensorList.toCharArray();
		if(list.length <= length){
			length = list.length;
		}
		
		for(int i=0; i<length; i++){
			// Each character contributes element 1 of the array that Utility.charToByteArray
			// returns.
			mData.put(i, Utility.charToByteArray(list[i])[1]);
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
