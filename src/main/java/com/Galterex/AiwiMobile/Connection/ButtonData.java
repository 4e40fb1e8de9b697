/*
 * Packs one button event into a fixed 13-byte buffer in the device's native byte order: an int id
 * at offset 0, an int number at 4, a type ordinal byte at 8, and x and y shorts at 9 and 11. Each
 * setter and getter uses these absolute offsets.
 */
package com.Galterex.AiwiMobile.Connection;

import android.graphics.Point;

import com.Galterex.AiwiMobile.message.BaseMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ButtonData {

	private ByteBuffer mData;
	
	public ButtonData()
	{
		mData = ByteBuffer.allocate(getObjectSize());
		mData.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * get the size of structure
	 */
	public static int getObjectSize(){
		return 13;
	}
	
	public void setButtonId(int id){
		mData.flip();
		mData.clear();
		mData.putInt(0, id);
	}
	
	public int getButtonId(){
		mData.flip();
		mData.clear();
		return mData.getInt(0);
	}
	
	public void setButtonDateNumber(int number)
	{
		mData.flip();
		mData.clear();
		mData.putInt(4, number);
	}
	
	public int getDateNumber()
	{
		mData.flip();
		mData.clear();
		return mData.getInt(4);
	}
	
	public void setButtonType(BaseMessage.ButtonType buttonType)
	{
		mData.flip();
		mData.clear();
		mData.put(8, (byte)buttonType.ordinal());
	}
	
	public BaseMessage.ButtonType getButtonType()
	{
		BaseMessage.ButtonType type = null;
		BaseMessage.ButtonType[] typesArray = BaseMessage.ButtonType.values();
		int currentType = mData.get(8);
		
		for(int i=0;i<typesArray.length;i++){
			if (typesArray[i].ordinal() == currentType) {
				type = typesArray[i];
				break;
			}
		}
		
		return type;
	}
	
	/**
	 * Coordinates are cast to short, so an x of 70000 is stored as 4464.
	 */
	public void setPosition(Point p)
	{
		mData.putShort(9, (short)p.x);
		mData.putShort(11, (short)p.y);
	}
	
	public Point getPosition(){
		Point p = new Point(mData.getShort(9), 
				mData.getShort(11));
		return p;
	}
	
	/**
	 * Copies src from offset 0; more than 13 bytes throws BufferOverflowException.
	 */
	public void initWithByteArray(byte[] src){
		mData.flip();
		mData.clear();
		mData.put(src);
	}
	
	/**
	 * Returns the shared buffer with position 0 and limit 13, so later setters change what a
	 * caller holds.
	 */
	public ByteBuffer getData(){
		mData.flip();
		mData.clear();
		return mData;
	}
}
