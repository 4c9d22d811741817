/*
 * Uploads DeviceParameters through DeviceDataWriter's sequence, but byte-data blocks send the text
 * "20" repeated LEN_PATHWORD (16) times instead of the stored bytes.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceParameters;

import org.apache.commons.lang3.StringUtils;

public class ParameterWriter extends DeviceDataWriter {
    private static final String LOG_TAG = "ParameterWriter";
    static final int LEN_PATHWORD = 0x10;
    /**
     * Set once a byte-data block has been sent; never cleared.
     */
    boolean writenByteData = false;

    public ParameterWriter(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super(_connection, _callback, _socketNumber);
    }
    public void setParameters(DeviceParameters parameters) {
        setDeviceData(parameters);
    }

    public DeviceParameters getParameters() {
        return (DeviceParameters) getDeviceData();
    }

    protected String getAddress() {
        return to4HexString(0x2000);
    }

    /**
     * Frame is b<socket>:<address>:2020..., with the address getByteDataAddress() plus offset and
     * no length field. lastWriten drops the first socket length + 2 chars, e.g. "b1:" for socket
     * "1", so it starts at the address.
     */
    @Override
    protected boolean writeByteToBuffer(int offset, int length) {
        currentByteOffset=offset;
        StringBuffer buffer = new StringBuffer();
        buffer.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":"
                + to4HexString(getByteDataAddress() + offset) + ":");
        buffer.append(StringUtils.repeat("20" , LEN_PATHWORD));
        lastWriten = buffer.toString().substring(connectionSocketNo.length() + 2);
        writenByteData = true;
        Logger.v(LOG_TAG,"write val - "+buffer.toString());
        return write(buffer.toString());
    }

    protected boolean mustInitialize(){
        return true;
    }
}
