/*
 * Reports a fixed configuration for one model code: its feature flags, its temperature channel and
 * constant table, and the minimum, maximum and default values for injection, ignition, dwell, VVA
 * and throttle-position settings. Every method returns a constant or a newly built object, so
 * nothing is stored and the methods can be called in any order.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusNMAX125Application extends BaseApplication {

    @Override
    public String[] getModels() {
        return new String[]{"YF05"};
    }

    @Override
    public String getDataModelName() {
        return "NMAX125";
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    @Override
    public Boolean showPitInLimit() {
        return false;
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
     * Code 1 is the same value the preference-driven application further on returns for the
     * waterTemperature type.
     */
    @Override
    public int whichTemperature() {
        return 1; // Water Temperature
    }

    /**
     * Builds a new TemperatureConstant on each call from the application context and the table
     * name temperature-nmax.
     */
    @Override
    public TemperatureConstant getTemperatureConstant() {
        return new TemperatureConstant(
                this.getApplicationContext(),
                "temperature-nmax"
        );
    }

    @Override
    public Boolean showVVA() {
        return true;
    }

    /**
     * The initial VVA value of 6000 sits inside the 5000 to 8000 range given by the two getters
     * below.
     */
    @Override
    public int getInitVVA() {
        return 6000;
    }

    @Override
    public int getMinVVA() {
        return 5000;
    }

    @Override
    public int getMaxVVA() {
        return 8000;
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

    @Override
    public int getMaxIgnitionFull() {
        return 650;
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
     * The low TPS default of 384 lies inside its 0 to 1535 bounds, and the high default of 3603
     * below lies inside 2560 to 4000, so the two windows do not overlap.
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
     * The address argument is ignored, and every caller gets 8500.
     */
    @Override
    public int getSubFullSWRpm(String bAddress) {
        return 8500;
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

    @Override
    public boolean isTrial() {
        return false;
    }

}
