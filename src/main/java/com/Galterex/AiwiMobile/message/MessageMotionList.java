/*
 * Collects a fixed number of MessageMotion payloads back to back in one buffer and sends them as a
 * single MESSAGE_MOTION packet. appendMotion fills slots in order until mergecount is reached, and
 * isFullMotion reports when the batch is complete. clearMotions zeroes the buffer and starts over
 * from slot 0.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMotionList extends BaseMessage{
	
	private ByteBuffer mData = null;
	private int mMergeCount = 0;
	/**
	 * Holds the next free slot, which is also the number of motions appended since the last clear.
	 */
	private int mIndex = 0;
	
	public MessageMotionList(int mergecount) {
		int datalength = MessageMotion.getObjectSize() * mergecount;
		setType(MessageTypes.MESSAGE_MOTION);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());
		mMergeCount = mergecount;
		mIndex = 0;
	}
	
	public boolean appendMotion(Object motion){
		boolean isOK = false;			
		// Once mergecount motions are stored, further calls return false and change nothing; with
		// mergecount 0 the list is full from the start.
		if(mIndex < mMergeCount){
			MessageMotion obj = (MessageMotion)motion;			
			((Buffer) mData).position(MessageMotion.getObjectSize() * mIndex);
			mData.put(obj.getData());
			mIndex++;
			isOK = true;
		}
		return isOK;
	}
	
	public void clearMotions(){
		int datalength = getDataLength();
		for(int index = 0; index < datalength; index++){
			mData.put(index, (byte)0);
		}
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		// Resetting the index lets appendMotion overwrite from slot 0 again.
		mIndex = 0;
	}
	
	public boolean isFullMotion(){
		return mIndex >= mMergeCount;
	}
	
	public int getMergeMotionCount(){
		return mMergeCount;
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
