/*
 * Draws one solid orange arrow with OpenGL ES 1.x fixed-function calls. setAngle stores the angle
 * in the renderer and asks for one redraw. The renderer then rotates the model view by that angle
 * on the GL thread before drawing the nine vertices. The view repaints only on these requests, not
 * continuously.
 */
package eu.belnelio.navi.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/** Stake-out arrow: a solid arrow turned by setAngle, in degrees clockwise from the top of the view. */
public class MyGLSurfaceView extends GLSurfaceView {

	private final ArrowRenderer renderer = new ArrowRenderer();

	public MyGLSurfaceView(Context context) {
		super(context);
		init();
	}

	public MyGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setRenderer(renderer);
		// setRenderMode goes to the render thread that setRenderer starts, so it has to come after
		// setRenderer.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setAngle(float angle) {
		renderer.angle = angle;
		requestRender();
	}

	private static class ArrowRenderer implements GLSurfaceView.Renderer {

		// head triangle, then the shaft as two triangles, pointing up (+y)
		private static final float[] ARROW = { 0f, 0.8f, -0.4f, 0.2f, 0.4f, 0.2f,
				-0.15f, 0.2f, -0.15f, -0.8f, 0.15f, -0.8f,
				-0.15f, 0.2f, 0.15f, -0.8f, 0.15f, 0.2f };

		private final FloatBuffer vertices = ByteBuffer.allocateDirect(ARROW.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		/**
		 * Written on the UI thread by setAngle and read on the GL thread in onDrawFrame; volatile
		 * makes the new value visible there.
		 */
		volatile float angle;

		ArrowRenderer() {
			// put leaves the buffer position at the end, so it is rewound to 0; otherwise
			// glVertexPointer would start reading past the data.
			vertices.put(ARROW).position(0);
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			gl.glClearColor(0.1f, 0.1f, 0.15f, 1f);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			gl.glViewport(0, 0, width, height);
			// The shorter side always spans -1..1, so the arrow keeps its shape. For example,
			// 1080x1920 gives aspect 0.5625, and y spans ±1.778.
			float aspect = height == 0 ? 1f : (float) width / height;
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			if (aspect >= 1f) {
				gl.glOrthof(-aspect, aspect, -1f, 1f, -1f, 1f);
			} else {
				gl.glOrthof(-1f, 1f, -1f / aspect, 1f / aspect, -1f, 1f);
			}
			gl.glMatrixMode(GL10.GL_MODELVIEW);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			gl.glLoadIdentity();
			// glRotatef turns counter-clockwise for positive angles, so the angle is negated;
			// setAngle(90) makes the arrow point to the right.
			gl.glRotatef(-angle, 0f, 0f, 1f);
			gl.glColor4f(1f, 0.6f, 0f, 1f);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
			// 18 floats at 2 per vertex give 9 vertices, drawn as three triangles.
			gl.glDrawArrays(GL10.GL_TRIANGLES, 0, ARROW.length / 2);
			gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}
}
