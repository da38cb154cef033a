package com.syrovan.custom;

import android.annotation.SuppressLint;
import android.graphics.Matrix;

/**
 * A OpenGLMatrix handler class designed for handling matrix transform. It can
 * handle matrix tranform such as translate (drag) and scale (pincer movement).
 */
@SuppressLint("NewApi")
public class MatrixManager {
	private Matrix mTransformAssistMatrix;
	private float[] mTransformAssistMatrixTempValuse;
	private float[] mProjectionMatrix;
	private float[] mTransformMatrix;

	private float[] mPointOfTopLeftCorner;

	private float minScale = 1.0f;
	private float maxScale = 4.0f;
	private float currScale = 1.0f;

	private float currDx = 0.0f;
	private float currDy = 0.0f;

	public int width;
	public int height;

	public MatrixManager(int width, int height) {
		this.width = width;
		this.height = height;

		init();
	}

	private void init() {
		mProjectionMatrix = new float[16];
		mTransformMatrix = new float[16];
		// A rotation of 0 degrees yields the identity matrix.
		android.opengl.Matrix.setRotateM(mTransformMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);

		mTransformAssistMatrix = new Matrix();
		mTransformAssistMatrixTempValuse = new float[9];

		// Together with the next two calls, this maps view pixel (x, y) to GL (2x/w - 1, 1 -
		// 2y/h). So (0, 0) becomes (-1, 1) and (w, h) becomes (1, -1).
		android.opengl.Matrix.orthoM(mProjectionMatrix, 0, 0, width, 0, height, 0, 1);
		android.opengl.Matrix.translateM(mProjectionMatrix, 0, 0, height, 0);
		android.opengl.Matrix.scaleM(mProjectionMatrix, 0, 1f, -1f, 1f);

		// GL coordinate of the view's top left corner (0, 0).
		mPointOfTopLeftCorner = convertViewCoor2GL(0, 0);
	}

	/**
	 * Translates by a screen offset, clamped so the zoomed image stays within
	 * the view bounds.
	 */
	public void translate(float screenDX, float screenDY) {
		float[] dcoor = convertViewCoor2GL(screenDX, screenDY);

		// The offset becomes GL units: dx to 2dx/w, dy to -2dy/h. With w = 800, a dx of 80 gives
		// 0.2.
		screenDX = dcoor[0] - mPointOfTopLeftCorner[0];
		screenDY = dcoor[1] - mPointOfTopLeftCorner[1];

		// Evaluates to currScale - 1 and limits translation to ±mx on both axes. At scale 2 the
		// limit is ±1.0; at scale 1 no panning is allowed.
		float mx = Math.abs(mPointOfTopLeftCorner[0] * (currScale - 1.0f));

		// currDx, currDy and currScale are refreshed only in getTransformMatrix, so it must be
		// called after each translate or scale.
		if (screenDX + currDx > mx) {
			screenDX = mx - currDx;
		} else if (screenDX + currDx < -mx) {
			screenDX = -mx - currDx;
		}

		if (screenDY + currDy > mx) {
			screenDY = mx - currDy;
		} else if (screenDY + currDy < -mx) {
			screenDY = -mx - currDy;
		}

		mTransformAssistMatrix.postTranslate(screenDX, screenDY);

	}

	/**
	 * Convert the screen coor to OpenGL coor. The coordinate of touch screen
	 * differs with that of the OpenGL screen. The latter has origin coordinate
	 * of (0, 0) and y axis is reversed.
	 */
	public float[] convertViewCoor2GL(float winx, float winy) {
		float[] viewPoint = new float[] { winx, winy, 0.0f, 1.0f };
		float[] glPoint = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };
		android.opengl.Matrix.multiplyMV(glPoint, 0, mProjectionMatrix, 0, viewPoint, 0);
		return glPoint;
	}

	/**
	 * Scales around the given screen point, keeping the total scale between
	 * minScale and maxScale. Only scaleX is used for both axes.
	 */
	public void scale(float scaleX, float scaleY, float screenX, float screenY) {
		float[] glCoor = convertViewCoor2GL(screenX, screenY);

		// Example: a current scale of 3.5 and a pinch factor of 1.5 give 5.25, clamped to 4. The
		// applied factor is then 4/3.5, about 1.143.
		float targetScale = Math.max(minScale, this.currScale * scaleX);
		targetScale = Math.min(maxScale, targetScale);

		scaleX = targetScale / this.currScale;
		scaleY = targetScale / this.currScale;

		// The pivot is the pinch point in GL coordinates.
		mTransformAssistMatrix.postScale(scaleX, scaleY, glCoor[0], glCoor[1]);
	}

	/**
	 * 
	 * @return the projection matrix which is used for converting the screen
	 *         coordinate with the OpenGL coordinate.
	 * 
	 */
	public float[] getProjectionMatrix() {
		return mProjectionMatrix;
	}

	/**
	 * 
	 * @return the OpenGL transform matrix.
	 */
	public float[] getTransformMatrix() {
		// Only scale and translation are copied into the column-major 4x4 matrix, at indices 0, 5,
		// 12 and 13.
		mTransformAssistMatrix.getValues(mTransformAssistMatrixTempValuse);
		mTransformMatrix[0] = mTransformAssistMatrixTempValuse[Matrix.MSCALE_X];
		mTransformMatrix[12] = mTransformAssistMatrixTempValuse[Matrix.MTRANS_X];

		mTransformMatrix[5] = mTransformAssistMatrixTempValuse[Matrix.MSCALE_Y];
		mTransformMatrix[13] = mTransformAssistMatrixTempValuse[Matrix.MTRANS_Y];

		this.currScale = mTransformMatrix[0];
		this.currDx = mTransformMatrix[12];
		this.currDy = mTransformMatrix[13];

		return mTransformMatrix;
	}

	public void reset() {
		// The cached scale and offsets keep their old values until getTransformMatrix is called
		// again.
		mTransformAssistMatrix.reset();
	}

	public float getMinScale() {
		return minScale;
	}

	public void setMinScale(float minScale) {
		// Affects only later scale calls; the current scale is not re-clamped.
		this.minScale = minScale;
	}

	public float getMaxScale() {
		return maxScale;
	}

	public void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}
}
