/*
 * Builds Control through Robolectric with a saved-state bundle, as the system does when it
 * recreates an activity, and checks that Control ends itself during create.
 */
package com.Galterex.AiwiMobile.stage;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Control restored from saved state finishes at once; the system then destroys it. */
@RunWith(RobolectricTestRunner.class)
public class ControlRestoreTest {

	@Test
	public void restoredControlFinishesAndIsDestroyed() {
		// A non-null Bundle is what makes this a restore; create() with no argument would be an
		// ordinary first start.
		ActivityController<Control> controller = Robolectric.buildActivity(Control.class).create(new Bundle());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}
}
