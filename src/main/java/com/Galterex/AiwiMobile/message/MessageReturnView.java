/*
 * Parses a returned view description made of a 214-byte info block followed by image bytes.
 * setData copies the view id, date number and image length into its own 214-byte buffer, along
 * with each button's id, date number, type and off and on image lengths. It then writes each image
 * to internal storage through FileManager, using the active activity from MessageManager. Images
 * are read one after another from byte 214: the view image first, then each button's off image,
 * plus an on image for BUTTON_TYPE_TWO only.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.AiwiMobile.Connection.MessageManager;
import com.Galterex.Framework.File.FileManager;
import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageReturnView extends BaseMessage{
	private ByteBuffer mData = null;

	public MessageReturnView(){
		// The layout is view id at 0, date number at 2, view image length at 6, button ids from
		// 10, button date numbers from 58, one-byte button types from 106, off lengths from 118
		// and on lengths from 166.
		int datalength = 2 + 4 + 4 + 48 + 48 + 12 + 48 + 48;	//214
		setType(MessageTypes.MESSAGE_RETURNVIEW);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());
	}
	
	public void setViewId(int viewId){
		mData.putShort(0, (short)viewId);
	}
	
	public int getViewId(){
		return mData.getShort(0);
	}
	
	public void setData(byte[] data){
		MessageManager msgMgr = MessageManager.singleton();
		
		// Input shorter than the info block is ignored, and the stored fields stay as they were.
		if(data == null || data.length < 214){
			return;
		}
		
		short viewId = Utility.byteArrayToShort(data, 0, 2, false); 
		int viewDateNumber = Utility.byteArrayToIntLE(data, 2, 4);
		int viewDataLength = Utility.byteArrayToIntLE(data, 6, 4);
		// image data follows the 214-byte info block
		int startPosition = 214;
		
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		mData.putShort(0, viewId);
		mData.putInt(2, viewDateNumber);
		mData.putInt(6, viewDataLength);		
		
		//save view image file
		if(viewId != 0 && isRangeInside(data, startPosition, viewDataLength)){
			String filename = String.format("view_%d.bmp", viewId);
			FileManager.saveByteArrayToInternalStorage(msgMgr.getActiveActivity(), filename, data, startPosition, viewDataLength);
			startPosition += viewDataLength;
		}
		
		for(int index = 0; index < MAX_KEYMAP_BUTTONS; index++){
			// For index 1, the id is read at 14, the date number at 62, the type at 107, the off
			// length at 122 and the on length at 170.
			int buttonId = Utility.byteArrayToIntLE(data, (index * 4) + 2 + 4 + 4, 4);
			
			int buttonDateNumber = Utility.byteArrayToIntLE(data, (index * 4) + 2 + 4 + 4 + 48, 4);
			byte buttonType = data[index + 2 + 4 + 4 + 48 + 48];
			int offDataLength = Utility.byteArrayToIntLE(data, (index * 4) + 2 + 4 + 4 + 48 + 48 + 12, 4);
			int onDataLength = Utility.byteArrayToIntLE(data, (index * 4) + 2 + 4 + 4 + 48 + 48 + 12 + 48, 4);
			
			mData.putInt((index * 4) + 2 + 4 + 4, buttonId);			
			mData.putInt((index * 4) + 2 + 4 + 4 + 48, buttonDateNumber);
			mData.put(index + 2 + 4 + 4 + 48 + 48, buttonType);
			mData.putInt((index * 4) + 2 + 4 + 4 + 48 + 48 + 12, offDataLength);
			mData.putInt((index * 4) + 2 + 4 + 4 + 48 + 48 + 12 + 48, onDataLength);			
			
			// True for every type except BUTTON_TYPE_TWO, so only that type gets an on image.
			boolean isFlatButton = buttonType != BaseMessage.ButtonType.BUTTON_TYPE_TWO.ordinal();
			
			// A zero or negative length saves nothing and leaves the cursor in place.
			if((offDataLength > 0) && isRangeInside(data, startPosition, offDataLength)){
				//save button image file
				String filename = String.format("button_off_%d.bmp", buttonId);
				FileManager.saveByteArrayToInternalStorage(msgMgr.getActiveActivity(), filename, data, startPosition, offDataLength);
				startPosition += offDataLength;
			}
			if(!isFlatButton && (onDataLength > 0) && isRangeInside(data, startPosition, onDataLength)){
				//save button image file
				String filename = String.format("button_on_%d.bmp", buttonId);
				FileManager.saveByteArrayToInternalStorage(msgMgr.getActiveActivity(), filename, data, startPosition, onDataLength);
				startPosition += onDataLength;
			}			
		}
	}	
	
	private static boolean isRangeInside(byte[] data, int offset, int length){
		// Checks that the range fits in the array without computing offset + length, which could
		// overflow int. With 300 bytes, for example, offset 214 and length 100 fails because 100 >
		// 86.
		return offset >= 0 && length >= 0 && offset <= data.length && length <= data.length - offset;
	}
	
}
