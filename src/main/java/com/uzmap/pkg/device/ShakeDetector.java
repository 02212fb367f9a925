/*
 * Process-wide shake detector: one instance, built from the application context, registers itself
 * for the accelerometer at game rate while at least one ShakeListener is added. It unregisters when
 * the last listener is removed. Each accepted reading is compared with the previous one, and a
 * large enough change per millisecond vibrates the device once and notifies every listener.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

public class ShakeDetector implements SensorEventListener {

	/**
	 * Minimum gap in milliseconds between evaluated readings; events arriving sooner are dropped
	 * without updating the stored values.
	 */
	private static final int UPDATE_INTERVAL_MILLIS = 70;

	/**
	 * 实例化对象
	 */
	private static ShakeDetector instance;
	/**
	 * 系统传感器管理类
	 */
	private SensorManager sensorManager;

	private List<ShakeListener> listeners = new ArrayList<ShakeListener>();
	private Context context;
	private boolean listening;

	private ShakeDetector(Context context) {
		// Keeping the application context avoids holding an Activity; a null context leaves
		// startListening doing nothing.
		this.context = context != null ? context.getApplicationContext() : null;
	}

	/**
	 * The first call's context is the one kept; later calls return the same instance whatever
	 * context they pass.
	 */
	public final static ShakeDetector getInstance(Context context) {
		if (instance == null) {
			instance = new ShakeDetector(context);
		}
		return instance;
	}

	private void startListening() {
		if (context == null) {
			return;
		}
		if (sensorManager == null) {
			try {
				sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			} catch (Exception e) {
				sensorManager = null;
			}
		}
		Sensor sensor = null;
		if (sensorManager != null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}
		if (sensor != null) {
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
		listening = true;
	}

	private void stopListening() {
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		listening = false;
	}

	/**
	 * 添加传感器监听器
	 * 
	 * @param listener
	 */
	public void addListener(ShakeListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				// Duplicates are ignored, and sensor registration happens only when the detector
				// is not already listening.
				if (!listeners.contains(listener)) {
					listeners.add(listener);
				}
				if (!isListening()) {
					startListening();
				}
			}
		}
	}

	/**
	 * 移除相应传感器监听器
	 * 
	 * @param listener
	 */
	public void removeListener(ShakeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
			if (listeners.isEmpty()) {
				stopListening();
			}
		}
	}

	/**
	 * 判断传感器是否已开启
	 * 
	 * @return
	 */
	public boolean isListening() {
		return listening;
	}

	private long lastUpdateTime;

	private float lastX;

	private float lastY;

	private float lastZ;

	/**
	 * 传感器事件发生变化时将调用的回调方法
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long currentTime = System.currentTimeMillis();
		long intervalMillis = currentTime - lastUpdateTime;
		if (intervalMillis < UPDATE_INTERVAL_MILLIS) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];

		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;

		// Speed-like score: the magnitude of the change divided by the elapsed milliseconds, times
		// 10000. E.g. a change of (3, 4, 0) over 100 ms gives 5 / 100 × 10000 = 500, below the
		// 3000 threshold, while a change of magnitude 30 over 80 ms gives 3750 and triggers a
		// shake.
		double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
				/ intervalMillis * 10000.0d;
		lastUpdateTime = currentTime;
		lastX = x;
		lastY = y;
		lastZ = z;
		if (speed >= 3000.0d) {
			triggerShake();
		}
	}

	/**
	 * 传感器精度发生变化时将调用的回调方法
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	private Vibrator vibrator;

	private void triggerShake() {
		if (listeners.isEmpty()) {
			return;
		}
		if (vibrator == null) {
			try {
				vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			} catch (Exception e) {
				e.printStackTrace();
				vibrator = null;
			}
		}
		if (vibrator != null) {
			long[] pattern = { 500, 200, 500, 200 };//每隔500振动200
			// Repeat index -1 plays the pattern once.
			vibrator.vibrate(pattern, -1);
		}

		synchronized (listeners) {
			for (ShakeListener sl : new ArrayList<ShakeListener>(listeners)) {
				sl.onShake();
			}
		}
	}

	public interface ShakeListener {

		/**
		 * 解析摇动事件回调接口
		 */
		void onShake();
	}
}
