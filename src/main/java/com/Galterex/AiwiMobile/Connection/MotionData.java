/*
 * Packs three doubles x, y and z into a 24-byte native-order buffer at offsets 0, 8 and 16;
 * getData resets position and limit and returns that same buffer.
 */
package com.Galterex.AiwiMobile.Connection;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MotionData {

	private ByteBuffer mData;
	
	public MotionData(){
		mData = ByteBuffer.allocate(getObjectSize());
		mData.order(ByteOrder.nativeOrder());
	}
	
	public static int getObjectSize(){
		return 24;
	}
	
	public void setMotion(double x, double y, double z)
	{
		mData.putDouble(0,x);
		mData.putDouble(8,y);
		mData.putDouble(16,z);	
	}
	
	public ByteBuffer getData()
	{
		mData.flip();
		mData.clear();
		return mData;
	}
}
