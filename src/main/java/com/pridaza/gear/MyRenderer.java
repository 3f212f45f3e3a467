/*
 * Draws the wallpaper: a background chosen by the "bg" preference and ten textured gears whose
 * spin decays every frame. It keeps the "setting" preferences in a static field and listens to
 * them, so saving "bg" swaps the background. An accelerometer shake or a fling resets every gear's
 * speed. onSurfaceCreated must run before any frame, since it loads the textures, builds the gears
 * and sets bgDM. onDrawFrame rebuilds the projection only while the scroll flag, raised by the
 * engine on swipes, is set.
 */
package com.pridaza.gear;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLU;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

/**
 * 渲染类
 * 
 */
public class MyRenderer implements GLWallpaperService.Renderer, SharedPreferences.OnSharedPreferenceChangeListener {
	public static SharedPreferences preferences;
	private static GestureDetector mGestureDetector;

	private GL10 gl;
	private Context context;
	public static boolean scroll;
	public static float xOffset;

	private ArrayList<DrawModel> bgArrayList;
	private ArrayList<Gear> gears;
	private DrawModel bgDM;
	private int bgIndex;
	private int screenWidth, screenHeight;

	public MyRenderer(Context context) {
		this.context = context;
		// Static, so each new renderer replaces it and the static save/get helpers use the latest
		// file handle.
		preferences = this.context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);

		// 需要监听偏好改变
		preferences.registerOnSharedPreferenceChangeListener(this);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();

		scroll = true;
		bgArrayList = new ArrayList<DrawModel>();
		gears = new ArrayList<Gear>();

		mGestureDetector = new GestureDetector(new FlingGestureDetector());

		// Instance field initializers run before this body, so mgr's later declaration and
		// listener are already set up here.
		mgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mgr.registerListener(listener,
				mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

	}

