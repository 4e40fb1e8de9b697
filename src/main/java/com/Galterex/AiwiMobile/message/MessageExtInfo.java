/*
 * Sends a text string in a fixed 100-byte payload, one byte per character, after the common
 * header.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageExtInfo extends BaseMessage {
	private ByteBuffer mData;

	public MessageExtInfo() {
		int dataLength = MAX_STRING_LENGTH;

		setType(MessageTypes.MESSAGE_EXTINFO);
		setDataLength(dataLength);

		mData = ByteBuffer.allocate(dataLength);
		mData.order(ByteOrder.nativeOrder());
	}

	public void setInfo(String extendInfo) {

		char[] info = extendInfo.toCharArray();

		int maxSize = MAX_STRING_LENGTH;
		// At most 100 characters are written and longer text is cut. Shorter text leaves the
		// remaining bytes untouched, which are zero on a new message and left from an earlier call
		// on a reused one.
		if (info.length <= maxSize) {
			maxSize = info.length;
		}

		mData.flip();
		mData.clear();

		for (int i = 0; i < maxSize; i++) {
			byte[] ascii = Utility.charToByteArray(info[i]);
			// Keeps index 1 of the byte pair that Utility.charToByteArray returns for each
			// character.
			mData.put(ascii[1]);
		}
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
