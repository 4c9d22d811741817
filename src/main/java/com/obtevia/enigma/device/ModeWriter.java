/*
 * Sends a mode change and reads back the device's resulting current and EEPROM modes.
 * setChangeMode stores the wanted mode in the ModeAttribute made by the constructor; start resets
 * the retry count and sends m<socket>:<mode>. onDataArrived takes a 10-char reply starting with M,
 * parses its comma-separated hex fields into that same object and reports completion; a wrong
 * letter or length resends the request, up to three times, before an error is reported.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.io.IOException;

public class ModeWriter extends AbstractDeviceTransmit {
    private static final String LOG_TAG = "ModeWriter";
    static final String REQUEST_WRITE = "m";
    /**
     * Shared by both reply checks and reset only by start().
     */
    static final int MAX_RETRY = 3;

    static final String RESULT_WRITE = "M";
    static final int RESULT_WRITE_COUNT = 10;
    static final int IDX_NOW_MODE = 0;
    static final int IDX_EEPROM_MODE = 1;
    private ModeAttribute modeAttribute;
    private int retry = 0;
    /**
     * Kept for the reply log only; the reply isn't compared with it.
     */
    protected String lastWriten;

    public ModeWriter(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
        // One object for the writer's life: setChangeMode writes into it and each good reply adds
        // the modes read back.
        modeAttribute= new ModeAttribute();
    }

    public void setChangeMode(int mode){
        modeAttribute.changeMode =mode;
    }

    public ModeAttribute getModeAttribute() {
        return modeAttribute;
    }

    /**
     * The request is ModeReader's read letter plus a colon and the mode as formatted by
     * to4HexString.
     */
    private boolean writeMode(){
        lastWriten = to4HexString(modeAttribute.changeMode);
        StringBuilder builder=new StringBuilder();
        builder.append(REQUEST_WRITE).append(connectionSocketNo).append(":");
        builder.append(lastWriten);
        return write(builder.toString());
    }

    @Override
    public boolean start() {
        if (modeAttribute==null){
            return false;
        }
        retry = 0;
        return writeMode();
    }

    @Override
    public void onDataArrived(String s) {
        // Device errors are reported at once without a resend; replies are still parsed after
        // cancel, only the callbacks are skipped.
        if (s.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }

        } else  if (s.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
        } else if(s.startsWith("S")){
            // status notification, ignored
        } else {
            Logger.v(LOG_TAG, "onDataArrived, write command compare - "+lastWriten+ "\n" +"with" + "\n" + s);
            // Case-sensitive here, unlike ModeReader's check.
            if (!s.startsWith(RESULT_WRITE)) {
                Logger.e(LOG_TAG, "return command->" + s + ",Fix command ->" + RESULT_WRITE);
                if (retry < MAX_RETRY) {
                    retry++;
                    writeMode();
                } else {
                    if (callback != null && !isCanceled()) {
                        callback.onErrored(this,
                                new DeviceTransmitError(2));
                    }
                }

                return;
            }

            if (s.length() != RESULT_WRITE_COUNT) {
                Logger.e(LOG_TAG, "s.len->" + s.length() + ",fixlen ->" + RESULT_WRITE_COUNT);
                if (retry < MAX_RETRY) {
                    retry++;
                    writeMode();
                } else {
                    if (callback != null && !isCanceled()) {
                        callback.onErrored(this, new DeviceTransmitError(8));
                    }
                }
                return;
            }

            // Field 0 becomes nowMode and field 1 eepromMode, both hex; changeMode keeps the
            // requested value.
            s=s.substring(1);
            CSVParser parser = new CSVParser();
            String[] strings = null;
            try {
                strings = parser.parseLine(s);
                modeAttribute.nowMode = Integer.valueOf(strings[IDX_NOW_MODE], 16);
                modeAttribute.eepromMode = Integer.valueOf(strings[IDX_EEPROM_MODE], 16);
                if (callback != null  && !isCanceled()) {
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
}
