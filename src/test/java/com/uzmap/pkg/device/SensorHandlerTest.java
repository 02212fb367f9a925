/*
 * Drives SensorHandler through Robolectric's shadow SensorManager: sensors are added to the
 * shadow, startSensor gets a numeric type code and a Recorder, and events are pushed by hand to
 * the registered listeners. The tests pin down the code-to-sensor mapping (0 accelerometer, 1
 * gyroscope, 2 magnetic field, 3 proximity, 4 orientation, 5 pressure, 6 step counter) and the
 * five-key JSON each reading becomes. They also check that unknown codes and absent sensors are
 * refused, and what stopSensor and stopAll unregister and interrupt. CoreEnvironment must be
 * initialised first, because the handler fetches the SensorManager from its context.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.uzmap.pkg.uzcore.CoreEnvironment;
import com.uzmap.pkg.uzcore.uzmodule.callback.CallbackContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorHandlerTest {

	/** The app's side of the callback: keeps what arrives. */
	static class Recorder implements CallbackContext {
		/**
		 * Every reading delivered, in order of arrival; last() returns the newest.
		 */
		final List<JSONObject> readings = new ArrayList<JSONObject>();
		int interrupts;

		@Override
		public void success(JSONObject result, boolean isLast) {
			// Streamed results never come as the last one, so a success with isLast true fails the
			// test.
			assertFalse(isLast);
			readings.add(result);
		}

		@Override
		public void interrupt() {
			// Counted so the tests can tell that stopSensor interrupts and stopAll does not.
			interrupts++;
		}

		JSONObject last() {
			return readings.get(readings.size() - 1);
		}
	}

	/** Counts the SensorManager lookups; init keeps it, as its own application context. */
	static class CountingContext extends ContextWrapper {
		/**
		 * Incremented on each getSystemService call for the sensor service, so the test sees how
		 * often the handler fetches the SensorManager.
		 */
		int sensorLookups;

		CountingContext(Context base) {
			super(base);
		}

		@Override
		public Context getApplicationContext() {
			// CoreEnvironment.init stores getApplicationContext(), so returning this keeps the
			// counting wrapper from being swapped for the real application.
			return this;
		}

		@Override
		public Object getSystemService(String name) {
			if (Context.SENSOR_SERVICE.equals(name)) {
				sensorLookups++;
			}
			// Delegates to the wrapped application, so the handler still gets the very manager
			// whose shadow the test drives.
			return super.getSystemService(name);
		}
	}

	private ShadowSensorManager sensors;
	private final SensorHandler handler = new SensorHandler();

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Each test starts with the real application as the environment's context and no
		// transparent background.
		CoreEnvironment.init(app, false);
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
	}

	private Sensor add(int type) {
		Sensor sensor = ShadowSensor.newInstance(type);
		sensors.addSensor(sensor);
		return sensor;
	}

	private void send(Sensor sensor, float... values) {
		// Delivers one event with these values to the listeners registered for this sensor only.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
	}

	private JSONObject stream(int code, Sensor sensor, float... values) {
		Recorder recorder = new Recorder();
		// Every streaming case passes -1 as the second argument; exactly one reading per event is
		// expected.
		assertTrue(handler.startSensor(code, -1, recorder));
		send(sensor, values);
		assertEquals(1, recorder.readings.size());
		return recorder.last();
	}

	private static void assertReading(JSONObject json, double x, double y, double z, boolean proximity) throws Exception {
		// The keys are x, y, z, proximity and status; the doubles get 1e-4 leeway because the
		// values start as floats.
		assertEquals(5, json.length());
		assertEquals(x, json.getDouble("x"), 1e-4);
		assertEquals(y, json.getDouble("y"), 1e-4);
		assertEquals(z, json.getDouble("z"), 1e-4);
		assertEquals(proximity, json.getBoolean("proximity"));
		assertTrue(json.getBoolean("status"));
	}

	@Test
	public void streamsEachSensorTypeToItsCallback() throws Exception {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = add(Sensor.TYPE_MAGNETIC_FIELD);
		// Accelerometer axes come out negated: (1, -2, 9.8) gives (-1, 2, -9.8).
		assertReading(stream(0, accelerometer, 1, -2, 9.8f), -1, 2, -9.8, false);
		// The gyroscope is negated as well: (0.5, 0, -0.25) gives (-0.5, 0, 0.25).
		assertReading(stream(1, add(Sensor.TYPE_GYROSCOPE), 0.5f, 0, -0.25f), -0.5, 0, 0.25, false);
		// Pressure, the step counter and the magnetic field pass through unchanged; a single-value
		// sensor reports in x, with y and z at 0.
		assertReading(stream(5, add(Sensor.TYPE_PRESSURE), 1013), 1013, 0, 0, false);
		assertReading(stream(6, add(Sensor.TYPE_STEP_COUNTER), 42), 42, 0, 0, false);
		assertReading(stream(2, magnetic, 20, -5, -40), 20, -5, -40, false);

		// Proximity: near below 1, far from 1 up, axes fixed at 0.
		Sensor proximity = add(Sensor.TYPE_PROXIMITY);
		Recorder near = new Recorder();
		assertTrue(handler.startSensor(3, -1, near));
		// One recorder gets both proximity readings, so last() checks each in turn.
		send(proximity, 0.5f);
		assertReading(near.last(), 0, 0, 0, true);
		send(proximity, 1);
		assertReading(near.last(), 0, 0, 0, false);

		// Orientation, from the latest accelerometer and magnetic readings of a tilted device.
		Recorder orientation = new Recorder();
		// Orientation is accepted even though codes 0 and 2 are already running on the same two
		// sensors.
		assertTrue(handler.startSensor(4, -1, orientation));
		float[] gravity = { 1, 2, 9 };
		float[] field = { -20, 5, -40 };
		// The clones keep the arrays used for the expected value apart from the events' values.
		send(accelerometer, gravity.clone());
		send(magnetic, field.clone());
		float[] rotation = new float[9];
		float[] expected = new float[3];
		// The expectation comes from the platform's own rotation matrix and orientation, so the
		// test fixes only the signs and units.
		assertTrue(SensorManager.getRotationMatrix(rotation, null, gravity, field));
		SensorManager.getOrientation(rotation, expected);
		// Azimuth is reported in degrees and negated; pitch and roll stay in radians, also
		// negated.
		assertReading(orientation.last(), -Math.toDegrees(expected[0]), -expected[1], -expected[2], false);
	}

	@Test
	public void startSensorRefusesUnknownCodesAndMissingSensorsAndKeepsARunningType() {
		// Both 7 and -1 lie outside the codes 0 to 6.
		assertFalse(handler.startSensor(7, -1, new Recorder()));
		assertFalse(handler.startSensor(-1, -1, new Recorder()));
		// With no sensors added to the shadow, every known code is refused as well.
		for (int code = 0; code <= 6; code++) {
			assertFalse("code " + code, handler.startSensor(code, -1, new Recorder()));
		}
		// Orientation needs the magnetic field sensor too.
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		assertFalse(handler.startSensor(4, -1, new Recorder()));
		// The refused orientation start leaves no listener behind, not even for the accelerometer
		// that was present.
		assertTrue(sensors.getListeners().isEmpty());

		Recorder first = new Recorder();
		Recorder second = new Recorder();
		assertTrue(handler.startSensor(0, -1, first));
		// Starting a type that is already running still returns true but keeps the first callback:
		// there is one listener, and the reading goes to first only.
		assertTrue(handler.startSensor(0, 3, second));
		assertEquals(1, sensors.getListeners().size());
		send(accelerometer, 1, 1, 1);
		assertEquals(1, first.readings.size());
		assertTrue(second.readings.isEmpty());
	}

	@Test
	public void stopSensorUnregistersOneTypeAndInterruptsItsCallback() {
		Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
		add(Sensor.TYPE_PROXIMITY);
		Recorder first = new Recorder();
		Recorder proximity = new Recorder();
		handler.startSensor(0, -1, first);
		// Captured before proximity starts, so index 0 is the accelerometer's listener.
		SensorEventListener running = sensors.getListeners().get(0);
		handler.startSensor(3, -1, proximity);

		// Only the accelerometer stops: its listener goes, its callback is interrupted once, and
		// proximity keeps running.
		handler.stopSensor(0);
		assertFalse(sensors.hasListener(running));
		assertEquals(1, first.interrupts);
		assertEquals(0, proximity.interrupts);

		// A type not running is left alone.
		handler.stopSensor(0);
		handler.stopSensor(1);
		// Neither the repeated stop of 0 nor stopping 1, which never started, interrupts again or
		// removes proximity's listener.
		assertEquals(1, first.interrupts);
		assertEquals(1, sensors.getListeners().size());

		Recorder second = new Recorder();
		// After a stop the type can start again with a new callback, and the old callback gets
		// nothing more.
		assertTrue(handler.startSensor(0, -1, second));
		send(accelerometer, 1, 2, 3);
		assertEquals(1, second.readings.size());
		assertTrue(first.readings.isEmpty());
	}

	@Test
	public void stopAllUnregistersEverythingAndFetchesTheManagerAgain() {
		// Replaces the context set in setUp, so this test can count lookups.
		CountingContext context = new CountingContext(RuntimeEnvironment.getApplication());
		CoreEnvironment.init(context, false);
		add(Sensor.TYPE_ACCELEROMETER);
		add(Sensor.TYPE_PROXIMITY);
		Recorder accelerometer = new Recorder();
		Recorder proximity = new Recorder();
		handler.startSensor(0, -1, accelerometer);
		handler.startSensor(3, -1, proximity);
		// Two starts make one lookup, so the handler keeps the SensorManager it fetched.
		assertEquals(1, context.sensorLookups);

		// Every listener is unregistered, yet no callback is interrupted.
		handler.stopAll();
		assertTrue(sensors.getListeners().isEmpty());
		assertEquals(0, accelerometer.interrupts + proximity.interrupts);

		assertTrue(handler.startSensor(0, -1, new Recorder()));
		// The next start fetches the manager again, so stopAll drops the one it kept.
		assertEquals(2, context.sensorLookups);
		assertEquals(1, sensors.getListeners().size());
	}
}
