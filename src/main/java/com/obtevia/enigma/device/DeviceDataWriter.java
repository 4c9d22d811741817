/*
 * Uploads a DeviceData set to the device as a chain of requests, each one sent in answer to the
 * reply to the last. start sends an initialize request for address 0. onDataArrived checks each
 * reply against what was last sent (inRewiting, writenToBom, lastWriten, lastCheckSum), moves
 * currentIndex on by 0x10 per accepted block and sends the next 16-byte block: values, then dwell
 * values, then byte data, then a ROM commit of that first region. With more than 672 values, a
 * second initialize, block and commit cycle sends the rest; a failed check restarts from address 0
 * until retries run out.
 */
package com.obtevia.enigma.device;

import android.util.Log;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.entity.DeviceData;

import java.io.UnsupportedEncodingException;

public abstract class DeviceDataWriter  extends AbstractDeviceTransmit {

    private static final String LOG_TAG = "DeviceDataWriter";
    /**
     * Each request letter is lowercase and its reply starts with the same letter in upper case;
     * the *_COUNT constants are the exact reply lengths accepted, e.g. an initialize or ROM reply
     * is 5 chars.
     */
    static final String REQUEST_WRITE_BUFFER = "b";
    static final String RESULT_WRITE_BUFFER = "B";
    static final String REQUEST_INITIAL_BUFFER = "i";
    static final String RESULT_INITIAL_BUFFER = "I";
    static final int RESULT_INITIAL_BUFFER_COUNT = 5;

    /**
     * A block is 8 two-byte values or 16 raw bytes, so each accepted block reply moves
     * currentIndex by 0x10.
     */
    static final int MAX_ELEMENT_IN_BUFFER = 8;
    static final int MAX_BYTE_IN_BUFFER = 16;
    /**
     * Counted across every request of one upload and reset only by start(); each failed check
     * restarts from address 0, so at most three restarts happen before the error callback.
     */
    static final int MAX_RETRY = 3;
    static final String REQUEST_WRITE_ROM = "w";
    static final String RESULT_WRITE_ROM = "W";
    static final int RESULT_WRITE_BUFFER_COUNT = 10;
    static final int RESULT_WRITE_ROM_COUNT = 5;
    protected int currentIndex = 0;
    protected int currentByteOffset = 0;
    private DeviceData deviceData;

    public DeviceDataWriter(SocketStringTransmit _connection, DeviceTransmitCallback _callback, String _socketNumber) {
        super( _connection, _callback, _socketNumber);
    }

    protected void setDeviceData(DeviceData data) {
        this.deviceData = data;
    }

    protected DeviceData getDeviceData() {
        return this.deviceData;
    }

    public DeviceData getDaticeData() {
        return this.deviceData;
    }

    protected abstract String getAddress();
    /**
     * Layout walked by onDataArrived: values up to dwellDataAddress (672 of 2 bytes), dwell values
     * up to parameterDataAddress (96), byte data up to endDataAddress (512 bytes), then values
     * from index 672 up to end2ndDataAddress.
     */
    static final int valueDataAddress = 0;

    static final int dwellDataAddress =0x540; //84*16 = 1344
    static final int parameterDataAddress =0x600;  //96*16 = 1536
    protected Integer getByteDataAddress() {
        return null;
    }

    /**
     * Block frames at or above this address carry an address relative to it, and the second
     * region's initialize and ROM requests use getEEpromAddress(endDataAddress) instead of
     * getEEpromAddress(0).
     */
    static final int endDataAddress =0x800;  //128*16=2048
    static final int end2ndDataAddress =0xD40; //212*16=3392

    /**
     * Set by initialBuffer and cleared by every block write, so the next reply is checked as an
     * initialize reply and the region-end checks wait for the region's first block.
     */
    private boolean inRewiting = false;
    /**
     * Set by writeToRom and cleared by every block write; selects the ROM reply check and tells
     * the region-end logic that the commit has been acknowledged.
     */
    private boolean writenToBom;
    private int retry = 0;

    private boolean writenToBomByteData;
    /**
     * Text the next reply must echo at chars 1..4: the block address for a block, or the EEPROM
     * address for initialize and ROM requests.
     */
    protected String lastWriten;
    private int lastAddress;
    /**
     * Sum of the char codes of the whole sent block frame, command letter and colons included, mod
     * 0x10000, compared with the checksum in the block reply.
     */
    private int lastCheckSum;

