/*
 * Static helpers that draw flat shapes in the z=0 plane through OpenGL ES 1.x vertex and colour
 * arrays, and that render text into bitmaps. Each draw method builds a float array of xyz vertices
 * and a colour array with one 4-float RGBA entry per vertex. makeFloatBuffer turns both into
 * direct buffers, and the method draws them between glPushMatrix and glPopMatrix. The circle,
 * sector, ring and outline methods enable the vertex and colour client states and leave them
 * enabled. The line, needle, triangle and rectangle methods never enable them, so they rely on an
 * earlier call having done so. getRadianForCircle places the points of partial outlines, tick
 * marks and needles.
 */
package com.obtevia.android.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Has no fields; calls share nothing except the GL state passed in.
 */
public class OpenGLUtils {
	/**
	 * Fills a circle from a triangle strip that alternates the centre and rim points.
	 */
	public static void drawFillCircle(GL10 gl, 
			float global_x, float global_y, float radius, int polygon_count,
			float[] area) {
		// Vertex 0 is the centre, followed by polygon_count pairs of rim and centre vertices, each
		// with three floats.
		float[] vtx = new float[(polygon_count*2+1)*3];
        float[] clr = new float[(polygon_count*2+1)*area.length];
        
        double x, y;
        x =  global_x;
        y =  global_y;
        vtx[0] = (float) x;
        vtx[1] = (float) y;
        vtx[2] = 0.0f;
        for (int n = 1; n < (polygon_count*2+1); n+=2) {
            // n counts rim and centre vertices, so rim points lie 2π/(polygon_count-1) apart and
            // the last one meets the first, closing the strip. For polygon_count 4, n=1, 3, 5, 7
            // give π/3, π, 5π/3 and 7π/3.
            double rad = (float) (n * Math.PI / (polygon_count - 1));
            vtx[n*3    ]=(float) (x + radius * Math.cos(rad));
            vtx[n*3 + 1]=(float) (y + radius * Math.sin(rad));
            vtx[n*3 + 2]= 0.0f;
            
            // Even slots repeat the centre, so the strip keeps coming back to it between rim
            // points.
            int k = n + 1;
            vtx[k*3    ]=(float) (x);
            vtx[k*3 + 1]=(float) (y);
            vtx[k*3 + 2]= 0.0f;
        }
        // Repeats the one colour for every vertex; the colour pointer reads four floats per
        // vertex, so area is expected to hold RGBA.
        for (int n = 0; n < (polygon_count*2+1); n++) {
        	System.arraycopy(area, 0, clr, area.length*n, area.length);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vtx));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(clr));
        gl.glPushMatrix();
        // In the strip, a triangle of rim, centre, rim fills one wedge, while a triangle with the
        // centre twice has no area; for polygon_count 4 that gives three wedges.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, polygon_count*2+1);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
    }
    
    
	/**
	 * Fills the part of the circle between begin_radian and end_radian in the same centre and rim
	 * strip layout.
	 */
	public static void drawFillCircleSector(GL10 gl, float global_x,
			float global_y, float radius, int polygon_count, float begin_radian,
			float end_radian, float[] area) {
		final float radian = end_radian - begin_radian;
		// Gives the arc the share of polygon_count that its span takes of a full turn, truncated:
		// a span of π/2 with polygon_count 40 gives 10 steps. A span shorter than one step gives
		// 0, leaving only the centre vertex, which draws nothing.
		final int count = (int) (Math.abs(radian) / (Math.PI * 2) * polygon_count);
		
		float[] vtx = new float[(count*2+1)*3];
        float[] clr = new float[(count*2+1)*area.length];
		
        
        float x, y;
        x =  global_x;
        y =  global_y;
        vtx[0] = x;
        vtx[1] = y;
        vtx[2] = 0.0f;
        final float diff = radian / count;
        // begin_radian advances before each rim point is placed, so the first rim point lies one
        // step past the start and the last lands on end_radian.
        for (int n = 1; n < (count*2+1); n+=2) {
        	begin_radian = begin_radian + diff;
            vtx[n*3    ]=(float) (x + radius * Math.cos(begin_radian));
            vtx[n*3 + 1]=(float) (y + radius * Math.sin(begin_radian));
            vtx[n*3 + 2]= 0.0f;
            
            int k = n + 1;
            vtx[k*3    ]=x;
            vtx[k*3 + 1]=y;
            vtx[k*3 + 2]= 0.0f;
        }
        for (int n = 0; n < (count*2+1); n++) {
        	System.arraycopy(area, 0, clr, area.length*n, area.length);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vtx));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(clr));
        gl.glPushMatrix();
        // As in drawFillCircle, the strip's triangles between two rim vertices and the centre
        // fill the sector; those with the centre twice cover no area.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, count*2+1);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
	}

	/**
	 * Fills a band between two radii over an angle span, counting steps the same way as the
	 * sector.
	 */
	public static void fillTorus(GL10 gl, float global_x, float global_y,
			float radius, float radius2, int polygon_count,
			float begin_radian, float end_radian, float[] area) {
		final float radian = end_radian - begin_radian;
		final int count = (int) (Math.abs(radian) / (Math.PI * 2) * polygon_count);
		
		// Holds count pairs of vertices, one at radius and one at radius2 at the same angle, with
		// no centre vertex.
		float[] vtx = new float[count*3*2];
        float[] clr = new float[(count*2)*area.length];
        
        float x, y;
        x =  global_x;
        y =  global_y;
        
        final float diff = radian / count;
        // Each pass writes six floats, meaning both vertices of one angle, so alternating radii
        // make every two adjacent angles a quad of two triangles. As in the sector, the first
        // angle is one step past begin_radian.
        for (int i=0; i<vtx.length; i=i+6) {
        	begin_radian = begin_radian + diff;
            vtx[i]   = (float) (x + radius  * Math.cos(begin_radian));
            vtx[i+1] = (float) (y + radius  * Math.sin(begin_radian));
            vtx[i+2] = 0.0f;
            vtx[i+3] = (float) (x + radius2 * Math.cos(begin_radian));
            vtx[i+4] = (float) (y + radius2 * Math.sin(begin_radian));
            vtx[i+5] = 0.0f;
        }
        for (int n = 0; n < (count*2); n++) {
        	System.arraycopy(area, 0, clr, area.length*n, area.length);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vtx));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(clr));
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP,0, count*2);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		
	}

	/**
	 * Draws an open arc outline with a dot at every vertex; begin_radian goes to
	 * getRadianForCircle as its fraction of a turn.
	 */
	public static void drawCircle(GL10 gl,
			final float global_x, final float global_y, float radius,
			int polygon_count, int line_wide, float begin_radian, float[] rgb) {
		gl.glLineWidth(line_wide);
		float[] vtx = new float[polygon_count*3];
		for (int i=0; i<vtx.length; i=i+3) {
			int number = i/3;
			
			// Indices run only to polygon_count-1, so the strip stops one step short of the far
			// end of the arc that getRadianForCircle spans.
			float rad = getRadianForCircle(number, polygon_count, begin_radian);
			vtx[i  ]=(float) (global_x + radius * Math.cos(rad));
			vtx[i+1]=(float) (global_y + radius * Math.sin(rad));
			vtx[i+2]=0.0f;
		}
		
		float[] clr = new float[rgb.length *polygon_count];
        for (int n = 0; n < polygon_count; n++) {
        	System.arraycopy(rgb, 0, clr, rgb.length*n, rgb.length);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vtx));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(clr));
        int index = 0;
        gl.glPushMatrix();
        // The line strip does not close, unlike the GL_LINE_LOOP in the other drawCircle.
        gl.glDrawArrays(GL10.GL_LINE_STRIP, index, polygon_count);
        gl.glDrawArrays(GL10.GL_POINTS, 0, polygon_count);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Draws a closed polygon outline, with dots at its vertices, starting at angle 0 and going
	 * counter-clockwise.
	 */
	public static void drawCircle(GL10 gl,
			final float global_x, final float global_y, float radius,
			int polygon_count, int line_wide, float[] rgb) {
		gl.glLineWidth(line_wide);
		
		float[] vtx = new float[polygon_count*3];
		float[] clr = new float[rgb.length *polygon_count];
		
		for (int i=0; i<vtx.length; i=i+3) {
			int number = i/3;
			// Points are evenly spaced from 0: for polygon_count 4 they fall at 0, π/2, π and
			// 3π/2.
			float rad = (float) (number * 2 * Math.PI / polygon_count);
			vtx[i  ]=(float) (global_x + radius * Math.cos(rad));
			vtx[i+1]=(float) (global_y + radius * Math.sin(rad));
			vtx[i+2]=0.0f;
		}
        for (int n = 0; n < polygon_count; n++) {
        	System.arraycopy(rgb, 0, clr, rgb.length*n, rgb.length);
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(vtx));
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(clr));
        gl.glPushMatrix();
        // GL_LINE_LOOP joins the last vertex back to the first, which closes the outline.
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, polygon_count);
        gl.glDrawArrays(GL10.GL_POINTS, 0, polygon_count);
        gl.glPopMatrix();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	}
	
	/**
	 * Draws line_count copies of one segment, with copy i shifted by (diff_x*i, diff_y*i), for
	 * example the rows of a grid.
	 */
	public static void drawLines(GL10 gl,
			float global_start_x, float global_start_y,
			float global_end_x,   float global_end_y,
			float diff_x, float diff_y,
			int line_count, int line_wide,
			float[] area) {
		gl.glLineWidth(line_wide);

		
		float[] clr = new float[line_count*2*area.length];
		for (int i = 0; i<line_count*2; i++) {
        	System.arraycopy(area, 0, clr, area.length*i, area.length);
        }
		FloatBuffer color_buffer = makeFloatBuffer(clr);
		FloatBuffer buffer = allovateFloatBuffer(line_count*3*2);

        // Sets the position to 0 so the puts below write from the start of the buffer.
        buffer.position(0);
        
        for (int i=0; i<line_count; i++) {
        	float x = diff_x * i;
        	float y = diff_y * i;
        	buffer.put(global_start_x + x);
        	buffer.put(global_start_y + y);
	    	buffer.put(0f);
	    	buffer.put(global_end_x   + x);
	    	buffer.put(global_end_y   + y);
	    	buffer.put(0f);
        }
        // The puts leave the position at the end, and GL reads from the current position, so both
        // buffers are rewound before they are handed over.
        buffer.position(0);
        color_buffer.position(0);
        gl.glPushMatrix();
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
        // Each segment is drawn on its own from vertex i*2, so consecutive segments are never
        // joined.
        for (int i = 0; i < line_count; i++) {
        	gl.glDrawArrays(GL10.GL_LINE_STRIP, i*2, 2);
        }
        gl.glPopMatrix();
		
	}

	/**
	 * Draws one segment in a single colour; like drawLines, it needs the vertex and colour arrays
	 * already enabled.
	 */
	public static void drawLine(GL10 gl,
			float global_start_x, float global_start_y,
			float global_end_x,   float global_end_y,
			int line_wide, float[] area) {
		gl.glLineWidth(line_wide);
		
		float[] colors = new float[2*area.length];
		for (int i = 0; i<2; i++) {
        	System.arraycopy(area, 0, colors, area.length*i, area.length);
        }
        
		float[] vtx = new float[]{
				global_start_x, global_start_y, 0f,
				global_end_x,   global_end_y,   0f};
		FloatBuffer color_buffer = makeFloatBuffer(colors);
    	FloatBuffer buffer = makeFloatBuffer(vtx);
    	buffer.position(0);
    	color_buffer.position(0);
        gl.glPushMatrix();
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
    	gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
    	gl.glPopMatrix();
	}

	/**
	 * Draws tick marks around a circle, each running inward from the rim by line_length, with
	 * angles from getRadianForCircle.
	 */
	public static void drawLinesInCircle(GL10 gl,
 float global_x, float global_y,
			float radius, int line_count,
			float line_length, float begin_radian, int line_wide, final float[] color) {
		
		gl.glLineWidth(line_wide);
		
		float[] colors = new float[2*color.length];
		for (int i = 0; i<2; i++) {
        	System.arraycopy(color, 0, colors, color.length*i, color.length);
        }
		// Defines the mark once along the negative x axis and ending at the origin, so each loop
		// pass only moves and turns it.
		float[] vtx = new float[]{
				-line_length, 0.0f,        0.0f,
				0.0f,  0.0f,        0.0f
        		};
    	FloatBuffer buffer = makeFloatBuffer(vtx);
    	FloatBuffer color_buffer = makeFloatBuffer(colors);
    	color_buffer.position(0);
    	
    	// Runs line_count+1 times; for a full turn (begin_radian 1), the first and last marks land
    	// at the same angle.
    	for (int i = 0; i <= line_count; i++) {
    		buffer.position(0);
    		float rad = getRadianForCircle(i, line_count, begin_radian);
	    	// Each mark gets its own translate and rotate; without the pop, these would build up
	    	// across passes.
	    	gl.glPushMatrix();
	    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
	    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
	    	gl.glTranslatef((float) (global_x + radius * Math.cos(rad)),
	    			(float) (global_y + radius * Math.sin(rad)),
	    			0);
	    	// Turning the mark by the angle of its rim point lays it along the radius, with the
	    	// far end toward the centre.
	    	float angle = radianToDegrees(rad);
	    	gl.glRotatef(angle, 0, 0, 1);
	    	gl.glDrawArrays(GL10.GL_LINE_STRIP, 0, 2);
	    	gl.glPopMatrix();
    	}
	}

	/**
	 * Draws one triangular needle from the centre, turned to the divide_of_all_degrees-th of
	 * use_of_degrees steps of getRadianForCircle.
	 */
	public static void drawNeedleInCircle(GL10 gl,
			float global_center_x, float global_center_y,  int divide_of_all_degrees,
			int use_of_degrees,    float diff_from_center, float number_length,
			float begin_degrees, float degrees_width, float[] color) {
		
		gl.glLineWidth(degrees_width);

		float[] colors = new float[12];
		// A 4-float colour is repeated for all three vertices; any other length is copied once as
		// given per-vertex colours and must fit in the 12 slots.
		if (color.length == 4) {
			for (int i = 0; i < 3; i++) {
	        	System.arraycopy(color, 0, colors, color.length*i, color.length);
	        }
		}else {
			System.arraycopy(color, 0, colors, 0, color.length);
		}
		
		float halfPixel = degrees_width / 2f;
		float minushalfPixel = - degrees_width / 2f;
		// The tip lies diff_from_center along +x, and the base, degrees_width wide, lies
		// number_length behind the origin.
		float[] vtx = new float[]{
				diff_from_center, 0.0f, 0.0f,
				-number_length,   minushalfPixel, 0.0f,
				-number_length,   halfPixel, 0.0f
        		};
		
		FloatBuffer buffer = makeFloatBuffer(vtx);
    	FloatBuffer color_buffer = makeFloatBuffer(colors);
    	color_buffer.position(0);
    		buffer.position(0);
    		
    		float rad = getRadianForCircle(divide_of_all_degrees, use_of_degrees, begin_degrees);
	    	gl.glPushMatrix();
	    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
	    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
	    	// The needle is moved only when both centre coordinates are non-zero; otherwise it
	    	// turns about the current origin.
	    	if (global_center_x != 0 && global_center_y != 0) {
	    		gl.glTranslatef(global_center_x,
	    				global_center_y,
	    				0);
	    	}
	    	float angle = radianToDegrees(rad);
	    	gl.glRotatef(angle, 0, 0, 1);
	    	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 3);
	    	gl.glPopMatrix();
    	
	}
	
	// Angle in radians of the i-th of divide_of_all_degrees steps around the circle
	public static float getRadianForCircle(int i, int divide_of_all_degrees,
			float begin_degrees) {
		// This reduces to (n-i)·2π·b/n − (b−0.5)·π, with n = divide_of_all_degrees and b =
		// begin_degrees. The arc therefore spans 2π·b, has its middle step i=n/2 at π/2, and moves
		// clockwise as i grows. For n=4 and b=0.5, i=0, 2 and 4 give π, π/2 and 0.
		return (float) ((float) (divide_of_all_degrees-i) * (2 * Math.PI) / (divide_of_all_degrees/begin_degrees))
				  - (float) ((begin_degrees - 0.5f)/2 * (2 * Math.PI))
				  ;
	}
	
	/**
	 * Gives the y offset of the point at angle pos on a circle of radius convergence centred at
	 * the origin.
	 */
	public static float getYOfCircle(float pos, float convergence) {
		float hypotenuse = convergence;
		float height = (float) (Math.sin(pos) * hypotenuse);
		
		return height;
	}
	
	/**
	 * Gives the matching x offset, cos(pos) times the radius.
	 */
	public static float getXOfCircle(float pos, float convergence) {
		float hypotenuse = convergence;
		float bottom = (float) (Math.cos(pos) * hypotenuse);
		
		return bottom;
	}
	
	/**
	 * Fills one triangle in a single colour, using the arrays that earlier calls enabled.
	 */
	public static void drawFillTriangle(GL10 gl,
			float global_start_x, float global_start_y,
			float global_end_x,   float global_end_y,
			float global_end_x2,   float global_end_y2,
			float[] area) {
		float[] colors = new float[3*area.length];
		for (int i = 0; i<3; i++) {
        	System.arraycopy(area, 0, colors, area.length*i, area.length);
		}
		float[] vtx = new float[]{
				global_start_x, global_start_y, 0f,
				global_end_x,   global_end_y,   0f, 
				global_end_x2,  global_end_y2,  0f
				};
		FloatBuffer color_buffer = makeFloatBuffer(colors);
    	FloatBuffer buffer = makeFloatBuffer(vtx);
    	color_buffer.position(0);
    	buffer.position(0);
        gl.glPushMatrix();
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
    	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 3);
    	gl.glPopMatrix();
	}

	/**
	 * Fills an axis-aligned rectangle in one colour.
	 */
	public static void drawFillRectangle(GL10 gl, 
			float global_left, float global_top,
			float global_right,   float global_bottom, float[] area) {
		float[] colors = new float[4*area.length];
		for (int i = 0; i<4; i++) {
        	System.arraycopy(area, 0, colors, area.length*i, area.length);
		}
		// The vertices go top-left, top-right, bottom-left, bottom-right, so the 4-vertex strip
		// makes two triangles that share the diagonal and together cover the rectangle.
		float[] vtx = new float[]{
				global_left, global_top, 0f,
				global_right,   global_top,   0f, 
				global_left,  global_bottom,  0f,
				global_right,   global_bottom,   0f
				};
		FloatBuffer color_buffer = makeFloatBuffer(colors);
    	FloatBuffer buffer = makeFloatBuffer(vtx);
    	color_buffer.position(0);
    	buffer.position(0);
        gl.glPushMatrix();
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
    	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    	gl.glPopMatrix();
	}

	/**
	 * Fills the rectangle with top_area on the top edge and bottom_area on the bottom edge, which
	 * with smooth shading gives a vertical gradient.
	 */
	public static void drawFillRectangle(GL10 gl, 
			float global_left, float global_top,
			float global_right,   float global_bottom,
			float[] top_area, float[] bottom_area) {
		// The size comes from top_area alone, and bottom_area is written at offsets of its own
		// length, so both arrays must be the same length.
		float[] colors = new float[4*top_area.length];
		for (int i = 0; i<4; i++) {
			if (i < 2) {
				System.arraycopy(top_area, 0, colors, top_area.length*i, top_area.length);
			}else {
				System.arraycopy(bottom_area, 0, colors, bottom_area.length*i, bottom_area.length);
			}
		}
		float[] vtx = new float[]{
				global_left, global_top, 0f,
				global_right,   global_top,   0f, 
				global_left,  global_bottom,  0f,
				global_right,   global_bottom,   0f
				};
		FloatBuffer color_buffer = makeFloatBuffer(colors);
    	FloatBuffer buffer = makeFloatBuffer(vtx);
    	color_buffer.position(0);
    	buffer.position(0);
        gl.glPushMatrix();
    	gl.glVertexPointer(3, GL10.GL_FLOAT, 0, buffer);
    	gl.glColorPointer(4, GL10.GL_FLOAT, 0, color_buffer);
    	gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    	gl.glPopMatrix();
	}

	/**
	 * Leaves a background of 0, a fully transparent ARGB colour.
	 */
	public static Bitmap createTextBitmap(String text, int text_size,
			int text_color, boolean if_start_with_left) {
		return createTextBitmap(text, text_size, text_color, if_start_with_left, 0);
	}
	
	/**
	 * Leaves the text unskewed.
	 */
	public static Bitmap createTextBitmap(String text, int text_size,
			int text_color, boolean if_start_with_left, int background_color) {
		return createTextBitmap(text, text_size, text_color, if_start_with_left, background_color, false);
	}
	
	/**
	 * Draws text onto a square ARGB_8888 bitmap and returns a vertically flipped copy.
	 */
	public static Bitmap createTextBitmap(String text, int text_size,
			int text_color, boolean if_start_with_left, int background_color, boolean if_skew_type) {
		
		// Vertical flip so the bitmap matches GL texture orientation
		Matrix flip = new Matrix();
        flip.postScale(1f, -1f);
        
        Paint paint = new Paint();
        paint.setTextSize(text_size);
        if (if_skew_type) {
        	paint.setTextSkewX(-0.25f);
        }
    	// The side starts at 90 and doubles until it is at least the text width: text 200 wide
    	// gives 90, 180, 360.
    	int size = 90;
    	int real_length = getTextSizeOfBitmap(text, text_size);
    	while (real_length > size) {
			size = size * 2;
		}
        paint.setColor(text_color);
        
        Paint.FontMetrics metrix = paint.getFontMetrics();
        
        // The bitmap's height equals its width, so only the width decides its size.
        Bitmap original = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        
        Bitmap result;
        Canvas c = new Canvas(original);
        c.drawColor(background_color);
        // Text starts at x 0 or is right-aligned at size − width. A baseline at −ascent puts the
        // top of the glyphs at row 0.
        c.drawText(text, 
        		if_start_with_left ? 0
        				: size
        				- real_length,
        				-metrix.ascent, paint);
        // Makes the flipped copy; after it the original is recycled, as only the copy is returned.
        result = Bitmap.createBitmap(original, 0, 0,
                original.getWidth(), original.getHeight(), flip, false);
        original.recycle();
        return result;
	}

	/**
	 * Gives the width of text at text_size in whole pixels, as the sum of per-character widths.
	 */
	public static int getTextSizeOfBitmap(String text, int text_size) {
		Paint paint = new Paint();
		paint.setTextSize(text_size);
		int count = text.length();
        float[] widths = new float[count];
        paint.getTextWidths(text, widths);
        int size = 0;
        for (int i = 0; i < count; i++) {
        	// The compound assignment truncates to int after each addition: widths 10.6 and 10.6
        	// give 10, then 20, not 21.
        	size += widths[i]; 
        }
		return size;
	}
	
	/**
	 * Copies the array into a direct buffer in native byte order, four bytes per float, as the GL
	 * pointer calls use.
	 */
	public static FloatBuffer makeFloatBuffer(float[] arr) {
    	ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
    	bb.order(ByteOrder.nativeOrder());
    	FloatBuffer fb = bb.asFloatBuffer();
    	fb.put(arr);
    	// put leaves the position at the end; rewinding lets GL read from the first float.
    	fb.position(0);
    	return fb;
	}

	/**
	 * Returns an empty direct native-order buffer with room for space floats; callers fill it and
	 * rewind it themselves.
	 */
	public static FloatBuffer allovateFloatBuffer(int space) {
    	
    	ByteBuffer bb = ByteBuffer.allocateDirect(space*4);
    	bb.order(ByteOrder.nativeOrder());
    	FloatBuffer fb = bb.asFloatBuffer();
    	fb.position(0);
    	return fb;
    }
	
	public static float degreesToRadian(float begin_degrees) {
		  // Multiplies by π/180.
		  return begin_degrees * 0.017453292f;
		}
	
	public static float radianToDegrees(float rad) {
		// Multiplies by 180/π.
		return rad * 57.295776f;
	}
	
}
