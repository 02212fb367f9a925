/*
 * Starts and stops Android sensor listeners for a module callback, one listener per sensor type
 * code 0–6. Every reading is forwarded as a JSON object with x, y, z, proximity and status keys
 * through CallbackContext.success. startSensor lazily obtains the SensorManager from
 * CoreEnvironment's context and creates at most one listener per type. stopSensor unregisters one
 * listener and interrupts its callback. stopAll unregisters everything and drops the manager, so
 * the next start fetches it again.
 */
package com.uzmap.pkg.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.CoreEnvironment;
import com.uzmap.pkg.uzcore.uzmodule.callback.CallbackContext;

import org.json.JSONObject;

public class SensorHandler {

	/**
	 * Looked up on the first startSensor and cleared by stopAll; stopSensor only reaches it
	 * through a non-null listener field, which exists only after a successful start.
	 */
	private SensorManager sensorManager;
	/**
	 * Each listener field is non-null exactly while that type is registered; startSensor treats a
	 * non-null field as already running.
	 */
	private ProximityListener proximityListener;
	private AccelerometerListener accelerometerListener;
	private GyroscopeListener gyroscopeListener;
	private MagneticListener magneticListener;
	private OrientationListener orientationListener;
	private PressureListener pressureListener;
	private StepCounterListener stepListener;

