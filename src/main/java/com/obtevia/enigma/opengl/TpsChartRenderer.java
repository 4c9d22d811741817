/*
 * Draws a horizontal TPS chart with OpenGL ES 1.x fixed-function calls, in a space where x runs
 * from 0 to the view's aspect ratio and y from 0 to 1. Callers store integer ranges and TPS values
 * through the setters. Each frame, onDrawFrame draws colored rectangles for the region below
 * tpsLow, the region above tpsHigh and the span between them. It then draws a black bar up to
 * tpsAnalog, and finally white "0%" and "100%" labels as textured quads. Every x position goes
 * through valueToOpenGLX, which maps minChartValue..maxChartValue onto that width, so
 * onSurfaceChanged must have set aspectRatio, width and height before a frame is drawn.
 */
package com.obtevia.enigma.opengl;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import com.obtevia.android.opengl.OpenGLUtils;
import com.obtevia.enigma.Logger;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL を使用したチャート描画機能.
 * 
 */
public class TpsChartRenderer implements GLSurfaceView.Renderer {

	static final String LOG_TAG = "TpsChartRenderer";

	/** フォントサイズ */
	private int fontSize = 20;
	
	/** TPS値（アナログ）の矩形の高さ */
	private static final float TPS_ANALOG_HEIGHT = 0.35f;
	
	/** 線の上端 */
	private static final float CHART_TOP = 1;
	
	/** 線の下端 */
	private static final float CHART_BOTTOM = 0.3f;
	
	/** 目盛上部のY軸位置 */
	private static final float SCALE_TOP = 0.02f;

	// 色情報
	/** TPS(アナログ)表示のベース色 */
	private float[] tpsAnalogColor= {0, 0, 0, 1};
	
	/** TPS最小値の表示色 */
	private float[] tpsLowColor = {0, 0, 1, 1};
	
	/** TPS最大値の表示色 */
	private float[] tpsHighColor = {1, 0, 0, 1};
	
	/** 範囲内値の表示色 */
	private float[] tpsSpaceColor = {0, 1, 0, 1};
	
	/** 範囲外値の表示色 */
	private float[] tpsOverlapColor = {1, 0, 1, 1};

	/** テクスチャ座標バッファ */
	private FloatBuffer coordsBuffer = null;
	
	/** テクスチャ用頂点バッファ */
	private FloatBuffer textureVertexBuffer = null;
	
	/** テクスチャ */
	private int[] textures = new int[1];

	/** テクスチャID */
	private int textureId = 0;

	/** View の幅 */
	private int width;
	
	/** View の高さ */
	private int height;
	
	/** View のアスペクト比 */
	private float aspectRatio;
	
	/** 最小可動値 */
	private int minValue = 0;
	
	/** 最大可動値 */
	private int maxValue = 0;
	
	/** 目盛上の最大値 */
	private int maxChartValue = 0;
	
	/** 目盛上の最小値 */
	private int minChartValue = 0;
	
	/** TPS値(アナログ) */
	private int tpsAnalog = 0;
	
	/** TPS最大値 */
	private int tpsHigh = 0;
	
	/** TPS最小値 */
	private int tpsLow = 0;

	
	/**
	 * コンストラクタ.
	 */
	public TpsChartRenderer() {
		
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
		Logger.v(LOG_TAG, "onSurfaceChanged");
		
		// GLViewの横幅、高さを保存する
		this.width = width;
		this.height = height;
		
        // The viewport covers the whole surface; with the orthographic projection below, one
        // vertical unit spans the full height.
        gl.glViewport(0, 0, width, height);

        // 射影行列を設定する
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // An 800×400 surface gives 2.0, so x runs 0..2 while y runs 0..1 and a unit covers the
        // same number of pixels on both axes; a height of 0 yields Infinity here rather than an
        // exception.
        aspectRatio = (float) width / (float) height;

        float left = 0;
        float right = aspectRatio;
        float bottom = 0;
        float top = 1;
        
        // 使用しない座標だけど、ニア：－１００、ファー：１００とする。
        float zNear = -100;
        float zFar = 100;
        // The shapes are flat at z = 0, so any near/far pair enclosing 0 works.
        gl.glOrthof(left, right, bottom, top, zNear, zFar);

	}

