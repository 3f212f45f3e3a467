/*
 * Holds a textured mesh in direct, native-order buffers and draws it with fixed-function GL10
 * calls. The constructor copies vertex positions (3 floats each), texture coordinates (2 floats
 * each) and short indices. loadTexture must run on the current GL context before draw, so that the
 * stored texture name exists there. Each draw call sets up a local transform and blending, binds
 * that texture, and draws indexCount indices as a triangle fan.
 */
package com.pridaza.gear;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * 带纹理的模型
 * 
 */
public class DrawModel {
	private FloatBuffer vertexBuffer, uvBuffer;
	private ShortBuffer indexBuffer;
	/**
	 * Can be smaller than indices.length, because draw passes this count and not the buffer size
	 * to glDrawElements.
	 */
	private int indexCount;
	/**
	 * GL texture name, 0 until loadTexture runs.
	 */
	private int texture;

	public DrawModel(float[] vertices, float[] uvs, short[] indices,
			int indexCount) {
		// GL reads these buffers outside the Java heap, so they are direct and in native byte
		// order, at 4 bytes a float; 4 vertices × 3 floats is 48 bytes.
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Rewinds after put so GL reads from the first element rather than from the end.
		vertexBuffer.put(vertices).position(0);
		uvBuffer = ByteBuffer.allocateDirect(uvs.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		uvBuffer.put(uvs).position(0);
		indexBuffer = ByteBuffer.allocateDirect(indices.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(indices).position(0);
		this.indexCount = indexCount;
	}

	public void loadTexture(GL10 gl, Context context, int resId) {
		int[] textures = new int[1];
		gl.glGenTextures(1, textures, 0);
		texture = textures[0];
		// Binds first, since the filter settings and the upload below act on the bound texture.
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				resId);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		// GL holds its own copy after the upload, so the bitmap's pixels are no longer needed.
		bitmap.recycle();
	}

	public void draw(GL10 gl, float x, float y, float z, float rot, float scale) {
		draw(gl, x, y, z, rot, scale, scale);
	}

	public void draw(GL10 gl, float x, float y, float z, float rot,
			float scaleX, float scaleY) {
		// The push/pop pair keeps this model's transform from leaking into later draws; the model
		// is scaled first, then rotated about Z at its origin, then moved to (x, y, z).
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		gl.glRotatef(rot, 0, 0, 1);
		gl.glScalef(scaleX, scaleY, 1);
		// 齿轮图片四角透明
		gl.glEnable(GL10.GL_BLEND);
		// Source ONE with ONE_MINUS_SRC_ALPHA expects texel colours already multiplied by alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uvBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLE_FAN, indexCount,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glPopMatrix();
	}
}
