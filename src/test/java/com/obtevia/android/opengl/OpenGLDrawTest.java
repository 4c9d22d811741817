/*
 * Runs the GL drawing helpers, the peak and analog meters and the 3D chart against a GL10 proxy
 * whose handler fills the shared fields. Each glDrawArrays turns into the floats it would read
 * from the last vertex and colour pointers, plus a running triangle area and a count of
 * four-vertex strips, while line widths and ortho tops are kept as they come. A null entry marks a
 * draw that would read past its buffer's limit, which several tests forbid.
 */
package com.obtevia.android.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obtevia.android.model.Chart3DModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The meters' and the 3D chart's drawing, against a GL10 that records what each glDrawArrays
 * reads from the arrays handed to it.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenGLDrawTest {
	private static final float[] RED = { 1f, 0f, 0f, 1f };

	/** The drawn vertices (x,y,z...) and colours of each glDrawArrays; null where read past the end. */
	private final List<String> vertices = new ArrayList<>();
	private final List<String> colours = new ArrayList<>();
	private final List<Float> lineWidths = new ArrayList<>();
	private final List<Float> orthoTops = new ArrayList<>();
	private double area;
	private int strips;
	private FloatBuffer vertexArray;
	private FloatBuffer colourArray;

	/**
	 * Only the six calls named below are recorded; any other GL10 call does nothing. The pointer
	 * calls keep their buffer, argument 3, so a later glDrawArrays can read from it.
	 */
	private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[]{ GL10.class }, (proxy, method, args) -> {
		switch (method.getName()) {
		case "glVertexPointer": vertexArray = (FloatBuffer) args[3]; break;
		case "glColorPointer": colourArray = (FloatBuffer) args[3]; break;
		case "glLineWidth": lineWidths.add((Float) args[0]); break;
		// glLineWidthx takes 16.16 fixed point, so 131072 becomes 2.0f and both forms end in the
		// one list.
		case "glLineWidthx": lineWidths.add((Integer) args[0] / 65536f); break;
		case "glOrthof": orthoTops.add((Float) args[3]); break;
		case "glDrawArrays": drawn((Integer) args[0], (Integer) args[1], (Integer) args[2]); break;
		}
		// Methods that return int must not get null back, or unboxing it would throw; void methods
		// take null.
		return method.getReturnType() == int.class ? 0 : null;
	});

	/**
	 * Vertices are three floats and colours four, so first 2 and count 4 read vertex floats 6 to
	 * 17 and colour floats 8 to 23.
	 */
	private void drawn(int mode, int first, int count) {
		float[] v = read(vertexArray, first * 3, count * 3);
		vertices.add(v == null ? null : Arrays.toString(v));
		float[] c = read(colourArray, first * 4, count * 4);
		colours.add(c == null ? null : Arrays.toString(c));
		// Strips of four from more than one quad's floats: the chart's panels and cells, not labels.
		if (mode == GL10.GL_TRIANGLE_STRIP && count == 4 && vertexArray.capacity() > 12) strips++;
		// Each triangle's area is half the absolute cross product: a strip takes vertices i, i+1,
		// i+2 and a fan 0, i+1, i+2. For (0,0), (1,0), (0,1): 1*1 - 0*0 = 1, so it adds 0.5.
		// Lines, and draws read past their buffer, add nothing.
		for (int i = 0; v != null && i + 2 < count && (mode == GL10.GL_TRIANGLE_STRIP || mode == GL10.GL_TRIANGLE_FAN); i++) {
			int a = mode == GL10.GL_TRIANGLE_FAN ? 0 : i;
			area += Math.abs((v[3 * (i + 1)] - v[3 * a]) * (v[3 * (i + 2) + 1] - v[3 * a + 1])
					- (v[3 * (i + 2)] - v[3 * a]) * (v[3 * (i + 1) + 1] - v[3 * a + 1])) / 2;
		}
	}

	/**
	 * Reads relative to the buffer's position with absolute gets, so the buffer's position is
	 * never moved; a range ending past the limit gives null instead of an exception.
	 */
	private static float[] read(FloatBuffer buffer, int from, int length) {
		if (buffer == null || buffer.position() + from + length > buffer.limit()) return null;
		float[] floats = new float[length];
		for (int i = 0; i < length; i++) floats[i] = buffer.get(buffer.position() + from + i);
		return floats;
	}

	@Test
	public void linesAreDrawnEachAtItsOffsetInItsColourAndWidth() {
		// The first two draws must be the two lines, the second 0.5 higher in y; the circle drawn
		// after them only adds its width of 2.
		OpenGLUtils.drawLines(gl, 0, 0, 1, 0, 0, 0.5f, 2, 1, RED);
		OpenGLUtils.drawCircle(gl, 0, 0, 1, 8, 2, RED);
		assertEquals(Arrays.asList("[0.0, 0.0, 0.0, 1.0, 0.0, 0.0]", "[0.0, 0.5, 0.0, 1.0, 0.5, 0.0]"),
				vertices.subList(0, 2));
		// Each vertex of the second line carries the whole RED, so the colour array repeats it
		// once per vertex.
		assertEquals(Arrays.toString(new float[]{ 1, 0, 0, 1, 1, 0, 0, 1 }), colours.get(1));
		assertEquals(Arrays.asList(1f, 2f), lineWidths);
	}

	@Test
	public void filledCirclesAndSectorsCoverTheirAreaOnce() {
		OpenGLUtils.drawFillCircle(gl, 0, 0, 1, 150, RED);
		// With 150 segments the inscribed polygon falls short of pi by less than 0.001, well
		// inside 0.01.
		assertEquals(Math.PI, area, 0.01);
		// Reset so the sector's area is measured alone.
		area = 0;
		// Half a circle in 10 degree steps; the step from the begin angle stays open.
		OpenGLUtils.drawFillCircleSector(gl, 0, 0, 1, 36, 0, (float) Math.PI, RED);
		// The 0.1 tolerance takes in one missing 10 degree slice, sin(10°)/2 ≈ 0.087: 17 slices
		// give about 1.48 against pi/2 ≈ 1.57.
		assertEquals(Math.PI / 2, area, 0.1);
	}

	@Test
	public void metersDrawTheirFirstFrameBeforeTheirParams() {
		// No params are given before the first frame, so each meter must draw from its own
		// defaults without reading past its arrays.
		PeakMeter peak = new PeakMeter();
		peak.onSurfaceChanged(gl, 400, 100);
		peak.onDrawFrame(gl);
		AnalogMeter analog = new AnalogMeter();
		analog.onSurfaceChanged(gl, 400, 400);
		analog.onDrawFrame(gl);
		assertFalse(vertices.contains(null));
	}

	@Test
	public void theAnalogMeterStaysRoundOnAPortraitSurface() {
		new AnalogMeter().onSurfaceChanged(gl, 400, 800);
		// x spans -1..1 over 400 px, so y spans -2..2 over 800 px.
		assertEquals(Arrays.asList(2f), orthoTops);
	}

	@Test
	public void theChartDrawsAValueGridWhoseRangeIsNoMultipleOfItsStep() {
		// The model answers by method name: any String getter gives "1", names ending
		// ScaleForValue 3, names ending Scale 5, names ending Max 10, isYVisible true, and the
		// rest 0 or null. A maximum of 10 with a step of 3 leaves grid points 0, 3, 6 and 9.
		Chart3DModel model = (Chart3DModel) Proxy.newProxyInstance(Chart3DModel.class.getClassLoader(),
				new Class<?>[]{ Chart3DModel.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (method.getReturnType() == String.class) return "1";
			if (name.equals("isYVisible")) return true;
			if (name.endsWith("ScaleForValue")) return 3;
			if (name.endsWith("Scale")) return 5;
			if (name.endsWith("Max")) return 10;
			return method.getReturnType() == int.class ? 0 : null;
		});
		// The chart is built with a null first argument, and the colour provider gives white for
		// every y, visible or not.
		Chart3D chart = new Chart3D(null, model, new ColorProvider() {
			@Override
			public DrawingColor colorForY(int y) {
				return new DrawingColor(1, 1, 1);
			}

			@Override
			public DrawingColor colorInvisibledForY(int y) {
				return new DrawingColor(1, 1, 1);
			}
		});
		chart.onSurfaceChanged(gl, 400, 400);
		chart.onDrawFrame(gl);
		// Three panels and the cells between grid points 0, 3, 6 and 9 on both axes.
		assertEquals(3 + 3 * 3, strips);
		assertFalse(vertices.contains(null));
	}
}
