package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DevicePumpData;
import com.obtevia.enigma.io.PumpData;

/**
 * A DeviceDataReader that reads the accel pump setting, header included, into a PumpData.
 */
public class PumpReader extends DeviceDataReader {

    public PumpReader(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }

    public void setPump(PumpData pump) {
        setDeviceData(new DevicePumpData(pump));
    }

    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index);
    }
}
