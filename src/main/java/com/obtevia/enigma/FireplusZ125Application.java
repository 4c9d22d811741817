/*
 * Reports a fixed configuration for one model code, with constants for its feature flags, its oil
 * temperature channel and table, its adjustment limits, its throttle-position windows and an RPM
 * warning value. Nothing is stored, so the methods can be called in any order.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusZ125Application extends BaseApplication {

    @Override
    public String[] getModels() {
        return new String[]{"KF00"};
    }

    @Override
    public String getDataModelName() {
        return "Z125";
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    /**
     * The pit-in limit is switched on here, unlike in the fixed NMAX125 configuration.
     */
    @Override
    public Boolean showPitInLimit() {
        return true;
    }

    @Override
    public Boolean showReplacer() {
        return false;
    }

    @Override
    public Boolean showTemperature() {
        return true;
    }

    /**
     * Code 2 matches the value the preference-driven application returns for the oilTemperature
     * type.
     */
    @Override
    public int whichTemperature() {
        return 2; // Oil Temperature
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(
                this.getApplicationContext(),
                "temperature-z125"
        );
    }

    @Override
    public int getMaxInjectionSub() {
        return 2500;
    }

    @Override
    public int getMinInjectionSub() {
        return -7500;
    }

    @Override
    public int getMaxIgnitionSub() {
        return 200;
    }

    @Override
    public int getMinIgnitionSub() {
        return -200;
    }

    /**
     * The full-ignition upper bound is 700, higher than the 650 used in the NMAX125 configuration.
     */
    @Override
    public int getMaxIgnitionFull() {
        return 700;
    }

    @Override
    public int getMinIgnitionFull() {
        return 0;
    }

    @Override
    public int getMaxDwellAdjust() {
        return 100;
    }

    @Override
    public int getMinDwellAdjust() {
        return -100;
    }

    @Override
    public int getMaxDwellSetting() {
        return 200;
    }

    @Override
    public int getMinDwellSetting() {
        return 0;
    }

    /**
     * The low TPS default of 384 lies within 0 to 1535, and the high default of 3603 lies within
     * 2560 to 4000.
     */
    @Override
    public int getTPS_LowDefault() {
        return 384;
    }

    @Override
    public int getTPS_LowUnder() {
        return 0;
    }

    @Override
    public int getTPS_LowUpper() {
        return 1535;
    }

    @Override
    public int getTPS_HiDefault() {
        return 3603;
    }

    @Override
    public int getTPS_HiUnder() {
        return 2560;
    }

    @Override
    public int getTPS_HiUpper() {
        return 4000;
    }

    /**
     * The address argument is ignored, and the switch speed is a fixed 9000.
     */
    @Override
    public int getSubFullSWRpm(String bAddress) {
        return 9000;
    }

    @Override
    public int maxEngineRPM() {
        return 16000;
    }

    @Override
    public int getMaxAvailabelVersion() {
        return 200;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    /**
     * Returns a fixed warning speed of 11000, below the 16000 maximum engine speed given above.
     */
    @Override
    public int getRPMWarning() {
        return 11000;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

}
