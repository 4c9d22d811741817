package com.obtevia.enigma.entity;

/**
 * One point of the accel pump quantity line: the pump quantity at a throttle position (%).
 */
public class PumpQuantityData {

    public int throttlePosition;
    public int quantity;

    public PumpQuantityData(int throttlePosition) {
        this.throttlePosition = throttlePosition;
    }
}
