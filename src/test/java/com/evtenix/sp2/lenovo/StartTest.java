/*
 * Starts the activity through Robolectric's full create, start and resume, and checks the
 * application class plus the analytics session and SDK init it logs. It then pauses and stops the
 * activity to see the session end.
 */
package com.evtenix.sp2.lenovo;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends GameTestBase {

	@Test
	public void appStartsThroughCreateStartAndResumeAndStopEndsTheSession() {
		ActivityController<YxActivity> controller = Robolectric.buildActivity(YxActivity.class).setup();
		assertTrue(controller.get().getApplication() instanceof YxApplication);
		assertTrue(logged("FlurryAgent", "onStartSession YOUR_FLURRY_KEY"));
		assertTrue(logged("LenovoGameApi", "doInit YOUR_LENOVO_APP_ID"));
		controller.pause().stop();
		assertTrue(logged("FlurryAgent", "onEndSession"));
	}
}
