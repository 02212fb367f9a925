/*
 * In a full-screen window Android's adjustResize does nothing, so an open keyboard covers the
 * content. While an activity is attached, each global layout keeps its content (the first child
 * of android.R.id.content) as tall as the window's visible display frame, so it shrinks above an
 * open keyboard and grows back when it closes. detach stops that and gives back MATCH_PARENT.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class SoftInputAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final WeakHashMap<Activity, SoftInputAdjuster> attached = new WeakHashMap<Activity, SoftInputAdjuster>();

	/**
	 * Weak, so that the map's value does not keep its key, the activity, alive.
	 */
	private final WeakReference<Activity> activity;

	private SoftInputAdjuster(Activity activity) {
		this.activity = new WeakReference<Activity>(activity);
	}

	public static void attach(Activity activity) {
		if (attached.containsKey(activity)) {
			return;
		}
		SoftInputAdjuster adjuster = new SoftInputAdjuster(activity);
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(adjuster);
		attached.put(activity, adjuster);
	}

	public static void detach(Activity activity) {
		SoftInputAdjuster adjuster = attached.remove(activity);
		if (adjuster == null) {
			return;
		}
		activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(adjuster);
		setContentHeight(activity, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public void onGlobalLayout() {
		Activity a = activity.get();
		if (a != null) {
			Rect frame = new Rect();
			a.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			setContentHeight(a, frame.height());
		}
	}

	/**
	 * Gives the activity's content the height, if it has content and its height differs.
	 */
	private static void setContentHeight(Activity activity, int height) {
		ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
		View content = frame != null && frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
		ViewGroup.LayoutParams lp = content != null ? content.getLayoutParams() : null;
		if (lp == null) {
			return;
		}
		if (lp.height != height) {
			lp.height = height;
			content.setLayoutParams(lp);
		}
	}
}
