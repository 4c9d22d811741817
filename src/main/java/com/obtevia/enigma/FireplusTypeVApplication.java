/*
 * Serves per-model limits and feature flags from the default SharedPreferences instead of
 * constants, so the values depend on which model was last stored. setModel writes them: it clears
 * a fixed set of keys, finds the chosen model among the entries from listModel, and copies that
 * model's data from ZipUtil into the preferences as strings. Each getter reads one key back,
 * parses numbers with Integer.parseInt, and falls back to a built-in default when the key is
 * absent. Before any model is chosen, or after setModel(null), all of these defaults apply. The
 * purchase, help and manual lists are fixed and do not depend on the stored model.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FireplusTypeVApplication extends BaseApplication {

    /**
     * Returns the stored model code, or null when none is stored, for example after setModel(null)
     * or after a lookup that matched nothing.
     */
    @Override
    public String getModel() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String ret = pref.getString("enigma_model", null);
        if (null != ret) {
            return ret;
        }
        return null;
    }

    /**
     * Falls back to the text FREE TRIAL when no model name is stored.
     */
    @Override
    public String getModelName() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String ret = pref.getString("model_name", "FREE TRIAL");
        if (null != ret) {
            return ret;
        }
        return null;
    }

    /**
     * Always reports false, and the chosen model is kept in the enigma_model preference that
     * getModel reads.
     */
    @Override
    public Boolean isMultiModel() {
        return false;
    }

    /**
     * Returns a one-element array holding an empty string instead of fixed model codes.
     */
    @Override
    public String[] getModels() {
        return new String[]{""};
    }

    @Override
    public String getEnigmaType() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String ret = pref.getString("enigma_type", null);
        if (null != ret) {
            return ret;
        }
        return null;
    }

    /**
     * Reads connectMaxVersion, which setModel copies from model data, and gives 320 when it is
     * unset. A non-numeric stored string makes Integer.parseInt throw NumberFormatException, and
     * the same holds for every numeric getter in this class.
     */
    @Override
    public int getMaxAvailabelVersion() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(pref.getString("connectMaxVersion", "320"));
    }

    @Override
    public String getDataVersion() {
        return "2.0";
    }

    /**
     * @return True if the pit in limit mode is supported, false otherwise.
     */
    @Override
    public Boolean showPitInLimit() {
        // Only the exact string YES enables the mode. A missing key yields NO and so false, and
        // the comparison is case-sensitive.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasPitInLimit = pref.getString( "hasPitInLimit", "NO" );

        if ( hasPitInLimit.equals( "YES" ) ) {
            return true;
        }
        return false;
    }

    /**
     * With no model data, the low TPS window is 0 to 1023 with default 0, and the high window is
     * 2048 to 4092 with default 2048, so each default sits on the lower edge of its window.
     */
    @Override
    public int getTPS_LowDefault() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_low_default", "0" ) );
    }

    @Override
    public int getTPS_HiDefault() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_hi_default", "2048" ) );
    }

    @Override
    public int getTPS_LowUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_low_under", "0" ) );
    }

    @Override
    public int getTPS_LowUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_low_upper", "1023" ) );
    }

    @Override
    public int getTPS_HiUnder() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_hi_under", "2048" ) );
    }

    @Override
    public int getTPS_HiUpper() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "tps_hi_upper", "4092" ) );
    }

    /**
     * @return True if the replacer feature is supported, false otherwise.
     */
    @Override
    public Boolean showReplacer() {
        // ALL enables the replacer outright, VERSION defers to the separate boolean preference
        // replacer, and any other value, including the NONE default, disables it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        String hasReplacer = pref.getString( "hasReplacer", "NONE" );
        // The version string is parsed before the checks, so a non-numeric stored value throws
        // even when hasReplacer is ALL.
        Integer hasReplacerVersion = Integer.parseInt(pref.getString("hasReplacerVersion", "0"));
        if ( hasReplacer.equals( "ALL" ) ) {
            return true;
        } else if ( hasReplacer.equals( "VERSION" ) ) {
            return pref.getBoolean("replacer", false);
        }
        return false;
    }

    /**
     * @return True if the temperature feature is supported, false otherwise.
     */
    @Override
    public Boolean showTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        String temperature = pref.getString( "hasWaterTemperature", "NONE" );
        Integer hasTemperatureVersion = Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
        // Version 0, the default, shows temperature whenever a model is stored. When no model was
        // ever chosen, getModel gives null and this check falls through.
        if ( null != getModel() && 0 == hasTemperatureVersion ) {
            return true;
        }
        // A positive version needs the boolean preference temperature to be true, and a negative
        // version reaches the final false.
        if ( hasTemperatureVersion > 0 ){
            if ( pref.getBoolean( "temperature", false ) ) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int whichTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        String type = pref.getString( "hasWaterTemperature", "NONE" );
        Integer hasTemperatureVersion = Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
        // Version 0 skips the gate and maps the type directly, a positive version also needs the
        // temperature flag, and a negative version returns 0 at once. For example, version 2 with
        // the flag set and type oilTemperature returns 2.
        if ( 0 == hasTemperatureVersion ){
            // Version 0 always reports the configured type
        } else if ( hasTemperatureVersion > 0 ){
            if ( !pref.getBoolean( "temperature", false ) ) {
                return 0;
            }
        } else {
            return 0;
        }
        // Maps the stored type name to a channel code: water 1, oil 2 and engine 3, then 4, 5 and
        // 6 for the direct water, oil and engine variants. The NONE default or any unknown name
        // falls through to 0.
        if (type.equals("oilTemperature") ) {
            return 2;
        } else if ( type.equals("waterTemperature") ) {
            return 1;
        } else if ( type.equals("engineTemperature") ) {
            return 3;
        } else if ( type.equals("directOilTemperature") ) {
            return 5;
        } else if ( type.equals("directWaterTemperature") ) {
            return 4;
        } else if ( type.equals("directEngineTemperature") ) {
            return 6;
        }
        return 0;
    }

    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Uses the same temperature-nmax table as the fixed NMAX125 configuration, whichever model
        // is stored.
        return new TemperatureConstant(
                this.getApplicationContext(),
                "temperature-nmax"
        );
    }

    /**
     * @return インジェクション補正の上側設定値を返します
     */
    @Override
    public int getMaxInjectionSub() {
        // Reads injectionSubMax and falls back to 2500 when no model data supplied it.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "injectionSubMax", "2500" ) );
    }

    /**
     * @return インジェクション補正の下側設定値を返します
     */
    @Override
    public int getMinInjectionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "injectionSubMin", "-7500" ) );
    }

    /**
     * @return インジェクション補正の上側設定値を返します
     */
    @Override
    public int getMaxInjectionSubForColor() {
        // The color variants read their own keys, so model data can set them apart from the plain
        // limits. With no data, both pairs default to 2500 and -7500.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "injectionSubMaxForColor", "2500" ) );
    }

    /**
     * @return インジェクション補正の下側設定値を返します
     */
    @Override
    public int getMinInjectionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "injectionSubMinForColor", "-7500" ) );
    }

    /**
     * @return イグニッション補正の上側設定値を返します
     */
    @Override
    public int getMaxIgnitionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "ignitionSubMax", "200" ) );
    }

    /**
     * @return イグニッション補正の下側設定値を返します
     */
    @Override
    public int getMinIgnitionSub() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString("ignitionSubMin", "-200") );
    }

    /**
     * @return イグニッション補正の上側設定値を返します
     */
    @Override
    public int getMaxIgnitionSubForColor() {
        // As with the injection pair, the ignition color limits read separate keys but share the
        // 200 and -200 defaults of the plain ignition limits.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("ignitionSubMaxForColor", "200"));
    }

    /**
     * @return イグニッション補正の下側設定値を返します
     */
    @Override
    public int getMinIgnitionSubForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("ignitionSubMinForColor", "-200"));
    }

    /**
     * @return IGNITION FULLの上側設定値を返します
     */
    @Override
    public int getMaxIgnitionFull() {
        // Defaults to 700 when unset, the same upper bound as the fixed Z125 configuration.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "ignitionFullMax", "700" ) );
    }

    /**
     * @return IGNITION FULLの下側設定値を返します
     */
    @Override
    public int getMinIgnitionFull() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("ignitionFullMin", "0"));
    }

    /**
     * @return IGNITION FULLの上側設定値を返します
     */
    @Override
    public int getMaxIgnitionFullForColor() {
        // These color bounds default to 200 and -200, a different range from the 0 to 700 default
        // of the plain full-ignition limits.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("ignitionFullMaxForColor", "200"));
    }

    /**
     * @return IGNITION FULLの下側設定値を返します
     */
    @Override
    public int getMinIgnitionFullForColor() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("ignitionFullMinForColor", "-200"));
    }

    /**
     * @return DWELL補正の上側設定値を返します
     */
    @Override
    public int getMaxDwellAdjust() {
        // The default dwell adjustment range is -100 to 100.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "dwellSubMax", "100" ) );
    }

    /**
     * @return DWELL補正の下側設定値を返します
     */
    @Override
    public int getMinDwellAdjust() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("dwellSubMin", "-100"));
    }

    /**
     * @return DWELLの上側設定値を返します
     */
    @Override
    public int getMaxDwellSetting() {
        // The default dwell setting range is 0 to 200.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt(pref.getString("dwellFullMax", "200"));
    }

    /**
     * @return DWELLの下側設定値を返します
     */
    @Override
    public int getMinDwellSetting() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "dwellFullMin", "0" ) );
    }

    /**
     * @return DWELLの全設定内容を返します
     */
    @Override
    public String getDwellInit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        // The default is a comma-separated string of zeros, returned as is without parsing, so any
        // splitting or validation is left to the caller.
        return pref.getString( "dwellFullInit", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0" );
    }

    @Override
    public Boolean showVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // Follows the same YES-only rule as showPitInLimit.
        return pref.getString( "hasVVA", "NO" ).equals( "YES" );
    }

    @Override
    public int getMinVVA() {
        // The default VVA switch range is 5000 to 8000, while the initial value further down is a
        // fixed 6000 not read from preferences.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        return Integer.parseInt( pref.getString( "minVVASwitch", "5000" ) );
    }

    @Override
    public int getMaxVVA() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return Integer.parseInt( pref.getString( "maxVVASwitch", "8000" ) );
    }

    @Override
    public int getRPMWarning() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );

        // Returns 0 when no model data set RPMWarning.
        return Integer.parseInt( pref.getString( "RPMWarning", "0" ) );
    }

    @Override
    public Boolean showLoopback() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return pref.getString( "hasLoopback", "NO" ).equals( "YES" );
    }

    @Override
    public Boolean showInjectionRate() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return pref.getString( "hasInjectionRate", "NO" ).equals( "YES" );
    }

    @Override
    public Boolean showReplacerSync() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // The flag is stored under the key idleSync, not under a name matching the method.
        return pref.getString( "idleSync", "NO" ).equals( "YES" );
    }

    @Override
    public int getIgnitionFullInit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // Unlike dwellFullInit, this key is parsed as a single integer, and it defaults to 0 when
        // unset.
        return Integer.parseInt(pref.getString("ignitionFullInit", "0"));
    }

    @Override
    public int getMinRevLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // The default rev limit range is 5000 to 16000, and its upper bound equals the value
        // maxEngineRPM returns.
        return Integer.parseInt(pref.getString("revLimitMin", "5000"));
    }

    @Override
    public int getMaxRevLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return Integer.parseInt(pref.getString("revLimitMax", "16000"));
    }

    @Override
    public int getMinPitInLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // The default pit-in limit range is 4000 to 9000.
        return Integer.parseInt(pref.getString("pitInLimitMin", "4000"));
    }

    @Override
    public int getMaxPitInLimit() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return Integer.parseInt(pref.getString("pitInLimitMax", "9000"));
    }

    @Override
    public Boolean showCoolingFanTemp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return pref.getString( "hasCoolingFanTemp", "NO" ).equals( "YES" );
    }

    @Override
    public int getMinCoolingFanTemp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        // With no model data, the cooling fan temperature runs from 600 to 1200, with a standard
        // value of 1000.
        return Integer.parseInt(pref.getString("coolingFanTempMin", "600"));
    }

    @Override
    public int getInitCoolingFanTemp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return Integer.parseInt(pref.getString("coolingFanTempStandard", "1000"));
    }

    @Override
    public int getMaxCoolingFanTemp() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
        return Integer.parseInt(pref.getString("coolingFanTempMax", "1200"));
    }

    @Override
    public modelList[] listModel() {
        // ZipUtil.fileList supplies the available models. The array is one longer so the
        // free-trial entry can take index 0, and each file entry shifts up by one; for example,
        // two files give a length-3 array with the files at indexes 1 and 2.
        List<modelList> models = ZipUtil.fileList(this);
        modelList[] ret = new modelList[models.size() + 1];
        // The free-trial entry has a null model, so setModel never matches it, and setModel(null)
        // simply leaves every key cleared.
        modelList modelListObj = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
        ret[0] = modelListObj;
        for (int i = 0; i < models.size(); ++i) {
            ret[i+1] = models.get(i);
        }
        return ret;
    }

    /**
     * The KEYS array lists every preference key that model data may supply. A key missing from
     * this array is neither cleared nor copied, so a new model setting must be added here before
     * its getter can see it.
     */
    @Override
    public void setModel(String model) {
        // Remove existing preferences
        String[] KEYS = new String[]{
                "enigma_model",
                "model_name",
                "enigma_type",
                "maker_name",
                "connectMinVersion",
                "connectMaxVersion",
                "hasPitInLimit",
                "hasTemperatureVersion",
                "hasWaterTemperature",
                "hasReplacer",
                "hasReplacerVersion",
                "idleSync",
                "hasLoopback",
                "hasInjectionRate",
                "hasVVA",
                "maxVVASwitch",
                "minVVASwitch",
                "RPMWarning",
                "injectionSubMax",
                "injectionSubMin",
                "injectionSubMaxForColor",
                "injectionSubMinForColor",
                "tps_low_default",
                "tps_hi_default",
                "tps_low_under",
                "tps_low_upper",
                "tps_hi_under",
                "tps_hi_upper",
                "resistanceWhenThermistor25",
                "thermistorB",
                "absoluteTempareture",
                "resistanceBetweenSourceAndThermistor",
                "vMaxAfterADConversion",
                "resistanceWhenEngineStop",
                "ignitionSubMax",
                "ignitionSubMin",
                "ignitionSubMaxForColor",
                "ignitionSubMinForColor",
                "dwellSubMax",
                "dwellSubMin",
                "ignitionFullMax",
                "ignitionFullMin",
                "ignitionFullMaxForColor",
                "ignitionFullMinForColor",
                "dwellFullMax",
                "dwellFullMin",
                "dwellFullInit",
                "ignitionFullInit",
                "hasCoolingFanTemp",
                "coolingFanTempMax",
                "coolingFanTempMin",
                "coolingFanTempStandard",
                "revLimitMax",
                "revLimitMin",
                "pitInLimitMax",
                "pitInLimitMin"
        };
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        // Clearing before loading means no value from an earlier model survives for a key the new
        // model omits, and that key's getter then returns its default.
        for (int i = 0; i < KEYS.length; ++i) {
            editor.remove(KEYS[i]);
        }
        // commit writes synchronously, so the cleared state is saved before the lookup runs.
        editor.commit();
        // A null model means no model: the keys are already removed, so every getter uses its
        // default.
        if (null == model) {
            for (int i = 0; i < KEYS.length; ++i) {
                editor.remove(KEYS[i]);
            }
            editor.commit();
            return;
        }
        modelList[] models = listModel();
        // Scans the entries in listModel order and stops at the first one whose model equals the
        // argument and whose data loads.
        for (modelList item : models) {
            if (null != item.model && item.model.equals(model)) {
                Map<String, String> data = ZipUtil.getModelData(item.filename);
                // If a matching entry's data cannot be read, the scan goes on to later entries
                // rather than failing.
                if (null == data) {
                    continue;
                }
                // Only keys in the list are copied, and each is stored as a string, which is why
                // the numeric getters parse their values.
                for (int i = 0; i < KEYS.length; ++i) {
                    if (data.containsKey(KEYS[i])) {
                        editor.putString(KEYS[i], data.get(KEYS[i]));
                    }
                }
                editor.commit();
                return;
            }
        }
        // Reached when no entry matched or none of the matches loaded, so the keys stay removed.
        for (int i = 0; i < KEYS.length; ++i) {
            editor.remove(KEYS[i]);
        }
        editor.commit();
    }

    @Override
    public PurchaseList[] listPurchase() {
        // Holds five fixed entries, each a maker, a model name and an identifier, and they are the
        // same whatever model is stored.
        PurchaseList[] purchaseList = {
                new PurchaseList(
                        "HONDA",
                        "GROM JC75",
                        "fpv335"
                ),
                new PurchaseList(
                        "YAMAHA",
                        "CYGNUS-X SED8J",
                        "fpv213"
                ),
                new PurchaseList(
                        "YAMAHA",
                        "CYGNUS-X SEA5J",
                        "fpv211"
                ),
                new PurchaseList(
                        "HONDA",
                        "GROM JC61",
                        "fpv330"
                ),
                new PurchaseList(
                        "SUZUKI",
                        "GSX-R125 DL33B/S125 DL32B",
                        "fpv430"
                )
        };
        return purchaseList;
    }

    @Override
    public String getManualUri() {
        // An address is returned only when the default locale equals Locale.JAPAN (ja_JP) or
        // Locale.JAPANESE (ja). Any other locale, such as ja_US or en_US, gets null.
        Locale locale = Locale.getDefault();
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return "http://www.manual-site.example/apps/android/fireplus-typev_pro/";
        }
        return null;
    }

    @Override
    public HelpList[] listHelp() {
        // Maps screen names to help page file names, and the entries are fixed, not tied to the
        // stored model.
        HelpList[] helpList = {
                new HelpList(
                        "InjectionSubActivity",
                        "8_2.html"
                ),
                new HelpList(
                        "IgnitionFullActivity",
                        "8_3.html"
                ),
                new HelpList(
                        "MeterActivity",
                        "8_4.html"
                ),
                new HelpList(
                        "PumpSettingActivity",
                        "8_7.html"
                ),
                new HelpList(
                        "LimiterSettingActivity",
                        "8_5v.html"
                ),
                new HelpList(
                        "TpsSettingActivity",
                        "8_6.html"
                ),
                new HelpList(
                        "ListSelectActivity",
                        "8_8.html"
                ),
                new HelpList(
                        "ModeChangeActivity",
                        "8_9.html"
                ),
                new HelpList(
                        "OsslicensesActivity",
                        "8_10.html"
                ),
                new HelpList(
                        "DwellActivityIGNITION",
                        "8_3_3.html"
                ),
                new HelpList(
                        "GraphActivityADJUST",
                        "8_2_2.html"
                ),
                new HelpList(
                        "GraphActivityIGNITION",
                        "8_3_2.html"
                )
        };
        return helpList;
    }

    /**
     * This value and the ones below are constants not read from preferences, so setModel does not
     * affect them.
     */
    @Override
    public int getInitVVA() {
        return 6000;
    }

    @Override
    public int maxEngineRPM() {
        return 16000;
    }

    @Override
    public int getNoRevLimitHis() {
        return 10;
    }

    @Override
    public int getSubFullSWHis() {
        return 100;
    }

    /**
     * The model argument is ignored, and the result is always 8500.
     */
    @Override
    public int getSubFullSWRpm(String model) {
        return 8500;
    }

    @Override
    public boolean isTrial() {
        return false;
    }

}