    /**
     * Sends length values from value index offset as b<socket>:<address>:<byte count>:<data>, each
     * value as 4 hex digits; indexes at or past getCount() are padded with FFFF and null values go
     * as 0000, so 8 values always give byte count "10" and 32 data chars.
     */
    @SuppressWarnings("resource")
    private boolean writeToBuffer(int offset, int length) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer buffer = new StringBuffer();

        // Second-region addresses are sent relative to endDataAddress, e.g. currentIndex 0x820
        // goes out as address 0x020.
        int index = currentIndex;
        if (index >= endDataAddress) {
            index -= endDataAddress;
        }
        lastWriten = to4HexString(index);
        buffer.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":"
                + lastWriten + ":");
        buffer.append(String.format("%1$02x", length * 2) + ":");

        int l = offset + length;
        for (int i = offset; i < l; i++) {
            if (i >= deviceData.getCount()) {
                buffer.append(to4HexString(0xFFFF));
            } else if (deviceData.getValueWithIndex(i) != null) {
                buffer.append(to4HexString(deviceData.getValueWithIndex(i)));
            } else {
                buffer.append(to4HexString(0));
            }
        }
        char[] c = buffer.toString().toCharArray();
        int checkSum = 0;
        for (int i = 0; i < buffer.length(); i++) {
            checkSum += c[i];
        }
        checkSum = checkSum % 0x10000;
        lastCheckSum = checkSum;

        // Progress is currentIndex as a percent of getTotalCount(), taken before this block is
        // acknowledged.
        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        return write(buffer.toString());
    }

    /**
     * Same frame and checksum as writeToBuffer, but offset counts from the first dwell value,
     * padding starts at getDwellCount(), and the frame is logged.
     */
    @SuppressWarnings("resource")
    private boolean writeDwellToBuffer(int offset, int length) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer buffer = new StringBuffer();
        int index = currentIndex;
        if (index >= endDataAddress) {
            index -= endDataAddress;
        }
        lastWriten = to4HexString(index);
        buffer.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":"
                + lastWriten + ":");
        buffer.append(String.format("%1$02x", length * 2) + ":");

        int l = offset + length;
        for (int i = offset; i < l; i++) {
            if (i >= deviceData.getDwellCount()) {
                buffer.append(to4HexString(0xFFFF));
            } else if (deviceData.getDwellValueWithIndex(i) != null) {
                buffer.append(to4HexString(deviceData.getDwellValueWithIndex(i)));
            } else {
                buffer.append(to4HexString(0));
            }
        }
        char[] c = buffer.toString().toCharArray();
        int checkSum = 0;
        for (int i = 0; i < buffer.length(); i++) {
            checkSum += c[i];
        }
        checkSum = checkSum % 0x10000;
        lastCheckSum = checkSum;

        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        Log.v(LOG_TAG, "writeData s=" + buffer.toString());
        return write(buffer.toString());
    }

    /**
     * Sends raw byte data: the length field is the byte count itself, not doubled, and the data is
     * the first length*2 chars of the bytes read at offset decoded as ISO-8859-1, so a 16-byte
     * block sends 32 chars. Returns false, sending nothing, if that decoding is refused.
     */
    protected boolean writeByteToBuffer(int offset, int length) {
        inRewiting = false;
        writenToBom = false;
        StringBuffer buffer = new StringBuffer();

        int index = currentIndex;
        if (index >= endDataAddress) {
            index -= endDataAddress;
        }
        lastWriten = to4HexString(index);
        buffer.append(REQUEST_WRITE_BUFFER + connectionSocketNo + ":"
                + lastWriten + ":");
        buffer.append(String.format("%1$02x", length) + ":");
        byte[] byteData;
        try {
            byteData = deviceData.getByteValueWithOffset(offset, length);
            buffer.append(new String(byteData, "ISO8859_1").substring(0, length*2));
        } catch (UnsupportedEncodingException e) {
            return false;
        }

        char[] c = buffer.toString().toCharArray();

        int checkSum = 0;
        for (int i = 0; i < buffer.length(); i++) {
            checkSum += c[i];
        }
        checkSum = checkSum % 0x10000;
        lastCheckSum = checkSum;

        callback.onStatus(this, currentIndex * 100 / getTotalCount());
        return write(buffer.toString());
    }

    /**
     * Asks the device to commit its buffer to EEPROM: startAddress 0 picks the first region's
     * EEPROM address, any address above endDataAddress the second. currentIndex is left as is.
     */
    private boolean writeToRom(int startAddress) {
        writenToBom = true;
        int boundary = 0;
        if (startAddress>endDataAddress ) boundary=endDataAddress;
        lastWriten = deviceData.getEEpromAddress(boundary);
        String s = REQUEST_WRITE_ROM + connectionSocketNo + ":"
                + lastWriten;
        Log.v(LOG_TAG, "write val - " + s);
        return write(s);
    }

    /**
     * Moves currentIndex to startAddress and asks the device to initialize its buffer for that
     * region's EEPROM address. Every failed check calls it with 0, rewinding the whole upload to
     * the first value.
     */
    private boolean initialBuffer(int startAddress) {
        currentIndex = startAddress;
        inRewiting = true;
        int boundary = 0;
        if (startAddress>=endDataAddress ) boundary=endDataAddress;
        lastWriten = deviceData.getEEpromAddress(boundary);
        String s = REQUEST_INITIAL_BUFFER + connectionSocketNo + ":"
                + lastWriten;
        return write(s);
    }

    @Override
    public void onDataArrived(String s) {
        int idx = -1;
        // Device error replies are reported at once without a retry; S replies change no state and
        // send nothing.
        if (s.startsWith("E2")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(2));
            }
        } else  if (s.startsWith("E1")) {
            if (callback != null && !isCanceled()) {
                callback.onErrored(this, new DeviceTransmitError(4));
            }
        } else if (s.startsWith("S")) {
            // status notification, ignored
        } else {
            if (inRewiting) {
                idx = RESULT_INITIAL_BUFFER.compareTo(s.substring(0, 1));
                if (idx != 0) {
                    if (retry < MAX_RETRY) {
                        retry++;
                        initialBuffer(0);
                    } else {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(2));
                        }
                    }
                    return;
                }
                if (s.length() != RESULT_INITIAL_BUFFER_COUNT) {
                    if (retry < MAX_RETRY) {
                        retry++;
                        initialBuffer(0);
                    } else {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(8));
                        }
                    }
                    return;
                }
                String addressCheck = s.substring(1, 5);
                if (!addressCheck.equals(lastWriten)) {
                    if (retry < MAX_RETRY) {
                        retry++;
                        initialBuffer(0);
                    } else {
                        if (callback != null && !isCanceled()) {
                            callback.onErrored(this, new DeviceTransmitError(2));
                        }
                    }
                    return;
                }

            } else {
                if (writenToBom) {
                    idx = RESULT_WRITE_ROM.compareTo(s.substring(0, 1));
                    if (idx != 0) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(2));
                            }
                        }
                        return;
                    }
                    if (s.length() != RESULT_WRITE_ROM_COUNT) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(8));
                            }
                        }
                        return;
                    }
                    String addressCheck = s.substring(1, 5);
                    if (!addressCheck.equals(lastWriten)) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(2));
                            }
                        }
                        return;
                    }
                } else {
                    idx = RESULT_WRITE_BUFFER.compareTo(s.substring(0, 1));
                    if (idx != 0) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(2));
                            }
                        }
                        return;
                    }
                    // A block reply is 10 chars: B, the 4-char address echo, one unchecked char,
                    // and the checksum as 4 hex digits at chars 6..9.
                    if (s.length() != RESULT_WRITE_BUFFER_COUNT) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(8));
                            }
                        }
                        return;
                    }
                    String addressCheck = s.substring(1, 5);
                    if (!addressCheck.equals(lastWriten)) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(7));
                            }
                        }
                        return;
                    }

                    int resultChecksum;
                    try {
                        resultChecksum = Integer.valueOf(s.substring(6, 10), 16);
                    } catch (NumberFormatException ex) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(2));
                            }
                        }
                        return;
                    }

                    // A checksum that differs from the sent frame's restarts the upload, or
                    // reports code 11 once retries run out.
                    if (resultChecksum != lastCheckSum) {
                        if (retry < MAX_RETRY) {
                            retry++;
                            initialBuffer(0);
                        } else {
                            if (callback != null && !isCanceled()) {
                                callback.onErrored(this, new DeviceTransmitError(11));
                            }
                        }
                        return;
                    }
                    // Only a fully checked block reply moves on; initialize and ROM replies keep
                    // currentIndex where it was.
                    currentIndex += 0x10;
                }
            }

            // finished writing to RAM, now writing to ROM
            int address = currentIndex;
            // A block acknowledged at endDataAddress ends the first region, so it is committed;
            // after the commit reply the second region starts only when getCount()*2 > 0x540, e.g.
            // 700 values start it and 600 finish. inRewiting keeps the second region's initialize
            // reply out of this branch.
            if (address == endDataAddress && !inRewiting) {
                if (writenToBom) {
                    if (deviceData.getCount() * 2 > dwellDataAddress) {
                        initialBuffer(endDataAddress);
                    } else {
                        completed();
                    }
                } else {
                    writeToRom(valueDataAddress);
                }
                return;
            } else if (address >= end2ndDataAddress || (address > endDataAddress && writenToBom)) {
                // The second region is committed once its blocks end, at end2ndDataAddress or
                // partway when the values run out.
                if (writenToBom) {

                    completed();
                } else {
                    writeToRom(end2ndDataAddress);
                }
                return;
            }

            // write parameters - 1st part
            if (currentIndex >= valueDataAddress
                    && currentIndex < dwellDataAddress) {
                // Value index is half the byte address, e.g. 0x20 is value 16; once values run out
                // the rest of this region is skipped and dwell data starts.
                int offset = (currentIndex - valueDataAddress) / 2;
                if (offset < deviceData.getCount()) {
                    writeToBuffer(currentIndex / 2, MAX_ELEMENT_IN_BUFFER);
                    return;
                } else {
                    currentIndex = dwellDataAddress;
                }
            }

            // write parameters - write dwell data
            if (currentIndex >= dwellDataAddress
                    && currentIndex < parameterDataAddress) {
                // Dwell index counts from the dwell region, e.g. 0x550 is dwell value 8; when
                // dwell values run out, byte data starts.
                int offset = (currentIndex - dwellDataAddress) / 2;
                if (offset < deviceData.getDwellCount()) {
                    writeDwellToBuffer(offset, MAX_ELEMENT_IN_BUFFER);
                    return;
                } else {
                    currentIndex = parameterDataAddress;
                }
            }

            // write parameters - write byte data
            if (currentIndex >= parameterDataAddress
                    && currentIndex < endDataAddress) {
                // Byte data takes one address per byte, e.g. 0x610 is byte 16; when it runs out,
                // currentIndex jumps to endDataAddress and the branch below commits the first
                // region.
                int offset = currentIndex - parameterDataAddress;
                if (offset < deviceData.getByteDataCount()) {
                    writeByteToBuffer(offset, MAX_BYTE_IN_BUFFER);
                    return;
                } else {
                    currentIndex = endDataAddress;
                }
            }

            // write parameters - 2nd part, continuing the values after the 1st part
            if (currentIndex >= endDataAddress
                    && currentIndex < end2ndDataAddress) {
                // The second region continues value numbering where the first region stopped.
                // Address 0x800 maps to value 0x540 / 2 = 672. Its first block waits for the
                // initialize reply, so a first region whose data ends early is committed first.
                int offset = (currentIndex - endDataAddress + dwellDataAddress) / 2;
                // E.g. currentIndex 0x820 gives (0x20 + 0x540) / 2 = 688. Past the first block,
                // values running out commit the second region; at endDataAddress without a pending
                // initialize reply, the first region is committed instead.
                if (offset < deviceData.getCount() && (currentIndex > endDataAddress || inRewiting)) {
                    writeToBuffer(offset, MAX_ELEMENT_IN_BUFFER);
                } else {
                    if (currentIndex > endDataAddress) {
                        writeToRom(end2ndDataAddress);
                    } else {
                        writeToRom(valueDataAddress);
                    }
                }
                return;
            }

        }
    }

    private void completed() {
        if (callback != null && !isCanceled()) {
            callback.onCompleted(this);
        }
    }

    /**
     * Total bytes of the upload, the progress denominator: e.g. 700 values, 96 dwell values and
     * 200 bytes give 1400 + 192 + 200 = 1792.
     */
    private int getTotalCount() {
        return deviceData.getCount() * 2 + deviceData.getDwellCount() * 2
                + deviceData.getByteDataCount();
    }

    protected boolean mustInitialize(){
        return false;
    }
    /**
     * Resets the retry count and sends the initialize request for address 0, returning write()'s
     * result; without data nothing is sent and false is returned. The rest of the upload runs from
     * onDataArrived.
     */
    @Override
    public boolean start() {
        if (deviceData==null){
            return false;
        }
        retry = 0;
        return initialBuffer(0);

    }
}
