/*
 * Feeds hand-made accelerometer events to ShakeDetector through the shadow SensorManager and
 * checks the outcome on counting listeners and on the shadow vibrator. Adding a listener registers
 * the detector for the accelerometer, and removing the last listener unregisters it. A large
 * enough change after a long enough gap vibrates once and tells each listener once.
 */
package com.uzmap.pkg.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;

/*
 * ShakeDetector reads real time: the gaps between readings here are real sleeps, and the changes
 * are chosen to stay clear of the 3000 score on a slow machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeDetectorTest {

	static class Counter implements ShakeDetector.ShakeListener {
		int shakes;

		@Override
		public void onShake() {
			shakes++;
		}
	}

	private Application app;
	private ShadowSensorManager sensors;
	private Sensor accelerometer;
	private ShakeDetector detector;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		detector = ShakeDetector.getInstance(app);
	}

	private void readAfter(long millis, float x, float y, float z) throws InterruptedException {
		Thread.sleep(millis);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, y, z }).build(), accelerometer);
	}

	private ShadowVibrator vibrator() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
	}

	/** A first reading that sets the detector's last values, whatever it shows, then forgotten. */
	private void baseline(Counter... counters) throws InterruptedException {
		// The 80 ms gap is long enough for this reading to be taken rather than dropped.
		readAfter(80, 0, 0, 0);
		// Clears any vibration this first reading caused, so that getPattern later shows only the
		// change under test.
		ShadowVibrator.reset();
		for (Counter counter : counters) {
			counter.shakes = 0;
		}
	}

	@Test
	public void aLargeChangeVibratesOnceAndTellsEveryListener() throws Exception {
		Counter first = new Counter();
		Counter second = new Counter();
		detector.addListener(first);
		detector.addListener(second);
		assertTrue(sensors.hasListener(detector, accelerometer));
		baseline(first, second);

		// Going from 0 to 1000 on x alone is far above the score, so both listeners hear exactly
		// one shake.
		readAfter(80, 1000, 0, 0);
		assertEquals(1, first.shakes);
		assertEquals(1, second.shakes);
		// The pattern alternates off and on times, starting with a 500 ms wait; a repeat of -1
		// plays it once.
		assertArrayEquals(new long[] { 500, 200, 500, 200 }, vibrator().getPattern());
		assertEquals(-1, vibrator().getRepeat());

		detector.removeListener(first);
		// The detector stays registered while any listener is left and unregisters with the last.
		assertTrue(sensors.hasListener(detector));
		detector.removeListener(second);
		assertFalse(sensors.hasListener(detector));
	}

	@Test
	public void aListenerMayRemoveItselfWhenTold() throws Exception {
		final Counter later = new Counter();
		Counter once = new Counter() {
			@Override
			public void onShake() {
				super.onShake();
				// The listener removes itself from inside the notification.
				detector.removeListener(this);
			}
		};
		detector.addListener(once);
		detector.addListener(later);
		baseline(once, later);

		readAfter(80, 1000, 0, 0);
		readAfter(80, 0, 0, 0);
		// The first shake reaches both listeners although once removes itself mid-notification;
		// the second, from 1000 back to 0, reaches only later.
		assertEquals(1, once.shakes);
		assertEquals(2, later.shakes);

		detector.removeListener(later);
		assertFalse(sensors.hasListener(detector));
	}

	@Test
	public void aSmallChangeOrATooSoonReadingIsNoShake() throws Exception {
		Counter counter = new Counter();
		detector.addListener(counter);
		baseline(counter);

		// A change of 1 on one axis stays below the shake score.
		readAfter(80, 1, 0, 0);
		// Sooner than 70 ms after the last: dropped, and its values are not kept either, so the
		// next small change from 1 is no shake.
		readAfter(0, 1000, 0, 0);
		readAfter(80, 1, 1, 0);
		assertEquals(0, counter.shakes);
		// No pattern recorded means the vibrator was never asked to vibrate.
		assertNull(vibrator().getPattern());

		detector.removeListener(counter);
		// Removing the only listener unregisters the detector.
		assertFalse(sensors.hasListener(detector));
	}
}