	// 需要监听偏好改变
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		setBg();
	}

	private void setBg() {
		// Needs init to have filled bgArrayList; with three models the stored index must be 0 to
		// 2, or get throws IndexOutOfBoundsException.
		bgIndex = MyRenderer.getValue("bg", 0);
		bgDM = bgArrayList.get(bgIndex);
	}

	private void init() {
		// gears
		bgArrayList.clear();
		bgArrayList.add(createDrawModel(R.drawable.bg_0));
		bgArrayList.add(createDrawModel(R.drawable.bg_1));
		bgArrayList.add(createDrawModel(R.drawable.bg_2));
		gears = new ArrayList<Gear>();
		// Arguments are x and y on a 480-unit-wide layout, a texture, a pixel scale and a
		// direction; screenWidth / 3 is integer division. With width 720, x 500 maps to
		// 720*500/480 = 750.
		gears.add(new Gear(500, 490, R.drawable.gear_4, screenWidth / 3, true));
		gears.add(new Gear(470, 200, R.drawable.gear_2, screenWidth / 3f, false));
		gears.add(new Gear(296, 370, R.drawable.gear_5, screenWidth / 5, false));
		gears.add(new Gear(860, 350, R.drawable.gear_1, screenWidth / 1.7f,
				true));
		gears.add(new Gear(620, 780, R.drawable.gear_0, screenWidth / 2, false));
		gears.add(new Gear(30, 90, R.drawable.gear_3, screenWidth / 1.5f, true));
		gears.add(new Gear(100, 700, R.drawable.gear_8, screenWidth / 1.4f,
				false));
		gears.add(new Gear(220, 270, R.drawable.gear_6, screenWidth / 4, true));
		gears.add(new Gear(890, 720, R.drawable.gear_7, screenWidth / 8, true));
		gears.add(new Gear(630, 80, R.drawable.gear_7, screenWidth / 8, true));
	}

	private void accelerate() {
		for (int i = 0; i < gears.size(); i++) {
			gears.get(i).accelerate();
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// each new surface comes with a new GL context: set it up and load the textures again
		this.gl = gl;
		scroll = true;

		// viewport & hardware flags
		float left = 0.5f;
		float right = 1.5f;
		float bottom = 0;
		float top = screenHeight;
		GLU.gluOrtho2D(gl, left * screenWidth, screenWidth * right, bottom,
				top);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_REPEAT);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_REPEAT);

		init();

		// 需要监听偏好改变
		this.onSharedPreferenceChanged(preferences, null);
	}

	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		// REPLACE shows texture colours unmodified by vertex colour.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);

		// for 左右滑动
		if (scroll) {
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// With width 720 and xOffset 0.5, the view spans x 360 to 1080, panning across a scene
			// wider than the screen.
			float left = xOffset * screenWidth;
			GLU.gluOrtho2D(gl, left, screenWidth + left, 0, screenHeight);

			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			scroll = false;
		}

		// The background is drawn first, then the gears in list order.
		bgDM.draw(gl, screenWidth, screenHeight / 2, 0, 0, screenWidth,
				screenHeight / 2);
		for (int i = 0; i < gears.size(); i++) {
			gears.get(i).draw();
		}
	}

	public void touchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
	}

	// FlingGestureDetector for accelerate gears
	private class FlingGestureDetector extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			accelerate();
			// Returning false leaves the fling unconsumed.
			return false;
		}
	}

	/**
	 * 齿轮
	 * 
	 */
	class Gear {
		private DrawModel drawModel;
		private float x, y, rot, speed;
		private float scale;
		private boolean clockwise;

		public Gear(float x, float y, int resId, float scale, boolean clockwise) {
			this.scale = scale;
			this.clockwise = clockwise;
			drawModel = createDrawModel(resId);
			// y is also scaled by screenWidth, keeping the layout's aspect, and subtracted from
			// screenHeight because GL's origin is bottom-left.
			this.x = screenWidth * x / 480;
			this.y = screenHeight - screenWidth * y / 480;
			accelerate();
		}

		private void accelerate() {
			// Speed is inverse to scale: scale 240 gives about 1.46 per frame, while scale 90
			// (720/8) gives about 3.89.
			speed = 350f / scale;
		}

		private void draw() {
			// Decays 0.1% per frame down to a floor of 0.1; starting from 1.46 that takes about
			// 2,680 frames.
			if (Math.abs(speed) <= 0.1f) {
				speed = 0.1f;
			} else {
				speed *= 0.999f;
			}
			if (!clockwise) {
				rot += speed;
			} else {
				rot -= speed;
			}
			drawModel.draw(gl, x, y, 0, rot, scale);
		}
	}

	public DrawModel createDrawModel(int res) {
		// A quad spanning -1 to 1; v is flipped so the bitmap shows upright, and the index list
		// repeats 0 to close the outline.
		float[] vertices = new float[] { -1, -1, 0, 1, -1, 0, 1, 1, 0, -1, 1, 0 };
		float[] uvs = new float[] { 0, 1, 1, 1, 1, 0, 0, 0 };
		short[] indices = new short[] { 0, 1, 2, 3, 0 };
		DrawModel m = new DrawModel(vertices, uvs, indices, indices.length);
		// Needs the current gl, so it must be called on the GL thread after onSurfaceCreated sets
		// it, as init does.
		m.loadTexture(gl, context, res);
		return m;
	}

	// static utils-------------------------

	public static void savePre(String key, int value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// commit writes synchronously and notifies registered listeners, so saving "bg" triggers
		// setBg.
		editor.commit();
	}

	public static void savePre(String key, String value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static void savePre(String key, Boolean value) {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static int getValue(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public static String getValue(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public static Boolean getValue(String key, Boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	// -------------Shake---------------------------------------
	private boolean debug = BuildConfig.DEBUG;

	private SensorManager mgr;

	public void onDestroy() {
		mgr.unregisterListener(listener);
	}

	// 力度
	private final int SHAKE_THRESHOLD = 100;

	private SensorEventListener listener = new SensorEventListener() {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Sum of squared accelerations in m/s²; gravity alone gives about 96 (9.81²), so
				// little extra movement passes the threshold of 100.
				double netForce = event.values[SensorManager.DATA_X]
						* event.values[SensorManager.DATA_X];
				netForce += event.values[SensorManager.DATA_Y]
						* event.values[SensorManager.DATA_Y];
				netForce += event.values[SensorManager.DATA_Z]
						* event.values[SensorManager.DATA_Z];
				if (netForce > SHAKE_THRESHOLD) {
					accelerate();
				}
			}
		}

	};

	// debug Log--------------------
	private void d(String title, String msg) {
		if (debug) {
			Log.i(title, msg);
		}
	}

	private void d(String title, String[] msg) {
		if (debug) {
			Log.i(title, msg.toString());
		}
	}

	private void d(String title, float msg) {
		if (debug) {
			Log.i(title, msg + "");
		}
	}

	private void d(String title, Boolean msg) {
		if (debug) {
			Log.i(title, msg + "");
		}
	}

}
