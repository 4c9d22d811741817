/*
 * Supplies a sub-injection table of 64 engine-speed columns (0 to 15750 rpm in 250 rpm steps) by
 * 21 throttle rows (0 to 100% in 5% steps) to a table view, a 3D chart and the device transfer
 * code. Cells are reached either by row and column through the inherited accessors, or by a flat
 * device index that splits the grid into two 32-column halves and doubles or halves the value.
 * Axis ranges, labels and colours come from the same step sizes and from injection limits held by
 * the application object. A DeviceDataProperty header mirrors the model's metadata: the prepare
 * methods fill and serialize it before a write or verify, and the after methods deserialize it and
 * then copy or compare its fields.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InjectionSubDataModel extends InjectionDataModel {
    private final String LOG_TAG = "InjectionSubDataModel";

    private BaseApplication application;
    private Context context;

    /**
     * Equals getColumnCount(), (15750 - 0) / 250 + 1 = 64, so the device row width and the table
     * width agree.
     */
    private int NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE = 64;
    /**
     * Read values are multiplied by (int)(1 / 0.5) = 2 and written values by 0.5, so flat-index
     * values are twice the stored cell values.
     */
    private float UNIT_INJECTION_ON_DEVICE = 0.5f;
    private int NUM_THOROTTLE_PER_COLUMN_ON_DEVICE = 21;

    private int countOfEngineSpeed() {
        return NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE;
    }

    private int countOfThtottlePosision() {
        // (100 - 0) / 5 + 1 = 21 throttle rows, the same formula as getRowCount().
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    @Override
    public int getCount() {
        // 64 * 21 = 1344 flat indices.
        return countOfEngineSpeed() * countOfThtottlePosision();
    }

    private List<Integer> values = new ArrayList<Integer>();

    @Override
    public int maxInjection() {
        return application.getMaxInjectionSub();
    }

    @Override
    public int minInjection() {
        return application.getMinInjectionSub();
    }

    @Override
    public int maxEngineSpeed() {
        // Subtracting one step keeps the last column at 15750, so the grid has 64 columns rather
        // than 65.
        return 16000 - scaleOfEngineSpeed();
    }

    @Override
    public int minEngineSpeed() {
        return 0;
    }

    private DeviceDataProperty dataProperties = new DeviceDataProperty();
    private String dataType = "ADJUST";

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
    public int getAxisXScale() {
        return 1000;
    }

    @Override
    public int getAxisXScaleForValue() {
        return scaleOfEngineSpeed();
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
    public int getY(int x, int z) {
        // Passes its arguments swapped, z (throttle) first and x (engine speed) second.
        return getInjecton(z, x);
    }

    @Override
    public String getAxisXName(int value) {
        // Shows thousands of rpm in two characters, for example 15000 gives "15".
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

    private Set<TableModelListener> tableModelListeners = new HashSet<TableModelListener>();

    private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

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
            // Each listener receives its own new event with this model as its source.
            listener.chartModelChanged(new Chart3DMOdelEvent(this));
        }
    }

    // The device stores the table in two halves of 32 columns each, stacked row-wise.
    @Override
    public int getInjectionWithIndex(int index) {
        // The flat layout holds 32 columns per row: the first 21 * 32 = 672 indices cover columns
        // 0 to 31, and the next 672 cover columns 32 to 63 on the same 21 rows.
        int j = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        int i = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        // For example, index 700 gives j = 28 and i = 21; the second half is chosen, so the cell
        // is row 0, column 60.
        if (i >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            j = j + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2;
            i = i - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        // Columns past the table width read as 0 instead of calling getValue.
        if (j >= getColumnCount())
            return 0;
        // The cell is parsed from its string form, so a non-numeric cell throws
        // NumberFormatException.
        return Integer.parseInt(getValue(i, j).toString()) * (int) (1 / UNIT_INJECTION_ON_DEVICE);
    }

    @Override
    public Integer getValueWithIndex(int index) {
        return getInjectionWithIndex(index);
    }

    @Override
    public void setInjectionWithIndex(int injection, int index) {
        // Uses the same index-to-cell mapping as getInjectionWithIndex, so a set followed by a get
        // on the same index refers to the same cell.
        int j = index % (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        int i = index / (NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2);
        if (i >= NUM_THOROTTLE_PER_COLUMN_ON_DEVICE) {
            j = j + NUM_ENGINE_SPEED_PER_ROW_ON_DEVICE / 2;
            i = i - NUM_THOROTTLE_PER_COLUMN_ON_DEVICE;
        }
        if (j >= getColumnCount())
            return;
        // Stores half the given value as a float, for example 40 becomes 20.0.
        setValue(injection * UNIT_INJECTION_ON_DEVICE, i, j);
    }

    @Override
    public void setValueWithIndex(Integer value, int index) {
        setInjectionWithIndex(value, index);
    }

    @Override
    public byte[] getByteValueWithOffset(int offset, int length) {
        // Re-serializes the header fields first, so the returned bytes reflect their current
        // values.
        dataProperties.toBytes();
        return dataProperties.getBytes(offset, length);
    }

    @Override
    public void setByteValueWithOffset(byte[] datas, int offset, int length) {
        dataProperties.setBytes(datas, offset, length);
    }

    @Override
    public int getByteDataCount() {
        return dataProperties.length();
    }

    @Override
    public void prepareWritingToDevice() {
        dataProperties.version = getVersion();
        dataProperties.modelName = getModelName();
        dataProperties.dataType = getDataType();
        dataProperties.title = getTitle();
        dataProperties.comment = getComment();
        // The header gets the current time here, while prepareVerifyingToDevice reuses the stored
        // saved time so the bytes it builds match the ones written.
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
        DeviceDataProperty data = dataProperties;
        // Fills the header fields from the bytes received through setByteValueWithOffset before
        // they are copied into the model.
        data.fromBytes();
        setVersion(data.version);
        setModelName(data.modelName);
        setDataType(data.dataType);
        setTitle(data.title);
        setComment(data.comment);
        setSavedTime(data.savedTime);
    }

    @Override
    public boolean afterVerifyingFromDevice() {
        DeviceDataProperty data = dataProperties;
        // Each field is compared in turn; the first mismatch is logged and ends the check with
        // false.
        data.fromBytes();
        if (!getVersion().equals(data.version)) {
            Logger.e(LOG_TAG, "Version get = " + getVersion() + " receive = " + data.version);
            return false;
        }
        if (!getModelName().equals(data.modelName)) {
            Logger.e(LOG_TAG, "modelName get = " + getModelName() + " receive = " + data.modelName);
            return false;
        }
        if (!getDataType().equals(data.dataType)) {
            Logger.e(LOG_TAG, "DataType get = " + getDataType() + " receive = " + data.dataType);
            return false;
        }
        if (!getTitle().equals(data.title)) {
            Logger.e(LOG_TAG, "Title get = " + getTitle() + " receive = " + data.title);
            return false;
        }
        if (!getComment().equals(data.comment)) {
            Logger.e(LOG_TAG, "Comment get = " + getComment() + " receive = " + data.comment);
            return false;
        }
        if (!getSavedTime().equals(data.savedTime)) {
            Logger.e(LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + data.savedTime);
            return false;
        }
        return true;
    }

    @Override
    public String getDeviceSavedTime() {
        return dataProperties.savedTime;
    }

    @Override
    public int getColumnCount() {
        // Same value as countOfEngineSpeed(), 64.
        return (maxEngineSpeed() - minEngineSpeed()) / scaleOfEngineSpeed() + 1;
    }

    @Override
    public int getRowCount() {
        return (maxThrottlePosition() - minThrottlePosition()) / scaleOfThrottlePosition() + 1;
    }

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
    private Integer runningPosition;

    @Override
    public Object adjustValue(Object value, int row, int column) {
        try {
            // Values above the maximum are replaced by the maximum and values below the minimum by
            // the minimum. Input that does not parse as an integer is returned unchanged because
            // the exception is swallowed.
            Integer val = Integer.valueOf(value.toString());
            if (val > maxInjection())
                return maxInjection();
            if (val < minInjection())
                value = minInjection();
        } catch (Exception e) {
        }
        return value;
    }

    @Override
    public Object getColumnName(int col) {
        // Column 3 gives 0 + 3 * 250 = "750".
        return "" + (minEngineSpeed() + col * scaleOfEngineSpeed());
    }

    @Override
    public Object getRowName(int row) {
        // Rows count down from the top: row 0 is "100%" and row 20 is "0%".
        return "" + (scaleOfThrottlePosition() * (getRowCount() - row - 1)) + "%";
    }

    @Override
    public Object getColumnHeaderName() {
        return "TPS";
    }

    @Override
    public Object getRowHeaderName() {
        return "rpm";
    }

    private static final int HUE_FOR_MIN = 240;
    /**
     * A range 240 wide that starts at hue 240 (blue) for the minimum reaches hue 0 (red) at the
     * maximum.
     */
    private static final int HUE_WIDTH = HUE_FOR_MIN - 0;

    @Override
    public Integer colorFor(int row, int column) {
        int val = 0;
        Object valObj = getValueAt(row, column);
        try {
            // A cell that does not parse keeps val at 0.
            val = Integer.valueOf(valObj.toString());
        } catch (Exception e) {
        }

        // The colour scale uses its own limits, separate from the clamping limits in
        // maxInjection() and minInjection().
        int min = application.getMinInjectionSubForColor();
        int max = application.getMaxInjectionSubForColor();

        return ColorUtilsFirePlus.valueToARGB(max, min, val, HUE_FOR_MIN, HUE_WIDTH);
    }

    @Override
    public Integer activeCellColor(int row, int column) {
        int val = 0;

        Object valObj = getValueAt(row, column);

        try {
            val = Integer.valueOf(valObj.toString());
        } catch (NumberFormatException e) {
        }

        // Zero and positive values get the blue highlight and negative values the red one; a
        // NumberFormatException leaves val at 0, which gets blue.
        if (val >= 0) {
            return Color.argb(255, 0, 51, 204);
        } else {
            return Color.argb(255, 204, 51, 0);
        }
    }

    @Override
    public DrawingColor colorForY(int y) {
        int min = application.getMinInjectionSubForColor();
        int max = application.getMaxInjectionSubForColor();
        int[] rgb = ColorUtilsFirePlus.valueToRGBArray(max, min, y, HUE_FOR_MIN, HUE_WIDTH);
        // Turns 0 to 255 channel values into the 0 to 1 floats that DrawingColor takes.
        return new DrawingColor((float)rgb[0] / 255.0f, (float)rgb[1] / 255.0f, (float)rgb[2] / 255.0f);
    }

    @Override
    public String getEEpromAddress(int index) {
        // Indices below 2048 map from 0x2800 and the rest from 0x6000. For example, index 0 gives
        // "2800" and index 2048 gives 0x6000 + 0x800 = "6800".
        if (index < 32 * 64) {
            return to4HexString(0x2800 + index);
        } else {
            return to4HexString(0x6000 + index);
        }
    }

    @Override
    protected String to4HexString(int value) {
        // The short cast keeps the value to 16 bits, so the result is at most four hex digits,
        // shown in uppercase.
        return String.format("%1$04x", (short) value).toUpperCase();
    }

    public InjectionSubDataModel(Context context, BaseApplication application) {
        // The application and context are also kept here, because the injection limits, colour
        // limits and axis titles read them from these fields.
        super(context, application);
        this.application = application;
        this.context = context;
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
        return 250;
    }

    @Override
    public int scaleOfThrottlePosition() {
        // Together with the fixed 0 to 100 range, this step size sets the 21 rows.
        return 5;
    }
}
