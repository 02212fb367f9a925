/*
 * Checks WindowHelper's effects on a Robolectric activity whose content is a plain FrameLayout,
 * reading back window flags, system UI visibility bits, backgrounds and the status-bar colour.
 * Several helpers also attach or detach SoftInputAdjuster, which the tests detect through a global
 * layout. WindowHelper.immersive, ViewHelper.barColor and WindowHelper.manufacturer are static, so
 * each test resets or restores whatever it changes.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.CoreEnvironment;
import com.uzmap.pkg.uzcore.external.ViewHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WindowHelperTest {

	private Activity activity;
	private Window window;
	private View content;

	@Before
	public void setUp() {
		// Static state outlives a test in the same sandbox.
		WindowHelper.immersive = false;
		// Transparency is off here, which resetWindowKeepsTheWindowBackgroundUnlessTransparent
		// relies on.
		CoreEnvironment.init(RuntimeEnvironment.getApplication(), false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		window = activity.getWindow();
		content = new FrameLayout(activity);
		// The FrameLayout becomes the first child of android.R.id.content, the view that
		// SoftInputAdjuster resizes.
		activity.setContentView(content);
	}

	private boolean hasFlag(int flag) {
		return (window.getAttributes().flags & flag) != 0;
	}

	private int systemUi() {
		return window.getDecorView().getSystemUiVisibility();
	}

	/** Whether a global layout resizes the content, that is whether the soft-input adjuster is attached. */
	private boolean adjusterAttached() {
		ViewGroup.LayoutParams lp = content.getLayoutParams();
		// Starting from MATCH_PARENT means any change can only come from a listener.
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		content.setLayoutParams(lp);
		window.getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		// Only the adjuster's listener sets the height, to the visible frame's height, so anything
		// other than MATCH_PARENT means it is attached.
		return content.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT;
	}

	@Test
	public void resetWindowClearsBackgroundsAndBlackensTheStatusBar() {
		// init stores the application context, so this call only switches the transparent
		// background on.
		CoreEnvironment.init(activity, true);
		WindowHelper.resetWindow(activity);
		Drawable background = shadowOf(window).getBackgroundDrawable();
		// Transparent mode gives the window a ColorDrawable of colour 0, clears the decor root's
		// own background and turns the status bar opaque black.
		assertEquals(0, ((ColorDrawable) background).getColor());
		assertEquals(0xff000000, window.getStatusBarColor());
		assertNull(window.getDecorView().getRootView().getBackground());
	}

	@Test
	public void resetWindowKeepsTheWindowBackgroundUnlessTransparent() {
		Drawable before = shadowOf(window).getBackgroundDrawable();
		WindowHelper.resetWindow(activity);
		// With transparency off, the window keeps the very drawable it had.
		assertEquals(before, shadowOf(window).getBackgroundDrawable());
	}

	@Test
	public void setStatusBarStyleAppliesTheColourAndDarkIcons() {
		WindowHelper.setStatusBarStyle(activity, 0xff336699, true);
		assertEquals(0xff336699, window.getStatusBarColor());
		// 0x2000 is View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, the flag for dark status-bar icons.
		assertEquals(0x2000, systemUi() & 0x2000);

		// -1 leaves the colour as it is.
		WindowHelper.setStatusBarStyle(activity, -1, false);
		assertEquals(0xff336699, window.getStatusBarColor());
	}

	/** Instrumented, WindowHelper's manufacturer is no longer final and can be set. */
	@Test
	@Config(instrumentedPackages = "com.uzmap.pkg.device.WindowHelper")
	public void xiaomiBelowVersion9DarkensIconsItsOwnWay() {
		String manufacturer = WindowHelper.manufacturer;
		ReflectionHelpers.setStaticField(WindowHelper.class, "manufacturer", "xiaomi");
		try {
			ShadowSystemProperties.override("ro.miui.ui.version.name", "V8");
			WindowHelper.setStatusBarStyle(activity, -1, true);
			// V8 gets dark icons without the light-status flag, while V12 gets the flag as other
			// devices do.
			assertEquals(0, systemUi() & 0x2000);

			ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
			WindowHelper.setStatusBarStyle(activity, -1, true);
			assertEquals(0x2000, systemUi() & 0x2000);
		} finally {
			// Restored even if an assertion fails, because the static field outlives the test.
			ReflectionHelpers.setStaticField(WindowHelper.class, "manufacturer", manufacturer);
		}
	}

	@Test
	public void enableImmersiveLaysOutUnderATranslucentStatusBarAndKeepsTheAdjuster() {
		int barColor = ViewHelper.barColor;
		// A half-transparent colour lets the test see that enableImmersive copies barColor to the
		// status bar.
		ViewHelper.barColor = 0x80112233;
		try {
			WindowHelper.enableImmersive(activity);
		} finally {
			ViewHelper.barColor = barColor;
		}
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS));
		int layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		// Both layout bits must be set; other visibility bits are masked off.
		assertEquals(layout, systemUi() & layout);
		assertEquals(0x80112233, window.getStatusBarColor());
		assertTrue(adjusterAttached());

		WindowHelper.setFullScreen(activity, false);
		// After enableImmersive, turning full screen off leaves the adjuster attached.
		assertTrue(adjusterAttached());

		WindowHelper.applyImmersive(activity);
		// Here it is the later applyImmersive call that detaches it.
		assertFalse(adjusterAttached());
	}

	@Test
	public void setFullScreenTogglesTheFlagAndTheAdjuster() {
		WindowHelper.setFullScreen(activity, true);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		// Full screen attaches the adjuster, and leaving full screen detaches it.
		assertTrue(adjusterAttached());

		WindowHelper.setFullScreen(activity, false);
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertFalse(adjusterAttached());
	}

	@Test
	public void setFullScreenLeavesTheAdjusterAloneWhenTheModeHasThePanBit() {
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// With the pan bit in the soft-input mode the window pans rather than resizes, so no
		// adjuster is attached.
		WindowHelper.setFullScreen(activity, true);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertFalse(adjusterAttached());
	}

	@Test
	public void setKeepScreenOnAndSetSecureToggleTheirFlags() {
		// setKeepScreenOn reports true both when adding and when clearing the flag.
		assertTrue(WindowHelper.setKeepScreenOn(activity, true));
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		assertTrue(WindowHelper.setKeepScreenOn(activity, false));
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

		WindowHelper.setSecure(activity, true);
		assertTrue(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));
		WindowHelper.setSecure(activity, false);
		assertFalse(hasFlag(WindowManager.LayoutParams.FLAG_SECURE));
	}

	@Test
	public void getSdkVersionReadsTheXiaomiUiMajorNumber() {
		// Without the property the result is 0.
		assertEquals(0, WindowHelper.getSdkVersion());
		ShadowSystemProperties.override("ro.miui.ui.version.name", "V12");
		assertEquals(12, WindowHelper.getSdkVersion());
	}
}
