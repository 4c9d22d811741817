/*
 * Gives DeviceDataVerifyer the DeviceParameters to compare against and the device address for each
 * index. getParameters returns that same object.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

/**
 * A DeviceDataVerifyer that compares the sixteen device parameters at 0x2000 with
 * DeviceParameters.
 */
public class ParameterVerifyer extends DeviceDataVerifyer {

    public ParameterVerifyer(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }

    public void setParameters(DeviceParameters parameters) {
        setDeviceData(parameters);
    }

    public DeviceParameters getParameters() {
        return (DeviceParameters) getDeviceData();
    }

    /**
     * Uses the same mapping as ParameterReader, so index 5 is checked at 0x2005.
     */
    protected String getAddress(int index) {
        return to4HexString(0x2000 + index);
    }
}
