/*
 * Builds a 115-byte view request at fixed offsets: a view id short at byte 1, a date number int at
 * byte 3, and then per-button blocks from byte 7. Each button has a 4-byte request flag, a 4-byte
 * date number in the block from byte 55, and a one-byte type in the block from byte 103. Every
 * accessor uses an absolute index, so calls can come in any order, and no method here writes byte
 * 0.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageRequestView extends BaseMessage{
	private ByteBuffer mData = null;

	public MessageRequestView(int viewId){
		int datalength = 115;		
		setType(MessageTypes.MESSAGE_REQUESTVIEW);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());
		mData.putShort(1, (short)viewId);
	}
	
	public int getViewId(){
		return mData.getShort(1);
	}	
	
	public void setDateNumber(int value){
		mData.putInt(3, value);
	}
	
	public int getDateNumber(){
		return mData.getInt(3);
	}
	
	/**
	 * Index 2, for example, writes its flag at byte 7 + 8 = 15. Indexes outside 0 to
	 * MAX_KEYMAP_BUTTONS - 1 are ignored.
	 */
	public void setRequestButton(int index, boolean request){
		if((index >= 0) && (index < MAX_KEYMAP_BUTTONS)){
			int value = request ? 1 : 0;
			mData.putInt((index * 4) + 3 + 4, value);			
		}
	}
	
	public boolean getIsRequestButton(int index){
		boolean IsReqButton = false;
		if((index >= 0) && (index < MAX_KEYMAP_BUTTONS)){
			int req = mData.getInt((index * 4) + 3 + 4);
			// Only an exact 1 counts as a request; any other stored value reads as false.
			IsReqButton = (req == 1);
		}
		return IsReqButton;
	}
	
	public void setRequestButtonDateNumber(int index, int value){
		if((index >= 0) && (index < MAX_KEYMAP_BUTTONS)){
			// Offset 7 + 48 skips the flag block, so index 2 lands at byte 63.
			mData.putInt((index * 4) + 3 + 4 + 48, value);			
		}
	}
	
	public int getButtonDateNumber(int index){
		return ((index >= 0) && (index < MAX_KEYMAP_BUTTONS)) ? 
			   mData.getInt((index * 4) + 3 + 4 + 48) : 0;
	}

	public void setRequestButtonType(int index, ButtonType buttontype){
		if((index >= 0) && (index < MAX_KEYMAP_BUTTONS)){
			// The type is stored as its enum ordinal in one byte; for example, index 2 goes to
			// byte 105.
			mData.put(index + 3 + 4 + 96, (byte)buttontype.ordinal());
		}
	}
	
	public ButtonType getButtonType(int index){
		ButtonType type = null;
		if((index >= 0) && (index < MAX_KEYMAP_BUTTONS)){
			ButtonType[] types = ButtonType.values();
			int typecode = mData.get(index + 3 + 4 + 96);
			
			// The loop maps the byte back to the constant with the matching ordinal. If none
			// matches, or the index is out of range, null is returned.
			for(int i=0; i<types.length; i++){
				if(types[i].ordinal() == typecode){
					type = types[i];
					break;
				}
			}			
		}
		return type;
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
