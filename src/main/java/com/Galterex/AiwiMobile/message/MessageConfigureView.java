/*
 * Holds a received view configuration in native byte order: a short view id, an int, a button
 * count byte and a force-update flag, then MAX_KEYMAP_BUTTONS fixed-size button records. setData
 * copies incoming bytes in whole, and the getters read fixed offsets of that buffer.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.AiwiMobile.Connection.ButtonData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageConfigureView extends BaseMessage {

	private ByteBuffer mData;

	public MessageConfigureView() {
		// 2 id bytes + 4 int bytes + 1 count byte + 1 flag byte = 8, followed by 12 button slots.
		int dataLength = 8 + MAX_KEYMAP_BUTTONS * ButtonData.getObjectSize();

		setType(MessageTypes.MESSAGE_CONFIGUREVIEW);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public MessageConfigureView(MessageConfigureView object) {
		this();
		// Copies through the source's whole backing array, so the two objects do not share a
		// buffer.
		this.setData(object.getData().array());
	}

	public int getViewId() {
		return mData.getShort(0);
	}

	public int getViewDateNumber() {
		return mData.getInt(2);
	}

	public int getButtonCount() {
		return mData.get(6);
	}

	public boolean isForceUpdate() {
		return mData.get(7) != 0;
	}

	public ButtonData[] getButtonDatas() {
		// Slots past the count stay null; a count of 3, for example, fills indices 0-2 and leaves
		// 3-11 null.
		ButtonData[] buttons = new ButtonData[MAX_KEYMAP_BUTTONS];

		mData.flip();
		mData.clear();
		mData.position(8);
		// The cap of 12 keeps the reads inside the buffer. A negative count byte gives a negative
		// minimum, so no button is read.
		int buttonCount = Math.min(this.getButtonCount(), MAX_KEYMAP_BUTTONS);
		for (int i = 0; i < buttonCount; i++) {
			byte[] data = new byte[ButtonData.getObjectSize()];
			mData.get(data);
			buttons[i] = new ButtonData();
			buttons[i].initWithByteArray(data);
		}

		return buttons;
	}

	@Override
	public void setData(byte[] data) {
		mData.flip();
		mData.clear();
		// Data longer than the payload throws BufferOverflowException, while shorter data leaves
		// the tail bytes as they were.
		mData.put(data);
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
