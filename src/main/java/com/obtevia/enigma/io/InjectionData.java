package com.obtevia.enigma.io;

/**
 * A map over throttle position and engine speed: its axes and value range, the values by grid
 * point or by device index, and the dwell value of each engine-speed column where it has them.
 */
public interface InjectionData extends InOutData {

    int minEngineSpeed();
    int maxEngineSpeed();
    int scaleOfEngineSpeed();

    int minThrottlePosition();
    int maxThrottlePosition();
    int scaleOfThrottlePosition();

    int minInjection();
    int maxInjection();

    /**
     * The value at the grid point at or below the throttle position and engine speed.
     */
    int getInjecton(int tps, int rpm);
    void setInjection(int injection, int tps, int rpm);

    /**
     * Values by their index on the device, which keeps a fixed number of slots per row.
     */
    int getCount();
    int getInjectionWithIndex(int index);
    void setInjectionWithIndex(int injection, int index);

    boolean hasDwell();
    int getDwellCount();
    int getDwellWithIndex(int index);
    void setDwellWithIndex(int value, int index);
}
