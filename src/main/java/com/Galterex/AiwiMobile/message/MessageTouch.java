/*
 * Builds the touch message: a touch-count byte followed by serialized TouchData records.
 * setTouchDataArray copies the caller's non-null touches into a fixed array of MAX_TOUCHES slots.
 * getData writes those copies in order until it reaches the first empty slot. The count is stored
 * separately through setTouchCount and is not derived from the array.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.AiwiMobile.Connection.TouchData;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageTouch extends BaseMessage {

	private byte mTouchCount = 0;
	private TouchData[] mTouchDataArray = null;

	/** Constructor
	 * 
	 * 
	 */
	public MessageTouch() {
    	setType(MessageTypes.MESSAGE_TOUCH);
    	// One count byte plus room for MAX_TOUCHES records. When there are fewer touches, the
    	// trailing bytes of the freshly allocated buffer stay zero.
    	setDataLength(1 + TouchData.getObjectSize() * MAX_TOUCHES);
		// Defaults to one touch until setTouchCount is called.
		mTouchCount = 1;
		mTouchDataArray = new TouchData[MAX_TOUCHES];
	}

	/** 设置点击点数目
	 * @param touchCount 点击点数目
	 * 
	 */
	public void setTouchCount(int touchCount) {
		mTouchCount = (byte) touchCount;
	}
	
	/** 设置点击点信息列表
	 * @param touchDataArray 触点列表
	 * 
	 */
	public void setTouchDataArray(TouchData[] touchDataArray) {
		// j advances only on non-null input, so the copies are packed at the front. For example,
		// the input [a, null, b] fills slots 0 and 1. A source longer than MAX_TOUCHES with more
		// non-null entries than slots throws ArrayIndexOutOfBoundsException.
		int j = 0;
		for (int i = 0; i < touchDataArray.length; ++i) {
			if (touchDataArray[i] != null) {
				mTouchDataArray[j] = new TouchData(touchDataArray[i].getTouchId());
				mTouchDataArray[j].setTapCount(touchDataArray[i].getTapCount());
				mTouchDataArray[j].setTimestamp(touchDataArray[i].getTimestamp());
				mTouchDataArray[j].setTouchPhase(touchDataArray[i].getTouchPhase());
				mTouchDataArray[j].setTouchPoint(touchDataArray[i].getTouchPoint());
				++j;
			}
		}
	}
	
	@Override
	public ByteBuffer getData() {
		ByteBuffer data = ByteBuffer.allocate(getDataLength());
		data.put(mTouchCount);
		for (int i = 0; i < MAX_TOUCHES; ++i) {
			// Because the copies are packed, the first null slot marks the end of the touches.
			if (mTouchDataArray[i] == null)
				break;
			// Appends the raw bytes each TouchData produces, one record after another.
			data.put(mTouchDataArray[i].getData().array());
		}

		((Buffer) data).flip();
    	((Buffer) data).clear();
		return data;
	}

	@Override
	public ByteBuffer getPackage() {
		// 17 bytes of header precede the data
		ByteBuffer pack = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		pack.order(ByteOrder.nativeOrder());
		pack.put(getHeader());
		pack.put(getData());
		
		((Buffer) pack).flip();
		((Buffer) pack).clear();
		return pack;	
	}

}
