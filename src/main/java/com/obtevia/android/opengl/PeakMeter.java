/*
 * Draws a horizontal level meter with OpenGL ES 1.x: a white wedge that widens from left to right,
 * a fill of the same shape whose length follows the value from setValue, grey tick lines, and
 * number labels above the top slope. onSurfaceChanged sets an orthographic view of aspectRatio by
 * 1 units, and every geometry helper works in those units. Each frame draws the frame, then the
 * fill, then the scale. The fill and the labels are skipped while value or params is null.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PeakMeter implements GLSurfaceView.Renderer {
	static final String LOG_TAG = "PeakMeter";

	static final float METER_RIGHT = 1.0f;
	static final float METER_LEFT = 0.0f;
	static final float METER_BOTTOM = 0.0f;
	/**
	 * The meter fills y 0 to 0.7 of the 0-to-1 viewport height, which leaves the band above it for
	 * the scale labels.
	 */
	static final float METER_TOP = 0.7f;

	/**
	 * Vertical depth of each sloped triangle: the wedge is 0.7 tall at the right edge and 0.7 - 2
	 * × 0.15 = 0.4 tall at the left edge.
	 */
	static final float RATIO_METER_TRIANGLE = 0.15f;

	/**
	 * Only getMinValue and getMaxValue are read here, and their difference sets both the fill
	 * fraction and the label numbers.
	 */
	public Params params;
	/**
	 * Boxed so that null can mean no reading yet, in which case drawValue draws no fill.
	 */
	private Integer value;

	public static interface Params {
		/**
		 * scale数を返す。
		 * @return　scale数
		 */
		int getScale();

		/**
		 * scaleテキスト
		 * @param scale
		 * @return テキスト
		 */
		String getScaleText(int scale);

		/**
		 * scaleテキストの表示間隔
		 * @return テキスト間隔を返す。
		 */
		int scaleTextInterval();

		/**
		 * dbの最小値を返す。
		 * @return 最小値
		 */
		int getMinValue();

		/**
		 * dbの最大値を返す。
		 * @return 最大値
		 */
		int getMaxValue();
	}

	/**
	 * 現在の入力レベルをdbのレンジ幅の数値で設定する。
	 * @param value 入力レベル。(範囲内)
	 */
	public void setValue(Integer value) {
		this.value = value;
	}

	private int width;
	private int height;
	private int scaleFontSize = 24;
	private int frameColor = Color.WHITE;
	private int fontColor = Color.WHITE;
	private float meterColor[] = {1.0f, 1.0f, 1.0f, 1.0f};
	private float valueColor[] = {1.0f, 153.0f / 256, 0.0f, 1.0f};
	private float scaleColor[] = {106.0f / 256, 106.0f / 256, 106.0f / 256, 1.0f};
	private float redColor[] = {1.0f, 0.0f, 0.0f, 1.0f};
	private float aspectRatio;
	private float scaleLength = 0.08f;
	private int scaleWeight = 5;
	private int[] textures = new int[1];
	private int textureId = 0;
	private FloatBuffer textureVertexBuffer;
	private FloatBuffer coordsBuffer;

	static float[] scales = {0.25f, 0.5f, 0.75f};
	static float[] scalesForText = {0.0f, 0.5f, 1.0f};

	public void setScaleFontSize(int fontSize) {
		scaleFontSize = fontSize;
	}

	public PeakMeter() {
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.v(LOG_TAG, "onSurfaceChanged");
		this.width = width;
		this.height = height;

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		// Width of the viewport in GL units. For example, 800 × 200 px gives 4.0, so x runs from 0
		// to 4 and y from 0 to 1.
		aspectRatio = (float)width / height;

		gl.glOrthof(0.0f, aspectRatio, 0.0f, 1.0f, -100.0f, 100.0f);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glPushMatrix();
		
		// 画面クリア
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// Nothing uses depth, so each later draw paints over earlier ones, and the order frame,
		// value, scale decides what ends up on top.
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState (GL10.GL_COLOR_ARRAY);
		
		// フレームを表示
		drawFrame(gl);

		// 値を表示
		drawValue(gl);

		// 目盛を描画
		drawScale(gl);
		gl.glPopMatrix();
	}

	private void drawFrame(GL10 gl) {
		OpenGLUtils.drawFillRectangle(gl, left(), topOfRectangle(), right(), bottomOfRectanhle(), meterColor);
		OpenGLUtils.drawFillTriangle(gl, left(), bottomOfUpperTriangle(), right(), topOfMeter(), right(), bottomOfUpperTriangle(), meterColor);
		OpenGLUtils.drawFillTriangle(gl, left(), topOfLowerTriangle(), right(), topOfLowerTriangle(), right(), bottomOfMeter(), meterColor);
	}

	/**
	 * 値を表示。
	 * @param gl gl
	 */
	private void drawValue(GL10 gl) {
		if (params == null) return;
		// Copied into a local so that the null check and the arithmetic below see the same
		// reference even if setValue replaces the field between them.
		Integer value = this.value;
		if (value == null) return;

		// Fraction of the full width to fill: value divided by the range width. For example, min
		// -60, max 0 and value 30 give 30 / 60 = 0.5, so the fill ends at x = 0.5 × aspectRatio.
		float scale = (float)value / (params.getMaxValue() - params.getMinValue());
		OpenGLUtils.drawFillRectangle(gl, left(), topOfRectangle(), right(scale), bottomOfRectanhle(), valueColor);
		OpenGLUtils.drawFillTriangle(gl, left(), bottomOfUpperTriangle(), right(scale), topOfMeter(scale), right(scale), bottomOfUpperTriangle(), valueColor);
		OpenGLUtils.drawFillTriangle(gl, left(), topOfLowerTriangle(), right(scale), topOfLowerTriangle(), right(scale), bottomOfMeter(scale), valueColor);
	}

	private float topOfRectangle() {
		return bottomOfUpperTriangle();
	}

	private float bottomOfRectanhle() {
		return topOfLowerTriangle();
	}


	private float bottomOfUpperTriangle() {
		return topOfMeter() - RATIO_METER_TRIANGLE;
	}

	private float topOfLowerTriangle() {
		return bottomOfMeter() + RATIO_METER_TRIANGLE;
	}
	
	private float right() {
		return left() + METER_RIGHT * aspectRatio;
	}	

	private float left() {
		return METER_LEFT * aspectRatio;
	}

	private float right(float scale) {
		return x(scale);
	}

	private float topOfMeter(float scale) {
		// Height of the upper slope at fraction scale of the width: 0.7 - 0.5 × 0.15 = 0.625 at
		// 0.5, the full 0.7 at 1, and the triangle base 0.55 at 0.
		return topOfMeter() - (1f - scale) * RATIO_METER_TRIANGLE;
	}

	private float bottomOfMeter(float scale) {
		// Mirror of topOfMeter(scale) for the lower slope, for example 0 + 0.5 × 0.15 = 0.075 at
		// 0.5.
		return bottomOfMeter() + (1f - scale) * RATIO_METER_TRIANGLE;
	}

	private float bottomOfMeter() {
		return METER_BOTTOM;
	}

	private float topOfMeter() {
		return METER_TOP;
	}



	private float x(float scale) {
		return left() + scale * METER_RIGHT * aspectRatio;
	}

	private float scale(float scale) {
		return (right() - left()) * scale;
	}

	private float pxWidthToOpenGLWidth(float px) {
		// aspectRatio / width equals 1 / height, so on an 800 × 200 px view 100 px becomes 0.5
		// units.
		return aspectRatio / width * px;
	}

	private float pxHeightToOpenGLHeight(float px) {
		// One GL unit is the full viewport height, so 100 px on a 200 px tall view is 0.5.
		return (float)1 / height * px;
	}

	private void drawScale(GL10 gl) {
		textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);
		for (float scale : scales) {
			// Each tick runs between the two slopes at its fraction, so it ends on the frame
			// outline.
			OpenGLUtils.drawLine(gl, x(scale), topOfMeter(scale), x(scale), bottomOfMeter(scale), 1, scaleColor);
		}
		// The labels come from params, which may be unset for the first frames, as in drawValue.
		if (params == null) return;

		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Text quads take their colour from the texture, so the per-vertex colour array is off
		// while labels draw and is turned back on afterwards.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		for (float scale : scalesForText) {
			// Label number at fraction scale of the range: with min -60 and max 0 the labels read
			// -60, -30 and 0.
			int scaleText = (int)((params.getMaxValue() - params.getMinValue()) * scale) + params.getMinValue();
			float correctWidth = 0;
			// drawText centres text on x, so the first label moves right and the last moves left
			// by half their width, keeping them inside 0 and aspectRatio.
			if (scale == 1f) {
				correctWidth = -pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(scaleText + "", scaleFontSize)) / 2f;
			} else if (scale == 0f) {
				correctWidth = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(scaleText + "", scaleFontSize)) / 2f;
			}
			drawText(gl, scaleText + "", x(scale) + correctWidth, topOfMeter(scale), scaleFontSize, fontColor);
		}
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}

	private void drawText(GL10 gl,String text,float x,float y,int size, int color)
	{
	    // A new texture name is made for every label and deleted after its draw, so no texture
	    // outlives this call.
	    gl.glGenTextures(1, textures, 0);
	    textureId = textures[0];
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

	    Bitmap bitmap = OpenGLUtils.createTextBitmap(text,size,color,true);
	    int textureWidth = bitmap.getWidth();
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);    // 縮小
	    gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);  // 拡大
	    gl.glBlendFunc (GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glEnable(GL10.GL_BLEND);

	    // texImage2D has already uploaded the pixels to GL, so the bitmap can be recycled before
	    // the quad is drawn.
	    bitmap.recycle();

	    // w is the measured text width and w2 is the full bitmap width; starting the quad at x -
	    // w/2 centres the text, not the bitmap, on x.
	    float w = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(text, size));
	    float w2 = pxWidthToOpenGLWidth(textureWidth);
	    float h_ = size * 1.2f;
	    float h2 = pxHeightToOpenGLHeight(h_);

	    float[] vertex_coords={
	        x - w / 2, y + h2, 0,
	        x - w / 2, y, 0,
	        x - w / 2 + w2, y + h2, 0,
	        x - w / 2 + w2, y, 0
	    };

	    // Start of the v band, 1 - h_ / textureWidth. For example, size 24 gives h_ 28.8, and with
	    // textureWidth 128 v spans 0.775 to 1.
	    float up = (textureWidth - h_) / textureWidth;

	    // テクスチャ座標
	    float[] textureCoordinates = {
	        0.0f, 1.0f,
	        0.0f, up,
	        1.0f, 1.0f,
	        1.0f, up,
	    };

	    textureVertexBuffer.position(0);
	    textureVertexBuffer.put(vertex_coords);

	    textureVertexBuffer.position(0);

	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);

	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    coordsBuffer.position(0);
	    coordsBuffer.put(textureCoordinates);
	    coordsBuffer.position(0);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
	    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

	    gl.glDeleteTextures(1, textures, 0);
	}
}
