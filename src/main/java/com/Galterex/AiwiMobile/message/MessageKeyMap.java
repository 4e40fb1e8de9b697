/*
 * Builds a button-state message with a 24-byte payload. It holds a timestamp double at offset 0, a
 * short view id at 8 and one state byte per button at 10-21. The trigger button index sits at 22
 * and its state at 23. Each setter writes at an absolute index, so the setters can be called in
 * any order.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageKeyMap extends BaseMessage {
	private ByteBuffer mData;

	public MessageKeyMap() {
		int dataLength = 8 + 2 + MAX_KEYMAP_BUTTONS + 1 + 1; // double short byte[] byte byte

		setType(MessageTypes.MESSAGE_KEYMAP);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public void setTimestamp(double timestamp) {
		mData.putDouble(0, timestamp);
	}

	public void setViewId(int viewId) {
		mData.putShort(8, (short) viewId);
	}

	public void setButtonState(int buttonIndex, boolean state) {
		// buttonIndex must be 0-11. Index 3 writes offset 13, and index 12 would overwrite the
		// trigger index.
		mData.put(buttonIndex + 10, state ? (byte) 0x01 : (byte) 0x00);
	}

	public void setTriggerButtonIndex(int triggerButtonIndex) {
		// The index is cut to its low byte.
		mData.put(22, (byte) triggerButtonIndex);
	}

	public void setTriggerButtonState(boolean state) {
		mData.put(23, state ? (byte) 0x01 : (byte) 0x00);
	}

	@Override
	public ByteBuffer getData() {
		mData.flip();
		mData.clear();
		return mData;
	}

	public ByteBuffer getPackage() {
		ByteBuffer package_ = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		package_.order(ByteOrder.nativeOrder());
		package_.put(this.getHeader());
		package_.put(this.getData());
		package_.flip();
		package_.clear();

		return package_;
	}
}
