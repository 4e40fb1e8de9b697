/*
 * Builds one MessageMotion and checks its byte package, then appends to and clears both motion
 * list kinds and checks that each reads as empty.
 */
package com.Galterex.AiwiMobile.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Job 11's motion messages: a motion package holds its header and whole payload; cleared lists start empty. */
@RunWith(RobolectricTestRunner.class)
public class MessageMotionTest {

	/**
	 * Uses absolute get, so every byte up to capacity is checked whatever the buffer's position.
	 */
	private static void assertZero(ByteBuffer data) {
		for (int i = 0; i < data.capacity(); i++)
			assertEquals(0, data.get(i));
	}

	@Test
	public void packageHoldsHeaderAndPayloadAndClearedListsAreEmpty() {
		MessageMotion motion = new MessageMotion();
		motion.setAccelerometer(1, 2, 3);
		ByteBuffer packet = motion.getPackage();
		assertEquals(BaseMessage.HEADER_LENGTH + MessageMotion.getObjectSize(), packet.capacity());
		// In native byte order, the int at offset 13 holds the payload length, and the payload
		// starts right after it, at 13 + 4 = 17.
		assertEquals(MessageMotion.getObjectSize(), packet.order(ByteOrder.nativeOrder()).getInt(13));
		// ByteBuffer equals compares remaining bytes, here the package bytes from 17 for the
		// payload's length.
		assertEquals(motion.getData(), ByteBuffer.wrap(packet.array(), 17, MessageMotion.getObjectSize()));

		MessageMotionList list = new MessageMotionList(2);
		list.appendMotion(motion);
		list.clearMotions();
		assertFalse(list.isFullMotion());
		assertZero(list.getData());

		MessageMotionAcc acc = new MessageMotionAcc();
		acc.setAccelerometer(1, 1, 1);
		MessageMotionListV2 listV2 = new MessageMotionListV2(2, BaseMessage.MotionType.MOTION_TYPE_ACC);
		listV2.appendMotion(acc);
		listV2.clearMotions();
		assertFalse(listV2.isFullMotion());
		assertZero(listV2.getData());
	}
}