	@Override
	public void onDrawFrame(GL10 gl) {
		
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The identity matrix pushed here is popped at the end of the frame, leaving the modelview
        // stack as it was.
        gl.glPushMatrix();
        
        // 背景色を設定する
        gl.glClearColor(0.19921875f, 0.19921875f, 0.19921875f, 1.0f);
        // Clears the whole frame so shapes from the previous frame do not remain under the new
        // ones.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // 頂点カラー配列の有効化
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        // 頂点座標の有効化
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        // TPS値を描画する
        drawTpsValues(gl);
        
        // TPSアナログ値を描画する
        drawTpsAnalog(gl);
        
        // 目盛りを描画する
        drawScale(gl);
        
        gl.glPopMatrix();
		
	}

	/**
	 * フォントサイズを設定する.
	 * @param fontSize フォントサイズ
	 */
	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * 最大値を設定する.
	 * @param maxValue 最大値
	 */
	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	/**
	 * 最小値を設定する.
	 * @param minValue 最小値
	 */
	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	/**
	 * チャートの最大値を設定する.
	 * @param maxChartValue チャートの最大値
	 */
	public void setMaxChartValue(int maxChartValue) {
		this.maxChartValue = maxChartValue;
	}

	/**
	 * チャートの最小値を設定する.
	 * @param minChartValue チャートの最小値
	 */
	public void setMinChartValue(int minChartValue) {
		this.minChartValue = minChartValue;
	}

	/**
	 * TPS（アナログ値）を設定する.
	 * @param tpsAnalog TPS（アナログ値）
	 */
	public void setTpsAnalog(int tpsAnalog) {
		this.tpsAnalog = tpsAnalog;
	}
	
	/**
	 * TPS最大値を設定する.
	 * @param tpsHigh TPS最大値
	 */
	public void setTpsHigh(int tpsHigh) {
		this.tpsHigh = tpsHigh;
	}

	/**
	 * TPS最小値を設定する.
	 * @param tpsLow TPS最小値
	 */
	public void setTpsLow(int tpsLow) {
		this.tpsLow = tpsLow;
	}

	/**
	 * TPSのアナログ値を描画する.
	 * @param gl OpenGL
	 */
	private void drawTpsAnalog(GL10 gl) {

		// 矩形の座標を計算する
		float translateX = 0;
		// The bar spans y 0.825 down to 0.825 − 0.35 = 0.475, inside the 0.3–1.0 band of the range
		// rectangles, and x from the chart minimum to tpsAnalog; it is drawn after them, so it
		// covers them.
		float translateY = 0.825f;
		float scaleX = valueToOpenGLX(tpsAnalog);
		float scaleY = translateY - TPS_ANALOG_HEIGHT;
		
		// 測定値を表す四角形を描画する
		OpenGLUtils.drawFillRectangle(gl, translateX, translateY, scaleX, scaleY, tpsAnalogColor);
        
	}

