package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * A DeviceDataWriter for a map; the header it writes carries the time of the write.
 */
public class InjectionWriter extends DeviceDataWriter {

    public InjectionWriter(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }

    public void setInjectionData(InjectionDataModel model) {
        model.prepareWritingToDevice();
        setDeviceData(model);
    }

    protected String getAddress() {
        return getDeviceData().getEEpromAddress(0);
    }
}
