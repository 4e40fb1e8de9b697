/*
 * Batches complete motion packets of one kind, accelerometer or combined, into one buffer sized as
 * the per-packet object size times the merge count. The constructor picks the message type and
 * slot size from the MotionType. appendMotion copies each sample's getPackage() bytes into the
 * next slot. The filled buffer itself is returned as the package, with no extra header, and
 * clearMotions zeroes the slots and restarts at slot 0.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMotionListV2 extends BaseMessage{
	
	private MotionType mMotionType = MotionType.MOTION_TYPE_ACC;
	private ByteBuffer mData = null;
	private int mMergeCount = 0;
	private int mIndex = 0;
	
	public MessageMotionListV2(int mergecount, MotionType motionType) {
		mMergeCount = mergecount;
		mMotionType = motionType;
		int datalength = 0;
		
		switch(motionType){
			case MOTION_TYPE_ACC:
				datalength = MessageMotionAcc.getObjectSize() * mergecount;
				setType(MessageTypes.MESSAGE_MOTION_ACC);
				setDataLength(datalength);
				mData = ByteBuffer.allocate(datalength);
				mData.order(ByteOrder.nativeOrder());
				break;
			case MOTION_TYPE_ALL:
				datalength = MessageMotionAll.getObjectSize() * mergecount;
				setType(MessageTypes.MESSAGE_MOTION_ALL);
				setDataLength(datalength);
				mData = ByteBuffer.allocate(datalength);
				mData.order(ByteOrder.nativeOrder());
				break;
				// For any other motion type only a warning is logged: no type, length or buffer is
				// set, so mData stays null.
				default:
					Utility.DebugLog(DEBUG_TAG, String.format("WARNING!! motion type[%s] is not implements.", motionType.name()));
					break;
		}
	}
	
	public boolean appendMotion(Object motion){
		boolean isOK = false;
		
		if(mIndex < mMergeCount){
			try{
				switch(mMotionType){
					case MOTION_TYPE_ACC:						
						// A motion whose class differs from the configured type is not written,
						// yet its slot is still counted below.
						if(motion.getClass().equals(MessageMotionAcc.class)){
							MessageMotionAcc obj = (MessageMotionAcc)motion;			
							((Buffer) mData).position(MessageMotionAcc.getObjectSize() * mIndex);
							mData.put(obj.getPackage());
						}
						break;
					case MOTION_TYPE_ALL:
						if(motion.getClass().equals(MessageMotionAll.class)){
							MessageMotionAll obj = (MessageMotionAll)motion;			
							((Buffer) mData).position(MessageMotionAll.getObjectSize() * mIndex);
							mData.put(obj.getPackage());
						}						
						break;
				}			
			}catch(BufferOverflowException exp){
				// If a packet overflows the buffer, the trace is printed and the slot still counts
				// as used.
				exp.printStackTrace();
			}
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
		mIndex = 0;
	}
	
	public boolean isFullMotion(){
		return mIndex >= mMergeCount;
	}
	
	public int getMergeMotionCount(){
		return mMergeCount;
	}
	
	public MotionType getMergeMotionType(){
		return mMotionType;
	}
	
	public ByteBuffer getData(){		
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		return mData;
	}
	
	/**
	 * No header is added here, because each merged packet already carries its own. The buffer is
	 * reset to position 0 with the limit at capacity.
	 */
	public ByteBuffer getPackage(){
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		return mData;
	}	
	
}
