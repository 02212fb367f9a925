/*
 * The app's process-wide environment, set up once by init: the application context that the
 * device helpers fetch system services from, and whether windows get a transparent background.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;

public class CoreEnvironment {

	private static CoreEnvironment instance;

	private final Context context;
	private final boolean transparentBackground;

	private CoreEnvironment(Context context, boolean transparentBackground) {
		this.context = context;
		this.transparentBackground = transparentBackground;
	}

	public static void init(Context context, boolean transparentBackground) {
		instance = new CoreEnvironment(context.getApplicationContext(), transparentBackground);
	}

	public static CoreEnvironment getInstance() {
		return instance;
	}

	public Context getContext() {
		return context;
	}

	public boolean isTransparentBackground() {
		return transparentBackground;
	}
}
