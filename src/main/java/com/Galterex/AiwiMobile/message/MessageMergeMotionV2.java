/*
 * Incoming two-byte message in which byte 0 is a merge count and byte 1 picks a MotionType by
 * ordinal.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMergeMotionV2 extends BaseMessage {
	private ByteBuffer mData;

	public MessageMergeMotionV2() {
		int dataLength = 2;

		setType(MessageTypes.MESSAGE_MERGE_MOTION_V2);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public int getMergeCount() {
		return mData.get(0);
	}
	
	public MotionType getMergeMotionType() {
		MotionType motionType = null;
		
		MotionType[] mergeMotionTypes = MotionType.values();
		int currentMergeType = mData.get(1);
		
		// 0 gives MOTION_TYPE_ACC and 1 gives MOTION_TYPE_ALL; any other byte, such as 2, leaves
		// null.
		for (int i = 0; i < mergeMotionTypes.length; i++) {
			if (mergeMotionTypes[i].ordinal() == currentMergeType) {
				motionType = mergeMotionTypes[i];
				break;
			}
		}
		
		return motionType;
	}

	@Override
	public void setData(byte[] data) {
		// byte array maybe less than mData
		mData.flip();
		mData.clear();
		// Data shorter than two bytes throws ArrayIndexOutOfBoundsException.
		mData.put(0, data[0]);
		mData.put(1, data[1]);
	}

}
