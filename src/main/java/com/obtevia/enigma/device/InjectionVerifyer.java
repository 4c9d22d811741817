package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.model.InjectionDataModel;

/**
 * A DeviceDataVerifyer for a map. The header is compared only when checkNote is set, as after a
 * write; otherwise only the values and dwell values are.
 */
public class InjectionVerifyer extends DeviceDataVerifyer {

    public InjectionVerifyer(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }

    public void setInjectionData(InjectionDataModel model, boolean checkNote) {
        model.prepareVerifyingToDevice();
        setDeviceData(model);
        setCheckNote(checkNote);
    }

    protected String getAddress(int index) {
        return getDeviceData().getEEpromAddress(index);
    }
}
