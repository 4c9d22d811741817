/*
 * Reads the device's memory back chunk by chunk in the same sequence as DeviceDataReader. Instead
 * of storing each decoded value, dwell entry or byte-data chunk, it compares it with what
 * DeviceData already holds. start() sends the first request; onDataArrived validates each reply,
 * compares it and requests the next chunk, and the first mismatch stops the walk. onComplete
 * reports through onCompleted on a full match or onInCompleted otherwise, with
 * afterVerifyingFromDevice as a final check when checkNote is set. setDeviceData must be called
 * before start().
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

public abstract class DeviceDataVerifyer extends AbstractDeviceTransmit {
    private final String LOG_TAG = DeviceDataVerifyer.class.getSimpleName();

    /**
     * A single retry budget for the whole verification, reset only in start().
     */
    static final int MAX_RETRY = 3;
    static final int MAX_ELEMENT_IN_BUFFER = 16;
    static final int MAX_BYTE_IN_BUFFER = 32;

    final static int valueDataAddress    = 0x000000;
    final static int parameterDataAddress= 0x000600;
    final static int dwellDataAddress    = 0x000540;
    final static int endDataAddress      = 0x000800;
    final static int end2ndDataAddress   = 0x000D40;

    static final String REQUEST_READ_ROM = "r";
    static final String RESULT_READ_ROM = "R";

    /**
     * 74 characters: 'R', a 4-character address echo, a separator, 64 hex digits (16 values or 32
     * bytes) from offset 6, and a 4-hex-digit checksum at offset 70.
     */
    static final int RESULT_READ_ROM_COUNT = (1 + 4 + 1 + 32 * 2 + 4);

    private DeviceData deviceData = null;
    /**
     * When false, byte-data chunks are not compared and afterVerifyingFromDevice is skipped, so
     * only values and dwell entries decide the result.
     */
    private boolean checkNote = true;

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

    protected void setCheckNote(boolean checkNote) {
        this.checkNote = checkNote;
    }

    protected DeviceData getDeviceData() { return deviceData; }

    public DeviceDataVerifyer(SocketStringTransmit ss, DeviceTransmitCallback callback, String socketNo) {
        super(ss, callback, socketNo);
    }
    
    @Override
    public boolean start() {
        if (deviceData == null) return false;
        s_retry = null;
        retry = 0;
        return requestToRom(0);
    }

    private boolean requestToRom(int index) {
        currentIndex = index;
        String address = deviceData.getEEpromAddress(index);
        lastWriten  = address;
        // callback must be non-null here, and a zero total from getTotalCount would make the
        // division throw ArithmeticException.
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        return write(REQUEST_READ_ROM + connectionSocketNo + ":" + address);
    }
    
    
    @Override
    public void onDataArrived(String received) {
        // Device error replies stop verification immediately without retry; a reply starting with
        // S is ignored and the pending request stays open.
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

        // Structural failures resend the same chunk until MAX_RETRY is used up, then report error
        // 2, 8 or 7 respectively.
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

        // The character codes at offsets 0-69 are summed and taken modulo 65536 (e.g. 66000
        // becomes 464), then compared with the field at offset 70; a failure retries and finally
        // reports error 11.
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

        // verify data in each data structure
        Integer value;
        int valueIndex = 0;
        int valueLength = 0;
        int iStart = 6;
        
        //value data
        if ((currentIndex >= valueDataAddress)&&(currentIndex < dwellDataAddress)) {
            valueIndex = (currentIndex - valueDataAddress)/2;
            valueLength = deviceData.getCount();
            // Only the chunk's first index is checked against the count; after that all 16
            // received values are compared.
            if (valueIndex < valueLength) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        value = intValueFrom4HexString(received, iStart);
                        // Compared with Integer.equals, so by numeric value rather than object
                        // identity.
                        if (!deviceData.getValueWithIndex(i).equals(value)) {
                            if (callback != null && !isCanceled()) {
                                // On a mismatch no further chunk is requested; if the callback is
                                // null or the run was canceled, nothing is reported at all.
                                onComplete(false);
                            }
                            return;
                        }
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
            //dwell data
            valueIndex = (currentIndex - dwellDataAddress)/2;
            valueLength = deviceData.getDwellCount();
            if (valueIndex < valueLength) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        value = intValueFrom4HexString(received, iStart);
                        if (!deviceData.getDwellValueWithIndex(i).equals(value)) {
                            if (callback != null && !isCanceled()) {
                                onComplete(false);
                            }
                            return;
                        }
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
            //parameter data
            if (checkNote) {
                // Byte data uses byte offsets, not halved indices: currentIndex 0x640 gives offset
                // 0x40 = 64.
                valueIndex = currentIndex - parameterDataAddress;
                valueLength = deviceData.getByteDataCount();
                if (valueIndex < valueLength) {
                    // Only the 64 data hex digits, leaving out the checksum.
                    String recstr = received.substring(6, 6 + MAX_BYTE_IN_BUFFER * 2);
                    // A NullPointerException while fetching or converting the stored bytes is
                    // swallowed, so that chunk counts as matching.
                    try {
                        // Stored bytes become text in the platform default charset and are
                        // compared with the received digits ignoring letter case.
                        String s = new String(deviceData.getByteValueWithOffset(valueIndex, MAX_BYTE_IN_BUFFER));
                        if (!recstr.equalsIgnoreCase(s)) {
                            Log.e(LOG_TAG, "currentIndex = " + currentIndex + " deviceData = " + s + " receiveData = " + recstr);
                            if (callback != null && !isCanceled()) {
                                onComplete(false);
                            }
                            return;
                        }
                    } catch (NullPointerException e) {}
                }
            }
        } else if ((currentIndex >= (endDataAddress))&&(currentIndex < end2ndDataAddress)) {
            //value data, indices continue after the first value block
            valueIndex = (currentIndex - endDataAddress + dwellDataAddress)/2;
            valueLength = deviceData.getCount();
            // The second value region resumes the value indices: currentIndex 0x820 gives (0x820 -
            // 0x800 + 0x540) / 2 = 688, 16 past the first region's 672 values.
            if (valueIndex < valueLength) {
                for(int i=valueIndex; i<valueIndex + MAX_ELEMENT_IN_BUFFER; i++) {
                    try {
                        value = intValueFrom4HexString(received, iStart);
                        if (!deviceData.getValueWithIndex(i).equals(value)) {
                            if (callback != null && !isCanceled()) {
                                onComplete(false);
                            }
                            return;
                        }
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
            // A position outside every region ends verification as a match.
            onComplete(true);
            return;
        }

        currentIndex += 2 * MAX_ELEMENT_IN_BUFFER;

        if (currentIndex < (endDataAddress)) {
            requestToRom(currentIndex);
            return;
        } else if (deviceData.getCount() > 0x2A0) {
            if(currentIndex < end2ndDataAddress) {
                requestToRom(currentIndex);
                return;
            }
            onComplete(true);
            return;
        } else {
            onComplete(true);
            return;
        }
    }

    
    /**
     * Status 100 is reported even after cancellation; only the final onCompleted or onInCompleted
     * is withheld then.
     */
    private void onComplete(boolean res) {
        if (checkNote) {
            // Runs only when every chunk matched and checkNote is set, and a false result turns
            // the match into onInCompleted.
            if (res) res = deviceData.afterVerifyingFromDevice();
        }
        if (res) {
            callback.onStatus(this, 100);
            if (callback != null && !isCanceled()) {
                callback.onCompleted(this);
            }
        } else {
            callback.onStatus(this, 100);
            if (callback != null && !isCanceled()) {
                callback.onInCompleted(this);
            }
        }
    }

    /**
     * Byte size of all regions (two per value and dwell entry, one per byte-data entry), matching
     * the byte units currentIndex counts in for progress.
     */
    private int getTotalCount() {
        return deviceData.getCount() * 2 + deviceData.getDwellCount() * 2 + deviceData.getByteDataCount();
    }


}
