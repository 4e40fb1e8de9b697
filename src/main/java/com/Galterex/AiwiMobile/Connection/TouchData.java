/*
 * Holds one touch in an 18-byte native-order buffer: an int touch id at 0, a double timestamp at
 * 4, x and y shorts at 12 and 14, a phase ordinal byte at 16 and a tap count byte at 17. The begin
 * timestamp and the sent flag live in fields outside the buffer, so getData does not carry them.
 * The copy constructor rebuilds each buffer field through the getters and copies the begin
 * timestamp, while the sent flag starts again as false.
 */
package com.Galterex.AiwiMobile.Connection;

import android.graphics.Point;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TouchData
{
	public enum TouchPhase {
		TOUCH_BEGIN,
		TOUCH_MOVE,
		TOUCH_NONE,
		TOUCH_END
	}
	
	private ByteBuffer mData;
	private double mTouchBeginTimestamp;	
	private boolean mIsHasBeenSendFlag = false;
	
	public TouchData(Integer touchId){		
		mData = ByteBuffer.allocate(getObjectSize());
		mData.order(ByteOrder.nativeOrder());	
		mData.putInt(0, touchId);
		// Tap count starts at 1; the phase byte stays 0, which getTouchPhase reads as TOUCH_BEGIN.
		mData.put(17, (byte)1);
	}
	
	public TouchData(TouchData touch){
		this(touch.getTouchId());
		mData.putDouble(4, touch.getTimestamp());
		mData.putShort(12,(short)touch.getTouchPoint().x);
		mData.putShort(14,(short)touch.getTouchPoint().y);
		mData.put(16,(byte)touch.getTouchPhase().ordinal());
		mData.put(17,(byte)touch.getTapCount());
		
		mTouchBeginTimestamp = touch.getTouchBeginTimeStamp();
	}
	
	public static int getObjectSize(){
		return 18;
	}
	
	public int getTouchId(){
		return mData.getInt(0);
	}
	
	/**
	 * Set the timestamp at which the touch began
	 */
	public void setTouchBeginTimeStamp(double timestamp){		
		mTouchBeginTimestamp = timestamp;
	}
	
	public double getTouchBeginTimeStamp(){
		return mTouchBeginTimestamp;
	}
	
	public void setTimestamp(double timestamp){
		mData.putDouble(4, timestamp);
	}
	
	public double getTimestamp(){
		return mData.getDouble(4);
	}
	
	public void setTouchPoint(Point p){
		mData.flip();
		mData.clear();
		mData.putShort(12,(short)p.x);
		mData.putShort(14,(short)p.y);
	}
	
	public Point getTouchPoint(){
		Point p = new Point(mData.getShort(12),mData.getShort(14));
		return p;
	}
	
	public void setTouchPhase(TouchPhase phase){
		mData.put(16,(byte)phase.ordinal());
	}
	
	public TouchPhase getTouchPhase(){
		TouchPhase phase = null;
		int currentPhase = mData.get(16);
		
		// The cases follow the enum's declared order, matching the ordinal written by
		// setTouchPhase, so reordering TouchPhase changes what stored bytes mean; any byte outside
		// 0 to 3 gives null.
		switch (currentPhase) {
		case 0:
			phase = TouchPhase.TOUCH_BEGIN;
			break;
		case 1:
			phase = TouchPhase.TOUCH_MOVE;
			break;
		case 2:
			phase = TouchPhase.TOUCH_NONE;
			break;
		case 3:
			phase = TouchPhase.TOUCH_END;
			break;
		default:
			break;
		}
		
		return phase;
	}
	
	/**
	 * Set the number of tap on screen
	 */
	public void setTapCount(int count){	
		// Stores only element 0 of the array from Utility.intToByteArray.
		mData.put(17,Utility.intToByteArray(count,false)[0]);
	}
	
	/**
	 * Get the number of tap on screen
	 * @return The number of time the user taps on screen
	 */
	public int getTapCount(){
		// The byte is sign-extended, so a stored 0xFF reads back as -1.
		return mData.get(17);
	}
	
	public void setIsHasBeenSendFlag(boolean flag){
		mIsHasBeenSendFlag = flag;
	}
	
	public boolean isHasBeenSend(){
		return mIsHasBeenSendFlag;
	}
	
	public ByteBuffer getData(){
		mData.flip();
		mData.clear();
		return mData;
	}
}
