/*
 * Packs one combined motion sample into a 15-byte payload. Each setter scales a sensor reading
 * into an unsigned step index, clamps it to the field width and writes it at fixed offsets. Bytes
 * 0-2 hold one accelerometer byte per axis, bytes 3-8 hold two gyroscope bytes per axis, and bytes
 * 9-14 hold two magnetic-field bytes per axis. getPackage puts getHeader() in front to form a
 * getObjectSize()-byte packet. The setters use absolute puts, so they can run in any order and any
 * number of times before getPackage.
 */
package com.Galterex.AiwiMobile.message;

import com.Galterex.Framework.Utility.Utility;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MessageMotionAll extends BaseMessage{
	private ByteBuffer mData = null;
	
	public MessageMotionAll() {
		// The payload is the object size minus the header, so 15 bytes, which is the same figure
		// getDataLength reports.
		int datalength = getObjectSize() - HEADER_LENGTH;
		setType(MessageTypes.MESSAGE_MOTION_ALL);
		setDataLength(datalength);
		mData = ByteBuffer.allocate(datalength);
		mData.order(ByteOrder.nativeOrder());		
	}
	
	// 17-byte header + 3 accelerometer bytes + 6 gyroscope bytes + 6 magnetic field bytes
	public static int getObjectSize(){
		return HEADER_LENGTH + 3 + 6 + 6;
	}
	
	public int getDataLength(){
		return getObjectSize() - HEADER_LENGTH;
	}
	
	public void setAccelerometer(double x, double y, double z){
		// Each axis gets one byte: element 0 of the array returned for its converted value, which
		// always lies between 0 and 255.
		mData.put(0, Utility.intToByteArray(convertAccelerometerToRelativeIndex(x), false)[0]);
		mData.put(1, Utility.intToByteArray(convertAccelerometerToRelativeIndex(y), false)[0]);
		mData.put(2, Utility.intToByteArray(convertAccelerometerToRelativeIndex(z), false)[0]);
	}
	
	public void setGyroscope(double x, double y, double z){
		byte[] x_buff = Utility.intToByteArray(convertGyroscopeToRelativeIndex(x), false);
		byte[] y_buff = Utility.intToByteArray(convertGyroscopeToRelativeIndex(y), false);
		byte[] z_buff = Utility.intToByteArray(convertGyroscopeToRelativeIndex(z), false);
		mData.put(3, x_buff[0]);
		mData.put(4, x_buff[1]);
		mData.put(5, y_buff[0]);
		mData.put(6, y_buff[1]);
		mData.put(7, z_buff[0]);
		mData.put(8, z_buff[1]);
	}	
	
	public void setMagneticField(double x, double y, double z){
		byte[] x_buff = Utility.intToByteArray(convertMagneticFieldToRelativeIndex(x), false);
		byte[] y_buff = Utility.intToByteArray(convertMagneticFieldToRelativeIndex(y), false);
		byte[] z_buff = Utility.intToByteArray(convertMagneticFieldToRelativeIndex(z), false);
		mData.put(9, x_buff[0]);
		mData.put(10, x_buff[1]);
		mData.put(11, y_buff[0]);
		mData.put(12, y_buff[1]);
		mData.put(13, z_buff[0]);
		mData.put(14, z_buff[1]);
	}	
	
	/**
	 * The clear undoes the flip and leaves position 0 and limit at capacity, so all 15 bytes can
	 * be read. The internal buffer itself is returned, and reading it advances its position until
	 * the next call.
	 */
	public ByteBuffer getData(){		
		((Buffer) mData).flip();
		((Buffer) mData).clear();
		return mData;
	}
	
	public ByteBuffer getPackage(){
		// The packet is sized exactly to HEADER_LENGTH plus the payload, so a longer header from
		// getHeader would make the second put overflow.
		ByteBuffer packet = ByteBuffer.allocate(getObjectSize());
		packet.order(ByteOrder.nativeOrder());
		packet.put(getHeader());
		// After this put the packet is full, and the following flip and clear set position back to
		// 0 with the limit at capacity so the caller reads all of it.
		packet.put(getData());
		((Buffer) packet).flip();
		((Buffer) packet).clear();		
		return packet;
	}
	
	//Accelerometer.....................................................................
	//Specifications:
	//	 Range: ±2.37g
	//	 Resolution: 0.0185g
	private int convertAccelerometerToRelativeIndex(double value){
		// 2.37 / 0.0185 = 128.108
		float DEFAULT_MAX_VALUE = 2.37f;
		// Readings above 2.37 map to 255 and readings below -2.37 map to 0. In between, the span
		// is cut into 255 steps and truncated: 0 gives 237 / 1.8588, about 127.5, so 127, and
		// exactly 2.37 gives 255. A NaN fails both comparisons, and the int cast turns it into 0.
		int relativeIndex = 0;
		if(value > DEFAULT_MAX_VALUE){	//2.37
			relativeIndex = 0xFF;
		}else if(value < (-DEFAULT_MAX_VALUE)){	//-2.37
			relativeIndex = 0;
			}else{
				float resolution = (DEFAULT_MAX_VALUE + DEFAULT_MAX_VALUE) * 100 / 255;	//about 1.858823537826538
				relativeIndex = (int)((DEFAULT_MAX_VALUE + value)*100 / resolution);
		}
		return relativeIndex;
	}

	
	//Gyroscope.........................................................................
	//Specifications:
	//	 Range: ±40rad/s
	//	 Resolution: 12.207e-4rad/s
	private int convertGyroscopeToRelativeIndex(double value){
		float DEFAULT_MAX_VALUE = 40;
		// This follows the accelerometer scheme over 65535 steps. Above 40 gives 0xFFFF and below
		// -40 gives 0, while 0 rad/s gives 4000 / 0.12207, about 32767.
		int relativeIndex = 0;
		if(value > DEFAULT_MAX_VALUE){	//40
			relativeIndex = 0xFFFF;
		}else if(value < (-DEFAULT_MAX_VALUE)){	//-40
			relativeIndex = 0;
		}else{
			float resolution = (DEFAULT_MAX_VALUE + DEFAULT_MAX_VALUE) * 100 / 0xFFFF;		//about 0.12207
			relativeIndex = (int)((DEFAULT_MAX_VALUE + value)*100 / resolution);
		}
		return relativeIndex;
	}
	
	//Magnetic Field....................................................................
	//Specifications:
	//	 Range: ±2000μT
	//	 Resolution: 0.061μT
	private int convertMagneticFieldToRelativeIndex(double value){
		float DEFAULT_MAX_VALUE = 2000;
		// This uses the same 65535-step scaling over plus or minus 2000; for example, 1000 gives
		// 300000 / 6.1036, about 49151.
		int relativeIndex = 0;
		if(value > DEFAULT_MAX_VALUE){	//2000
			relativeIndex = 0xFFFF;
		}else if(value < (-DEFAULT_MAX_VALUE)){	//-2000
			relativeIndex = 0;
		}else{
			float resolution = (DEFAULT_MAX_VALUE + DEFAULT_MAX_VALUE) * 100 / 0xFFFF;		//about 6.1036
			relativeIndex = (int)((DEFAULT_MAX_VALUE + value)*100 / resolution);
		}		
		return relativeIndex;
	}
}
