/*
 * Holds an ignition-adjust map as a grid of 21 throttle-position rows (0 to 100% in steps of 5) by
 * 32 engine-speed columns (0 to 15500 rpm in steps of 500). Cell values are kept as integers in
 * tenths and shown with one decimal place. Table views go through getValueAt and setValueAt, which
 * flip the row order so display row 0 is the highest throttle. The 3D chart and device code
 * instead address a cell by a flat index of row times 32 plus column. A DeviceDataProperty header
 * travels with the map: the prepare methods fill it from the model and serialize it, and the after
 * methods deserialize received bytes back into model fields or compare them.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceDataProperty;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class IgnitionSubDataModel extends InjectionDataModel{
	
	private final String LOG_TAG = "IgnitionSubDataModel";
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	/**
	 * Equals getColumnCount() (32), so a flat index splits evenly into device rows.
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
	/**
	 * Scale between stored values and chart values; at 1.0 reads and writes pass values through
	 * unchanged.
	 */
	private float UNIT_INJECTION_ON_DEVICE = 1.0f;
	private static final int HUE_FOR_MIN = 240;
	private static final int HUE_WIDTH = 240;
	static final int MAX_INJECTION_FOR_COLOR = 300;
	static final int MIN_INJECTION_FOR_COLOR = -300;
	/**
	 * Four significant digits with half-even rounding, used when a cell is turned into text.
	 */
	MathContext _mathContext;
	DecimalFormat _format;
	BigDecimal ten;
	
	/**
	 * Header record shared by the byte I/O methods and the prepare/after methods; toBytes() is
	 * called before bytes go out and fromBytes() after bytes come in.
	 */
	private DeviceDataProperty dataProperties;
	private String dataType;
	private Integer runningPosition;
	private Set<TableModelListener> tableModelListeners;
	private Set<Chart3DModelListener> chart3DModelListeners;
	private BaseApplication application;
	private Context context;

	public IgnitionSubDataModel(Context context, BaseApplication application){
		super(context, application);
		_mathContext = new MathContext(4, RoundingMode.HALF_EVEN);
		_format = new DecimalFormat("###0.0", DecimalFormatSymbols.getInstance(Locale.US));
		ten = new BigDecimal("10.0");
		dataProperties = new DeviceDataProperty();
		dataType = "IGNITION ADJUST";
		tableModelListeners = new HashSet<TableModelListener>();
		chart3DModelListeners =new HashSet<Chart3DModelListener>();
		this.context = context;
		this.application = application;
	}
	
	private int countOfEngineSpeed(){
		return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}
	
	private int countOfThtottlePosision(){
		// (100 - 0) / 5 + 1 gives 21 rows.
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1 ;
	}

	@Override
	public int getCount() {
		// 32 columns times 21 rows gives 672 cells.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	@Override
	public int maxInjection(){
		return application.getMaxIgnitionSub();
	}

	@Override
	public int minInjection() {
		return application.getMinIgnitionSub();
	}
	
	@Override
	public int maxEngineSpeed() {
		// 16000 - 500 = 15500, the start of the last column, so columns run from 0 to 15500 and
		// number 32.
		return 16000 - scaleOfEngineSpeed();
	}

	@Override
	public String getDataType() {
		return dataType;
	}
	
	@Override
	public int getAxisXMax() {
		return maxEngineSpeed();
	}

	@Override
	public int getAxisXMin() {
		return minEngineSpeed();
	}

	@Override
	public int getAxisYMax() {
		return maxInjection();
	}

	@Override
	public int getAxisYMin() {
		return minInjection();
	}

	@Override
	public int getAxisZMax() {
		return maxThrottlePosition() ;
	}

	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}
	
	@Override
	public int getAxisXScaleForValue(){
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisZScaleForValue(){
		return scaleOfThrottlePosition();
	}

	@Override
	public int getY(int x, int z) {
		// The arguments are passed swapped, with z before x.
		return getInjecton(z, x);

	}

	@Override
	public String getAxisXName(int value) {
		// Shows thousands of rpm, so 15500 becomes "15".
		return String.format("%1$2d", value / 1000);
	}

	@Override
	public String getAxisYName(int value) {
		// The value is in tenths, so 25 shows as "2.5".
		return String.format("%1$-3.1f", value / 10f);
	}

	@Override
	public String getAxisZName(int value) {
		return String.format("%1$3d", value);
	}

	@Override
	public String getAxisXTitle() {
		return context.getResources().getString(R.string.axis_name_engine_speed);
	}

	@Override
	public String getAxisYTitle() {
		return context.getResources().getString(R.string.axis_name_ignition_adjust_quantity);
	}

	@Override
	public String getAxisZTitle() {
		return context.getResources().getString(R.string.axis_name_throttle_position);
	}

	@Override
	public void addChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.add(listener);
	}
	
	@Override
	public void removeChart3DModelListener(Chart3DModelListener listener) {
		chart3DModelListeners.remove(listener);
	}
	
	@Override
	public void noticeChanged(){
		for (Chart3DModelListener listener : chart3DModelListeners) {
			// Each listener receives its own new event naming this model.
			listener.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}

	//IXYZ Data model implementation for 3D chart
	@Override
	public int getInjectionWithIndex(int index) {
		int num = NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		// Index 70 gives column 6 and row 2; a column at or past getColumnCount() reads as 0 here
		// and is ignored on write.
		int columnPosition = index % num;
		int rowPosition = index / num ;
		if (columnPosition >= getColumnCount()) return 0;
		// Cell text is parsed as an integer; with a unit of 1.0 the multiplier is 1.
		return Integer.valueOf(getValue(rowPosition, columnPosition).toString())
				* (int)(1.0f / UNIT_INJECTION_ON_DEVICE);
	}

	@Override
	public Integer getValueWithIndex(int index) {
		return getInjectionWithIndex(index);
	}

	@Override
	public void setValueWithIndex(Integer value, int index) {
		setInjectionWithIndex(value, index);
		
	}

	@Override
	public void setInjectionWithIndex(int injection, int index) {
		int num = NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
		int columnPosition = index % num;
		int rowPosition = index / num ;
		if (columnPosition >= getColumnCount()) {
			return ;
		}
		setValue(injection * UNIT_INJECTION_ON_DEVICE, rowPosition, columnPosition);
	}
	
	//IByteData implementation for device io
	@Override
	public byte[] getByteValueWithOffset(int offset, int length){
		// Serializing first makes the returned slice reflect the header fields as they stand now.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, length);
	}

	@Override
	public void setByteValueWithOffset(byte[] data, int offset, int length) {
		dataProperties.setBytes(data, offset, length);
	}

	@Override
	public int getByteDataCount() {
		return dataProperties.length();
	}

	@Override
	public int getDwellCount() {
		// One dwell entry per engine-speed column, so 32.
		return countOfEngineSpeed();
	}

	@Override
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Writing stamps the current time, whereas verifying reuses the stored saved time so the
		// rebuilt header matches what was written.
		dataProperties.savedTime = nowDateString();
		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		dataProperties.toBytes();
	}

	@Override
	public void afterReadingFromDevice() {
		DeviceDataProperty dd = dataProperties;
		dd.fromBytes();
		setVersion(dd.version);
		setModelName(dd.modelName);
		setDataType(dd.dataType);
		setTitle(dd.title);
		setComment(dd.comment);
		setSavedTime(dd.savedTime);
	}

	@Override
	public boolean afterVerifyingFromDevice() {
		DeviceDataProperty dd = dataProperties;
		dd.fromBytes();
		// Fields are compared in a fixed order, and only the first mismatch is logged; true comes
		// back only when all six agree.
		if(!getVersion().equals(dd.version)){
			Logger.e(LOG_TAG, "Version get = " + getVersion()
					+ " receive = " + dd.version);		
		} else if(!getModelName().equals(dd.modelName)){
			Logger.e(LOG_TAG, "modelName get = " + getModelName()
					+ " receive = " + dd.modelName);
		} else if(!getDataType().equals(dd.dataType)){
			Logger.e(LOG_TAG, "DataType get = " + getDataType()
					+ " receive = " + dd.dataType);
		} else if(!getTitle().equals(dd.title)){
			Logger.e(LOG_TAG, "Title get = " + getTitle()
					+ " receive = " + dd.title);
		} else if(!getComment().equals(dd.comment)){
			Logger.e(LOG_TAG, "Comment get = " + getComment()
					+ " receive = " + dd.comment);
		} else if(!getSavedTime().equals(dd.savedTime)){
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime()
					+ " receive = " + dd.savedTime);
		} else {
			return true;
		}
		return false;
	}

	
	@Override
	public String getDeviceSavedTime(){
		return dataProperties.savedTime;
	}

	@Override
	public int getColumnCount() {
		return (maxEngineSpeed() - minEngineSpeed() ) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition() ) / scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object adjustValue(Object value, int row, int column) {
		try{
			// The entered value is compared in tenths against the limits, which are also held in
			// tenths. A value over the limit comes back in display units, maxInjection() / 10f, so
			// a limit of 305 gives 30.5.
			int intValue = (int)(Float.valueOf(value.toString()) * 10);
			if (intValue > maxInjection())
				return maxInjection() / 10f;
			else if(intValue < minInjection())
				return minInjection() / 10f;
		} catch(Exception e){
			
		}
		// Values within the limits, and any value whose text fails to parse, come back unchanged.
		return value;
	}


	@Override
	public Object getColumnName(int index) {
		return "" + (minEngineSpeed() + index * scaleOfEngineSpeed());
	}

	@Override
	public Object getRowName(int index) {
		// Row names run top-down: index 0 is "100%" and index 20 is "0%", matching the flipped
		// rows in getValueAt.
		return scaleOfThrottlePosition() * (getRowCount() - index - 1) + "%";
	}
	

	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}
	
	//ITableModel implementation
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Display row 0 maps to stored row 20; a stored 25 becomes 2.5 and formats as "2.5".
		float value = (Integer)getValue(
				getRowCount() - rowIndex - 1, columnIndex) / 10.0f;
		return _format.format(new BigDecimal(value, _mathContext));
	}

	@Override
	public void setValueAt(Object newValue, int rowIndex, int columnIndex) {
		// The cast truncates toward zero, so "2.57" stores 25 and "-1.29" stores -12.
		setValue((int)(Float.valueOf(newValue.toString()) * 10),
				getRowCount() - rowIndex - 1, columnIndex);
	}
	
	@Override
	public String toDisplayValue(int value) {
		// Division by ten is exact, so -37 shows as "-3.7".
		return _format.format(new BigDecimal(value).divide(ten));
	}

	@Override
	public int fromDisplayValue(String value) {
		int result = 0;
		try{
			// Text that does not parse yields 0.
			result = (int)(Float.valueOf(value) * 10);
		} catch(Exception e){}
		return result;
	}

	@Override
	public int getMaxValue() {
		return maxInjection();
	}
	

	@Override
	public String getIncOrDecTitle() {
		return context.getResources()
				.getString(R.string.title_inc_or_dec_ignitionSub);
	}

	@Override
	public String getIncTitle() {
		return context.getResources()
				.getString(R.string.action_inc_ignitionSub);
	}

	@Override
	public String getDecTitle() {
		return context.getResources()
				.getString(R.string.action_dec_ignitionSub);
	}

	@Override
	public String getInputTitle() {
		return context.getResources()
				.getString(R.string.action_input_ignitionSub);
	}

	@Override
	public String validate(Object data) {
		// Empty text is accepted so that a partly typed entry does not raise the alert.
		if ("".equals(data)) return null;
		if ("-".equals(data)) return null;//for negative number.
		Float fData = null;
		try{
			if (data instanceof Float) {
				fData = (Float) data;
			} else {
				fData = Float.valueOf(data.toString());
			}
		} catch (NumberFormatException e){}
		// Text that cannot be parsed, or a value outside the limits once scaled to tenths, gets
		// the range message. The limits are shown in whole units by integer division, so 305
		// appears as 30.
		if (fData == null
				|| (fData * 10 < minInjection() 
				|| fData * 10 > maxInjection() )) {
			return context.getString(R.string.message_alert_outof_injection
					, minInjection() / 10, maxInjection() / 10);
		}
		return null;
	}

	
	@Override
	public Integer colorFor(int rowIndex, int columnIndex) {
		// The cell is read through its formatted text and parsed back to tenths; a failed parse is
		// colored as 0.
		Object value = getValueAt(rowIndex, columnIndex);
		Integer intValue = 0;
		try{
			intValue = (int)(Float.valueOf(value.toString()) * 10);
		} catch(Exception e){}		
		int minValue =  application.getMinIgnitionSubForColor();
		// The hue starts at HUE_FOR_MIN and spans HUE_WIDTH across the color range taken from the
		// application.
		return ColorUtilsFirePlus.valueToARGB(
				application.getMaxIgnitionSubForColor(), minValue, intValue, HUE_FOR_MIN, HUE_WIDTH);
	}


	@Override
	public Integer activeCellColor(int rowIndex, int columnIndex) {
		Object value = getValueAt(rowIndex, columnIndex);
		int intValue = 0;
		try{
			intValue = (int)(Float.valueOf(value.toString()) * 10);
		} catch(NumberFormatException e){}
		// Zero and positive values get the blue shade; negative values get the orange-red shade.
		if(intValue >= 0)
			return Color.argb(255, 0, 0x33, 0xcc);
		else
			return Color.argb(255, 0xcc, 0x33, 0);
	}
	
	@Override
	public DrawingColor colorForY(int y) {
		int minValue =  application.getMinIgnitionSubForColor();
		int[] data = ColorUtilsFirePlus.valueToRGBArray(
				application.getMaxIgnitionSubForColor(), minValue, y, HUE_FOR_MIN, HUE_WIDTH);
		// Channels in the range 0 to 255 are scaled to 0 to 1 for the drawing color.
		return new DrawingColor(data[0] / 255.0f, data[1] / 255.0f, data[2] / 255.0f);
	}
	
	private Integer indexOf(int row, int column){
		// Row-major over getColumnCount(): row 2, column 3 gives 67; the result is null once the
		// row or column reaches the grid size.
		if(row < getRowCount() && column < getColumnCount()){
			return getColumnCount() * row + column; 
		} else {
			return null;
		}
	}

	@Override
	public String getEEpromAddress(int indexOnDevice) {
		// Offsets the device index by 14336 before formatting, so index 1 gives "3801".
		return to4HexString(indexOnDevice + 14336);
	}

	@Override
	protected String to4HexString(int value){
		// The short cast keeps the low 16 bits, so the result is four uppercase hex digits and
		// 65536 prints "0000".
		return String.format("%1$04x", (short)value).toUpperCase();
	}

	
	@Override
	public boolean hasDwell() {
		return true;
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}

	@Override
	public int getAxisYScale() {
		return 20;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}

	@Override
	public int maxThrottlePosition() {
		return 100;
	}

	@Override
	public int minEngineSpeed() {
		return 0;
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
	}

}
