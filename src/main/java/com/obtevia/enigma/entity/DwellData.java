package com.obtevia.enigma.entity;

/**
 * The dwell value of one engine-speed column of an ignition map, in tenths of a millisecond (or of
 * a percent for the dwell adjust).
 */
public class DwellData {
    public int engineSpeed;
    public int percent;

    public DwellData(int engineSpeed) {
        this.engineSpeed = engineSpeed;
    }
}
