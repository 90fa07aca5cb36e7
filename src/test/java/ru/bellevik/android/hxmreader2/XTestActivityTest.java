/*
 * Runs XTestActivity by touching quadrants of its view and pressing Next. It then reads the
 * space-separated answers and their mean from the result intent. Back instead yields BREAK, and
 * recreating the activity must keep both the answers and the step reached.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class XTestActivityTest {

	/** Per step: touches a quadrant (0 bottom-right, 1 top-right, 2 top-left, 3 bottom-left; -1 none), then Next. */
	static void answer(XTestActivity x, int... quadrants) {
		XTestView view = (XTestView) x.findViewById(R.id.x_test_view);
		for (int q : quadrants) {
			if (q >= 0) {
				// Measured from the view's centre, dx is +10 (right) for quadrants 0 and 1, and dy
				// is +10 (down) for 0 and 3.
				float dx = q < 2 ? 10 : -10, dy = q == 0 || q == 3 ? 10 : -10;
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.getWidth() / 2f + dx,
						view.getHeight() / 2f + dy, 0));
			}
			x.findViewById(R.id.x_test_button_next).performClick();
		}
	}

	static String result(XTestActivity x) {
		// A result is read only from a finishing activity that set RESULT_OK.
		assertTrue(x.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(x).getResultCode());
		return shadowOf(x).getResultIntent().getStringExtra("X_TEST_RESULTS");
	}

	@Test
	public void noAnswerGivesMeanMinusOne() {
		XTestActivity x = Robolectric.buildActivity(XTestActivity.class).setup().get();
		// Five steps with no touch give five -1 answers and a mean of -1.0.
		answer(x, -1, -1, -1, -1, -1);
		assertEquals("-1 -1 -1 -1 -1 -1.0", result(x));
	}

	@Test
	public void backGivesBreak() {
		XTestActivity x = Robolectric.buildActivity(XTestActivity.class).setup().get();
		answer(x, 1);
		x.onBackPressed();
		assertEquals("BREAK", result(x));
	}

	@Test
	public void rotationKeepsTheStepAndTheAnswers() {
		ActivityController<XTestActivity> controller = Robolectric.buildActivity(XTestActivity.class).setup();
		answer(controller.get(), 2, 3);
		// Recreating the activity mid-test stands for a rotation.
		controller.recreate();
		answer(controller.get(), 0, 1, -1);
		// The mean leaves out -1: (2 + 3 + 0 + 1) / 4 = 1.5, whereas counting it would give 1.0.
		assertEquals("2 3 0 1 -1 1.5", result(controller.get()));
	}
}
