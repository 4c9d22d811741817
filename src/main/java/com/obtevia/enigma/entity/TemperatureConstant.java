/*
 * Converts raw A/D readings from a thermistor voltage divider into temperatures, and smooths the
 * raw readings. The constructor loads every calibration value from the default shared preferences,
 * so an instance keeps the settings it saw at construction and must be rebuilt to pick up changes.
 * temperatureWithVolt applies the Beta thermistor equation to one reading and can switch the
 * series resistance while the engine is stopped. balanceVold is meant to be called repeatedly,
 * with its previous return value fed back in to filter each new sample.
 */
package com.obtevia.enigma.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureConstant {
    static final String LOG_TAG = TemperatureConstant.class.getSimpleName();

    public static final int NO_TEMPERATURE = 0;
    public static final int WATER_TEMPERATURE = 1;
    public static final int OIL_TEMPERATURE = 2;
    public static final int ENGINE_TEMPERATURE = 3;
    public static final int DIRECT_WATER_TEMPERATURE = 4;
    public static final int DIRECT_OIL_TEMPERATURE = 5;
    public static final int DIRECT_ENGINE_TEMPERATURE = 6;

    public float resistanceWhenThermistor25;
    public float thermistorB;
    public float absoluteTempareture; // 絶対温度 K
    public float resistanceBetweenSourceAndThermistor;
    /**
     * A positive value replaces resistanceBetweenSourceAndThermistor while the engine is stopped;
     * the default of -1, or any non-positive value, turns that switch off.
     */
    public float resistanceWhenEngineStop; // エンジン停止時の抵抗値

    public float vMaxAfterADConversion;
    /**
     * Bounds in raw A/D counts that balanceVold uses to clamp both the incoming sample and its
     * result.
     */
    static final float MAX_VOLT = 4095;
    static final float MIN_VOLT = 50;

    protected Context context;
    private String name;

    public TemperatureConstant(Context context, String name) {
        this.context = context;
        this.name = name;
        // Preferences are read at once, so a stored value that is not a number throws
        // NumberFormatException out of the constructor.
        setPropertiesWithSharedPreferences(context);
    }
    public float temperatureWithVolt(float volt, boolean isEngineRunning) {
        // Uncalibrated guard: the stored default for resistanceWhenThermistor25 parses to zero, so
        // every reading returns 0 until a positive value is saved.
        if (resistanceWhenThermistor25 <= 0 || thermistorB <= 0) return 0;
        float resistanceBetweenSourceAndThermistor = (!isEngineRunning && resistanceWhenEngineStop > 0)
                ? resistanceWhenEngineStop
                : this.resistanceBetweenSourceAndThermistor;
        // Solves the divider for the thermistor: R = Rseries / (Vmax / volt - 1), which is
        // positive only when volt lies strictly between 0 and vMaxAfterADConversion. Example:
        // Rseries 1500, Vmax 4092 and volt 2046 give 1500 / (2 - 1) = 1500 ohms.
        float resistance = resistanceBetweenSourceAndThermistor / ((vMaxAfterADConversion / volt) - 1);
        // Beta equation in kelvin, 1/T = ln(R / R25) / B + 1/T25, with T25 = absoluteTempareture +
        // 25. Continuing the example with R25 = 1500, ln(1) = 0, so 1/T = 1/298.15.
        float temperature = (1 / thermistorB * (float)Math.log(resistance / resistanceWhenThermistor25) + (1 / (absoluteTempareture + 25))); // for Calculation of Temperature
        temperature = 1 / temperature;
        // Converts kelvin back to Celsius: 298.15 - 273.15 = 25.
        temperature = temperature - absoluteTempareture;
        return temperature;
    }

    private void setPropertiesWithSharedPreferences(Context context) {
       SharedPreferences pref =  PreferenceManager.getDefaultSharedPreferences(context);
        this.resistanceWhenThermistor25 = Float.parseFloat(
                pref.getString("resistanceWhenThermistor25", "000"));
       this.thermistorB = Float.parseFloat(
                pref.getString("thermistorB", "4100"));
       this.absoluteTempareture = Float.parseFloat(
                pref.getString("absoluteTempareture", "273.15"));
       this.resistanceBetweenSourceAndThermistor = Float.parseFloat(
                pref.getString("resistanceBetweenSourceAndThermistor", "1500"));
       this.vMaxAfterADConversion = Float.parseFloat(
                pref.getString("vMaxAfterADConversion", "4092"));
       this.resistanceWhenEngineStop = Float.parseFloat(
                pref.getString("resistanceWhenEngineStop", "-1"));
    }
    /**
     * Loads the same fields from a JSON object. Every key except resistanceWhenEngineStop is
     * required, and getDouble throws JSONException when one is absent.
     */
    private void setPropertiesWithJson(JSONObject obj) throws JSONException {
        resistanceWhenThermistor25 = (float)obj.getDouble("resistanceWhenThermistor25");
        thermistorB = (float)obj.getDouble("thermistorB");
        absoluteTempareture = (float)obj.getDouble("absoluteTempareture");
        resistanceBetweenSourceAndThermistor = (float)obj.getDouble("resistanceBetweenSourceAndThermistor");
        vMaxAfterADConversion = (float)obj.getDouble("vMaxAfterADConversion");
        if (obj.has("resistanceWhenEngineStop")) {
            resistanceWhenEngineStop = (float)obj.getDouble("resistanceWhenEngineStop");
        }
        else {
            // A missing key turns off the engine-stop override, the same as the preference
            // default.
            resistanceWhenEngineStop = -1;
        }
    }
    private JSONObject readJsonObject() throws IOException, JSONException{

        StringBuffer buffer = new StringBuffer();

        InputStream is = null;
        BufferedReader br = null;

        AssetManager as = context.getResources().getAssets();
        try {
            // Reads the asset named <name>.json in 256-char chunks and parses the whole text as
            // one JSON object.
            char[] readBytes = new char[256];
            is = as.open(this.filename());
            br = new BufferedReader(new InputStreamReader(is));
            int readSize = -1;
            while ((readSize = br.read(readBytes)) > 0) {
                buffer.append(readBytes, 0, readSize);
            }
            return new JSONObject(buffer.toString());
        }
        finally {
            // Closing the BufferedReader also closes the asset stream it wraps.
            if (br != null) br.close();
        }

    }
    private String filename() {
        return this.name + ".json";
    }

    // 平滑化アルゴリズム
    public float balanceVold(float absVoltage, float voltage) {
        // Clamps the new sample into [MIN_VOLT, MAX_VOLT]. A non-positive previous value means
        // there is no history, so the filter starts at the sample.
        if (absVoltage < MIN_VOLT) {
            absVoltage = MIN_VOLT;
        }
        if (absVoltage > MAX_VOLT) absVoltage = MAX_VOLT;
        if (voltage <= 0) voltage = absVoltage;
        float a = 0.1f;
        float diff = absVoltage - voltage;

        // Exponential smoothing that moves 10% of the way toward the sample: a previous value of
        // 900 and a sample of 1000 give 900 + 0.1 * 100 = 910.
        voltage = voltage + (a * diff);
        if (voltage < MIN_VOLT) voltage = MIN_VOLT;
        if (voltage > MAX_VOLT) voltage = MAX_VOLT;
        return voltage;
    }

}