	/**
	 * TPS定義値を描画する.
	 * @param gl OpenGL
	 */
	private void drawTpsValues(GL10 gl) {
		
		// TPSの下限を表す長方形を描画する。
		if (tpsLow > minChartValue) {
			
			// With minChartValue 0, maxChartValue 100 and aspectRatio 2, a tpsLow of 20 fills x
			// 0..0.4; nothing is drawn when tpsLow is at or below the chart minimum.
			float x1 = valueToOpenGLX(minChartValue);
			float y1 = CHART_BOTTOM;
			float x2 = valueToOpenGLX(tpsLow);
			float y2 = CHART_TOP;
			
			OpenGLUtils.drawFillRectangle(gl, x1, y1, x2, y2, tpsLowColor);
		}

		// TPSの上限を表す長方形を描画する。
		if (tpsHigh < maxChartValue) {
			// Likewise a tpsHigh of 80 fills x 1.6..2.0; nothing is drawn when tpsHigh is at or
			// above the chart maximum.
			float x1 = valueToOpenGLX(tpsHigh);
			float y1 = CHART_BOTTOM;
			float x2 = valueToOpenGLX(maxChartValue);
			float y2 = CHART_TOP;
			
			OpenGLUtils.drawFillRectangle(gl, x1, y1, x2, y2, tpsHighColor);
		}

		// The gap between the limits is green when tpsHigh > tpsLow (0.4..1.6 in the example
		// above); when the limits cross, the span from tpsHigh to tpsLow is drawn in magenta
		// instead, and equal limits draw no band.
		if (tpsHigh > tpsLow) {
			float x1 = valueToOpenGLX(tpsLow);
			float y1 = CHART_BOTTOM;
			float x2 = valueToOpenGLX(tpsHigh);
			float y2 = CHART_TOP;
			
			OpenGLUtils.drawFillRectangle(gl, x1, y1, x2, y2, tpsSpaceColor);
		
		} else if (tpsHigh < tpsLow) {
			float x1 = valueToOpenGLX(tpsHigh);
			float y1 = CHART_BOTTOM;
			float x2 = valueToOpenGLX(tpsLow);
			float y2 = CHART_TOP;
			
			OpenGLUtils.drawFillRectangle(gl, x1, y1, x2, y2, tpsOverlapColor);
		}
	}

	/**
	 * 目盛を描画する.
	 * @param gl OpenGL
	 */
	private void drawScale(GL10 gl) {
		
        // 各頂点バッファの割り当て
        textureVertexBuffer = OpenGLUtils.allovateFloatBuffer(4 * 3);
        // Each buffer holds one quad: four vertices of three floats and four texture coordinates
        // of two floats; drawText fills both, and they are reallocated every frame.
        coordsBuffer = OpenGLUtils.allovateFloatBuffer(4 * 2);

        // テクスチャを有効化
        gl.glEnable(GL10.GL_TEXTURE_2D);
		
        // 頂点カラー配列を無効化
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        
        // 値0%、100%を白色で表示する。
        drawText(gl, "0%", valueToOpenGLX(minValue), SCALE_TOP, fontSize, -1);
        // Labels sit at the chart positions of minValue and maxValue, not at the chart's own ends;
        // -1 is the ARGB int 0xFFFFFFFF passed as the color to createTextBitmap.
        drawText(gl, "100%", valueToOpenGLX(maxValue), SCALE_TOP, fontSize, -1);
        
        // テクスチャを無効化
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // 頂点カラー配列を有効化
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        // 各頂点バッファのクリア
        ((Buffer) textureVertexBuffer).clear();
        ((Buffer) coordsBuffer).clear();
	}
	
	/**
	 * 値をOpenGLのX座標に変換する.
	 * 
	 * @param value 変換する値
	 * @return OpenGLでの座標
	 */
	private float valueToOpenGLX(int value) {
		// Linear map from the chart range to 0..aspectRatio: with range 0..100 and aspectRatio 2,
		// value 50 gives 2/100 × 50 = 1.0; values outside the range land off-screen, and max ==
		// min divides by zero, giving Infinity or NaN.
		return aspectRatio / (maxChartValue - minChartValue) * (value + (0 - minChartValue));
	}

