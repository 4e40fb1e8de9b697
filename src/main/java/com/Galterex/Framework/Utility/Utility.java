/*
 * Static helpers for debug logging, an edge-inclusive point-in-rectangle test, and conversion
 * between byte arrays and int, short, double and char values. Int conversions and two of the short
 * readers take an endianness flag, as do the short and double writers. byteArrayToShort(byte[]) is
 * always big-endian through ByteBuffer, and byteArrayToDouble always reads little-endian. The char
 * pair always uses big-endian order. No method keeps state, so calls need no order.
 */
package com.Galterex.Framework.Utility;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.nio.ByteBuffer;

public class Utility {
	/**
	 * Compile-time constant, so setting it to false lets the compiler drop every Log.d call in
	 * DebugLog.
	 */
	private static final boolean ENABLE_DEBUG_LOG = true;
	
	public static void DebugLog(final String DebugTag, final String DebugMessage)
	{
		if(ENABLE_DEBUG_LOG) {
			Log.d(DebugTag, DebugMessage);
		}
	}
	
	/**
	 * All four edges count as inside, unlike Rect.contains, which excludes right and bottom; with
	 * rect (0,0,10,10), point (10,10) returns true.
	 */
	public static boolean rectContainPoint(Rect rect, Point point) {
		if(point.x >= rect.left && point.x <= rect.right) {
			if(point.y >= rect.top && point.y <= rect.bottom) {
				return true;
			}
		}
		return false;
	}
	
	public static int byteArrayToIntLE(byte[] byteArray) {
		return byteArrayToInt(byteArray, 0, byteArray.length, false);
	}
	
	public static int byteArrayToIntLE(byte[] byteArray, int nSrcOffset, int nSrcSize) {
		return byteArrayToInt(byteArray, nSrcOffset, nSrcSize, false);
	}
	
	public static int byteArrayToIntBE(byte[] byteArray) {
		return byteArrayToInt(byteArray, 0, byteArray.length, true);
	}
	
	public static int byteArrayToIntBE(byte[] byteArray, int nSrcOffset, int nSrcSize) {
		return byteArrayToInt(byteArray, nSrcOffset, nSrcSize, true);
	}
	    
	/**
	 * Reads at most four bytes from nSrcOffset; fewer are zero-padded on the high side, so
	 * little-endian {0x01,0x02} gives 0x0201 and big-endian {0x01,0x02} gives 0x0102.
	 */
	public static int byteArrayToInt(byte[] byteArray, int nSrcOffset, int nSrcSize, boolean bBigEndian) {
		int nSize = (nSrcSize > 4)? 4 : nSrcSize;
		byte[] tmpByte = new byte[4];
		
		// Big-endian right-aligns the bytes: with nSize 2, bytes land at indexes 2 and 3, leaving
		// the high bytes zero.
		for(int i = 0; i < nSize; i++) {
			tmpByte[bBigEndian ? i + 4 - nSize : i] = byteArray[i+nSrcOffset];
		}
		
		int ret = 0;
		for(int i = 0; i < tmpByte.length; i++){
			// Masking with 0xff stops a negative byte from sign-extending over the higher bits
			// already set.
			ret |= (tmpByte[i] & 0xff) << (bBigEndian? (tmpByte.length-i-1) : i)*8;
		}
		return ret;
	}
	
	public static short byteArrayToShort(byte[] byteArray) {
		return ByteBuffer.wrap(byteArray).getShort();
	}
	
	public static short byteArrayToShort(byte[] byteArray, boolean bBigEndian) {
		return byteArrayToShort(byteArray, 0, byteArray.length, bBigEndian);
	}
	
	/**
	 * Only the two bytes at nSrcOffset and nSrcOffset+1 are read, whatever nSrcSize says.
	 */
	public static short byteArrayToShort(byte[] byteArray, int nSrcOffset, int nSrcSize, boolean bBigEndian) {
		byte[] smallTmpByteArray = { byteArray[nSrcOffset],
									  byteArray[nSrcOffset+1] };
		short siRet;
		// The low byte is masked so its sign does not fill the high bits; big-endian {0x01,0xFF}
		// gives 0x01FF.
		if(bBigEndian) { siRet = (short) ((short)(smallTmpByteArray[0] << 8) | smallTmpByteArray[1] & 0xff); }
		else { siRet = (short) ((short)(smallTmpByteArray[1] << 8) | smallTmpByteArray[0] & 0xff); }
		
		return siRet;
	}
	
	// Byte array to double
	public static double byteArrayToDouble(byte[] byteArray) {
		return byteArrayToDouble(byteArray, 0, byteArray.length);
	}
	
