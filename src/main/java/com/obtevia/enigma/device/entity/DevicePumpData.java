/*
 * Adapts a PumpData to the DeviceData layout. Values map by index onto the info, quantity and
 * percent slots, and a DeviceDataProperty holds the header both as fields and as bytes. Before a
 * write or a verify, toProperties copies the pump's header into the property and encodes it. After
 * a read or a verify, fromBytes decodes the bytes, and the fields are either copied back into the
 * pump or compared with it.
 */
package com.obtevia.enigma.device.entity;

import com.obtevia.enigma.io.PumpData;

import org.apache.commons.lang3.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A PumpData as the device stores it, at 0x4000: three blocks of 16 words (PumpData's 16 info
 * slots, then the quantities, then the percents, each block padded with 0) and the usual header
 * with version, model, saved time, data type, title and comment.
 */
public class DevicePumpData implements DeviceData {

    private static final int ADDRESS = 0x4000;
    private static final int BLOCK = 16;
    private static final int QUANTITY_OFFSET = BLOCK;
    private static final int PERCENT_OFFSET = BLOCK * 2;
    private static final int COUNT = BLOCK * 3;

    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * Kept by reference, so setValueWithIndex and afterReadingFromDevice change the caller's
     * PumpData directly.
     */
    private PumpData pump;
    private DeviceDataProperty dataProperties = new DeviceDataProperty();

    public DevicePumpData(PumpData pump) {
        this.pump = pump;
    }

    @Override
    public Integer getValueWithIndex(int idx) {
        // Index 20 is quantity 4 and index 34 is percent 2. A slot past the pump's quantity or
        // percent count is padding and reads as 0.
        if (idx < QUANTITY_OFFSET) {
            return pump.getInfo(idx);
        } else if (idx < QUANTITY_OFFSET + pump.getQuantityDataCount()) {
            return pump.getQuantity(idx - QUANTITY_OFFSET);
        } else if (idx >= PERCENT_OFFSET && idx < PERCENT_OFFSET + pump.getPercentDataCount()) {
            return pump.getPercent(idx - PERCENT_OFFSET);
        }
        return 0;
    }

    @Override
    public void setValueWithIndex(Integer val, int idx) {
        // Writes to padding slots are dropped, matching the zeros getValueWithIndex returns for
        // them.
        if (idx < QUANTITY_OFFSET) {
            pump.setInfo(idx, val);
        } else if (idx < QUANTITY_OFFSET + pump.getQuantityDataCount()) {
            pump.setQuantity(idx - QUANTITY_OFFSET, val);
        } else if (idx >= PERCENT_OFFSET && idx < PERCENT_OFFSET + pump.getPercentDataCount()) {
            pump.setPercent(idx - PERCENT_OFFSET, val);
        }
    }

    @Override
    public Integer getDwellValueWithIndex(int idx) {
        // The pump setting has no dwell values, so getDwellCount is 0 and these slots are never
        // used.
        return 0;
    }

    @Override
    public void setDwellValueWithIndex(Integer val, int idx) {
    }

    @Override
    public int getCount() {
        // 48 words in total: three blocks of 16.
        return COUNT;
    }

    @Override
    public int getDwellCount() {
        return 0;
    }

    @Override
    public int getByteDataCount() {
        // The header bytes are the only byte data of this block.
        return dataProperties.length();
    }

    @Override
    public byte[] getByteValueWithOffset(int offset, int len) {
        return dataProperties.getBytes(offset, len);
    }

    @Override
    public void setByteValueWithOffset(byte[] source, int offset, int len) {
        dataProperties.setBytes(source, offset, len);
    }

    @Override
    public String getEEpromAddress(int idx) {
        // Byte offset 32 becomes 0x4020, which is written as "4020".
        return String.format("%1$04x", (short) (idx + ADDRESS)).toUpperCase();
    }

    @Override
    public void afterReadingFromDevice() {
        // Must decode first, because the read stored only raw bytes in the property.
        dataProperties.fromBytes();
        pump.setVersion(dataProperties.version);
        pump.setModelName(dataProperties.modelName);
        pump.setDataType(dataProperties.dataType);
        pump.setTitle(dataProperties.title);
        pump.setComment(dataProperties.comment);
        pump.setSavedTime(dataProperties.savedTime);
    }

    /**
     * A write stamps the current time; verifying reuses the saved time, which the screen takes
     * from getDeviceSavedTime after the write.
     */
    @Override
    public void prepareWritingToDevice() {
        // The pump's own savedTime is left unchanged; only the header bytes carry the new time.
        toProperties(new SimpleDateFormat(DATE_FORMAT).format(new Date()));
    }

    @Override
    public void prepareVerifyingToDevice() {
        // Encodes the expected header using the pump's saved time instead of a new one.
        toProperties(pump.getSavedTime());
    }

    @Override
    public boolean afterVerifyingFromDevice() {
        DeviceDataProperty p = dataProperties;
        // Decodes the header bytes now held, and all six fields must then match for the check to
        // pass.
        p.fromBytes();
        return same(pump.getVersion(), p.version) && same(pump.getModelName(), p.modelName)
                && same(pump.getDataType(), p.dataType) && same(pump.getTitle(), p.title)
                && same(pump.getComment(), p.comment) && same(pump.getSavedTime(), p.savedTime);
    }

    @Override
    public String getDeviceSavedTime() {
        // After prepareWritingToDevice this is the stamped time; after a read or a verify it is
        // the decoded time.
        return dataProperties.savedTime;
    }

    /**
     * Copies five header fields from the pump plus the given time, then toBytes encodes them. The
     * model code is not part of the header.
     */
    private void toProperties(String savedTime) {
        dataProperties.version = pump.getVersion();
        dataProperties.modelName = pump.getModelName();
        dataProperties.dataType = pump.getDataType();
        dataProperties.title = pump.getTitle();
        dataProperties.comment = pump.getComment();
        dataProperties.savedTime = savedTime;
        dataProperties.toBytes();
    }

    /**
     * The header stores a missing text as blanks, which read back as "".
     */
    private static boolean same(String held, String read) {
        // A held null or "  " matches a read "", and a held " x " matches "x".
        return StringUtils.trimToEmpty(held).equals(read);
    }
}
