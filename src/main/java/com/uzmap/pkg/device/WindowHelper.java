/*
 * Static helpers that change an Activity's window: background reset, status bar colour and icon
 * darkness, immersive layout, fullscreen, keep-screen-on and secure flags. Fullscreen and
 * immersive changes also attach or detach SoftInputAdjuster through adjustSoftInput. The shared
 * immersive field makes enableImmersive take priority over later setFullScreen calls. Dark status
 * icons go through vendor-specific reflection on Xiaomi and Meizu, chosen from the lower-cased
 * manufacturer and the RomInfo version.
 */
package com.uzmap.pkg.device;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.uzmap.pkg.uzcore.CoreEnvironment;
import com.uzmap.pkg.uzcore.external.SoftInputAdjuster;
import com.uzmap.pkg.uzcore.external.ViewHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class WindowHelper {

	static final int sdkInt = Build.VERSION.SDK_INT;
	/**
	 * Set by enableImmersive and never cleared in this class; while true, setFullScreen leaves the
	 * SoftInputAdjuster alone because immersive mode already attached it.
	 */
	static boolean immersive = false;
	static final String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER.toLowerCase() : "";

	/**
	 * reset activity window style
	 * 
	 * @param activity
	 */
	public static void resetWindow(Activity activity) {
		Window w = activity.getWindow();
		if (CoreEnvironment.getInstance().isTransparentBackground()) {
			w.setBackgroundDrawableResource(android.R.color.transparent);
		}

		if (sdkInt >= 21) {
			w.setStatusBarColor(Color.BLACK);
		}

		// The root view's background is dropped only when one exists, so a window that already has
		// none posts nothing to the UI thread.
		final View root = w.getDecorView().getRootView();
		if (root.getBackground() != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ViewHelper.setBackground(root, null);
				}
			});
		}
	}

	/**
	 * set status bar's style
	 * 
	 * @param activity
	 * @param color
	 * @param darkStyle
	 */
	public static void setStatusBarStyle(final Activity activity, final int color, final boolean darkStyle) {
		Runnable action = new Runnable() {

			@Override
			public void run() {
				applyStatusBarStyle(activity, color, darkStyle);
			}
		};
		activity.runOnUiThread(action);
	}

	
	private static void applyStatusBarStyle(Activity activity, int color, boolean darkStyle) {
		Window w = activity.getWindow();
		// -1 means leave the colour unchanged; as an ARGB int it is also opaque white, so that
		// colour is never applied here. Translucent status is cleared and bar-background drawing
		// enabled first, since setStatusBarColor shows nothing while the bar is translucent.
		if (sdkInt >= 21 && -1 != color) {
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(color);
		}

		// Only a dark request acts; false leaves the icons as they are. Xiaomi below API 23, or
		// with a RomInfo version under 9, uses the MIUI extra flag. Meizu below 24 uses its
		// LayoutParams field. Any other device at 23 or above gets a bit ORed into the decor's
		// system UI visibility, keeping the bits already set. Other devices on API 19–22 get no
		// change.
		if (sdkInt >= 19 && darkStyle) {
			// 小米特殊处理
			if (isXiaomi() && (sdkInt < 23 || getSdkVersion() < 9)) {
				setMiuiDarkIcon(w, darkStyle);
			} else if (isMeizu() && sdkInt < 24) {
				setMeizuDarkIcon(w, darkStyle);
			} else if(sdkInt >= 23){
				int visibility = w.getDecorView().getSystemUiVisibility();
				visibility |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
				w.getDecorView().setSystemUiVisibility(visibility);
			}
		}
	}

	
	public static void enableImmersive(Activity activity) {
		if (sdkInt >= 19) {
			final Window w = activity.getWindow();
			if (sdkInt >= 21) {
				w.setStatusBarColor(ViewHelper.barColor);
			}
			// Both translucent flags are cleared, then translucent status alone is added back
			// together with the current flags (plus bar-background drawing on 21+). The net effect
			// is a translucent status bar and an opaque navigation bar.
			int translucentFlags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
			translucentFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			w.clearFlags(translucentFlags);

			int newFlags = w.getAttributes().flags;
			if (sdkInt >= 21) {
				newFlags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
			}
			newFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			w.addFlags(newFlags);

			// Stable, full-screen layout lets content extend under the status bar; the adjuster is
			// attached and immersive set so setFullScreen stops managing it.
			int flagView = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			flagView |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

			View root = w.getDecorView();
			root.setSystemUiVisibility(flagView);
			adjustSoftInput(activity, true);
			immersive = true;
		}
	}

	/**
	 * change window status
	 * 
	 * @param activity
	 * @param fullscreen
	 */
	public static void setFullScreen(Activity activity, boolean fullscreen) {
		Window w = activity.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		if (fullscreen) {
			lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			w.setAttributes(lp);
		} else {
			lp.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			w.setAttributes(lp);
		}
		// Skipped once immersive, because enableImmersive attached the adjuster and a
		// non-fullscreen call would otherwise detach it.
		if (!immersive) {
			adjustSoftInput(activity, fullscreen);
		}
	}

	public static boolean setKeepScreenOn(Activity activity, boolean keepOn) {
		Window w = activity.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		if (keepOn) {
			lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			w.setAttributes(lp);
		} else {
			lp.flags &= ~(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			w.setAttributes(lp);
		}
		return true;
	}

	public static void setSecure(Activity activity, boolean secure) {
		Window w = activity.getWindow();
		if (!secure) {
			w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			w.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

	}

	public static void applyImmersive(Activity activity) {
		SoftInputAdjuster.detach(activity);
	}

	private static void adjustSoftInput(Activity activity, boolean fullscreen) {
		Window w = activity.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		int msk = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
		// A mode with the pan bit set counts as chosen by the app, so the adjuster is left
		// untouched. A mode without that bit, such as 0, goes on to attach or detach.
		boolean customized = (lp.softInputMode & msk) != 0;
		if (customized) {
			return;
		}
		if (fullscreen) {
			SoftInputAdjuster.attach(activity);
		} else {
			SoftInputAdjuster.detach(activity);
		}
	}

	/**
	 * 设置魅族状态栏图标颜色
	 */
	private static boolean setMeizuDarkIcon(Window window, boolean isDarkIcon) {
		boolean result = false;
		try {
			WindowManager.LayoutParams lp = window.getAttributes();
			// Hidden fields are read by reflection: the dark-icon bit is set or cleared in
			// meizuFlags and the params are re-applied. Any missing field or access failure
			// returns false.
			Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
			Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
			darkFlag.setAccessible(true);
			meizuFlags.setAccessible(true);
			int bit = darkFlag.getInt(null);
			int value = meizuFlags.getInt(lp);
			if (isDarkIcon) {
				value |= bit;
			} else {
				value &= ~bit;
			}
			meizuFlags.setInt(lp, value);
			window.setAttributes(lp);
			result = true;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 设置MIUI状态栏图标颜色
	 */
	private static boolean setMiuiDarkIcon(Window window, boolean darkIcon) {
		boolean result = false;
		try {
			if (window != null) {
				Class<?> clazz = window.getClass();
				Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
				Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
				int darkModeFlag = field.getInt(layoutParams);
				// setExtraFlags takes a value and then a mask, so passing the flag twice sets it
				// and passing 0 with the flag clears it. Any reflection failure returns false.
				Method setExtraFlags = clazz.getMethod("setExtraFlags", int.class, int.class);
				if (darkIcon) {
					setExtraFlags.invoke(window, darkModeFlag, darkModeFlag);
				} else {
					setExtraFlags.invoke(window, 0, darkModeFlag);
				}
				result = true;
			}
		} catch (Exception e) {
		}
		return result;
	}

	private static boolean isMeizu() {
		return manufacturer.equalsIgnoreCase("meizu");
	}
	
	private static boolean isXiaomi() {
		return manufacturer.equalsIgnoreCase("xiaomi");
	}
	
	public static int getSdkVersion() {
		return RomInfo.getVersion();
	}

}
