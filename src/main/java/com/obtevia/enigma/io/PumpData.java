/*
 * Holds one set of pump settings: ten quantity entries, ten percent entries and a 16-slot info
 * array. In that array slot 0 is the on/off switch and slot 1 the time. Unset info slots read as
 * defaults rather than null, and the time getter also replaces values below the shortest entry
 * with the default one.
 */
package com.obtevia.enigma.io;

import com.obtevia.enigma.Logger;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;

public class PumpData extends AbstractInOutData {

    private final static int IDX_SWITCH = 0;
    private final static int IDX_TIME = 1;
    private final static int DEFAULT_TIME = 100;

    /**
     * The shared static array is returned directly by getPumpTimeEntries, so a change through it
     * affects every instance.
     */
    private static int pumpTimes[] = {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000};

    private PumpQuantityData[] quantityDatas = {
            new PumpQuantityData(10),
            new PumpQuantityData(20),
            new PumpQuantityData(30),
            new PumpQuantityData(40),
            new PumpQuantityData(50),
            new PumpQuantityData(60),
            new PumpQuantityData(70),
            new PumpQuantityData(80),
            new PumpQuantityData(90),
            new PumpQuantityData(100) };

    private PumpPercentData[] percentDatas = {
            new PumpPercentData(1000),
            new PumpPercentData(2000),
            new PumpPercentData(3000),
            new PumpPercentData(4000),
            new PumpPercentData(5000),
            new PumpPercentData(6000),
            new PumpPercentData(7000),
            new PumpPercentData(8000),
            new PumpPercentData(9000),
            new PumpPercentData(10000) };

    private Integer[] datas = new Integer[16];

    public static int[] getPumpTimeEntries() {
        return pumpTimes;
    }

    /**
     * Index 4 selects 500 from pumpTimes.
     */
    public static int getDefaultPumpTimeIndex() {
        return 4;
    }

    public PumpQuantityData[] getQuantities() {
        Logger.v("PumpData", "getQuantities = " + quantityDatas[0] + "," + quantityDatas[1] + "," + quantityDatas[2]
                + "," + quantityDatas[3] + "..");
        return quantityDatas;
    }

    public PumpPercentData[] getPercentDatas() {
        return percentDatas;
    }

    /**
     * The index must be 0 to 9; the quantity and percent setters and getters throw
     * ArrayIndexOutOfBoundsException otherwise.
     */
    public void setQuantity(int idx, int value) {
        quantityDatas[idx].quantity = value;
    }

    public int getQuantity(int idx) {
        return quantityDatas[idx].quantity;
    }

    public int getQuantityDataCount() {
        return quantityDatas.length;
    }

    public void setPercent(int idx, int value) {
        percentDatas[idx].percent = value;
    }

    public int getPercent(int idx) {
        return percentDatas[idx].percent;
    }

    public int getPercentDataCount() {
        return percentDatas.length;
    }

    /**
     * An unset slot reads as 0, except the time slot, which reads as DEFAULT_TIME (100). An index
     * above 15 throws.
     */
    public int getInfo(int idx) {
        if (idx == IDX_SWITCH) {
            return datas[idx] == null ? 0 : datas[idx];
        }
        if (idx == IDX_TIME) {
            return datas[idx] == null ? DEFAULT_TIME : datas[idx];
        }
        return datas[idx] == null ? 0 : datas[idx];
    }

    public void setInfo(int idx, int value) {
        datas[idx] = value;
    }

    public void setSwitchOn(boolean onOff) {
        datas[IDX_SWITCH] = onOff ? 1 : 0;
    }

    public boolean isSwitchOn() {
        // Only a stored 1 counts as on, so setInfo(0, 2) reads as off.
        return datas[IDX_SWITCH] == null ? false : datas[IDX_SWITCH] == 1;
    }

    public void setTime(int time) {
        setInfo(IDX_TIME, time);
    }

    public int getTime() {
        // For example, setTime(50) or a parse failure storing 0 gives 500, while an unset time
        // gives 100 and is returned as is.
        int value = getInfo(IDX_TIME);
        if (value < pumpTimes[0]) {
            return pumpTimes[getDefaultPumpTimeIndex()];
        }
        return value;
    }

    @Override
    public String getDataType() {
        return "ACCELPUMP";
    }

}
