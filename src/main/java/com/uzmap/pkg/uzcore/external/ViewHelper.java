/*
 * View helpers shared by the window code: the status-bar colour of immersive mode, transparent
 * unless the app sets it, and setting a view's background.
 */
package com.uzmap.pkg.uzcore.external;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewHelper {

	public static int barColor = Color.TRANSPARENT;

	/**
	 * Sets the view's background; null removes it.
	 */
	public static void setBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
