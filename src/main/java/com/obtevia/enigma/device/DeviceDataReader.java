/*
 * Reads the device's memory into a DeviceData object one 32-byte chunk at a time over a socket.
 * start() sends the first request. onDataArrived checks each reply's header, length, echoed
 * address and checksum. It then stores the data as values, dwell entries or byte data, depending
 * on the region currentIndex lies in, and requests the next chunk. currentIndex, lastWriten and
 * retry carry state between rounds, so setDeviceData must be called before start().
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataReader extends AbstractDeviceTransmit {
    private final String LOG_TAG = DeviceDataReader.class.getSimpleName();

    /**
     * Counted across the whole read: retry is reset only in start(), so three failed replies
     * anywhere in the transfer use it up, not three per chunk.
     */
    static final int MAX_RETRY = 3;
    static final int MAX_ELEMENT_IN_BUFFER = 16;
    static final int MAX_BYTE_IN_BUFFER = 32;
    /**
     * Region bounds in currentIndex units: values run 0x000-0x540 (672 two-byte values), dwell
     * 0x540-0x600, byte data 0x600-0x800, and a second value region 0x800-0xD40 holds values
     * beyond the first 672.
     */
    final static int valueDataAddress    = 0x000000;
    final static int parameterDataAddress= 0x000600;
    final static int dwellDataAddress    = 0x000540;
    final static int endDataAddress      = 0x000800;
    final static int end2ndDataAddress   = 0x000D40;

    static final String REQUEST_READ_ROM = "r";
    static final String RESULT_READ_ROM = "R";

    /**
     * 74 characters: 'R', a 4-character address echo, one separator, 64 hex digits (16 values or
     * 32 bytes) starting at offset 6, and a 4-hex-digit checksum at offset 70.
     */
    static final int RESULT_READ_ROM_COUNT = (1 + 4 + 1 + 32 * 2 + 4);

    private DeviceData deviceData = null;

    private int currentIndex = 0;
    private String lastWriten;
    private int retry = 0;
    private String s_retry = null;

    protected abstract String getAddress(int index);
    protected String getByteDataAddress(int index) {
        return null;
    }

    protected void setDeviceData(DeviceData deviceData) {
        this.deviceData = deviceData;
    }

    protected DeviceData getDeviceData() { return deviceData; }

    public DeviceDataReader(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }
    
    @Override
    public boolean start() {
        // Without DeviceData there is nowhere to store results, so nothing is sent; the retry
        // budget is reset for the new transfer.
        if (deviceData == null) return false;
        s_retry = null;
        retry = 0;
        return requestToRom(0);
    }

    private boolean requestToRom(int index) {
        currentIndex = index;
        String address = deviceData.getEEpromAddress(index);
        lastWriten  = address;
        // Progress in percent; callback is dereferenced here without a null check, and a total of
        // zero would make the division throw ArithmeticException.
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        return write(REQUEST_READ_ROM + connectionSocketNo + ":" + address);
    }
    
    
    @Override
    public void onDataArrived(String received) {
        // Device error replies end the read at once with no retry: E2 reports error 3, E1 error 4.
        if (received.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(3));
            }
            return;
        } else if (received.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
            return;
        } else if (received.startsWith("S")) {
            return;
        }

        // Wrong header (error 2), wrong length (error 8) and wrong echoed address (error 7) each
        // resend the same chunk while retries remain.
        if (!RESULT_READ_ROM.equals(received.substring(0, 1))) {
            if (retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
            return;
        } else if (received.length() != RESULT_READ_ROM_COUNT) {
            if (retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(8));
            }
            return;
        } else if (!received.substring(1, 5).equals(lastWriten)) {
            if (retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(7));
            }
            return;
        }

        // The checksum sums the character codes at offsets 0-69 and compares the sum modulo 65536
        // with the trailing field; e.g. a sum of 70000 must match 4464, hex 1170.
        int calc = 0;
        char[] chars = received.toCharArray();
        // get check code
        for (int index = 0; index < RESULT_READ_ROM_COUNT - 4; index++) {
            calc += (int)chars[index];
        }
        int recChk;
        try {
            recChk = intValueFrom4HexString(received, RESULT_READ_ROM_COUNT - 4);
        } catch (NumberFormatException e) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
            return;
        }

        if (recChk != (calc % 65536)) {
            if (retry < MAX_RETRY) {
                retry++;
                s_retry = null;
                requestToRom(currentIndex);
            } else if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(11));
            }
            return;
        } 

        // set data in each data structure
        Integer value;
        int valueIndex = 0;
        int iStart = 6;

        //value data
        if ((currentIndex >= valueDataAddress)&&(currentIndex < dwellDataAddress)) {
            valueIndex = (currentIndex - valueDataAddress)/2;
            // Only the chunk's first index is checked against the count; once it passes, all 16
            // values in the reply are passed to setValueWithIndex.
            if (valueIndex < deviceData.getCount()) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        // Each value is the next 4-hex-digit field; a malformed one aborts with
                        // error 2 and no retry.
                        value = intValueFrom4HexString(received, iStart);
                        deviceData.setValueWithIndex(value, i);
                    } catch (NumberFormatException e) {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(2));
                        }
                        return;
                    }
                    iStart += 4;
                }
            }
        } else if ((currentIndex >= dwellDataAddress)&&(currentIndex < parameterDataAddress)) {
            //dwell Data
            valueIndex = (currentIndex - dwellDataAddress)/2;
            if (valueIndex < deviceData.getDwellCount()) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        value = intValueFrom4HexString(received, iStart);
                        deviceData.setDwellValueWithIndex(value, i);
                    } catch (NumberFormatException e) {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(2));
                        }
                        return;
                    }
                    iStart += 4;
                }
            }
        } else if ((currentIndex >= parameterDataAddress)&&(currentIndex < endDataAddress)) {
            try {
                String s = received.substring(6);
                valueIndex = currentIndex - parameterDataAddress;
                if (valueIndex < deviceData.getByteDataCount()) {
                    // ISO-8859-1 turns each character into one byte, so everything from offset 6
                    // to the end of the reply is passed on unchanged, with a chunk length of 32.
                    deviceData.setByteValueWithOffset(s.getBytes("ISO8859_1"), valueIndex, MAX_BYTE_IN_BUFFER);
                }
            } catch (UnsupportedEncodingException e) {
            }
        } else if ((currentIndex >= endDataAddress)&&(currentIndex < end2ndDataAddress)) {
            //value data, indices continue after the first value block
            valueIndex = (currentIndex - endDataAddress + dwellDataAddress)/2;
            // The second value region resumes the indices: at currentIndex 0x800 this gives (0x800
            // - 0x800 + 0x540) / 2 = 672, just past the first region's 672 values.
            if (valueIndex < deviceData.getCount()) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        value = intValueFrom4HexString(received, iStart);
                        deviceData.setValueWithIndex(value, i);
                    } catch (NumberFormatException e) {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(2));
                        }
                        return;
                    }
                    iStart += 4;
                }
            }
        } else {
            // A position outside every region finishes the read without storing anything.
            onComplete();
            return;
        }

        // Moves to the next chunk: 16 values of two bytes each, 32 in currentIndex units.
        currentIndex += 2 * MAX_ELEMENT_IN_BUFFER;
       
        if (currentIndex < (endDataAddress)) {
        	requestToRom(currentIndex);
            return;
        } else if (deviceData.getCount() > 0x2A0) {
            if(currentIndex < end2ndDataAddress) {
                requestToRom(currentIndex);
                return;
            }
            onComplete();
            return;
        } else {
            onComplete();
            return;
        }
    }

    
    /**
     * Status 100 and afterReadingFromDevice run even after cancellation; only onCompleted is
     * withheld then.
     */
    private void onComplete() {
        callback.onStatus(this, 100);
        deviceData.afterReadingFromDevice();
        if (callback != null && !isCanceled()) {
            callback.onCompleted(this);
        }
    }

    private int getTotalCount() {
        return deviceData.getCount() * 2 + deviceData.getDwellCount() * 2 + deviceData.getByteDataCount();
    }


}
