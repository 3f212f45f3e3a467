package com.pridaza.gear;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: sets the wallpaper as Android would, with Robolectric as the host, and prints its GL calls. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {
	@Test
	public void run() {
		ShadowLog.stream = System.out;
		WallpaperService.Engine engine = Robolectric.setupService(Gear.class).onCreateEngine();
		engine.onSurfaceCreated(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
