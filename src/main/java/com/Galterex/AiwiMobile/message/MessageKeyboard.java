/*
 * Sends a single key as one byte of a two-byte payload after the common header.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageKeyboard extends BaseMessage {
	private ByteBuffer mData;

	public MessageKeyboard() {
		int dataLength = 2;

		setType(MessageTypes.MESSAGE_KEYBOARD);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public void setAscii(int keyCode) {
		mData.flip();
		mData.clear();
		// Byte 1 of the key's char bytes goes to offset 0; offset 1 is never written here and
		// stays 0. The cast to char keeps only the key code's low 16 bits.
		mData.put(Utility.charToByteArray((char) keyCode)[1]);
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
