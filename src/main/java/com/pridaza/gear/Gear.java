/*
 * Runs an OpenGL live wallpaper and opens ADActivity at times. A Timer fires ten minutes after
 * onCreate, and each firing schedules the next one two hours later. Each firing, and on average
 * one touch in 250, calls loadAD, which opens the ad screen two times in three. Each engine owns a
 * MyRenderer. It passes swipe offsets to the renderer's static fields and forwards touches to it.
 */
package com.pridaza.gear;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import net.rbgrn.android.glwallpaperservice.GLWallpaperService;

public class Gear extends GLWallpaperService {
	public static float xOffset;
	/**
	 * Milliseconds per minute, so the first delay is 600,000 ms.
	 */
	private int ONEMINUTE = 1000 * 60;
	private int COUNTTIME = ONEMINUTE * 10;
	private Timer timerAD = new Timer();
	
	public static Context context;

	public void onCreate() {
		super.onCreate();
		timerAD.schedule(new CountDownAD(), COUNTTIME);
	}

	public void onDestroy() {
		super.onDestroy();
		timerAD.cancel();
	}

	public WallpaperService.Engine onCreateEngine() {
		init();
		return new MyEngine();
	}
	
	/**
	 * 载入广告
	 */
	private void loadAD() {
		int ran = new Random().nextInt(3);
		//ran不为0时打开广告页
		if(ran!=0){
			Context context = Gear.this.getBaseContext();
			Intent i = new Intent(context, ADActivity.class);
			// Starting an activity from a service context requires NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);	
		}
	}
	
	/**
	 * 任务定时器
	 * 
	 */
	private class CountDownAD extends TimerTask {
		public void run() {
			loadAD();
			//之后每120分钟加载一次
			COUNTTIME = ONEMINUTE * 120;
			timerAD.schedule(new CountDownAD(), COUNTTIME);
		}
	}

	private void init() {
		context = getBaseContext();
	}

	/**
	 * 壁纸引擎
	 * 
	 */
	class MyEngine extends GLEngine {
		MyRenderer renderer = new MyRenderer(Gear.this.getBaseContext());

		public MyEngine() {
			super();
			setRenderer(renderer);
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
			setTouchEventsEnabled(true);
		}

		public void onDestroy() {
			super.onDestroy();
			renderer.onDestroy();
			renderer = null;
		}

		// swipe
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// The scroll flag makes the renderer rebuild its projection on the next frame.
			MyRenderer.xOffset = xOffset;
			MyRenderer.scroll = true;
		}

		public void onTouchEvent(MotionEvent event) {
			if(new Random().nextInt(250)==11){
				loadAD();
			}
			renderer.touchEvent(event);
			super.onTouchEvent(event);
		}

	}

}
