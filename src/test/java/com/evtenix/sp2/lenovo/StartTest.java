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
	public void appStartsThroughCreateStartAndResume() {
		ActivityController<YxActivity> controller = Robolectric.buildActivity(YxActivity.class).setup();
		YxActivity activity = controller.get();
		assertTrue(activity.getApplication() instanceof YxApplication);
		assertTrue(logged("FlurryAgent", "onStartSession YOUR_FLURRY_KEY"));
		assertTrue(logged("LenovoGameApi", "doInit YOUR_LENOVO_APP_ID"));
	}
}
