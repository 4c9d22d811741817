package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DevicePumpData;
import com.obtevia.enigma.io.PumpData;

/**
 * A DeviceDataVerifyer for the accel pump setting. The header is compared only when checkNote is
 * set, as after a write; otherwise only the values are.
 */
public class PumpVerifyer extends DeviceDataVerifyer {

    public PumpVerifyer(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }

    public void setPump(PumpData pump, boolean checkNote) {
        DevicePumpData data = new DevicePumpData(pump);
        data.prepareVerifyingToDevice();
        setDeviceData(data);
        setCheckNote(checkNote);
    }

    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index);
    }
}
