/*
 * Gives DeviceDataReader the DeviceParameters object to fill and the device address for each
 * index. getParameters returns that same object once the reader has filled it.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceParameters;

/**
 * A DeviceDataReader that reads the sixteen device parameters at 0x2000 into DeviceParameters.
 */
public class ParameterReader extends DeviceDataReader {

    public ParameterReader(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }

    public void setParameters(DeviceParameters parameters) {
        setDeviceData(parameters);
    }

    public DeviceParameters getParameters() {
        return (DeviceParameters) getDeviceData();
    }

    /**
     * Each index has its own address, so index 3 is read from 0x2003.
     */
    protected String getAddress(int index) {
        return to4HexString(0x2000 + index);
    }
}
