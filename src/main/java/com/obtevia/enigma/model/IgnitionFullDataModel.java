/*
 * Presents a full ignition map as a grid of 32 engine-speed columns (0 to 15500 rpm in 500 rpm
 * steps) by 21 throttle rows (0 to 100% in 5% steps), with cell values kept as integers in tenths.
 * The same grid is served three ways: to a table through getValueAt and setValueAt, with rows
 * reversed so the top row is 100%; to a 3D chart through the axis bounds, labels, colors and
 * listener notification; and to the device through flat row-major indexes. The header fields
 * (version, model name, type, title, comment, saved time) reach the DeviceDataProperty byte buffer
 * only through the prepare methods, so one of those runs before bytes are fetched. After bytes are
 * loaded with setByteValueWithOffset, afterReadingFromDevice or afterVerifyingFromDevice decodes
 * them.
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

public class IgnitionFullDataModel extends InjectionDataModel {

    /**
     * Both hue constants are passed with the configured color limits to ColorUtilsFirePlus in
     * colorFor and colorForY.
     */
    private static final int HUE_FOR_MIN = 240;
    private static final int HUE_WIDTH = 240;

    static final int MAX_INJECTION_FOR_COLOR = 600;
    static final int MIN_INJECTION_FOR_COLOR = 0;
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    // MathContext sets precision
    MathContext _mathContext = new MathContext(4, RoundingMode.HALF_EVEN);
    /**
     * US symbols keep the decimal separator a dot on every device locale, so the strings it
     * produces can be read back by Float.valueOf and parseFloat elsewhere in this class.
     */
    DecimalFormat _format = new DecimalFormat("###0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Divisor used by toDisplayValue to turn tenths into units.
     */
    BigDecimal ten = new BigDecimal("10.0");

    /**
     * Width of one device row, and the divisor that splits a flat index into row and column; it
     * equals getColumnCount, (15500 - 0) / 500 + 1 = 32.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 32;
    /**
     * With a unit of 1, values move between the table and the device without rescaling.
     */
    private float UNIT_INJECTION_ON_DEVICE = 1;

    private final String LOG_TAG = "IgnitionFullDataModel";
    private BaseApplication application;
    private Context context;
    private DeviceDataProperty dataProperties = new DeviceDataProperty();
    /**
     * Returned by getDataType, written into the device header and compared during verification.
     */
    private String dataType = "IGNITION";
    private Integer runningPosition;
    private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();
    /**
     * Held in a set, so adding the same listener twice registers it once.
     */
    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

    /**
     * Keeps its own references because this class reads strings from the context and limits from
     * the application directly.
     */
    public IgnitionFullDataModel(Context context, BaseApplication application) {
        super(context, application);
        this.context = context;
        this.application = application;
    }

    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    private int countOfThtottlePosision() {
        // (100 - 0) / 5 + 1 = 21 throttle rows.
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    @Override
    public int getCount() {
        // 32 * 21 = 672 cells in all.
        return countOfEngineSpeed() * countOfThtottlePosision();
    }

    @Override
    public int maxInjection() {
        return application.getMaxIgnitionFull();
    }

    @Override
    public int minInjection() {
        return application.getMinIgnitionFull();
    }

    @Override
    public int maxEngineSpeed() {
        // The top engine speed is one step below 16000, so the last column is 15500 rpm.
        return 16000 - scaleOfEngineSpeed();
    }

    @Override
    public int minEngineSpeed() {
        return 0;
    }

    @Override
    public int maxThrottlePosition() {
        return 100;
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

    @Override
    public String getDataType() {
        return dataType;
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
    public int getAxisZScaleForValue() {
        return scaleOfThrottlePosition();
    }

    @Override
    public int getY(int axisX, int axisZ) {
        // Passes throttle before engine speed, the reverse of this method's own argument order.
        return getInjecton(axisZ, axisX);
    }

    @Override
    public String getAxisXName(int value) {
        // Shows thousands of rpm in two characters, so 15500 becomes "15".
        return String.format("%1$2d", value / 1000);
    }

    @Override
    public String getAxisYName(int value) {
        // The value is in tenths, so 125 is shown as "12.5".
        return String.format("%1$-3.1f", value / 10f);
    }

    @Override
    public String getAxisZName(int value) {
        // Right-aligns the throttle percentage in three characters, so 5 becomes "  5".
        return String.format("%1$3d", value);
    }

    @Override
    public String getAxisXTitle() {
        return context.getResources().getString(R.string.axis_name_engine_speed);
    }

    @Override
    public String getAxisYTitle() {
        return context.getResources().getString(R.string.axis_name_ignition_quantity);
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
        for (Chart3DModelListener listener : chart3DModelListeners) {
            // Each listener gets a fresh event whose source is this model.
            listener.chartModelChanged(new Chart3DMOdelEvent(this));
        }
    }

    public boolean hasDwell() {
        // An ignition map always reports dwell data.
        return true;
    }

    public int getInjectionWithIndex(int index) {
        // Row-major split by the device row width, e.g. index 40 gives row 1, column 8.
        int col = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (col >= getColumnCount()) {
            return 0;
        }
        // Parses the stored cell from its string form, so the cell must print as a whole number.
        Integer value = Integer.valueOf(getValue(row, col).toString());
        // 1 / 1 gives a scale of 1, leaving the value unchanged.
        int scale = (int) (1 / UNIT_INJECTION_ON_DEVICE);
        return value * scale;
    }

    public Integer getValueWithIndex(int index) {
        return getInjectionWithIndex(index);
    }

    public void setValueWithIndex(Integer value, int index) {
        setInjectionWithIndex(value, index);
    }

    public void setInjectionWithIndex(int injection, int index) {
        int col = index % NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        int row = index / NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
        if (col >= getColumnCount()) {
            return;
        }
        // Multiplying by the float unit stores the value in device units.
        setValue(injection * UNIT_INJECTION_ON_DEVICE, row, col);
    }

    public byte[] getByteValueWithOffset(int offset, int count) {
        // Re-serializes the current properties before slicing, so the returned bytes include any
        // field set since the last call.
        dataProperties.toBytes();
        return dataProperties.getBytes(offset, count);
    }

    public void setByteValueWithOffset(byte[] buf, int offset, int count) {
        dataProperties.setBytes(buf, offset, count);
    }

    public int getByteDataCount() {
        return dataProperties.length();
    }

    public int getDwellCount() {
        // One dwell entry per engine-speed column, 32 in all.
        return countOfEngineSpeed();
    }

    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Stamps the current time, so a fresh write always carries a new saved time.
        dataProperties.savedTime = nowDateString();
        dataProperties.toBytes();
    }

    public void prepareVerifyingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // Reuses the saved time already held, so the bytes built here match what was written and
        // afterVerifyingFromDevice can compare them field by field.
        dataProperties.savedTime = getSavedTime();
        dataProperties.toBytes();
    }

    public void afterReadingFromDevice() {
        // Decodes the received buffer first, so the copied fields reflect the device data and not
        // the last values prepared locally.
        dataProperties.fromBytes();
        setVersion(dataProperties.version);
        setModelName(dataProperties.modelName);
        setDataType(dataProperties.dataType);
        setTitle(dataProperties.title);
        setComment(dataProperties.comment);
        setSavedTime(dataProperties.savedTime);
    }

    public boolean afterVerifyingFromDevice() {
        // Fields are compared in order and the first mismatch is logged with both values before
        // returning false; true only when all six match.
        dataProperties.fromBytes();
        if (!getVersion().equals(dataProperties.version)) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version);
            return false;
        }
        if (!getModelName().equals(dataProperties.modelName)) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName);
            return false;
        }
        if (!getDataType().equals(dataProperties.dataType)) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType);
            return false;
        }
        if (!getTitle().equals(dataProperties.title)) {
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title);
            return false;
        }
        if (!getComment().equals(dataProperties.comment)) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment);
            return false;
        }
        if (!getSavedTime().equals(dataProperties.savedTime)) {
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime);
            return false;
        }
        return true;
    }

    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    @Override
    public int getColumnCount() {
        // Same 32 columns as the device row width.
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
    }

    @Override
    public int getRowCount() {
        // Same 21 rows as countOfThtottlePosision.
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    @Override
    public Object adjustValue(Object value, int row, int column) {
        try {
            // Limits are kept in tenths, so the typed value is scaled by 10 before the comparison.
            // An out-of-range entry is replaced by the limit converted back to units, so a maximum
            // of 455 comes back as 45.5. Input that does not parse is returned as is.
            int intValue = (int)(Float.valueOf(value.toString()) * 10f);
            if (intValue > maxInjection()) {
                return maxInjection() / 10f;
            } else if (intValue < minInjection()) {
                return minInjection() / 10f;
            } else {
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }

    public Object getColumnName(int column) {
        // Column index to rpm, e.g. column 3 gives "1500".
        return "" + (minEngineSpeed() + column * scaleOfEngineSpeed());
    }

    public Object getRowName(int row) {
        // Counts from the top, so row 0 gives 5 * (21 - 0 - 1) = "100%" and row 20 gives "0%".
        return "" + scaleOfThrottlePosition() * (getRowCount() - row - 1) + "%";
    }

    public Object getColumnHeaderName() {
        return "TPS";
    }

    public Object getRowHeaderName() {
        return "rpm";
    }

    public Object getValueAt(int column, int row) {
        // The first argument is mirrored into a stored row, so 0 reads the 100% row. A stored 123
        // becomes 12.3, rounded to four significant digits, then shown as "12.3".
        float fvalue = ((Integer) getValue(getRowCount() - column - 1, row)).floatValue() / 10f;
        return _format.format(new BigDecimal(fvalue, _mathContext));
    }

    public void setValueAt(Object object, int column, int row) {
        // Converts units back to tenths and truncates, then writes into the same mirrored row that
        // getValueAt reads.
        float f = Float.valueOf(object.toString()) * 10.0f;
        setValue((int) f, getRowCount() - column - 1, row);
    }

    public String toDisplayValue(int value) {
        // Dividing by ten always terminates in BigDecimal, so 123 gives exactly 12.3 with no
        // rounding mode needed.
        return _format.format(new BigDecimal(value).divide(ten));
    }

    public int fromDisplayValue(String value) {
        try {
            // Any text that does not parse becomes 0.
            return (int)(Float.parseFloat(value) * 10.0f);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getMaxValue() {
        return maxInjection();
    }

    public String getIncOrDecTitle() {
        return this.context.getResources().getString(R.string.title_inc_or_dec_ignitionFull);
    }

    public String getIncTitle() {
        return this.context.getResources().getString(R.string.action_inc_ignitionFull);
    }

    public String getDecTitle() {
        return this.context.getResources().getString(R.string.action_dec_ignitionFull);
    }

    public String getInputTitle() {
        return this.context.getResources().getString(R.string.action_input_ignitionFull);
    }

    public String validate(Object currentValue) {
        // An empty field or a lone minus sign is accepted as input still being typed.
        if ("".equals(currentValue)) {
            return null;
        } else if ("-".equals(currentValue)) {
            return null;
        } else {
            Float f  = null;
            try {
                if (currentValue instanceof Float) {
                    f = (Float) currentValue;
                } else {
                    f = Float.valueOf(currentValue.toString());
                }
            } catch (NumberFormatException e) {
                // NOP;
            }
            // The range check is done in tenths: with a maximum of 455, 45.5 gives 455 and passes,
            // while 45.6 fails. Unparseable input leaves f null and fails.
            if (null != f && f * 10 >= minInjection() && f * 10 <= maxInjection()) {
                return null;
            } else {
                return this.context.getString(R.string.message_alert_outof_injection,
                        minInjection() / 10, maxInjection() / 10);
            }
        }
    }

    public Integer colorFor(int row, int column) {
        // Reads the formatted display string and scales it back to tenths; anything that fails to
        // parse is colored as 0.
        Object valueAt = getValueAt(row, column);
        Integer intValue = 0;
        try {
            intValue = (int)(Float.valueOf(valueAt.toString()) * 10f);
        } catch (Exception e) {
            intValue =  0;
        }
        int minValue = application.getMinIgnitionFullForColor();
        int maxValue = application.getMaxIgnitionFullForColor();
        return ColorUtilsFirePlus.valueToARGB(maxValue, minValue, intValue, HUE_FOR_MIN, HUE_WIDTH);
    }

    @Override
    public Integer activeCellColor(int row, int column) {
        Object value = getValueAt(row, column);
        int intValue = 0;
        try {
            intValue = (int)(Float.valueOf(value.toString()) * 10.0f);
        } catch (NumberFormatException e) {
            // NOP
        }
        // One fixed color for zero and above, another for negatives; unparseable text keeps 0 and
        // takes the first.
        if (intValue >= 0) {
            return Color.argb(255, 0, 0x33, 0xcc);
        } else {
            return Color.argb(255, 0xcc, 0x33, 0);
        }
    }

    public DrawingColor colorForY(int value) {
        int minValue = application.getMinIgnitionFullForColor();
        int maxValue = application.getMaxIgnitionFullForColor();
        int[] rgb = ColorUtilsFirePlus.valueToRGBArray(maxValue, minValue, value, HUE_FOR_MIN, HUE_WIDTH);
        // Converts 0–255 channels into the 0–1 floats DrawingColor takes.
        return new DrawingColor(((float) rgb[0]) / 255, ((float) rgb[1]) / 255, ((float) rgb[2]) / 255);
    }

    private Integer indexOf(int row, int column) {
        if (row >= getRowCount() || column >= getColumnCount()) {
            return null;
        } else {
            return getColumnCount() * row + column;
        }
    }

    public String getEEpromAddress(int offset) {
        // Shifts the offset by 0x7000 before formatting, e.g. 0x10 gives "7010".
        return to4HexString(offset + 0x7000);
    }

    protected String to4HexString(int value) {
        // The short cast keeps the low 16 bits, so the result is four hex digits, upper-cased.
        return String.format("%1$04x", (short)value).toUpperCase();
    }

}
