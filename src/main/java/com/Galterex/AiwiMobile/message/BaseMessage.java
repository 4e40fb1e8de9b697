/*
 * Builds the 17-byte header that every message class starts with: four id bytes, one type byte, an
 * eight-byte interval double and a four-byte payload length, all in native byte order. Subclasses
 * set the type and length in their constructors and keep their own payload buffer. They override
 * setData, getData and getPackage, whose versions here do nothing or return null. Each setter
 * moves the buffer position to a fixed offset before writing. getHeader then rewinds the buffer so
 * a caller can copy all of it.
 */
package com.Galterex.AiwiMobile.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseMessage {

	public static final float kAccelerometerFrequency = 80;
	public static final float kTransitionDuration = 5;
	/**
	 * Sizes the button arrays in MessageKeyMap and MessageConfigureView.
	 */
	public static final int MAX_KEYMAP_BUTTONS = 12;
	public static final int MAX_KEYMAP_QUEUE = 20;
	public static final int MAX_KEYMAP_RESEND = 3;
	public static final float KEYMAP_RESEND_INTERVAL = 0.3f;
	public static final int MAX_VIEW_RESEND = 10;
	/**
	 * 4 id bytes + 1 type byte + 8 interval bytes + 4 length bytes.
	 */
	public static final int HEADER_LENGTH = 17;
	/**
	 * Both the fixed payload size of MessageExtInfo and the cap on its text.
	 */
	public static final int MAX_STRING_LENGTH = 100;
	public static final int UDP_TCP_TRIGGER_COUNT = 100;

	public static final int TOUCH_MOVE_SENSITIVITY = 3;
	public static final int MAX_TOUCHES = 5;
	public static final int TCP_RECEIVE_TIMEOUT = 5;

	public enum MessageTypes {
		MESSAGE_UDID, MESSAGE_PIN, MESSAGE_CONNECT, MESSAGE_CONFIGUREVIEW, MESSAGE_ACCELEROMETER, MESSAGE_TOUCH, MESSAGE_KEYMAP, MESSAGE_KEYCONFIRM, MESSAGE_FREQUENCY, MESSAGE_VIBRATION, MESSAGE_QUALITY, MESSAGE_SENSITIVITY, MESSAGE_REQUESTVIEW, MESSAGE_RETURNVIEW, MESSAGE_KEYBOARD, MESSAGE_SWITCHVIEW, MESSAGE_REMOVEVIEW, MESSAGE_UDPTCPCOUNTER, MESSAGE_UDPCHANGEPORT, MESSAGE_SCREENRESOLUTION, MESSAGE_EXTINFO, MESSAGE_MOTION, MESSAGE_MERGE_MOTION, MESSAGE_STRING, MESSAGE_STRING_MODE, MESSAGE_SENSOR_LIST, MESSAGE_MERGE_MOTION_V2, MESSAGE_MOTION_ACC, MESSAGE_MOTION_ALL
	}

	public enum ButtonType {
		BUTTON_TYPE_ONE_GRAY, BUTTON_TYPE_ONE_HIGHLIGHT, BUTTON_TYPE_TWO
	}

	public enum MotionType {
		MOTION_TYPE_ACC, MOTION_TYPE_ALL
	}

	/**
	 * Every setter and getter here shares this buffer's position, so each one sets the position or
	 * uses an absolute index before touching it.
	 */
	ByteBuffer mHeader;

	protected String DEBUG_TAG = null;

	public BaseMessage() {
		DEBUG_TAG = "\u2589" + getClass().getSimpleName();

		mHeader = ByteBuffer.allocate(HEADER_LENGTH);
		mHeader.order(ByteOrder.nativeOrder());
		// Offsets 0-3 hold the id, and "AIWI" stays there until setId overwrites it.
		mHeader.put(("AIWI").getBytes(), 0, 4);
		// Offset 4 is the type byte; it is 0, the ordinal of MESSAGE_UDID, until a subclass calls
		// setType.
		mHeader.put((byte) 0x00);
		// Offsets 5-12 take the interval and 13-16 the payload length; after these puts the buffer
		// is full at position 17.
		mHeader.putDouble(999.0);
		mHeader.putInt(0);
	}

	public void setId(byte[] id) {
		mHeader.position(0);
		// An id longer than 4 bytes runs into the type byte and the fields after it, and one
		// longer than 17 bytes throws BufferOverflowException.
		mHeader.put(id);
	}

	public void setType(MessageTypes type) {
		// The enum ordinal is the wire code, so reordering MessageTypes changes the codes;
		// MESSAGE_TOUCH, for example, is 5.
		setType((byte) type.ordinal());
	}

	public void setType(byte type) {
		mHeader.position(4);
		mHeader.put(type);
	}

	public int getType() {
		// Returned as a signed byte, so a code above 127 comes back negative.
		return mHeader.get(4);
	}

	public MessageTypes getTypeEnum() {
		MessageTypes[] messageTypeValues = MessageTypes.values();
		int typeValues = mHeader.get(4);
		int typeIndex = 0;

		// An unmatched byte leaves typeIndex at 0, so an unknown type yields MESSAGE_UDID rather
		// than null.
		for (int i = 0; i < messageTypeValues.length; i++) {
			if ((byte) messageTypeValues[i].ordinal() == typeValues) {
				typeIndex = i;
				break;
			}
		}
		return messageTypeValues[typeIndex];
	}

	public String getTypeName() {
		// Same lookup as getTypeEnum, but an unknown type gives the text "null".
		String typeName = "null";
		MessageTypes[] messageTypeValues = MessageTypes.values();
		int typeValues = mHeader.get(4);
		for (int i = 0; i < messageTypeValues.length; i++) {
			if ((byte) messageTypeValues[i].ordinal() == typeValues) {
				typeName = messageTypeValues[i].toString();
				break;
			}
		}

		return typeName;
	}

	public void setInterval(double timeInterval) {
		mHeader.position(5);
		mHeader.putDouble(timeInterval);
	}

	public void setDataLength(int length) {
		mHeader.position(13);
		mHeader.putInt(length);
	}

	public int getDataLength() {
		return mHeader.getInt(13);
	}

	public void setData(byte[] data) {
		// should be overriden
	}

	public ByteBuffer getData() {
		// should be overriden
		return null;
	}

	public ByteBuffer getHeader() {
		// The flip and clear end with position 0 and limit 17, so put(getHeader()) copies the
		// whole header wherever the last setter left the position.
		mHeader.flip();
		mHeader.clear();
		return mHeader;
	}

	public ByteBuffer getPackage() {
		// should be overriden
		return null;
	}

}
