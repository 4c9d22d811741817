/*
 * Holds a grid of integer injection values, stored row by row with one row per 5% throttle step (0
 * to 100%, 21 rows) and one column per 500 rpm step up to just below the application's maximum
 * rpm. The same list is exposed three ways: as an editable table whose rows are flipped so the
 * highest throttle is on top, as a 3D chart surface, and as a flat device index. The device index
 * always assumes 32 slots per row and doubles or halves values between device and stored units. A
 * DeviceDataProperty buffer carries title, comment, version, type and saved time; the prepare
 * methods fill it before device transfers and the after methods read it back. Edits and the
 * highlighted running cell are reported to table listeners in display rows.
 */
package com.obtevia.enigma.model;

import android.content.Context;
import android.graphics.Color;

import com.obtevia.android.event.Chart3DMOdelEvent;
import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.Chart3DModel;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.model.Validator;
import com.obtevia.android.opengl.ColorProvider;
import com.obtevia.android.opengl.DrawingColor;
import com.obtevia.android.util.ColorUtilsFirePlus;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;
import com.obtevia.enigma.device.entity.DeviceData;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.io.AbstractInOutData;
import com.obtevia.enigma.io.InjectionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class InjectionDataModel extends AbstractInOutData
		implements TableModel, Chart3DModel, ColorProvider, InjectionData, Validator, DeviceData,
		IncOrDecCellDialog.ValueFilter {
	private final String LOG_TAG = "InjectionDataModel";
	

	/**
	 * Shared bound of plus or minus 2500, used for most entries of the range table below.
	 */
	static final int MIN_INJECTION_FOR_COLOR = -2500;
	static final int MAX_INJECTION_FOR_COLOR = 2500;
	
	/**
	 * Only the two FIREPLUS hue constants reach the color functions: every color lookup below
	 * passes 240 as the start hue and 240 as the width, together with the application's color
	 * bounds.
	 */
	private static final int HUE_FOR_MIN_FIREPLUS = 240;
    private static final int HUE_FOR_MIN = 255;
    private static final int HUE_WIDTH = 300;
    private static final int HUE_WIDTH_FIREPLUS = 240;
	/**
	 * Static lookup from a four-character key to an injection range, filled once by the static
	 * block when the class loads.
	 */
	static Map<String, ModelParams> models;
	
	static class ModelParams {
		public int minInjection;
		public int maxInjection;
		
		ModelParams(int min, int max) {
			this.minInjection = min;
			this.maxInjection = max;
		}
	};
	
	static {
		// Each key gets the plus or minus 2500 range except "S000", whose minimum is 0, and
		// "HE01", whose minimum is 3 × -2500 = -7500.
		models = new HashMap<String, ModelParams>();
		models.put("0000",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("S000",new ModelParams(0, MAX_INJECTION_FOR_COLOR));
		models.put("Y000",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("Y001",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("Y002",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("Y003",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("YW00",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H000",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H001",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H002",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H004",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H005",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H006",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H007",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));
		models.put("H008",new ModelParams(MIN_INJECTION_FOR_COLOR, MAX_INJECTION_FOR_COLOR));

		models.put("HE01",new ModelParams(MIN_INJECTION_FOR_COLOR*3, MAX_INJECTION_FOR_COLOR));
	};

    /**
	 * 1ブロックの縦軸方向（回転数）のデータ数
	 */
	private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;

    /**
     *データ上でのインジェクションの単位
     */
    private float UNIT_INJECTION_ON_DEVICE = 0.5F;

	/**
	 * Row-major storage: the cell for throttle row r and engine-speed column c sits at r ×
	 * getColumnCount() + c, with row 0 meaning 0% throttle.
	 */
	private List<Integer> values = new ArrayList<Integer>();
	/**
	 * Byte image of the header fields; toBytes and fromBytes convert between its fields and the
	 * bytes exchanged with the device.
	 */
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	
	private String dataType = "ADJUST";
    /**
     * Listener sets are HashSets, so registering the same listener twice keeps one entry and
     * notification order is not fixed.
     */
    private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
    private Map<Integer, DrawingColor> colorMap = new TreeMap<Integer, DrawingColor>();
    private Context context;
	/**
	 * Storage index of the cell highlighted as running, or null when nothing is highlighted; it
	 * uses storage rows, not the flipped display rows.
	 */
	private Integer runningPosition;
    private BaseApplication application;

	/**
	 * One entry per device engine-speed slot, each built with its rpm, i × 500.
	 */
	private DwellData[] dwellDatas;

	public InjectionDataModel(Context context, BaseApplication application) {
		super();
        colorMap.put(-1500, new DrawingColor(0.0f, 0.0f, 1.0f));
        colorMap.put(-700, new DrawingColor(0.0f, 1.0f, 0.0f));
        colorMap.put(-450, new DrawingColor(0.5f, 1.0f, 0.0f));
        colorMap.put(-200, new DrawingColor(1.0f, 1.0f, 0.0f));
        colorMap.put(  200, new DrawingColor(1.0f, 1.0f, 1.0f));
        colorMap.put(  400, new DrawingColor(1.0f, 0.703125f, 0.0f));
        colorMap.put(  600, new DrawingColor(1.0f, 0.50000f, 0.0f));
        colorMap.put(  800, new DrawingColor(1.0f, 0.33203125f, 0.0f));
        colorMap.put( 1100, new DrawingColor(1.0f, 0.25f, 0.25f));
        colorMap.put( 1500, new DrawingColor(1.0f, 0.0f, 0.0f));
        colorMap.put( Integer.MAX_VALUE, new DrawingColor(0.5f, 0.0f, 0.0f));

		this.context = context;
		this.application = application;
		 // Runs only after application is assigned, because getColumnCount reads the application's
		 // maximum rpm; with a 16000 rpm maximum the grid is 21 rows × 32 columns, so 672 zeros
		 // are added.
		 for (int row = 0; row < getRowCount(); row++) {
		     for (int col = 0; col < getColumnCount(); col++) {
		         values.add(0);
		     }
		}
		// Sized by the fixed 32 device slots, not by getColumnCount, so its length need not match
		// the table's column count.
		dwellDatas = new DwellData[countOfEngineSpeed()];
		for (int i = 0; i < countOfEngineSpeed(); i++) {
			dwellDatas[i] = new DwellData(i * scaleOfEngineSpeed());
		}
	}

	
	@Override
	public void setInjection(int injection, int tps, int rpm) {
		// Converts physical units to grid coordinates by integer division: tps 37 and rpm 2700
		// give row 7, column 5, so values between steps land in the lower cell.
		this.setValue(injection, (tps - this.minThrottlePosition()) / scaleOfThrottlePosition(), (rpm - minEngineSpeed()) / scaleOfEngineSpeed());
	}

	@Override
	public int getInjecton(int tps, int rpm) {
		// Uses the same mapping as setInjection; a position outside the grid makes getValue return
		// "" and parseInt then throws NumberFormatException.
		return Integer.parseInt(this.getValue((tps - minThrottlePosition()) / scaleOfThrottlePosition(), (rpm - minEngineSpeed()) / scaleOfEngineSpeed()).toString());
	}

	@Override
	public int getInjectionWithIndex(int index) {
        // The device layout always uses 32 slots per throttle row whatever the real column count,
        // so index 69 is row 2, column 5; slots past the last real column read as 0.
        int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (column >= getColumnCount()) {
            return 0;
        }
        int ret = Integer.parseInt(this.getValue(row, column ).toString());
        // Stored values are in half device units: (int)(1 / 0.5) = 2, so a stored 3 is reported to
        // the device as 6.
        ret = ret * (int)(1.0f / UNIT_INJECTION_ON_DEVICE);
	    return  ret;
	}

	@Override
	public void setInjectionWithIndex(int injection, int index) {
        int column = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (column >= getColumnCount()) {
            return;
        }
        // Halves the device value, and setValue truncates through Float.intValue, so device 7
        // becomes 3.5 and is stored as 3, while device -7 is stored as -3.
        this.setValue(injection * UNIT_INJECTION_ON_DEVICE, row, column);
	}

	private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
	}

	private int countOfThtottlePosision() {
		// 100 / 5 + 1 = 21 throttle rows, counting both 0% and 100%.
		return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
	}

	@Override
	public int getCount() {
		// Sized for the device layout: 32 slots × 21 rows = 672 entries, including padding slots
		// beyond the real columns.
		return countOfEngineSpeed() * countOfThtottlePosision();
	}

	@Override
	public int minEngineSpeed() {
		return 0;
	}

	@Override
	public int maxEngineSpeed() {
         // The last column starts one step below the application maximum, so a 16000 rpm maximum
         // gives 15500 and 32 columns.
         return application.maxEngineRPM() - scaleOfEngineSpeed(); 
	}

	@Override
	public int minThrottlePosition() {
		return 0;
	}

	@Override
	public int maxThrottlePosition() {
		return 100;
	}

	@Override
	public int minInjection() {
        return application.getMinInjectionSub();
	}

	@Override
	public int maxInjection() {
        return application.getMaxInjectionSub();
	}

	@Override
	public int getDwellCount() {
		return 0;
	}

	@Override
	public boolean hasDwell() {
		return false;
	}

	@Override
	public int scaleOfEngineSpeed() {
		return 500;
	}

	@Override
	public int scaleOfThrottlePosition() {
		return 5;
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
		return maxThrottlePosition();
	}

	@Override
	public int getAxisZMin() {
		return minThrottlePosition();
	}

	@Override
	public int getAxisXScaleForValue() {
		return scaleOfEngineSpeed();
	}

	@Override
	public int getAxisXScale() {
		return 1000;
	}
	
	@Override
	public int getAxisYScale() {
		return 500;
	}

	@Override
	public int getAxisZScale() {
		return 20;
	}

	@Override
	public int getAxisZScaleForValue() {
		return scaleOfThrottlePosition();
	}

	@Override
	public int getY(int engineSpeed, int throttlePosition) {
		// The chart passes engine speed first while getInjecton takes throttle first, so the
		// arguments are swapped here.
		return getInjecton(throttlePosition, engineSpeed);
	}

	@Override
	public String getAxisXName(int value) {
		// Labels are in thousands of rpm, for example 15500 shows as "15".
		return String.format("%1$2d", value / 1000);
	}

	@Override
	public String getAxisYName(int value) {
		return String.format("%-4d", value);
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
		return context.getResources().getString(R.string.axis_name_injection_quantity);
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
	public void noticeChanged() {
		// Chart listeners hear of changes only through this method; setValue notifies table
		// listeners alone.
		for (Chart3DModelListener listener : chart3DModelListeners) {
			listener.chartModelChanged(new Chart3DMOdelEvent(this));
		}
	}
	
	@Override
	public boolean isYVisible(int engineSpeed, int TPS) {
		return true;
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
	public byte[] getByteValueWithOffset(int offset, int size) {
		// toBytes runs first so the slice reflects the current header fields rather than bytes
		// from an earlier conversion.
		dataProperties.toBytes();
		return dataProperties.getBytes(offset, size);
	}

	@Override
	public void setByteValueWithOffset(byte[] bytes, int offset, int size) {
		// Only stores the bytes; the header fields are refreshed later by fromBytes in the after
		// methods.
		dataProperties.setBytes(bytes, offset, size);
	}
	
	@Override
	public Integer getDwellValueWithIndex(int index) {
		return getDwellWithIndex(index);
	}

	@Override
	public void setDwellValueWithIndex(Integer value, int index) {
		setDwellWithIndex(value, index);
	}

	@Override
	public int getByteDataCount() {
		return dataProperties.length();
	}

	@Override
	public void prepareWritingToDevice(){
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Writing stamps the current time, whereas prepareVerifyingToDevice uses getSavedTime, so
		// a verify pass does not create a new timestamp.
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
	public void afterReadingFromDevice(){
		DeviceDataProperty p = dataProperties;
		// fromBytes must run first so the fields hold what was read from the device before they
		// are copied out.
		p.fromBytes();
		setVersion(p.version);
		setModelName(p.modelName);
		setDataType(p.dataType);
		setTitle(p.title);
		setComment(p.comment);
		setSavedTime(p.savedTime);
	}

	@Override
	public boolean afterVerifyingFromDevice() {
		DeviceDataProperty p = dataProperties;
		p.fromBytes();
		// Checks the fields in a fixed order and logs only the first mismatch; the result is true
		// only when all six match.
		if (!getVersion().equals(p.version)) {
			Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + p.version);
		} else if (!getModelName().equals(p.modelName)) {
			Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + p.modelName);
		} else if (!getDataType().equals(p.dataType)) {
			Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + p.dataType);
		} else if (!getTitle().equals(p.title)){
			Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + p.title);
		} else if (!getComment().equals(p.comment)){
			Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + p.comment);
		} else if (!getSavedTime().equals(p.savedTime)){
			Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + p.savedTime);
		} else {
			return true;
		}
		return false;
	}

	@Override
	public String getDeviceSavedTime() {
		// Reads the header field directly, so after prepareWritingToDevice it is the time stamped
		// for that write and after a read it is the device's time.
		return dataProperties.savedTime;
	}

	@Override
	public int getColumnCount() {
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
	}

	@Override
	public int getRowCount() {
		return (maxThrottlePosition() - minThrottlePosition()) / this.scaleOfThrottlePosition() + 1;
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Table row 0 is the top of the screen, so rows are flipped: with 21 rows display row 0 is
		// storage row 20, which is 100% throttle.
		return getValue(this.getRowCount() - row - 1, column);
	}

	@Override
	public void setValueAt(Object aValue, int row, int column) {
        setValue(aValue, this.getRowCount() - row - 1, column);
	}
	
	@Override
	public Object adjustValue(Object aValue, int row, int column) {
		try {
			// Clamps parseable integers to the range from minInjection to maxInjection, for
			// example "3000" with a maximum of 2500 returns 2500; text that is not an integer
			// comes back unchanged.
			int injection = Integer.parseInt(aValue.toString());
			if (injection > maxInjection()) {
				return maxInjection();
			}
			if (injection < minInjection()) {
				return minInjection();
			}
		} catch (Exception e) {
		}
		return aValue;
	}

	@Override
	public Object getColumnName(int column) {
		// Column 3 is labelled "1500".
		return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
	}

	@Override
	public Object getRowName(int row) {
		// Same flip as getValueAt: display row 0 shows "100%" and row 20 shows "0%".
		return "" + (scaleOfThrottlePosition() * (this.getRowCount() - row - 1)) + "%";
	}

	@Override
	public Object getColumnHeaderName() {
		return "TPS";
	}

	@Override
	public Object getRowHeaderName() {
		return "rpm";
	}

	@Override
	public void addTableModelListener(TableModelListener listener) {
		tableModelListeners.add(listener);
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		tableModelListeners.remove(listener);
	}

	@Override
	public boolean hasRowHeader() {
		return true;
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return true;
	}

	@Override
	public boolean isRunningAt(int row, int col) {
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos - " + row + "/" + col + "/" + runningPosition + "/");
		
		if (runningPosition == null) {
			return false;
		}
		// Converts the display row back to a storage row before building the index, because
		// runningPosition holds storage indexes.
		int index = this.indexOf(getRowCount() - row - 1, col);
		Logger.v(LOG_TAG, "isRunningAt row/column/runnningPos/index - " + row + "/" + col + "/" + runningPosition + "/" + index);
		return  index == runningPosition;
	}

	@Override
	public String validate(Object aValue) {
		// An empty field or a lone minus sign is accepted, null meaning no error, so a value can
		// be typed in stages.
		if ("".equals(aValue)) {
			return null;
		}
		if ("-".equals(aValue)) {
			return null;
		}
		Integer value = null;
		try {
			if (aValue instanceof Integer) {
				value = (Integer) aValue;
			} else {
				value= new Integer(aValue.toString());
			}
		} catch (NumberFormatException e) {
		}
		// Anything not parseable as an integer, or outside the range from minInjection to
		// maxInjection, gets the localized message with both bounds filled in.
		if (value == null || value < minInjection() || value > maxInjection()) {
			return context.getString(R.string.message_alert_outof_injection, minInjection(), maxInjection()); 
		}
		return null;
	}
	
	@Override
	public Integer colorFor(int row, int column) {
		// Reads through display coordinates; "" and other unparseable values are colored as 0.
		Object  o = this.getValueAt(row, column);
		Integer value = 0;
		try {
			value = Integer.valueOf(o.toString());
		} catch (Exception e) {
		}
		// The color range comes from the application's separate color bounds, not from
		// minInjection and maxInjection.
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		return ColorUtilsFirePlus.valueToARGB(max, min,value, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
	}

	@Override
	public Integer activeCellColor(int row, int column) {
		Object  o = this.getValueAt(row, column);
		int value = 0;
		try {
			value = Integer.valueOf(o.toString());
		} catch (NumberFormatException e) {
		}
		// Only the sign picks the highlight: zero and positive values get the blue-dominant color,
		// negative values the red-dominant one.
		if (value >= 0) {
			return Color.argb(255, 0, 51, 204);
		} else {
			return Color.argb(255, 204, 51, 0);
		}
	}

	@Override
	public DrawingColor colorForY(int injection) {
		int min = application.getMinInjectionSubForColor();
		int max = application.getMaxInjectionSubForColor();
		int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, injection, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
        // Scales the 0 to 255 channels to the 0 to 1 range used for DrawingColor elsewhere in this
        // class, so 255 becomes 1.0.
        return new DrawingColor(rgb[0]/255.0f, rgb[1]/255.0f, rgb[2]/255.0f);
	}

    @Override
    public DrawingColor colorInvisibledForY(int injection) {
        int min = application.getMinInjectionSubForColor();
        int max = application.getMaxInjectionSubForColor();
        // Same mapping as colorForY.
        int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, injection, HUE_FOR_MIN_FIREPLUS, HUE_WIDTH_FIREPLUS);
        return new DrawingColor(rgb[0]/255.0f, rgb[1]/255.0f, rgb[2]/255.0f);
    }

    private Integer indexOf(int row, int column) {
		// Only upper bounds are checked here; getValue rejects negative indexes, and setValue's
		// guarded set absorbs them. Row 2, column 5 with 32 columns gives 69.
		if (row >= this.getRowCount() || column >= this.getColumnCount()) {
			return null;
		}
		return getColumnCount() * row + column;
	}

	public Object getValue(int row, int column) {
		Integer index = indexOf(row, column);
		if (index == null) {
			return "";
		} else if (index < 0 || index >= values.size()) {
			return "";
		} else {
			Logger.v(LOG_TAG, "get value  = " + values.get(index) + " at row/column = " + row + "/" + column + ",index = " + index);
			return values.get(index);
		}
	}

	public void setValue(Object aValue, int row, int column) {
		Integer index = indexOf(row, column);
		if (index == null) {
			return;
		}
		Integer value = 0;
		try {
			// Parsing through Float accepts decimal text such as "2.5", which becomes 2;
			// unparseable input stores 0 instead of failing.
			value = Float.valueOf(aValue.toString()).intValue();
		} catch (Exception e) {
		}
		try {
			// A negative or too large index throws inside set and is swallowed here.
			values.set(index, value);
		} catch (Exception e) {
		}

		// Listeners are notified with display rows, as setRunningAt does, even when values.set threw.
		for (TableModelListener listener : tableModelListeners) {
			listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, column));
		}
	}

    @Override
    public String toDisplayValue(int value) {
        return String.valueOf(value);
    }

    @Override
    public int fromDisplayValue(String value) {
        try {
            // Text that is not an integer becomes 0.
            return Integer.valueOf(value);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getMaxValue() {
        return maxInjection();
    }

    @Override
    public String getIncOrDecTitle() {
        return "";
    }

    @Override
    public String getIncTitle() {
        return "";
    }

    @Override
    public String getDecTitle() {
        return "";
    }

    @Override
    public String getInputTitle() {
        return "";
    }

    public int indexWithEngnieSpeedAndTPS(int engineSpeed, int tps) {
		// Same coordinate mapping as setInjection, taking engine speed first and throttle second.
		return indexOf((tps - minThrottlePosition()) / this.scaleOfThrottlePosition(), (engineSpeed - minEngineSpeed()) / scaleOfEngineSpeed());
	}

	public int columnWithEngineSpeed(int engineSpeed) {
		int col = (engineSpeed - minEngineSpeed()) / scaleOfEngineSpeed();
        int cols = getColumnCount();
        // Speeds past the last column are clamped to it: 20000 rpm with 32 columns gives 40,
        // clamped to 31; throttle is not clamped.
        if (col >= cols) {
            col = cols -1;
        }
        return col;
	}

	public int rowWithThrottlePosition(int tps) {
        // Not clamped: 103% gives row 20, while 105% gives 21, which indexOf rejects.
        return (tps - minThrottlePosition()) / this.scaleOfThrottlePosition();
	}

	public void setRunningAt(int tps, int rpm) {
		int col = columnWithEngineSpeed(rpm);
		int row = rowWithThrottlePosition(tps);
		int index = this.indexOf(row, col);

		// Listeners are told only when the running cell actually moves, so repeated calls with the
		// same position cause no updates.
		if (runningPosition == null || index != runningPosition) {
			int oldRow = 0;
			int oldCol = 0;
			if (runningPosition != null) {
				// The previous cell is recovered from its index, so 69 with 32 columns gives
				// storage row 2, column 5; with no previous cell it stays at row 0, column 0.
				oldRow = runningPosition / getColumnCount();
				oldCol = runningPosition % getColumnCount();
			}
			runningPosition = index;
			Logger.v(LOG_TAG, "setRunningAt row/column/index = "+runningPosition + "/" + row + "/" + col);
			for (TableModelListener listener : tableModelListeners) {
                // Both the new and the previous cell are sent in display rows so each can repaint
                // its highlight.
                listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, col));
				if (runningPosition != null) {
                    listener.tableChanged(new TableModelEvent(this, getRowCount() - oldRow - 1, oldCol));
				}
			}
		}
	}
	
	public void clearRunning() {
		
		if (runningPosition != null) {
			int row = runningPosition / getColumnCount();
			int col = runningPosition % getColumnCount();
			// Cleared before notifying, so a listener calling isRunningAt during the update
			// already sees no running cell.
			runningPosition = null;
			for (TableModelListener listener : tableModelListeners) {
                listener.tableChanged(new TableModelEvent(this, getRowCount() - row - 1, col));
			}
		}
	}
	
    protected String nowDateString() {
    	return formatDate(new Date());
    }
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private String formatDate(Date d) {
    	// Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
    	// calls; the text is year/month/day then 24-hour time.
    	return new SimpleDateFormat(DATE_FORMAT).format(d);
    }


	public DwellData[] getDwellDatas() {
		return dwellDatas;
	}

	@Override
	public int getDwellWithIndex(int index) {
		// Bounded by the table's column count rather than the array length; indexes at or past it
		// read as 0.
		if (index >= getColumnCount()) {
			return 0;
		}
		return this.dwellDatas[index].percent;
	}

	@Override
	public void setDwellWithIndex(int value, int index) {
		// Writes at or past the last real column are ignored.
		if (index >= getColumnCount()) {
			return;
		}
		this.dwellDatas[index].percent = value;
	}

	@Override
	public String getEEpromAddress(int index) {
		// Index 5 gives 10245, formatted as "2805".
		return to4HexString(index + 10240); // 0x2800 + index
	}
	
	protected String to4HexString(int value) {
		// The short cast keeps the result to four hex digits: 0xFFFF becomes -1 and prints "FFFF",
		// while 0x10005 wraps to 5 and prints "0005".
		return String.format("%1$04x", (short) value).toUpperCase();
	}

}
