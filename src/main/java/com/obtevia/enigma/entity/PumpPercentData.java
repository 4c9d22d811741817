package com.obtevia.enigma.entity;

/**
 * One point of the accel pump percent line: the percent of the pump quantity used at an engine
 * speed (rpm).
 */
public class PumpPercentData {

    public int engineSpeed;
    public int percent;

    public PumpPercentData(int engineSpeed) {
        this.engineSpeed = engineSpeed;
    }
}
