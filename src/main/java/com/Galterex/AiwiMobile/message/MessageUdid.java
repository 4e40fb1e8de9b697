/*
 * Builds the device-identity message: a 68-byte payload with 64 bytes of identifier characters at
 * offsets 0–63. Two native-order shorts follow, the protocol version at 64 and the OEM code at 66.
 * The identifier is written relatively from position 0, while the two shorts use absolute offsets.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageUdid extends BaseMessage {

	private ByteBuffer mData = null;

	/** Constructor
	 * 
	 * 
	 */
	public MessageUdid() {
    	setType(MessageTypes.MESSAGE_UDID);
    	// 64 identifier bytes plus two 2-byte shorts.
    	setDataLength(64 + 2 * 2);
    	mData = ByteBuffer.allocate(getDataLength());
    	mData.order(ByteOrder.nativeOrder());
	}

	/** 设置每个ASCII的UDID 
	 * @param udid 设备号
	 * 
	 */
	public void setUdid(char[] udid) {
		((Buffer) mData).flip();
    	((Buffer) mData).clear();
    	// Writes one byte per char, from position 0. Chars past the 64th land on the version and
    	// OEM offsets. More than 68 chars throws BufferOverflowException.
    	for (int i = 0; i < udid.length; ++i) {
			// Keeps element 1 of the array that Utility.charToByteArray returns for each char.
			mData.put(Utility.charToByteArray(udid[i])[1]);
		}
	}

	/** 设置协议版本
	 * @param protocalVersion 协议版本
	 * 
	 */
	public void setProtocalVersion(short protocalVersion) {
		// Offset 64 is just past the identifier area.
		mData.putShort(64, protocalVersion);
	}

	/** 设置OEM Code
	 * @param oemCode 厂商的code
	 * 
	 */
	public void setOEMCode(short oemCode) {
		// Offset 66 follows the two-byte version.
		mData.putShort(66, oemCode);
	}

	@Override
	public ByteBuffer getData() {
    	((Buffer) mData).flip();
    	((Buffer) mData).clear();
    	return mData;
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
