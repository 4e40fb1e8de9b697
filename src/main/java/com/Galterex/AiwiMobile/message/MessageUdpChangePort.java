/*
 * Carries a UDP port number as a two-byte payload. setData parses an incoming port from raw bytes.
 * getData and getPackage serialize the stored port through Utility.shortToByteArray.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MessageUdpChangePort extends BaseMessage {

	private int mPort = 0;

	/** Constructor
	 * 
	 * 
	 */
	public MessageUdpChangePort() {
		setType(MessageTypes.MESSAGE_UDPCHANGEPORT);
		// The port travels as two bytes.
		setDataLength(2);
	}

	/** 获取UDP端口
	 * @return 端口号
	 * 
	 */
	public int getPort() {
		return mPort;
	}

	/** 设置UDP端口
	 * @param port 端口号
	 * 
	 */
	public void setPort(int port) {
		mPort = port;
	}

	/** 设置用户数据
	 * @param data 初始化的用户数据
	 * 
	 */
	@Override
	public void setData(byte[] data) {
		// The whole byte array is handed to Utility.byteArrayToIntLE.
		mPort = Utility.byteArrayToIntLE(data);
	}

	@Override
	public ByteBuffer getData() {
		ByteBuffer data = ByteBuffer.allocate(getDataLength());
		// The cast keeps the low 16 bits. For example, port 50000 becomes (short) -15536, which
		// has the same bits.
		data.put(Utility.shortToByteArray((short) mPort, false));
		((Buffer) data).flip();
    	((Buffer) data).clear();
		return data;	
	}

	@Override
	public ByteBuffer getPackage() {
		// 17 bytes of header precede the data
		ByteBuffer pack = ByteBuffer.allocate(getDataLength() + HEADER_LENGTH);
		// The header is copied as a byte array and the port written directly, rather than through
		// getData. Only bytes are put, so the buffer's byte order does not matter.
		pack.put(getHeader().array());
		pack.put(Utility.shortToByteArray((short) mPort, false));
		
		((Buffer) pack).flip();
		((Buffer) pack).clear();
		return pack;
	}
}