	/**
	 * 开启监听
	 * 
	 * @param type
	 *            sensor type
	 * @param delay
	 *            sensor detecting interval
	 */
	public boolean startSensor(int type, int delay, CallbackContext callbackContext) {
		// Any negative delay falls back to SENSOR_DELAY_GAME; other values go to registerListener
		// as given, except types 5 and 6, which always use SENSOR_DELAY_NORMAL.
		if (delay < 0) {
			delay = SensorManager.SENSOR_DELAY_GAME;
		}
		if (sensorManager == null) {
			sensorManager = (SensorManager) CoreEnvironment.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
		}
		// getSystemService may return null, in which case no sensor type can start.
		if (sensorManager == null) {
			return false;
		}
		Sensor sensor;
		// Codes: 0 accelerometer, 1 gyroscope, 2 magnetic field, 3 proximity, 4 orientation from
		// accelerometer plus magnetic field, 5 pressure, 6 step counter; any other code returns
		// false. A missing hardware sensor returns false. An already-running type returns true
		// without registering again, and the new callbackContext is then not used.
		switch (type) {
		case 0:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor == null) {
				return false;
			}
			if (accelerometerListener == null) {
				accelerometerListener = new AccelerometerListener(callbackContext);
				sensorManager.registerListener(accelerometerListener, sensor, delay);
			} else {
				return true;
			}
			break;
		case 1:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			if (sensor == null) {
				return false;
			}
			if (gyroscopeListener == null) {
				gyroscopeListener = new GyroscopeListener(callbackContext);
				sensorManager.registerListener(gyroscopeListener, sensor, delay);
			} else {
				return true;
			}
			break;
		case 2:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (sensor == null) {
				return false;
			}
			if (magneticListener == null) {
				magneticListener = new MagneticListener(callbackContext);
				sensorManager.registerListener(magneticListener, sensor, delay);
			} else {
				return true;
			}
			break;
		case 3:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			if (sensor == null) {
				return false;
			}
			if (proximityListener == null) {
				proximityListener = new ProximityListener(callbackContext);
				sensorManager.registerListener(proximityListener, sensor, delay);
			} else {
				return true;
			}
			break;
		case 4:
			// Orientation needs both sensors present before anything is registered. The same
			// listener is registered for each, so it receives both event streams.
			if (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
				return false;
			}
			if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
				return false;
			}
			if (orientationListener == null) {
				orientationListener = new OrientationListener(callbackContext);
				sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), delay);
				sensorManager.registerListener(orientationListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), delay);
			} else
				return true;
			break;
		case 5:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			if (sensor == null) {
				return false;
			}
			if (pressureListener == null) {
				pressureListener = new PressureListener(callbackContext);
				sensorManager.registerListener(pressureListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				return true;
			}
			break;
		case 6:
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			if (sensor == null) {
				return false;
			}
			if (stepListener == null) {
				stepListener = new StepCounterListener(callbackContext);
				sensorManager.registerListener(stepListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			} else {
				return true;
			}

			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * 关闭监听
	 * 
	 * @param type
	 *            sensor type
	 */
	public void stopSensor(int type) {
		// Unknown types, or types that are not running, leave this null so nothing is interrupted.
		CallbackContext callbackContext = null;
		switch (type) {
		case 0:
			if (accelerometerListener != null) {
				sensorManager.unregisterListener(accelerometerListener);
				callbackContext = accelerometerListener.getCallbackContext();
				accelerometerListener = null;
			}
			break;
		case 1:
			if (gyroscopeListener != null) {
				sensorManager.unregisterListener(gyroscopeListener);
				callbackContext = gyroscopeListener.getCallbackContext();
				gyroscopeListener = null;
			}
			break;
		case 2:
			if (magneticListener != null) {
				sensorManager.unregisterListener(magneticListener);
				callbackContext = magneticListener.getCallbackContext();
				magneticListener = null;
			}
			break;
		case 3:
			if (proximityListener != null) {
				sensorManager.unregisterListener(proximityListener);
				callbackContext = proximityListener.getCallbackContext();
				proximityListener = null;
			}
			break;
		case 4:
			if (orientationListener != null) {
				sensorManager.unregisterListener(orientationListener);
				callbackContext = orientationListener.getCallbackContext();
				orientationListener = null;
			}
			break;
		case 5:
			if (pressureListener != null) {
				sensorManager.unregisterListener(pressureListener);
				callbackContext = pressureListener.getCallbackContext();
				pressureListener = null;
			}
			break;
		case 6:
			if (stepListener != null) {
				sensorManager.unregisterListener(stepListener);
				callbackContext = stepListener.getCallbackContext();
				stepListener = null;
			}
			break;
		}
		// Interrupting comes after unregistering and clearing the field, so a later startSensor of
		// the same type creates a fresh listener with its own callback.
		if (callbackContext != null) {
			callbackContext.interrupt();
		}

	}

	/**
	 * 关闭所有监听
	 */
	public void stopAll() {
		// Unlike stopSensor, this interrupts no callback; nulling sensorManager makes the next
		// startSensor look it up again.
		if (sensorManager != null) {
			sensorManager.unregisterListener(accelerometerListener);
			sensorManager.unregisterListener(gyroscopeListener);
			sensorManager.unregisterListener(magneticListener);
			sensorManager.unregisterListener(proximityListener);
			sensorManager.unregisterListener(orientationListener);
			sensorManager.unregisterListener(pressureListener);
			sensorManager.unregisterListener(stepListener);

			sensorManager = null;
			accelerometerListener = null;
			gyroscopeListener = null;
			magneticListener = null;
			proximityListener = null;
			orientationListener = null;
			pressureListener = null;
			stepListener = null;
		}
	}

	/**
	 * 加速度获取
	 */
	private class AccelerometerListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public AccelerometerListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Each axis is negated before sending, so a device lying face-up at rest reports z
			// near -9.8 instead of +9.8.
			float x = event.values[0] * -1;
			float y = event.values[1] * -1;
			float z = event.values[2] * -1;

			JSONObject json = new JSONObject();
			try {
				json.put("x", x);
				json.put("y", y);
				json.put("z", z);
				// proximity is always false and status always true here; every event triggers a
				// success call with false as its second argument.
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	/**
	 * 陀螺仪获取
	 */
	private class GyroscopeListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public GyroscopeListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Angular rates are negated per axis, as for the accelerometer; e.g. a reading of 0.5
			// rad/s on x is sent as -0.5.
			float x = event.values[0] * -1;
			float y = event.values[1] * -1;
			float z = event.values[2] * -1;

			JSONObject json = new JSONObject();
			try {
				json.put("x", x);
				json.put("y", y);
				json.put("z", z);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	/**
	 * 磁场获取
	 */
	private class MagneticListener implements SensorEventListener {
		private CallbackContext callbackContext;

		public MagneticListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {

			// Magnetic field values go out unchanged, without the sign flip used for the
			// accelerometer and gyroscope.
			JSONObject json = new JSONObject();
			try {
				json.put("x", event.values[0]);
				json.put("y", event.values[1]);
				json.put("z", event.values[2]);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	/**
	 * 方向获取
	 */
	private class OrientationListener implements SensorEventListener {

		private CallbackContext callbackContext;
		/**
		 * Latest accelerometer and magnetic-field readings; each event replaces one of them and
		 * the orientation is recomputed from both.
		 */
		private float[] gravity = new float[3];
		private float[] geomagnetic = new float[3];
		private float[] orientation = new float[3];
		private float[] rotationMatrix = new float[9];

		public OrientationListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				gravity = event.values;
			}
			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				geomagnetic = event.values;
			}

			// The inclination matrix is not needed, so null is passed. getOrientation fills
			// azimuth, pitch and roll in radians; only azimuth is converted to degrees, so y and z
			// are sent in radians.
			SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
			SensorManager.getOrientation(rotationMatrix, orientation);
			orientation[0] = (float) Math.toDegrees(orientation[0]);

			JSONObject json = new JSONObject();
			try {
				// All three values are negated; e.g. an azimuth of 1.5708 rad becomes 90 degrees
				// and is sent as x = -90, while a pitch of 0.2 rad is sent as y = -0.2.
				json.put("x", orientation[0] * -1);
				json.put("y", orientation[1] * -1);
				json.put("z", orientation[2] * -1);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}

	}

	/**
	 * 压力获取
	 */
	private class PressureListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public PressureListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			JSONObject json = new JSONObject();
			try {
				// The one pressure value goes out unchanged as x, with y and z fixed at 0;
				// registration used SENSOR_DELAY_NORMAL regardless of the requested delay.
				json.put("x", event.values[0]);
				json.put("y", 0);
				json.put("z", 0);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

	/**
	 * 计步器
	 */
	class StepCounterListener implements SensorEventListener {

		private CallbackContext callbackContext;
		private float stepCounterValue;
		float stepDetectCount;

		public StepCounterListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		private void setStepCounterValue(float counterValue) {
			stepCounterValue = counterValue;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The cumulative count from the step counter is stored in stepCounterValue, and events
			// from the step detector with a first value of 1.0 add one to stepDetectCount. The JSON
			// below, the one value as x with y and z fixed at 0, is sent for every event either way.
			if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
				setStepCounterValue(event.values[0]);
			}
			if (event.sensor.getType() == Sensor.TYPE_STEP_DETECTOR) {
				if (event.values[0] == 1.0) {
					stepDetectCount++;
				}
			}

			JSONObject json = new JSONObject();
			try {
				json.put("x", event.values[0]);
				json.put("y", 0);
				json.put("z", 0);
				json.put("proximity", false);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

	}

	/**
	 * 接近传感器
	 */
	private class ProximityListener implements SensorEventListener {

		private CallbackContext callbackContext;

		public ProximityListener(CallbackContext callbackContext) {
			this.callbackContext = callbackContext;
		}

		/**
		 * 获取监听函数
		 * 
		 * @return 返回当前callback
		 */
		public CallbackContext getCallbackContext() {
			return callbackContext;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Readings below 1 count as near; e.g. 0 cm gives proximity true and 5 cm gives false.
			// The axes are fixed at 0.
			boolean proximity = event.values[0] < 1;

			JSONObject json = new JSONObject();
			try {
				json.put("x", 0);
				json.put("y", 0);
				json.put("z", 0);
				json.put("proximity", proximity);
				json.put("status", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			callbackContext.success(json, false);
		}
	}

}
