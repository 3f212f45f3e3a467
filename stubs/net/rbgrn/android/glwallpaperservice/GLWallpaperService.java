/*
 * Stand-in for the GLWallpaperService library, which no registry serves: a WallpaperService whose
 * GLEngine drives a Renderer on the main looper as a GL surface would. The device's OpenGL ES is
 * stood in for by a GL10 proxy that draws nothing, gives glGenTextures fresh ids and logs each call
 * (Log.v, tag "GL").
 */
package net.rbgrn.android.glwallpaperservice;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLWallpaperService extends WallpaperService {
	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private int textures;
		private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] { GL10.class }, (proxy, method, args) -> {
					if (method.getName().equals("glGenTextures"))
						for (int i = 0; i < (int) args[0]; i++)
							((int[]) args[1])[(int) args[2] + i] = ++textures;
					Log.v("GL", method.getName() + Arrays.deepToString(args));
					Class<?> type = method.getReturnType();
					return type == int.class ? 0 : type == boolean.class ? false : null;
				});
		private Renderer renderer;
		private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
		private boolean created, visible;
		private final Runnable frame = new Runnable() {
			public void run() {
				renderer.onDrawFrame(gl);
				if (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
					handler.postDelayed(this, 1000 / 60);
			}
		};

		public void setRenderer(Renderer renderer) {
			this.renderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			this.renderMode = renderMode;
		}

		private void frames() {
			handler.removeCallbacks(frame);
			if (created && visible)
				handler.post(frame);
		}

		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			renderer.onSurfaceCreated(gl, null);
			created = true;
			frames();
		}

		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			renderer.onSurfaceChanged(gl, width, height);
		}

		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			this.visible = visible;
			frames();
		}

		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			created = false;
			frames();
		}

		public void onDestroy() {
			super.onDestroy();
			created = false;
			frames();
		}
	}
}
