/*
 * Draws a 3D surface chart with OpenGL ES 1.0 from the values of a Chart3DModel, and repaints when
 * the model reports a change. Each frame rebuilds a vertex and color buffer for three gridded back
 * panels and the value surface, then draws text labels as textured quads on top of them. The
 * add*Vertex methods and the draw*Vertex methods walk the model's axis ranges with identical
 * loops, and the count* methods size the buffers to match. The start offset of each section is
 * stored in shared fields between the two passes. Model values map to chart coordinates through
 * the *AxisToPoint methods, which scale to half-extents that depend on the view's aspect ratio.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.enigma.Logger;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Chart3D implements GLSurfaceView.Renderer, Chart3DModelListener {
	static final String LOG_TAG = "Chart3D";
	/**
	 * Model-space amount by which the filled surface is lowered below the value heights, so the
	 * black wire lines drawn at the exact heights lie slightly above the fill under the depth
	 * test.
	 */
	static final float SUB_FROM_TRIAGLE_Y = 0.003f;
	/**
	 * Half-extents of the chart box in the portrait layout. For X the constant is multiplied by
	 * the aspect ratio, and for Y and Z it is the half-extent itself.
	 */
	static final float Chart_RATIO_TO_RENDERING_X = 0.65f;
	static final float Chart_RATIO_TO_RENDERING_Y = 0.8f;
	static final float Chart_RATIO_TO_RENDERING_Z = 0.85f;
	
	/**
	 * Half-extents used instead of the portrait ones when width is greater than height.
	 */
	static final float Chart_RATIO_TO_RENDERING_X_HOR = 0.8f;
	static final float Chart_RATIO_TO_RENDERING_Y_HOR = 0.75f;
	static final float Chart_RATIO_TO_RENDERING_Z_HOR = 0.75f;

	/**
	 * Channels are divided by 256, so 204 gives about 0.797 and 170 about 0.664.
	 */
	static final float[] FRAME_BACKGROUND_COLOR = new float[]{204f/256f, 204f/256f, 204f/256f,1.0f};
	static final float[] BOTTOM_FRAME_BACKGROUND_COLOR = new float[]{170f/256f, 170f/256f, 170f/256f,1.0f};

	static final float[] FRAME_LINE_COLOR = new float[]{1f, 1f, 1f, 1f}; //FFFFFFFF
	static final float[] VALUE_LINE_COLOR = new float[]{0f, 0f, 0f, 1f};
	static final float[] TEXT_BACKGROUND_COLOR = new float[]{0f, 0f, 0f, 1f};

	private int width;
	private int height;
	
	/**
	 * When false, zAxisToPoint negates its result, so the model's Z minimum lands at +maxZOfChart
	 * (the front) and its maximum at the back. When true, that order is swapped.
	 */
	boolean isReversedZAxis = false;

	Chart3DModel model;
	private int scaleFontSize = 24;
	private int scaleFontColor = Color.WHITE;
	private int titleFontSize = 26;
	private int titleFontColor = Color.WHITE;
	/**
	 * Offsets counted in floats, not vertices, into vertexBuffer where each section starts.
	 * addVertex sets them and drawVertexArray uses them in the same frame.
	 */
	private int firstOfXYAxis;
	private int firstOfYZAxis;
	private int firstOfXZAxis;
	private int firstOfValue;
	
	/**
	 * Rotation in degrees, changed only by adding, with no wrap at 360.
	 */
	private int rotateByAngelX = 15;
	private int rotateByAngelY = 15;
	
	/**
	 * Reallocated by initBuffers at the start of every frame. vertexBuffer and colorBuffer are set
	 * to null again once drawn.
	 */
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureVertexBuffer;
	private FloatBuffer colorBuffer;
	private FloatBuffer textureColorBuffer;
	private FloatBuffer coordsBuffer;
    /**
     * One-slot array shared by every label for the texture name that is generated and then
     * deleted.
     */
    private int[] textures = new int[1];
    private int textureId = 0;

	GLSurfaceView view;
    ColorProvider colorProvider;
	

	//constructors
	public Chart3D(GLSurfaceView view, Chart3DModel model, ColorProvider colorProvider){
		this.view = view;
		this.model = model;
		this.colorProvider = colorProvider;
		// Registers this renderer so that model changes reach chartModelChanged.
		model.addChart3DModelListener(this);
	}

    public void setModel(Chart3DModel model) {
        // The listener moves from the old model to the new one, so the old model stops triggering
        // redraws.
        this.model.removeChart3DModelListener(this);
        this.model = model;
        model.addChart3DModelListener(this);
	}
	
	public void addRotateByAngleX(int degree){
		// Takes effect at the next onDrawFrame, which reads the angle when building the modelview
		// matrix.
		rotateByAngelX += degree;
	}
	
	public void addRotateByAngleY(int degree){
		rotateByAngelY += degree;
	}
	
	public void setReversedZAxis(boolean reverse){
		isReversedZAxis = reverse;
	}
	
	public boolean isReversedZAxis(){
		return isReversedZAxis;
	}

	//public accessing methods	
    public void setAxisTitleFontSize(int fontSize){
    	this.titleFontSize = fontSize;
    }
    
    public void setScaleFontSize(int fontSize){
    	this.scaleFontSize = fontSize;
    }
    	
	//overrides
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Logger.v(LOG_TAG, "onSurfaceChanged");
		// width and height feed every layout and pixel conversion method. They stay zero until
		// this callback runs.
		this.width = width;
		this.height = height;
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// For example, 1920 by 1080 gives about 1.78, which also selects the *_HOR half-extents.
		float ratio = (float) width / (float) height;
		Logger.v(LOG_TAG, "view - width / height - " + width + " / " + height);
		// The near plane spans ±ratio by ±1, which the pixel conversions below rely on: the view
		// height is treated as 2 units and the width as 2 × ratio.
		gl.glFrustumf(-ratio, ratio, -1, 1, 15, 45);
		// The camera is placed in the projection matrix, which is only set here. onDrawFrame can
		// therefore reset the modelview to identity each frame without losing the eye position at
		// z = 20.
		GLU.gluLookAt(gl, 0, 0, 20, 0, 0, 0, 0, 1, 0);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		Logger.v(LOG_TAG, "onDrawFrame");
		// The buffers must be sized before addVertex fills them, because they are null after the
		// previous frame's draw.
		initBuffers();
		addVertex();
	
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glPushMatrix();
		gl.glClearColor(0,0,0,1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		// Panels and labels are drawn in call order with no depth test. drawValueVertex turns it
		// on later for the surface, and this line turns it off again for the next frame.
		gl.glDisable(GL10.GL_DEPTH_TEST);

		// Y is applied last to the vertices, so the chart is tilted about X and then turned about
		// Y.
		gl.glRotatef(rotateByAngelY, 0, 1, 0);
		gl.glRotatef(rotateByAngelX, 1, 0, 0);

		vertexBuffer.position(0);
		colorBuffer.position(0);

        gl.glEnableClientState (GL10.GL_COLOR_ARRAY) ;        
        gl.glEnableClientState (GL10.GL_VERTEX_ARRAY) ; 
        gl.glFrontFace(GL10.GL_CW);
        
		// Labels are drawn before the vertex arrays. Both run under the pushed matrix, so the
		// rotation applies to both.
		drawTextTextures(gl);
		drawVertexArray(gl);
		
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glPopMatrix();
	}
	
	@Override
	public void chartModelChanged(Chart3DMOdelEvent evt) {
		Logger.v(LOG_TAG, "chartModelChanged");
		// Only asks the view to schedule a redraw. Buffers are rebuilt from the model in the next
		// onDrawFrame.
		view.requestRender();
	}
	
	//addVertexArray
	private void addVertex(){
		vertexBuffer.position(0);
		colorBuffer.position(0);
		// Each add method returns the buffer position after its own vertices, which becomes the
		// start of the next section. The order here must match the order of the draw calls in
		// drawVertexArray.
		firstOfXYAxis = 0;
		firstOfYZAxis = addXYAxisVertex();	
		firstOfXZAxis = addYZAxisVertex();
		firstOfValue = addXZAxisVertex();
		addValueVertex();
	}
	
    private void drawVertexArray(GL10 gl){
		
		gl.glPushMatrix();
		vertexBuffer.position(0);
		colorBuffer.position(0);
        //set the previously created  buffers  to be used  for drawing:  
        gl.glEnableClientState (GL10.GL_COLOR_ARRAY) ;        
        // Three floats per vertex and four per color, tightly packed (stride 0), matching what the
        // add methods put.
        gl.glVertexPointer  ( 3 ,  GL10.GL_FLOAT ,  0 , vertexBuffer);
        gl.glColorPointer(4,  GL10.GL_FLOAT, 0, colorBuffer);

        gl.glDisable(GL10.GL_TEXTURE_2D);

        //draw the shape:        
        drawXYAxisVertex(gl, firstOfXYAxis);
        drawYZAxisVertex(gl, firstOfYZAxis);
        drawXZAxisVertex(gl, firstOfXZAxis);
        drawValueVertex(gl, firstOfValue);
        //disable previously defined buffers:  
        gl.glDisableClientState (GL10.GL_COLOR_ARRAY);
        gl.glPopMatrix();
        
        // Dropped after each frame. initBuffers allocates new buffers sized for the model's
        // current ranges.
        vertexBuffer.clear();
        vertexBuffer = null;
        colorBuffer.clear();
        colorBuffer = null;
    }
    
    private void drawTextTextures(GL10 gl){
    	gl.glPushMatrix();
    	gl.glEnable(GL10.GL_TEXTURE_2D);
    	// The text quads have no per-vertex colors, so the color array, which holds panel and
    	// surface colors, must not be read while drawing them.
    	gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    	drawZAxisNames(gl);
    	drawYAxisNames(gl);    	
    	drawXAxisNames(gl);
    	gl.glDisable(GL10.GL_TEXTURE_2D);
    	gl.glPopMatrix();
    }

	//-----plotXYAxis
    private int addXYAxisVertex(){
        // Back wall at z = −maxZ. The four corners go top-left, bottom-left, top-right,
        // bottom-right, so a 4-vertex triangle strip fills the rectangle.
        float[] vertex = new float[3];
        
		vertex[0] = -maxXOfChart();
		vertex[1] = maxYOfChart();
		vertex[2] = -maxZOfChart();	       
		vertexBuffer.put(vertex);
		vertex[0] = -maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);	
		vertex[0] = maxXOfChart();
		vertex[1] = maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);	
		vertex[0] = maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);	

		for(int i=0; i< 4; i++){
			colorBuffer.put(FRAME_BACKGROUND_COLOR);
		}

		// One horizontal grid line per Y tick from min to max inclusive. Each line adds two
		// vertices and two colors, as countXYAxisVertex expects. A scale of zero would make
		// initBuffers divide by zero first.
		for(int yi = model.getAxisYMin(); yi <= model.getAxisYMax(); yi += model.getAxisYScale()){
			vertex[0] = - maxXOfChart();
			vertex[1] = yAxisToPoint(yi);
			vertex[2] = - maxZOfChart();
			vertexBuffer.put(vertex);
			vertex[0] = maxXOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		
		// One vertical line per X tick, spanning the full height of the wall.
		for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
			vertex[0] = xAxisToPoint(xi);
			vertex[1] = - maxYOfChart();
			vertex[2] = - maxZOfChart();
			vertexBuffer.put(vertex);
			vertex[1] = maxYOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		return vertexBuffer.position();
	}
	
	/**
	 * The panel has 4 vertices plus 2 per tick. For example, 6 X ticks and 5 Y ticks give 4 + 12 +
	 * 10 = 26 vertices.
	 */
	private int countXYAxisVertex(){
		return 4 + scaleCountOfXAxis() * 2 + scaleCountOfYAxis() * 2;
	}
    private void drawXYAxisVertex(GL10 gl, int firstOfXYAxis){
    	// The offset is in floats, and glDrawArrays wants a vertex index. For example, an offset
    	// of 78 floats becomes vertex 26.
    	int first = firstOfXYAxis / 3;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, first, 4);
        first += 4;
        // These loops must step exactly as addXYAxisVertex does, or later draws read another
        // section's vertices.
        for(int yi = model.getAxisYMin(); yi <= model.getAxisYMax(); yi += model.getAxisYScale()){
        	gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
        for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
		    gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
	}
	
	//-----plotYZAxis
	private int addYZAxisVertex(){
        // Right wall at x = +maxX, in strip order (front-bottom, back-bottom, front-top,
        // back-top). Each vertex gets its panel color right after it is put.
        float[] vertex = new float[3];
        
		vertex[0] = maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = maxZOfChart();	        	
		vertexBuffer.put(vertex);
		colorBuffer.put(FRAME_BACKGROUND_COLOR);

		vertex[1] = -maxYOfChart();
		vertex[2] = -maxZOfChart();		
		vertexBuffer.put(vertex);
		colorBuffer.put(FRAME_BACKGROUND_COLOR);

		vertex[1] = maxYOfChart();
		vertex[2] = maxZOfChart();		
		vertexBuffer.put(vertex);
		colorBuffer.put(FRAME_BACKGROUND_COLOR);
		vertex[1] = maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);
		colorBuffer.put(FRAME_BACKGROUND_COLOR);

		for(int yi = model.getAxisYMin(); yi <= model.getAxisYMax(); yi += model.getAxisYScale()){
			vertex[0] = maxXOfChart();
			vertex[1] = yAxisToPoint(yi);
			vertex[2] = maxZOfChart();
			vertexBuffer.put(vertex);
			vertex[2] = -maxZOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		
		// Vertical lines at each Z tick position across the right wall.
		for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
			vertex[0] = maxXOfChart();
			vertex[1] = - maxYOfChart();
			vertex[2] = zAxisToPoint(zi);
			vertexBuffer.put(vertex);
			vertex[1] = maxYOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		
		return vertexBuffer.position();
	}

	private int countYZAxisVertex(){
		return 4 + scaleCountOfYAxis() * 2 + scaleCountOfZAxis() * 2;
	}

    private void drawYZAxisVertex(GL10 gl, int firstOfYZAxis){
    	int first = firstOfYZAxis / 3;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, first, 4);
        first += 4;
        for(int yi = model.getAxisYMin(); yi <= model.getAxisYMax(); yi += model.getAxisYScale()){
        	gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
        for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
		    gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
	}
	
	//-----plotXZAxis
	private int addXZAxisVertex(){
        // Floor at y = −maxY, shaded with the darker bottom color.
        float[] vertex = new float[3];
        
		vertex[0] = -maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = maxZOfChart();
		vertexBuffer.put(vertex);
		vertex[0] = -maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);
		vertex[0] = maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = maxZOfChart();	
		vertexBuffer.put(vertex);
		vertex[0] = maxXOfChart();
		vertex[1] = -maxYOfChart();
		vertex[2] = -maxZOfChart();	
		vertexBuffer.put(vertex);
		
		for(int i=0; i< 4; i++){
			colorBuffer.put(BOTTOM_FRAME_BACKGROUND_COLOR);
		}
		
		// Lines from back to front at each X tick, then lines from left to right at each Z tick.
		for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
			vertex[0] = xAxisToPoint(xi);
			vertex[1] = - maxYOfChart();
			vertex[2] = - maxZOfChart();
			vertexBuffer.put(vertex);
			vertex[2] = maxZOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		
		for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
			vertex[0] = - maxXOfChart();
			vertex[1] = - maxYOfChart();
			vertex[2] = zAxisToPoint(zi);
			vertexBuffer.put(vertex);
			vertex[0] = maxXOfChart(); 
			vertexBuffer.put(vertex);
			colorBuffer.put(FRAME_LINE_COLOR);
			colorBuffer.put(FRAME_LINE_COLOR);
		}
		
		return vertexBuffer.position();
	}

	private int countXZAxisVertex(){
		return 4 + scaleCountOfXAxis() * 2 + scaleCountOfZAxis() * 2;
	}
    private void drawXZAxisVertex(GL10 gl, int firstOfXZAxis){
    	int first = firstOfXZAxis / 3;
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, first, 4);
        first += 4;
        for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
        	gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
        for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
		    gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
	}
	//plotValues
    private void addValueVertex(){
        float[] vertex = new float[3];
        int yValue;

        // This builds one 4-vertex strip per grid cell, in the order (x,z), (x,z+s), (x+s,z),
        // (x+s,z+s). A cell is built only where its far edge xi+s, zi+s is within max, so a range
        // that is not a multiple of s ends at the last grid point, as the count* methods do.
        for(int xi = model.getAxisXMin(); xi + model.getAxisXScaleForValue() <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
			for(int zi = model.getAxisZMin(); zi + model.getAxisZScaleForValue() <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
				// Every corner samples the model at a grid point and gets the visible or the
				// invisible color from colorProvider, depending on model.isYVisible at that same
				// point.
				yValue = model.getY(xi, zi);
				vertex[0] = xAxisToPoint(xi);
				vertex[1] = yAxisToPoint(yValue) - SUB_FROM_TRIAGLE_Y;
				vertex[2] = zAxisToPoint(zi);
				vertexBuffer.put(vertex);	
				if(model.isYVisible(xi, zi)){
					colorBuffer.put(colorProvider.colorForY(yValue).toArrayRef());
				} else {
					colorBuffer.put(colorProvider.colorInvisibledForY(yValue).toArrayRef());
				}
				
				yValue = model.getY(xi, zi + model.getAxisZScaleForValue());
				vertex[0] = xAxisToPoint(xi);
				vertex[1] = yAxisToPoint(yValue) - SUB_FROM_TRIAGLE_Y;
				vertex[2] = zAxisToPoint(zi + model.getAxisZScaleForValue());
				vertexBuffer.put(vertex);	
				if(model.isYVisible(xi, zi + model.getAxisZScaleForValue())){
					colorBuffer.put(colorProvider.colorForY(yValue).toArrayRef());
				} else {
					colorBuffer.put(colorProvider.colorInvisibledForY(yValue).toArrayRef());
				}

				yValue = model.getY(xi + model.getAxisXScaleForValue(), zi);
				vertex[0] = xAxisToPoint(xi + model.getAxisXScaleForValue());
				vertex[1] = yAxisToPoint(yValue) - SUB_FROM_TRIAGLE_Y;
				vertex[2] = zAxisToPoint(zi);				
				vertexBuffer.put(vertex);
				if(model.isYVisible(xi +model.getAxisXScaleForValue(), zi)){
					colorBuffer.put(colorProvider.colorForY(yValue).toArrayRef());
				} else {
					colorBuffer.put(colorProvider.colorInvisibledForY(yValue).toArrayRef());
				}
				
                
				yValue = model.getY(xi + model.getAxisXScaleForValue(), zi + model.getAxisZScaleForValue());
				vertex[0] = xAxisToPoint(xi + model.getAxisXScaleForValue());
				vertex[1] = yAxisToPoint(yValue) - SUB_FROM_TRIAGLE_Y;
				vertex[2] = zAxisToPoint(zi + model.getAxisZScaleForValue());				
				vertexBuffer.put(vertex);
				if(model.isYVisible(xi +model.getAxisXScaleForValue(), zi + model.getAxisZScaleForValue())){
					colorBuffer.put(colorProvider.colorForY(yValue).toArrayRef());
				} else {
					colorBuffer.put(colorProvider.colorInvisibledForY(yValue).toArrayRef());
				}
				
			}
		}
        
        // Wire lines along X: one per cell step in X, for every Z grid point including the last.
        // This matches the (xCount − 1) × zCount × 2 term of countValueVertex.
        for(int xi = model.getAxisXMin(); xi + model.getAxisXScaleForValue() <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
			for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
				vertex[0] = xAxisToPoint(xi);
				vertex[1] = yAxisToPoint(model.getY(xi, zi));
				vertex[2] = zAxisToPoint(zi);
				vertexBuffer.put(vertex);
				colorBuffer.put(VALUE_LINE_COLOR);

				vertex[0] = xAxisToPoint(xi + model.getAxisXScaleForValue());
				vertex[1] = yAxisToPoint(model.getY(xi + model.getAxisXScaleForValue(), zi));
				vertexBuffer.put(vertex);  
				colorBuffer.put(VALUE_LINE_COLOR);
			}
		}
        
        // Wire lines along Z: one per cell step in Z, for every X grid point.
        for(int zi = model.getAxisZMin(); zi + model.getAxisZScaleForValue() <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
			for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
				vertex[0] = xAxisToPoint(xi);
				vertex[1] = yAxisToPoint(model.getY(xi, zi));
				vertex[2] = zAxisToPoint(zi);
				vertexBuffer.put(vertex);
				colorBuffer.put(VALUE_LINE_COLOR);

				vertex[1] = yAxisToPoint(model.getY(xi, zi + model.getAxisZScaleForValue()));
				vertex[2] = zAxisToPoint(zi + model.getAxisZScaleForValue());
				vertexBuffer.put(vertex);  
				colorBuffer.put(VALUE_LINE_COLOR);
			}
		}
        
        // Drop lines from the surface edge down to the Y minimum at each X tick on the front face
        // z = +maxZ. These use the tick step, not the value step.
        for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
			vertex[0] = xAxisToPoint(xi);
			// The model's Z at the front face depends on the axis direction. Not reversed,
			// zAxisToPoint(zMin) is +maxZ; reversed, zAxisToPoint(zMax) is +maxZ.
			vertex[1] = yAxisToPoint(model.getY(xi, isReversedZAxis ? model.getAxisZMax() : model.getAxisZMin()));
			vertex[2] = maxZOfChart();
			vertexBuffer.put(vertex);
			colorBuffer.put(VALUE_LINE_COLOR);
			vertex[1] = yAxisToPoint(model.getAxisYMin());
			vertexBuffer.put(vertex);
			colorBuffer.put(VALUE_LINE_COLOR);
		}
		
		// Drop lines at x = −maxX, which equals xAxisToPoint(xMin), so the height is read at the X
		// minimum.
		for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
			vertex[0] = -maxXOfChart();
			vertex[1] = yAxisToPoint(model.getY(model.getAxisXMin(), zi));
			vertex[2] = zAxisToPoint(zi);
			vertexBuffer.put(vertex);
			colorBuffer.put(VALUE_LINE_COLOR);
			vertex[1] = yAxisToPoint(model.getAxisYMin());
			vertexBuffer.put(vertex);
			colorBuffer.put(VALUE_LINE_COLOR);
		}
	}
    /**
     * Must stay equal to what addValueVertex puts, or put overflows the buffer. For example, X
     * from 0 to 10 and Z from 0 to 8, both with value step 2, give 6 and 5 grid points: 5 × 4 × 4
     * = 80 surface vertices, 5 × 5 × 2 = 50 plus 6 × 4 × 2 = 48 wire vertices, then two per axis
     * tick.
     */
    private int countValueVertex(){
		return (scaleCountOfXAxisForValue() - 1) * (scaleCountOfZAxisForValue() - 1) * 4
			+ (scaleCountOfXAxisForValue() - 1) * scaleCountOfZAxisForValue() * 2
			+ scaleCountOfXAxisForValue() * (scaleCountOfZAxisForValue() - 1) * 2
			+ scaleCountOfXAxis() * 2
			+ scaleCountOfZAxis() * 2;
	}

    private void drawValueVertex(GL10 gl, int firstOfValue) {
     	int first = firstOfValue / 3;
 
        // Re-enables the vertex array even though onDrawFrame already did so.
        gl.glEnableClientState (GL10.GL_VERTEX_ARRAY) ; 		

        gl.glEnable (GL10.GL_DEPTH_TEST) ;       
        // The depth buffer is cleared here, after the panels and labels were drawn without depth.
        // Only the surface and its lines then occlude each other.
        gl.glClear (GL10.GL_DEPTH_BUFFER_BIT);
        gl.glPushMatrix();     
		// Each loop below mirrors one loop in addValueVertex in the same order. Any change to one
		// must be made to the other and to countValueVertex.
		for(int xi = model.getAxisXMin(); xi + model.getAxisXScaleForValue() <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
			for(int zi = model.getAxisZMin(); zi + model.getAxisZScaleForValue() <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
		        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, first, 4); 
		       	first += 4;
			}
		}
		gl.glPopMatrix();
		gl.glPushMatrix();
		
		for(int xi = model.getAxisXMin(); xi + model.getAxisXScaleForValue() <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
			for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
		       	gl.glDrawArrays(GL10.GL_LINES, first, 2);
		       	first += 2;
			}
		}
		
		for(int zi = model.getAxisZMin(); zi + model.getAxisZScaleForValue() <= model.getAxisZMax(); zi += model.getAxisZScaleForValue()){
			for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScaleForValue()){
		       	gl.glDrawArrays(GL10.GL_LINES, first, 2);
		       	first += 2;
			}
			
		}
		
		for(int xi = model.getAxisXMin(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
		    gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
		
		for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
		    gl.glDrawArrays(GL10.GL_LINES, first, 2);
        	first += 2;
		}
		gl.glPopMatrix();
	}

    //-----plot Title
    private void drawXAxisNames(GL10 gl) {
    	// Tick labels start at the second tick. They sit under the front-bottom edge and are
    	// shifted left by 10 pixels' worth of width.
    	for(int xi = model.getAxisXMin() + model.getAxisXScale(); xi <= model.getAxisXMax(); xi += model.getAxisXScale()){
    		drawText(gl, model.getAxisXName(xi), xAxisToPoint(xi) - pxWidthToOpenGLWidth(10), -maxYOfChart(), maxZOfChart(), scaleFontSize, scaleFontColor, true, false);
		}
		// The title sits one scale-text height (fontSize × 1.2) below the bottom edge, starting
		// halfway between the left edge and the centre.
		drawText(gl, model.getAxisXTitle(), -maxXOfChart() / 2, -maxYOfChart() - pxHeightToOpenGLHeight(scaleFontSize * 1.2f), maxZOfChart(), titleFontSize, titleFontColor, true, false);
	}
    private void drawYAxisNames(GL10 gl){
    	for(int yi = model.getAxisYMin() + model.getAxisYScale(); yi <= model.getAxisYMax(); yi += model.getAxisYScale()){
    		// Each Y tick label is drawn twice. Once right-aligned at the back-left edge (isLeft
    		// false puts the quad left of x). Once left-aligned at the front-right edge.
    		drawText(gl, model.getAxisYName(yi), -maxXOfChart(), yAxisToPoint(yi), -maxZOfChart(), scaleFontSize, scaleFontColor, false, true);    		
    		drawText(gl, model.getAxisYName(yi), maxXOfChart(), yAxisToPoint(yi), maxZOfChart(), scaleFontSize, scaleFontColor, true, true);    		
		}
    	drawText(gl, model.getAxisYTitle(), -maxXOfChart(), maxYOfChart() + pxHeightToOpenGLHeight(scaleFontSize * 1.2f), -maxZOfChart(), titleFontSize, titleFontColor, true, true); 
	}
    private void drawZAxisNames(GL10 gl){
    	// Z labels include the first tick and are right-aligned and placed below the left bottom
    	// edge at each tick depth.
    	for(int zi = model.getAxisZMin(); zi <= model.getAxisZMax(); zi += model.getAxisZScale()){
    		drawText(gl, model.getAxisZName(zi), -maxXOfChart(), -maxYOfChart(), zAxisToPoint(zi), scaleFontSize, scaleFontColor,  false, false);    		
		}
    	// Placed three scale-font widths left of the chart and two title heights above its bottom.
    	// The 270° angle turns the text's +x direction to −y, so it reads downward.
    	drawXRotatedText(gl, model.getAxisZTitle(), -maxXOfChart() - pxWidthToOpenGLWidth(scaleFontSize) * 3, -maxYOfChart() + pxHeightToOpenGLHeight(titleFontSize * 2), -maxZOfChart(), titleFontSize, titleFontColor, true, true, 270);
	}
    
	private void drawText(GL10 gl, String text, float x, float y , float z, int fontSize, int fontColor, boolean isLeft, boolean isTop){

    	// Each label gets a fresh texture name, which is deleted right after its single draw.
    	// Textures are therefore rebuilt every frame and none persist between calls.
    	gl.glGenTextures(1, textures, 0);
    	textureId = textures[0];
		gl.glBindTexture (GL10.GL_TEXTURE_2D, textureId);
		
		blockScopedDrawText(gl, text, x, y, z, fontSize, fontColor, isLeft, isTop);
		
		gl.glDeleteTextures(1, textures, 0);
    }
	
	private void drawXRotatedText(GL10 gl, String text, float x, float y , float z, int fontSize, int fontColor, boolean isLeft, boolean isTop, int angle){
			
		gl.glPushMatrix();

    	gl.glGenTextures(1, textures, 0);
    	textureId = textures[0];
		gl.glBindTexture (GL10.GL_TEXTURE_2D, textureId);
		
		// isTop is passed along, but createTextBitmap forwards only text, size, color and isLeft.
		Bitmap bitmap = createTextBitmap(text, fontSize, fontColor, isLeft, isTop);
		int bitmapWidth = bitmap.getWidth();

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
		        GL10.GL_LINEAR);
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable( GL10.GL_BLEND );
		// The bitmap can be recycled at this point because GLUtils.texImage2D has already uploaded
		// its pixels to the bound texture.
		bitmap.recycle();

		float[] vertices = new float[12];
		// The quad height in pixels is fontSize × 1.2, for example 28.8 for a 24-pixel font.
		float bitmapHeight = fontSize * 1.2f;
		
		float textGlWidth = pxWidthToOpenGLWidth(bitmapWidth);
		float textPadding = pxWidthToOpenGLWidth(0.2f * fontSize);
		float textGlHeight = pxHeightToOpenGLHeight(bitmapHeight);
        
		float left = isLeft ? x + textPadding : x - textGlWidth - textPadding;
		float right = left + textGlWidth;
		float bottom = isTop ? y : y - textGlHeight;
		float top = bottom + textGlHeight;
		
		vertices[0] = left;
		vertices[1] = top;
		vertices[2] = z;
		vertices[3] = left;
		vertices[4] = bottom;
		vertices[5] = z;
		vertices[6] = right;
		vertices[7] = top;
		vertices[8] = z;
		vertices[9] = right;
		vertices[10] = bottom;
		vertices[11] = z;
		
		// The t coordinate runs from 1 down to (w − h) / w, so only a band of h / w of the texture
		// is mapped. For example, a 128-pixel-wide bitmap with h = 28.8 maps t from about 0.775 to
		// 1.
		float[] texCoords = new float[]{
			0f, 1f, 
			0f, ((float)(bitmapWidth-bitmapHeight)) / bitmapWidth,
			1f, 1f, 
			1f, ((float)(bitmapWidth-bitmapHeight)) / bitmapWidth															
		};		

		textureVertexBuffer.position(0);
		textureVertexBuffer.put(vertices);
		textureVertexBuffer.position(0);
        gl.glVertexPointer  ( 3 ,  GL10.GL_FLOAT ,  0 , textureVertexBuffer);
		
        gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);

        // A new buffer is made for the texture coordinates on each call, while the quad corners
        // reuse textureVertexBuffer.
        coordsBuffer = makeFloatBuffer(texCoords);
		coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // rotate around the top-left corner of the text
        gl.glTranslatef(left, top, z);
        // Rotates in the screen plane about the z axis. The translations around it keep the pivot
        // at the quad's corner (left, top).
        gl.glRotatef(angle, 0, 0, 1);
        gl.glTranslatef(-left, -top, -z);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDeleteTextures(1, textures, 0);
		
		gl.glPopMatrix();

    }


    private void blockScopedDrawText(GL10 gl, String text, float x, float y , float z, int fontSize, int fontColor, boolean isLeft, boolean isTop) {
		Bitmap bitmap = createTextBitmap(text, fontSize, fontColor, isLeft, isTop);
		float bitmapWidth = bitmap.getWidth();

		// Uploads into whichever texture drawText has just bound, so this method must only be
		// called between that bind and the delete.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
		        GL10.GL_LINEAR);
		gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable( GL10.GL_BLEND );
		// The bitmap is no longer needed once its pixels are in the texture.
		bitmap.recycle();
		
		float[] vertices = new float[12];
		float bitmapHeight = fontSize * 1.2f;
		
		float textGlWidth = pxWidthToOpenGLWidth(bitmapWidth);
		float textPadding = pxWidthToOpenGLWidth(0.2f * fontSize);
		float textGlHeight = pxHeightToOpenGLHeight(bitmapHeight);
        
		// isLeft true puts the quad to the right of x with a gap of 0.2 × fontSize. False ends it
		// that far to the left of x.
		float left = isLeft ? x + textPadding : x - textGlWidth - textPadding;
		float right = left + textGlWidth;
		// isTop true puts the quad above y. False hangs it below y.
		float bottom = isTop ? y : y - textGlHeight;
		float top = bottom + textGlHeight;
		
		vertices[0] = left;
		vertices[1] = top;
		vertices[2] = z;
		vertices[3] = left;
		vertices[4] = bottom;
		vertices[5] = z;
		vertices[6] = right;
		vertices[7] = top;
		vertices[8] = z;
		vertices[9] = right;
		vertices[10] = bottom;
		vertices[11] = z;
		
		// Same texture mapping as in drawXRotatedText, so both kinds of label crop the same band
		// of the bitmap.
		float[] texCoords = new float[]{
			0f, 1f, 
			0f, ((float)(bitmapWidth-bitmapHeight)) / bitmapWidth,
			1f, 1f, 
			1f, ((float)(bitmapWidth-bitmapHeight)) / bitmapWidth															
		};		

		textureVertexBuffer.position(0);
		textureVertexBuffer.put(vertices);
		textureVertexBuffer.position(0);
        gl.glVertexPointer  ( 3 ,  GL10.GL_FLOAT ,  0 , textureVertexBuffer);
		
        gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);

        coordsBuffer = makeFloatBuffer(texCoords);
		coordsBuffer.position(0);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, coordsBuffer);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
    
	private Bitmap createTextBitmap(String text, int fontSize, int fontColor, boolean isLeft, boolean isTop) {
		return OpenGLUtils.createTextBitmap(text, fontSize, fontColor, isLeft);
	}
	
    //-----rendering method
    private float yAxisToPoint(int y){
    	// Maps Y from min to max linearly onto −maxY to +maxY. For example, with min 0, max 100
    	// and a portrait maxY of 0.8, a value of 25 gives 0.4 − 0.8 = −0.4. With min equal to max
    	// the float division is 0/0 and gives NaN.
    	return 2.0f * maxYOfChart() * (y - model.getAxisYMin()) / (model.getAxisYMax() - model.getAxisYMin()) - maxYOfChart();
    }
    private float xAxisToPoint(int x){
    	return 2.0f * maxXOfChart() * (x - model.getAxisXMin()) / (model.getAxisXMax() - model.getAxisXMin()) - maxXOfChart();
    }
    private float zAxisToPoint(int z){
    	// Z uses the same linear map. The sign flip then puts the Z minimum at the front unless
    	// the axis is reversed.
    	float result = 2.0f * maxZOfChart() * (z - model.getAxisZMin()) / (model.getAxisZMax() - model.getAxisZMin()) - maxZOfChart();
    	return !isReversedZAxis ? -result : result;
    }
    //-----layout
    private float maxXOfChart(){
    	// For example, 1920 by 1080 gives 1.78 × 0.8 ≈ 1.42, while 1080 by 1920 gives 0.5625 ×
    	// 0.65 ≈ 0.37.
    	float ratio = (float) width / height;
    	if(ratio > 1.0){
    		return ratio * Chart_RATIO_TO_RENDERING_X_HOR;    		
    	}
    	return ratio * Chart_RATIO_TO_RENDERING_X;
    }
    private float maxYOfChart(){
    	float ratio = (float) width / height;
    	if(ratio > 1.0){
    		return Chart_RATIO_TO_RENDERING_Y_HOR;    		
    	}
    	return Chart_RATIO_TO_RENDERING_Y;
    }
    private float maxZOfChart(){
    	float ratio = (float) width / height;
    	if(ratio > 1.0){
    		return Chart_RATIO_TO_RENDERING_Z_HOR;    		
    	}
    	return Chart_RATIO_TO_RENDERING_Z;
    }
    
    private float axisXTitle(){
    	return -maxXOfChart() - 0.15f;
    }
    private float axisYTitle(){
    	return -maxYOfChart() - 0.1f;
    }

	private int scaleCountOfZAxis() {
		// Counts grid points from min up to the last one that does not pass max, using integer
		// division. For example, 0 to 10 with step 3 gives 10 / 3 + 1 = 4 points: 0, 3, 6 and 9.
		return (model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScale() + 1;
	}
	private int scaleCountOfZAxisForValue() {
		return (model.getAxisZMax() - model.getAxisZMin()) / model.getAxisZScaleForValue() + 1;
	}
	private int scaleCountOfXAxisForValue() {
		return (model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScaleForValue() + 1;
	}
	private int scaleCountOfXAxis() {
		return (model.getAxisXMax() - model.getAxisXMin()) / model.getAxisXScale() + 1;
	}
	private int scaleCountOfYAxis() {
		return (model.getAxisYMax() - model.getAxisYMin()) / model.getAxisYScale() + 1;
	}
	
	//openGL Method
	private void initBuffers(){
		// The total sums all four sections in a different order from addVertex, which does not
		// change it. Three floats per vertex and four per color.
		vertexBuffer = allovateFloatBuffer(
				(countXYAxisVertex() + countXZAxisVertex() + countYZAxisVertex() + countValueVertex()) * 3);
		colorBuffer = allovateFloatBuffer(
				(countXYAxisVertex() + countXZAxisVertex() + countYZAxisVertex() + countValueVertex()) * 4);
		
		textureVertexBuffer = allovateFloatBuffer(4 * 3);
		textureColorBuffer = allovateFloatBuffer(4 * 4);
	}

	private static FloatBuffer makeFloatBuffer(float[] arr) {
		return OpenGLUtils.makeFloatBuffer(arr);
	}
	
	private static FloatBuffer allovateFloatBuffer(int length){
		return OpenGLUtils.allovateFloatBuffer(length);
	}
	

	//from px to glCoordinate
	private float pxWidthToOpenGLWidth(float width){
		// Reduces to 2 × px / height, the same scale as heights. For example, 10 pixels on a
		// 1080-pixel-high view are about 0.0185 units.
		return ((float) this.width / this.height) * 2f / this.width * width;
	} 
	private float pxHeightToOpenGLHeight(float height){
		// The view height is treated as 2 units, the same span as the frustum's near plane from −1
		// to 1.
		return 2f / this.height * height;
	}
	private float pxDepthToOpenGLDepth(float depth){
		return maxZOfChart() * depth * 2f / this.height;
	}

}