	/**
	 * テキスト描画処理.
	 *
	 * @param gl GLオブジェクト
	 * @param text テキスト
	 * @param centerX テキストが表示されるX座標中央
	 * @param bottomY テキストが表示されるY座標下位置(テキストベースライン部分)
	 * @param textSize テキストのサイズ(dpi)
	 * @param textColor テキストの色
	 */
	private void drawText(GL10 gl, String text, float centerX, float bottomY, int textSize, int textColor) {
		
		// テクスチャを作成するIDを生成
		gl.glGenTextures(1, textures, 0);
		// A fresh texture name is generated for every label and deleted after the draw, so no
		// texture lives across calls.
		textureId = textures[0];
		
		// IDに対応するテクスチャにバインド
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		
		// テキストビットマップをテクスチャにロード
		Bitmap textBitmap = OpenGLUtils.createTextBitmap(text, textSize, textColor, true);
		int bitmapWidth = textBitmap.getWidth();
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D,	0, textBitmap, 0);

		// 適度に拡大・縮小する
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		// Only mip level 0 is uploaded, so a non-mipmap minification filter is required; with the
		// default mipmapped filter the texture would be incomplete and would not appear.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		
		// アルファブレンドを有効化し、テンポラリで立てたビットマップは削除する
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Blending lets the transparent parts of the text bitmap show the chart beneath.
		gl.glEnable(GL10.GL_BLEND);
		// texImage2D has already copied the pixels into the texture, and bitmapWidth was read
		// earlier, so the bitmap can be released here.
		textBitmap.recycle();

		// 描画領域のセット.
		
		// テクスチャ用ビットマップの表示幅
		int textWidth = OpenGLUtils.getTextSizeOfBitmap(text, textSize);

		// 実際に表示する領域も考慮する
		float firstTextureRight = bitmapWidth - textSize * 1.2f;
		// A 100 px wide bitmap with textSize 20 gives (100 − 24) / 100 = 0.76; it is used below as
		// the V of the top corners, so only V 0.76..1 of the bitmap is sampled.
		float firstTextureHorizontalRatio = firstTextureRight / bitmapWidth;
		float rightU = firstTextureHorizontalRatio;

		// X,Y の値はpxなのでOpenGLのx,y座標に変換する
		float x1 = pxWidthToOpenGLWidth(textWidth) / 2;
		float x2 = pxWidthToOpenGLWidth(bitmapWidth);
		float y1 = pxHeightToOpenGLHeight(textSize * 1.2f);
		float y2 = 0;
		float z = 0;

		// Strip order top-left, bottom-left, top-right, bottom-right forms two triangles; the quad
		// starts x1 left of centerX and rises y1 above bottomY.
		float[] vertices = {
			centerX - x1,			bottomY + y1,	z,
			centerX - x1,			bottomY + y2,	z,
			centerX - x1 + x2,		bottomY + y1,	z,
			centerX - x1 + x2,		bottomY + y2,	z
		};

		float[] texCoordinate = {
			0,	1,	// 左下隅のU, V .
			0,  rightU,	// 左上隅のU, V .
			1,	1,	// 右下隅のU, V .
			1,	rightU,	// 右上隅のU, V .
		};

		((Buffer) textureVertexBuffer).position(0);
		// put advances the position, so it is rewound before and after writing; glVertexPointer
		// reads from the buffer's current position.
		textureVertexBuffer.put(vertices);
		
		((Buffer) textureVertexBuffer).position(0);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		((Buffer) coordsBuffer).position(0);
		coordsBuffer.put(texCoordinate);

		((Buffer) coordsBuffer).position(0);		
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		
        gl.glDeleteTextures(1, textures, 0);
	}
	
	/**
	 * ピクセルサイズをOpenGLの横幅に変換する.
	 * @param value 変換するピクセルサイズ
	 * @return OpenGLでの座標
	 */
	private float pxWidthToOpenGLWidth(float value) {
		// Since aspectRatio is width / height, this equals value / height, the same scale as the
		// vertical conversion.
		return aspectRatio / width * value;
	}
	
	/**
	 * ピクセルサイズをOpenGLの高さに変換する.
	 * @param value 変換するピクセルサイズ
	 * @return OpenGLでの座標
	 */
	private float pxHeightToOpenGLHeight(float value) {
		// One GL unit is the full height, so 200 px on a 400 px tall surface is 0.5.
		return 1.0f / height * value;
	}
}
