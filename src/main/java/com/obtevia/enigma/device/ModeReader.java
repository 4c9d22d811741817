/*
 * Reads the device's current and EEPROM mode with one request and one reply. start clears the
 * cancel flag and sends m<socket>; onDataArrived parses a 10-char M reply of comma-separated hex
 * fields into a new ModeAttribute, which getModeAttribute returns, and reports completion or an
 * error through the callback.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeReader extends AbstractDeviceTransmit {
    static final String REQUEST_READ = "m";

    static final String RESULT_READ = "M";
    /**
     * Replies of another length, or not starting with m or M, are dropped with no retry and no
     * callback, so the caller keeps waiting.
     */
    static final int RESULT_READ_COUNT = 10;
    static final int IDX_NOW_MODE = 0;
    static final int IDX_EEPROM_MODE = 1;
    private ModeAttribute modeAttribute;

    public ModeReader(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }

    @Override
    public boolean start() {
        setCanceled(false);
        StringBuilder builder=new StringBuilder();
        builder.append(REQUEST_READ).append(connectionSocketNo);
        return write(builder.toString());
    }

    public ModeAttribute getModeAttribute() {
        return modeAttribute;
    }

    @Override
    public void onDataArrived(String s) {
        // A canceled reader drops every reply, device errors included.
        if( isCanceled() ){
            return;
        }

        if (s.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(3));
            }
            return;
        } else if (s.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
            return;
        }else {

            Logger.v("ModeReader", "onDataArrived, val = " + s);
            if (s.length() != RESULT_READ_COUNT) {
                // unexpected length, ignored
                return;
            }
            if (!s.substring(0, 1).equalsIgnoreCase(RESULT_READ)) {
                //wrong value
                return;
            }

            // With the letter gone, field 0 is the current mode and field 1 the EEPROM mode, both
            // parsed as hex.
            s = s.substring(1);

            CSVParser parser = new CSVParser();
            String[] strings = null;

            try {
                strings = parser.parseLine(s);
                // A new object per reply, so no value from an earlier read carries over.
                modeAttribute = new ModeAttribute();
                modeAttribute.nowMode = Integer.valueOf(strings[IDX_NOW_MODE], 16);
                modeAttribute.eepromMode = Integer.valueOf(strings[IDX_EEPROM_MODE], 16);

                if (callback != null && !isCanceled()) {
                    callback.onCompleted(this);
                }
            } catch (IOException e) {
                Logger.e("StatusReader", "error in receiving result.", e);
                if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
            } catch (NumberFormatException e1) {
                Logger.e("StatusReader",
                        "number format error in receiving result.", e1);
                if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
            } catch (IllegalArgumentException e2) {
                Logger.e("StatusReader",
                        "unknown running status - " + strings[IDX_NOW_MODE],
                        e2);
                if (callback != null && !isCanceled()) {
                    callback.onErrored(this, new DeviceTransmitError(2));
                }
            }
        }
    }

    @Override
    public void onErrorOccured() {
        if (callback != null && !isCanceled()) {
            super.onErrorOccured();
        }
    }
}
