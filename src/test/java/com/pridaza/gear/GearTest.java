/*
 * Drives the wallpaper engine through surface, size, visibility, offset, touch and sensor
 * callbacks, advances the main looper, and checks the results by parsing GL calls logged under tag
 * "GL". start builds an engine at 320×470 and lets about a second of frames run, and the other
 * tests build on that state. The turn and background helpers read the last frames and assume each
 * frame draws 11 models: the background, then ten gears.
 */
package com.pridaza.gear;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GearTest {
	// gear 0: scale 320 / 3, clockwise; full speed 350 / scale
	private static final float FULL = 350f / (320 / 3);
	/**
	 * Set by start and used by touch; each test replaces it.
	 */
	private WallpaperService.Engine engine;

	private void start(Gear gear) {
		engine = gear.onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
		// Frames are posted every 1000/60 = 16 ms, so one second yields about 62 frames.
		idle(1000);
	}

	private static void idle(int millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	// the arguments of each call of that name to the GL stand-in
	private static List<float[]> gl(String name) {
		List<float[]> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GL"))
			if (item.msg.startsWith(name + "[")) {
				// An entry such as "glRotatef[12.5, 0.0, 0.0, 1.0]" loses its name and brackets
				// and is split on ", ", so only names whose arguments are all numbers can be
				// parsed.
				String[] args = item.msg.substring(name.length() + 1, item.msg.length() - 1).split(", ");
				float[] values = new float[args.length];
				for (int i = 0; i < args.length; i++)
					values[i] = Float.parseFloat(args[i]);
				calls.add(values);
			}
		return calls;
	}

	// a frame rotates the background, then gears 0..9
	private static float turn(int gear) {
		List<float[]> rot = gl("glRotatef");
		// Rotations are 11 apart per frame, so size-10+gear is this gear in the last frame and
		// size-21+gear is the same gear one frame earlier; the difference is degrees turned per
		// frame.
		return rot.get(rot.size() - 10 + gear)[0] - rot.get(rot.size() - 21 + gear)[0];
	}

	private static float background() {
		List<float[]> bind = gl("glBindTexture");
		// The background's bind in the last frame; element 1 is the texture name.
		return bind.get(bind.size() - 11)[1];
	}

	private void touch(int action, long time, float x) {
		// Down time and event time are both set to time, with y fixed at 100.
		engine.onTouchEvent(MotionEvent.obtain(time, time, action, x, 100, 0));
	}

	@Test
	public void wallpaperDrawsBackgroundAndTurningGearsUntilHidden() {
		start(Robolectric.setupService(Gear.class));
		int draws = gl("glTranslatef").size();
		// Each frame makes 11 translations, and the second of idling gives at least 50 frames.
		assertTrue(draws >= 11 * 50 && draws % 11 == 0);
		List<float[]> bind = gl("glBindTexture");
		float[] frame = new float[11];
		for (int i = 0; i < 11; i++)
			frame[i] = bind.get(bind.size() - 11 + i)[1];
		// 13 textures: bg_0..bg_2, then the ten gears'
		assertArrayEquals(new float[] { 1, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 }, frame, 0);
		assertTrue(turn(0) < 0 && turn(1) > 0);

		engine.onVisibilityChanged(false);
		idle(1000);
		// While the engine is hidden, no frames are drawn.
		assertEquals(draws, gl("glTranslatef").size());

		// a new surface comes with a new GL context: the textures are loaded again
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		idle(50);
		// Texture names keep counting on the same GL object, so the background reloading first
		// gets name 14.
		assertEquals(14, background(), 0);
	}

	@Test
	public void swipeMovesTheProjection() {
		start(Robolectric.setupService(Gear.class));
		// An xPixels value of -80 should shift the projection to 80..400; the loop checks that
		// this survives a new surface.
		engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, -80, 0);
		for (int surface = 0; surface < 2; surface++) {
			idle(50);
			List<float[]> ortho = gl("glOrthof");
			assertArrayEquals(new float[] { 80, 400, 0, 470, -1, 1 }, ortho.get(ortho.size() - 1), 0);
			engine.onSurfaceCreated(engine.getSurfaceHolder());
		}
	}

	@Test
	public void flingRestoresFullSpeedButATapDoesNot() {
		start(Robolectric.setupService(Gear.class));
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 100);
		touch(MotionEvent.ACTION_UP, t + 30, 100);
		idle(50);
		// A 30 ms tap without movement leaves the decayed speed below 95% of full.
		assertTrue(-turn(0) < FULL * 0.95f);

		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, 100);
		// 100 px per 10 ms of movement counts as a fling.
		touch(MotionEvent.ACTION_MOVE, t + 10, 200);
		touch(MotionEvent.ACTION_MOVE, t + 20, 300);
		touch(MotionEvent.ACTION_UP, t + 30, 400);
		idle(50);
		assertTrue(-turn(0) > FULL * 0.99f);
	}

	@Test
	public void shakeRestoresFullSpeedButGravityDoesNot() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(sensor);
		Gear gear = Robolectric.setupService(Gear.class);
		// This extra engine keeps its sensor listener, which is why one listener remains after the
		// second engine is destroyed.
		gear.onCreateEngine(); // one whose surface is not made yet
		start(gear);
		for (float[] values : new float[][] { { 0, 0, 9.8f }, { 6, 6, 6 } }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(sensor).setValues(values).setTimestamp(1).build());
			idle(50);
			// Only {6,6,6} has a positive x value, so only it should restore full speed; resting
			// gravity {0,0,9.8} should not.
			assertEquals(values[0] > 0, -turn(0) > FULL * 0.99f);
		}
		engine.onDestroy();
		assertEquals(1, shadowOf(sensors).getListeners().size());
	}

	@Test
	public void gearsSlowByAThousandthAFrameDownToATenth() {
		start(Robolectric.setupService(Gear.class));
		float last = turn(0);
		idle(17);
		assertEquals(0.999f, turn(0) / last, 1e-4);
		for (int second = 0; second < 80; second++) {
			// Clearing keeps the log small over 80 s; reaching 0.1 from 3.30 at ×0.999 takes about
			// ln(33)/0.001 ≈ 3500 frames, so every gear reaches its floor.
			ShadowLog.clear();
			idle(1000);
		}
		for (int gear = 0; gear < 10; gear++)
			assertEquals(0.1f, Math.abs(turn(gear)), 0.01f);
	}

	@Test
	public void backgroundFollowsThePreference() {
		start(Robolectric.setupService(Gear.class));
		// With preference 0 the background uses name 1; with 2 it uses name 3, the third texture
		// loaded.
		assertEquals(1, background(), 0);
		MyRenderer.savePre("bg", 2);
		idle(50);
		assertEquals(3, background(), 0);

		MyRenderer.savePre("name", "gear");
		MyRenderer.savePre("sound", true);
		assertEquals("gear", MyRenderer.getValue("name", ""));
		assertTrue(MyRenderer.getValue("sound", false));
	}

	@Test
	public void timerAndTouchesOpenTheAdScreenAsANewTask() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<Gear> service = Robolectric.buildService(Gear.class);
		Gear gear = service.get();
		Field minute = Gear.class.getDeclaredField("ONEMINUTE"), count = Gear.class.getDeclaredField("COUNTTIME");
		minute.setAccessible(true);
		count.setAccessible(true);
		// The private timer fields are shortened before create so that ads fire within the polling
		// window.
		minute.set(gear, 1);
		count.set(gear, 10);
		start(service.create().get());
		// two ads: the second from a task scheduled after COUNTTIME became 120 minutes
		List<Intent> ads = new ArrayList<>();
		// Polls in wall-clock time, up to 500 × 10 ms = 5 s, since sleeping is what lets the ads
		// fire.
		for (int i = 0; i < 500 && ads.size() < 2; i++) {
			Thread.sleep(10);
			Intent ad = shadowOf(app).getNextStartedActivity();
			if (ad != null)
				ads.add(ad);
		}
		service.destroy();
		assertEquals(120, count.get(gear));
		assertEquals(2, ads.size());
		Thread.sleep(500);
		// After destroy, no further ad starts.
		assertNull(shadowOf(app).getNextStartedActivity());

		// A long run of taps has to start one more ad screen, checked with the rest below.
		for (int i = 0; i < 8000; i++) {
			long t = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, t, 100);
			touch(MotionEvent.ACTION_UP, t + 30, 100);
		}
		ads.add(shadowOf(app).getNextStartedActivity());
		for (Intent ad : ads) {
			assertEquals(ADActivity.class.getName(), ad.getComponent().getClassName());
			// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
			assertTrue((ad.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
	}

	@Test
	public void adScreenShowsExactlyOneOfItsTwoAds() {
		boolean wall = false, interstitial = false;
		// The ad choice varies between launches, so the loop repeats until both kinds have been
		// seen.
		for (int i = 0; i < 100 && !(wall && interstitial); i++) {
			ShadowLog.clear();
			assertNotNull(shadowOf(Robolectric.buildActivity(ADActivity.class).setup().get()).getContentView());
			int walls = ShadowLog.getLogsForTag("AirPlay").size();
			// Subtracts the initializeSdk entry, leaving only interstitial shows.
			int shows = ShadowLog.getLogsForTag("AppLovin").size() - 1;
			assertEquals(1, walls + shows);
			wall |= walls == 1;
			interstitial |= shows == 1;
		}
		assertTrue(wall && interstitial);
	}
}
