/*
 * Puts views 2, 3 and 4 on page 1 of a PageManager, shows 2, removes 3 and checks that 2 is still
 * the page's current view.
 */
package com.Galterex.AiwiMobile.page;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AbsoluteLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 10's game page: removing another view keeps the shown view current. */
@RunWith(RobolectricTestRunner.class)
public class PageManagerTest {

	@Test
	public void removingAnotherViewKeepsTheShownViewCurrent() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PageManager pages = new PageManager(new AbsoluteLayout(activity));
		for (int id = 2; id <= 4; id++) {
			BaseView view = new BaseView(activity);
			view.setViewId(id);
			// The first argument is the page number, 1 for all three views.
			pages.addViewIntoPage(1, view);
		}
		pages.switchViewFromPage(1, 2);
		pages.removeViewFromPage(1, 3);
		assertEquals(2, pages.getCurrentView(1).getViewId());
	}
}
