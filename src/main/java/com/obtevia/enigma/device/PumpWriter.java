package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DevicePumpData;
import com.obtevia.enigma.io.PumpData;

/**
 * A DeviceDataWriter for the accel pump setting; the header it writes carries the time of the
 * write.
 */
public class PumpWriter extends DeviceDataWriter {

    public PumpWriter(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }

    public void setPump(PumpData pump) {
        DevicePumpData data = new DevicePumpData(pump);
        data.prepareWritingToDevice();
        setDeviceData(data);
    }

    protected String getAddress() {
        return getDeviceData().getEEpromAddress(0);
    }
}
