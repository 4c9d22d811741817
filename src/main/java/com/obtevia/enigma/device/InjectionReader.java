package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * A DeviceDataReader that reads a map, its dwell values and its header into the model, at the
 * addresses the model gives.
 */
public class InjectionReader extends DeviceDataReader {

    public InjectionReader(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }

    public void setInjectionData(InjectionDataModel model) {
        setDeviceData(model);
    }

    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index);
    }
}
