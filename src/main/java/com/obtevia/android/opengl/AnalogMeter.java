/*
 * Renders a round analog gauge with OpenGL ES 1.0 as a GLSurfaceView renderer. onSurfaceChanged
 * records the view size and sets the orthographic projection that the px-to-GL conversions rely
 * on. onDrawFrame then paints with depth test off in a fixed order: frame and face, labels, ticks
 * and note, then needle and digital value, then center cap and red zone. Params supply the range,
 * tick steps and labels, and the setters change state that onDrawFrame reads. Each piece of text
 * is drawn by rendering a bitmap into a texture that is created, drawn and deleted within one
 * call.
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

public class AnalogMeter implements GLSurfaceView.Renderer {
	
	private static final float FRAME_RADIUS = 1f;
	private static final float FRAME_LINE_RADIUS = 0.96f;
	private static final float METER_RADIUS = 0.95f;
	private static final float METER_SCALE_CIRCLE_RADIUS = 0.93f;
	private static final float METER_SCALE_LINE_RADIUS = 0.87f;
	
	public interface Params
	{
		public int getMinValue();
		public int getMaxValue();
		public int getScale();
		public int getMediumScale();
		public int getLargeScale();
		public String getScaleText( int scale );
		public Integer getRedZoneValue();
		public int scaleTextInterval();
	}
	
	private float scaleTextSize = 0.16f;
	private float valueTextSize = 0.2f;
	private float noteTextSize = 0.12f;
	
	private int scaleFontSize = 24;
	private int valueFontSize = 34;

	private int fontColor = Color.BLACK;
	private int valueFontColor = Color.WHITE;
	private int inactiveValueFontColor = Color.GRAY;
	private int valueBackgroundColor = Color.BLACK;

	private float[] frameColor = new float[]{ 0.7490196f, 0.7490196f , 0.7490196f , 1.0f };
	private float[] frameLineColor = new float[]{ 0.0f , 0.0f , 0.0f , 1.0f };
	private float[] activeMeterColor = new float[]{ 1.0f , 1.0f , 1.0f , 1.0f };
	private float[] inactiveMeterColor = new float[]{ 0.49803922f , 0.49803922f , 0.49803922f , 1.0f };
	private float[] centerColor = { 31f / 256f , 31f / 256f , 31f / 256f , 1.0f };
	private float[] scaleColor = { 0f / 256f , 0f / 256f , 0f / 256f , 1.0f };
	private float[] largeScaleColor = { 1.0f , 0.0f , 0.0f , 1.0f };
	private float[] redColor = { 1f , 0f , 0f , 1.0f };
	
	private float scaleLength = 0.04f;
	private float medimuScaleLength = 0.04f;
	private float largeScaleLength = 0.08f;
	private int scaleWeight = 10;
	private int scaleLineWeight = 3;

	private float centerRadius = 0.15f;
	
	private float[] needleColor = new float[]{
			//RED
			1f , 0f , 0f , 1f , //Center fill
			1f , 0.64705884f , 0f , 1f , //Needle Core
			1f , 0f , 0f , 1f , //Needle Body
	};
	private float needleLength = 0.85f;
	private float needleCoreLength = 0.25f;
	private float needleWeight = 0.1f;
	
	/**
	 * Null means no reading: the face and value text turn gray, the needle is drawn at 0 and the
	 * text shows a padded 0.
	 */
	private Integer value;

	/**
	 * Passed to every angle calculation and to the arc draw, so ticks, labels, needle and red zone
	 * share one value-to-angle mapping.
	 */
	private float drawnRatio = 0.75f;
	static final String LOG_TAG = "AnalogMeter";
	/**
	 * While null, a frame draws only the outer circles, face, scale line and center cap.
	 */
	public Params params;
	/**
	 * One-slot name array used by both text drawers; each call generates a texture into it and
	 * deletes it after drawing.
	 */
	private int[] textures = new int[1];

	/**
	 * Reallocated by each text-drawing caller (12 floats for 4 xyz vertices, 8 for 4 uv pairs) and
	 * then filled by drawText or drawValueText.
	 */
	private FloatBuffer textureVertexBuffer;
	private FloatBuffer coordsBuffer;
	private int textureId = 0;
	/**
	 * Set in onSurfaceChanged; the px/GL conversions divide by width, so text needs a surface
	 * change first.
	 */
	private int width;
	private int height;
	private String noteText;
	private String noneValue;
	
	public void setValue( Integer val )
	{
		value = val;
	}
	
	public void setScaleFontSize( int size )
	{
		this.scaleFontSize = size;
	}
	
	public void setValueFontSize( int size )
	{
		this.valueFontSize = size;
	}

	public void setNoneValue( String str )
	{
		this.noneValue = str;
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

	}
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		Logger.v( LOG_TAG , "onSurfaceChanged" );
		this.width = width;
		this.height = height;
		
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Width is divided into height, so y spans height/width times the x range and circles stay
        // round.
        float ratio = (float) height / width;
        gl.glOrthof( -1.0f , 1.0f , -ratio , ratio , -100 , 100 );

	}
	
	@Override
    public void onDrawFrame(GL10 gl) {
		
		Logger.v(LOG_TAG, "onDrawFrame");
        // Modelview is reset each frame, and the push/pop pair keeps any transform the helpers
        // leave from carrying into the next frame.
        gl.glMatrixMode(GL10.GL_MODELVIEW);	
    	gl.glLoadIdentity();
    	gl.glPushMatrix();
        
        gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        // With depth testing off, later draws cover earlier ones, so the call order below decides
        // what lies on top.
        gl.glDisable(GL10.GL_DEPTH_TEST);

        drawFrame(gl);
        drawValue(gl);
        drawOther(gl);
        
        gl.glPopMatrix();
        
    }

	private void drawFrame( GL10 gl )
	{
		// Filled disks layered from outside in: frame color at 1.0, black showing as a ring
		// between 0.96 and 0.95, then the face at 0.95, gray while value is null.
		OpenGLUtils.drawFillCircle( gl, 0, 0, FRAME_RADIUS, 150, frameColor);
		OpenGLUtils.drawFillCircle( gl, 0, 0, FRAME_LINE_RADIUS, 150, frameLineColor);
		OpenGLUtils.drawFillCircle( gl, 0, 0, METER_RADIUS, 150, value == null ? inactiveMeterColor : activeMeterColor);
		OpenGLUtils.drawCircle( gl, 0, 0, METER_SCALE_LINE_RADIUS, 250, scaleLineWeight, this.drawnRatio, largeScaleColor );
		// Labels and ticks wait for params, as drawValue does; a frame can come before them.
		if( params == null )
		{
			return;
		}

		drawTextTextures(gl);
		
      	// Tick counts are the range divided by each step, in integer division: min 0, max 8000 and
      	// steps 100, 1000, 2000 give 80 small, 8 medium and 4 large ticks. A zero step throws
      	// ArithmeticException.
      	OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_CIRCLE_RADIUS,
      			(params.getMaxValue()-params.getMinValue())/params.getScale(),
      			scaleLength, drawnRatio, scaleWeight, scaleColor);
      	// Medium and large ticks share the red scale line at 0.87 and differ only in count and
      	// length (0.04 against 0.08).
      	OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_LINE_RADIUS,
      			(params.getMaxValue()-params.getMinValue())/params.getMediumScale(),
      			medimuScaleLength, drawnRatio, scaleWeight, largeScaleColor);

      	OpenGLUtils.drawLinesInCircle(gl, 0, 0, METER_SCALE_LINE_RADIUS,
      			(params.getMaxValue()-params.getMinValue())/params.getLargeScale(),
      			largeScaleLength, drawnRatio, scaleWeight, largeScaleColor);

      	drawNoteText(gl);

	}
	
	private void drawValue( GL10 gl )
	{
		// Both the needle span and drawValueText read params, so no part of the reading is drawn
		// without it.
		if( params == null )
		{
			return;
		}
		// With no value the gray padded 0 is drawn before the needle, so the needle lies over it;
		// a real value is drawn after the needle and sits on top.
		if( value == null )
		{
			drawValueText(gl, null );
		}
		OpenGLUtils.drawNeedleInCircle( gl, 0, 0 , value == null ? 0 : value ,
				params.getMaxValue() - params.getMinValue(), this.needleLength, this.needleCoreLength,
				this.drawnRatio , this.needleWeight, this.needleColor );
		if( value != null )
		{
			drawValueText( gl , value.intValue() );
		}
	}
	
	private void drawOther( GL10 gl )
	{
		// The center cap comes after the needle, so it covers the needle around the center.
		OpenGLUtils.drawFillCircle(gl, 0, 0, this.centerRadius, 150, this.centerColor );
		
		// The red zone runs from getRedZoneValue to getMaxValue as a band between radius 0.93 and
		// 0.89, the band the small ticks occupy.
		if( params != null && params.getRedZoneValue() != null )
		{
			float startRadin = OpenGLUtils.getRadianForCircle( params.getRedZoneValue(), params.getMaxValue() - params.getMinValue() , drawnRatio );
			float endRadin = OpenGLUtils.getRadianForCircle( params.getMaxValue(), params.getMaxValue() - params.getMinValue() , drawnRatio );
			OpenGLUtils.fillTorus( gl, 0 , 0 , METER_SCALE_CIRCLE_RADIUS ,
					METER_SCALE_CIRCLE_RADIUS - scaleLength , 400 , startRadin , endRadin , this.redColor );
		}
	}
	
	private void drawTextTextures( GL10 gl )
	{
		// Texturing is switched on and the color array off only for the labels, then switched back
		// for the untextured draws that follow.
		gl.glPushMatrix();  
		
        gl.glEnable(GL10.GL_TEXTURE_2D);   
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

        drawScaleTexts(gl);
        
        gl.glDisable( GL10.GL_TEXTURE_2D );
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix(); 
        
	}

	private void drawScaleTexts( GL10 gl )
	{
		textureVertexBuffer =  OpenGLUtils.allovateFloatBuffer( 12 );
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
		
		// Font px comes from the GL text size: on a 400 px wide view, 0.16 × 400 / 2 = 32 px.
		int fontSize = openGLWidthToPx(this.scaleTextSize);
		// Labels sit inside the large ticks, pulled in by 1.2 times the GL width of a "0" at that
		// font size.
		float margin = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap("0", fontSize));
		margin = margin * 1.2f;
		
		Logger.v( LOG_TAG , "scale text - text size (px) - " + fontSize );
		// Steps by scaleTextInterval from min through max inclusive; the interval must be positive
		// for the loop to end.
		for( int value = params.getMinValue(); value <= params.getMaxValue(); value=value+ params.scaleTextInterval() )
		{
			// The span passed here is max - min, as the ticks and the needle use.
			float radian = OpenGLUtils.getRadianForCircle( value , params.getMaxValue() - params.getMinValue(), drawnRatio );
			float x = OpenGLUtils.getXOfCircle( radian , METER_SCALE_LINE_RADIUS- this.largeScaleLength - margin);
			float y = OpenGLUtils.getYOfCircle( radian , METER_SCALE_LINE_RADIUS- this.largeScaleLength - margin);
			drawText( gl , params.getScaleText(value) , x, y , fontSize , fontColor , 0 , false );
		}
	}

	private float pxWidthToOpenGLWidth( float px )
	{
		float width = (float)this.width;
		// The full GL width is 2 units, so a px is 2/width units, for example 2/400 on a 400 px
		// wide view; y has the same scale.
		float fwidth = 2f;
		float openGLWidth = fwidth / width * px;
		return openGLWidth;
	}
	private float pxHeightToOpenGLHeight( float px )
	{
		float height = (float)this.height;
		// The full GL height is 2 * ratio units (see onSurfaceChanged).
		float fheight = 2f * ( height / this.width );
		// Works out to 2 / width per px, the same scale as pxWidthToOpenGLWidth, because the
		// projection keeps x and y units equal.
		float openGLHeight = fheight / height * px;
		return openGLHeight;
	}
	private int openGLWidthToPx( float width )
	{
		float lwidth = (float)this.width ;
		float fwidth = 2f;
		// Inverse of pxWidthToOpenGLWidth, truncated: 0.2 on a 400 px view gives 40 px.
		int px = (int)( lwidth / fwidth * width );
		return px;
	}
	private void drawValueText( GL10 gl , Integer iValue )
	{
		textureVertexBuffer =  OpenGLUtils.allovateFloatBuffer( 12 );
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
	      
		// Value text is centered at radius 0.6 on angle 4.712389; drawNoteText uses the same angle
		// at 0.35 and then negates the point.
		float y = OpenGLUtils.getYOfCircle( 4.712389f, 0.6f );
		float x = OpenGLUtils.getXOfCircle( 4.712389f, 0.6f );
		int fontSize = openGLWidthToPx( this.valueTextSize );
		
		  gl.glPushMatrix();  
	        gl.glEnable(GL10.GL_TEXTURE_2D);   
	        gl.glDisableClientState(GL10.GL_COLOR_ARRAY); 
			if( iValue != null )
			{
				// "% 10d" right-aligns the number in ten characters, which fits drawValueText
				// showing the right end of the bitmap.
				drawValueText( gl , String.format("% 10d" , iValue), x ,y , fontSize ,valueFontColor() ,
						valueBackgroundColor );
			}
			else
			{
				drawValueText( gl , "               0", x ,y , fontSize , valueFontColor() ,
						valueBackgroundColor );
			}
		
			float yMargin = pxWidthToOpenGLWidth( this.valueFontSize );

			
	        gl.glDisable( GL10.GL_TEXTURE_2D );
	        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	        gl.glPopMatrix(); 
		
	}
	
	public void setNoteText( String str )
	{
		this.noteText = str;
	}
	private void drawNoteText( GL10 gl )
	{
		if( noteText == null )
			return;
		textureVertexBuffer =  OpenGLUtils.allovateFloatBuffer( 12 );
		coordsBuffer = OpenGLUtils.allovateFloatBuffer(8);
		
	      float y = OpenGLUtils.getYOfCircle( 4.712389f, 0.35f );
	      float x = OpenGLUtils.getXOfCircle( 4.712389f, 0.35f );
	      // Negating both coordinates puts the note on the opposite side of the center from the
	      // value text.
	      y = 0 - y;
	      x = 0 - x;
			int fontSize = openGLWidthToPx( this.noteTextSize );
			float textSize = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(noteText, fontSize));
		  gl.glPushMatrix();  
	        gl.glEnable(GL10.GL_TEXTURE_2D);   
	        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);     
			drawText( gl , noteText,  x , y ,
					fontSize , this.fontColor
					 , 0 , true );
	        gl.glDisable( GL10.GL_TEXTURE_2D );
	        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	        gl.glPopMatrix(); 
	}
	
	private void drawText( GL10 gl , String str, float startX , float startY , int textSize  , int textcolor , int bgColor ,
			boolean gradation )
	{
		

        // A new texture is made for each string on each frame and deleted at the end of the call,
        // so no texture outlives one draw.
        gl.glGenTextures (1, textures, 0); 
        textureId = textures[0];   
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);  
        Bitmap bitmap = OpenGLUtils.createTextBitmap( str , textSize , textcolor,
        		true , bgColor , gradation );
        int power2num = bitmap.getWidth();
        
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);   
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);   
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);   
       
        // Alpha blending lets low-alpha pixels of the text bitmap show the gauge underneath.
        gl.glBlendFunc(GL10.GL_SRC_ALPHA ,GL10.GL_ONE_MINUS_SRC_ALPHA ); 
        gl.glEnable(GL10.GL_BLEND );

        // texImage2D has already uploaded the pixels, so the bitmap can be recycled before the
        // quad is drawn.
        bitmap.recycle();
        // With gradation the drawn width and texture span grow by 1.11, but centering uses the
        // plain width, so the extra width extends only to the right.
        float realTextSizePx = OpenGLUtils.getTextSizeOfBitmap(str, textSize) * ( gradation ? 1.11f : 1 );
        float realTextSize = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(str, textSize));
        float useTextSize = pxWidthToOpenGLWidth(realTextSizePx);
        // Text height is taken as 1.2 × font size in px, so a 32 px font gives 38.4 px.
        float realTextHeight = textSize * 1.2f;
        float realTextHeightGL = pxHeightToOpenGLHeight( realTextHeight );
        float x  = startX - (realTextSize/2f) ;
        float y = startY - (realTextHeightGL/2f);
        // Strip order left-top, left-bottom, right-top, right-bottom makes two triangles covering
        // the quad centered on startX, startY.
        float vertices[] = { 
        		x , y+realTextHeightGL, 0.0f ,// Left - Top 
        		x, y, 0.0f ,// Left - Bottom 
        		x+useTextSize, y+realTextHeightGL, 0.0f ,  // Right - Top 
        		x+useTextSize ,  y , 0.0f ,  // Right - Bottom  
        };   
        
        
        float bitmapWidth = (float)power2num;
        // v runs from 1 down to (bitmapWidth - textHeight) / bitmapWidth, measuring height against
        // the bitmap width: a 256 px bitmap and 38.4 px text give 0.85. u runs from 0 to the
        // text's share of that width.
        float texturesSize = 1.0f * (bitmapWidth - realTextHeight )/bitmapWidth;
        float	coords[] = {
        		  0.0f, 1.0f, 
        		  0.0f, texturesSize,
        		  realTextSizePx/bitmapWidth, 1.0f,
        		  realTextSizePx/bitmapWidth, texturesSize}; 
        // Each buffer is rewound before put so data lands at index 0, then rewound again because
        // GL reads from the current position.
        textureVertexBuffer.position(0);
        textureVertexBuffer.put( vertices );
        textureVertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer );  
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);    
        
        coordsBuffer.position(0);
        coordsBuffer.put( coords );
        coordsBuffer.position(0);
        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,coordsBuffer );  
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDeleteTextures( 1, textures, 0);
	}
	
	private void drawValueText( GL10 gl , String str, float rightStartX , float rightStartY , int textSize , int textcolor , int bgColor )
	{
        gl.glGenTextures (1, textures, 0); 
        textureId = textures[0];   
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);  
        Bitmap bitmap = OpenGLUtils.createTextBitmap( str , textSize , textcolor , false , bgColor );

        int power2num = bitmap.getWidth();
        
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);   
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);   
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);   
       
        gl.glBlendFunc(GL10.GL_SRC_ALPHA ,GL10.GL_ONE_MINUS_SRC_ALPHA ); 
        gl.glEnable(GL10.GL_BLEND );
        bitmap.recycle();
        // Width is measured on the max value's digits, not on str, so the box keeps one size
        // whatever the value; this is why params must be set.
        float realTextSizePx = OpenGLUtils.getTextSizeOfBitmap(String.valueOf(params.getMaxValue()), textSize) ;
        float realTextSize = pxWidthToOpenGLWidth(OpenGLUtils.getTextSizeOfBitmap(String.valueOf(params.getMaxValue()), textSize));
        float useTextSize = pxWidthToOpenGLWidth(realTextSizePx);
        float realTextHeight = textSize * 1.1f;
        float realTextHeightGL = pxHeightToOpenGLHeight( realTextHeight );
        float x  = rightStartX - (realTextSize/2f) ;
        float y = rightStartY - (realTextHeightGL/2f);
        float vertices[] = { 
        		x , y+realTextHeightGL, 0.0f ,// Left - Top 
        		x, y, 0.0f ,// Left - Bottom 
        		x+useTextSize, y+realTextHeightGL, 0.0f ,  // Right - Top 
        		x+useTextSize ,  y , 0.0f ,  // Right - Bottom  
        };   
        float bitmapWidth = (float)power2num;
        // u spans the last realTextSizePx pixels of the bitmap, from 1 - w/bitmapWidth up to 1, so
        // the right-aligned end of the padded string is what shows.
        float	coords[] = { 1.0f-realTextSizePx/bitmapWidth, 1.0f, 
        		1.0f-realTextSizePx/bitmapWidth, (bitmapWidth-realTextHeight)/bitmapWidth,
        		1.0f, 1.0f,
        		1.0f, (bitmapWidth-realTextHeight)/bitmapWidth
        		}; 
        textureVertexBuffer.position(0);
        textureVertexBuffer.put( vertices );
        textureVertexBuffer.position(0);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, textureVertexBuffer );  
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);    
        
        coordsBuffer.position(0);
        coordsBuffer.put( coords );
        coordsBuffer.position(0);
        
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0,coordsBuffer );  
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); 
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDeleteTextures( 1, textures, 0);
	}
	
	private int valueFontColor()
	{
		// Gray text marks the no-reading state, matching the gray face drawn in drawFrame.
		return value == null ? this.inactiveValueFontColor : this.valueFontColor;
			
	}

}
