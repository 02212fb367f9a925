/*
 * Checks SoftInputAdjuster on a Robolectric activity with a FrameLayout as its content: attaching
 * twice still yields one listener, detaching restores MATCH_PARENT, and detaching an activity that
 * was never attached leaves its content untouched.
 */
package com.uzmap.pkg.uzcore.external;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftInputAdjusterTest {

	private static View contentOf(Activity activity) {
		View content = new FrameLayout(activity);
		activity.setContentView(content);
		return content;
	}

	private static void layout(Activity activity) {
		// Fires the decor view's global-layout listeners directly, which is when an attached
		// adjuster resizes the content.
		activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
	}

	@Test
	public void keepsContentAsTallAsVisibleFrameWhileAttachedOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View content = contentOf(activity);
		Rect visible = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);

		SoftInputAdjuster.attach(activity);
		// The second attach finds the activity already in the map and adds nothing.
		SoftInputAdjuster.attach(activity);
		layout(activity);
		assertEquals(visible.height(), content.getLayoutParams().height);

		// One detach undoes both attaches: no second listener sizes the content again.
		SoftInputAdjuster.detach(activity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
		layout(activity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, content.getLayoutParams().height);
	}

	@Test
	public void detachLeavesAnActivityNeverAttachedAlone() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View content = contentOf(activity);
		// The height is changed in place, without setLayoutParams, so that any reset by detach
		// would show.
		content.getLayoutParams().height = 123;

		SoftInputAdjuster.detach(activity);
		// detach finds no adjuster for this activity and returns before touching the height.
		assertEquals(123, content.getLayoutParams().height);
	}
}