	/**
	 * Bytes are always read as little-endian; fewer than 8 leave the high bytes zero.
	 */
	public static double byteArrayToDouble(byte[] byteArray, int nSrcOffset, int nSrcSize) {
		// Transform bytes to long
		long l = 0;
		byte[] tmpByte = new byte[8];
		
		// Fill temp byte array with func. parameter
		for(int i = 0; i < nSrcSize; i++) {
			tmpByte[i] = byteArray[nSrcOffset+i];
		}
		
		l = tmpByte[0] & 0xff;
		l |= ((long) tmpByte[1] << 8);
		// Each mask clears the sign-extension bits that the previous (long) cast of a negative
		// byte spread above its own position, before the next byte is ORed in.
		l &= 0xffff;
		l |= ((long) tmpByte[2] << 16);
		l &= 0xffffff;
		l |= ((long) tmpByte[3] << 24);
		l &= 0xffffffffl;
		l |= ((long) tmpByte[4] << 32);
		l &= 0xffffffffffl;
		l |= ((long) tmpByte[5] << 40);
		l &= 0xffffffffffffl;
		l |= ((long) tmpByte[6] << 48);
		l &= 0xffffffffffffffl;
		// No mask follows because the top byte's sign extension falls outside the 64-bit long.
		l |= ((long) tmpByte[7] << 56);
		
		return Double.longBitsToDouble(l);
	}
	
	/**
	 * Reads b[0] as the high byte and b[1] as the low byte. Adding 256 turns a negative signed
	 * byte into its unsigned value, so {0x12,(byte)0xFF} gives 0x12FF.
	 */
	public static char byteArrayToChar(byte[] b) {
		int s = 0;
		if (b[0] >= 0) {
			s+=b[0];
		}else {
			s+=256 +b[0];
		}
		s*=256;
		if (b[1] >= 0) { s+=b[1]; }
		else { s+= 256 +b[1]; }
		return (char)s;
	}
	
	public static byte[] intToByteArray(int src, boolean bBigEndian) {
		byte[] byteArray = new byte[4];
		for(int i = 0; i < byteArray.length; i++) {
			// The unsigned shift and byte cast keep only 8 bits per step; 0x01020304 big-endian
			// gives {01,02,03,04}.
			byteArray[i] = (byte) (src >>> (bBigEndian? (byteArray.length-i-1) : i)*8);
		}
		return byteArray;
	}
	
	public static byte[] shortToByteArray(short src, boolean bBigEndian) {
		byte byteArray[] = new byte[2];
		
		if(bBigEndian) { 
			byteArray[1] = (byte) (src & 0xff);
			byteArray[0] = (byte) ((src >> 8) & 0xff);
		} else {
			byteArray[0] = (byte) (src & 0xff);
			byteArray[1] = (byte) ((src >> 8) & 0xff);
		}
		
		return byteArray;
	}
	
	public static byte[] doubleToByteArray(double src, boolean bBigEndian) {
		byte byteArray[] = new byte[8];
		// Raw IEEE 754 bits, so 1.0 (0x3FF0000000000000) in big-endian starts with 0x3F.
		long l = Double.doubleToLongBits(src);
		
		if(bBigEndian) {
			byteArray[7] = (byte)(l & 0xff);
			byteArray[6] = (byte)((l >> 8) & 0xff);
			byteArray[5] = (byte)((l >> 16) & 0xff);
			byteArray[4] = (byte)((l >> 24) & 0xff);
			byteArray[3] = (byte)((l >> 32) & 0xff);
			byteArray[2] = (byte)((l >> 40) & 0xff);
			byteArray[1] = (byte)((l >> 48) & 0xff);
			byteArray[0] = (byte)((l >> 56) & 0xff);
		}
		else {
			byteArray[0] = (byte)(l & 0xff);
			byteArray[1] = (byte)((l >> 8) & 0xff);
			byteArray[2] = (byte)((l >> 16) & 0xff);
			byteArray[3] = (byte)((l >> 24) & 0xff);
			byteArray[4] = (byte)((l >> 32) & 0xff);
			byteArray[5] = (byte)((l >> 40) & 0xff);
			byteArray[6] = (byte)((l >> 48) & 0xff);
			byteArray[7] = (byte)((l >> 56) & 0xff);	
		}
		
		return byteArray;
	}
	
	public static byte[] charToByteArray(char src) {
		int temp=src;
		byte[] b=new byte[2];
		// Filling from the last index makes the output big-endian, matching byteArrayToChar.
		for(int i=b.length-1;i>-1;i--){
			b[i]=(byte) (temp & 0xff);
			temp=temp>>8;
		}
		return b;
	}	
}
