/*
 * Supplies per-model tuning limits, feature flags and TPS ranges for an app that loads its model
 * data at run time. Each value is stored as a string in the default SharedPreferences and read
 * back with a built-in default when the key is absent. setModel is the only writer: it removes a
 * fixed list of keys, looks the requested model id up among the entries listModel builds from
 * ZipUtil, and copies the keys present in that entry's data map. The preference-backed getters
 * therefore reflect the last setModel call, and after a null or unmatched model they return their
 * defaults, such as a null model and the name "FREE TRIAL". Numeric values go through
 * Integer.parseInt, so a stored string that is not a decimal integer throws NumberFormatException,
 * while a few values such as the data version, engine RPM ceiling, VVA initial value and the
 * purchase and help lists are constants no model data can change.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * モデルデータをプリファレンスから読み込むアプリのアプリケーション定数クラス。
 *
 */
public class FireplusBasicApplication extends BaseApplication {


    /**
     * 現在のバイク情報を取得する。
     * @return
     */
    @Override
    public String getModel() {
        // Null means no model has been loaded; showTemperature tests for this.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_model", null);
    }

    /**
     * モデル名を取得する。
     * @return
     */
    @Override
    public String getModelName() {
        // Falls back to "FREE TRIAL" whenever setModel has left the key absent, including after a
        // null or unmatched model.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("model_name", "FREE TRIAL");
    }


    /**
     * 複数のバイク情報を処理するアプリかどうか
     * @return
     */
    @Override
    public Boolean isMultiModel() {
        // Fixed false: one model at a time is held in preferences and replaced by setModel rather
        // than listed here.
        return false;
    }

    /**
     * 設定可能なモデルの種類
     * @return
     */
    @Override
    public String[] getModels() {
        // A one-element array holding the empty string; the active model id is read from
        // preferences by getModel instead.
        String[] models = { "" };
        return models;
    }

	/**
	 * ECUタイプを取得する。
	 * @return
	 */
    @Override
    public String getEnigmaType() {
        // Null until setModel copies an "enigma_type" value from the model data.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("enigma_type", null);
    }

	/**
	 * アプリが対応可能な最大バージョン
	 * @return
	 */
	@Override
	public int getMaxAvailabelVersion() {
		// With no stored "connectMaxVersion" the default string "320" parses to 320.
		String versionStr = PreferenceManager.getDefaultSharedPreferences(this).getString("connectMaxVersion", "320");
		return Integer.parseInt(versionStr);
	}

    /**
     * データのバージョンを取得する
     * @return
     */
    @Override
    public String getDataVersion() { return "2.0"; }

    /**
     * ピットインリミットを表示するか
     * @return
     */
    @Override
    public Boolean showPitInLimit() {
        // Only the exact string "YES" enables it, so "yes", "NO" or an absent key all give false;
        // showVVA, showLoopback, showInjectionRate, showReplacerSync and showCoolingFanTemp follow
        // the same exact-match rule.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasPitInLimit", "NO").equals("YES");
    }

    /**
     * TPS Lowの初期値を取得する
     * @return
     */
    @Override
    public int getTPS_LowDefault() {
        // TPS defaults when the model data omits them: low 0 with an allowed range of 0 to 1023,
        // and high 2048 with an allowed range of 2048 to 4092.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_default", "0"));
    }

    /**
     * TPS Hiの初期値を取得する
     * @return
     */
    @Override
    public int getTPS_HiDefault() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_default", "2048"));
    }

    /**
     * TPS Low初期値の許容範囲下限
     * @return
     */
    @Override
    public int getTPS_LowUnder() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_under", "0"));
    }

    /**
     * TPS Low初期値の許容範囲上限
     * @return
     */
    @Override
    public int getTPS_LowUpper() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_upper", "1023"));
    }

    /**
     * TPS Hi初期値の許容範囲下限
     * @return
     */
    @Override
    public int getTPS_HiUnder() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_under", "2048"));
    }

    /**
     * TPS Hi初期値の許容範囲上限
     * @return
     */
    @Override
    public int getTPS_HiUpper() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_upper", "4092"));
    }

    /**
     * リプレーサを表示するか
     * @return
     */
    @Override
    public Boolean showReplacer() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String chkHasReplacer = pref.getString("hasReplacer", "NONE");
		int version = Integer.parseInt(pref.getString("hasReplacerVersion", "0"));
		// Three cases: "ALL" gives true, "VERSION" defers to the boolean preference "replacer"
		// (false if absent), and any other value, including the default "NONE", gives false.
		return chkHasReplacer.equals("ALL") ? true :
               chkHasReplacer.equals("VERSION") ? pref.getBoolean("replacer", false) :
                   false;
    }

    /**
     * 温度表示を行うか
     * @return
     */
    @Override
    public Boolean showTemperature() {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasWaterTemp = pref.getString("hasWaterTemperature", "NONE");
		Integer version = Integer.valueOf(Integer.parseInt(pref.getString("hasTemperatureVersion", "0")));
    	// The conditional binds as (model set and version 0) ? true : (version > 0 ? stored
    	// "temperature" : false). Example: a loaded model with no "hasTemperatureVersion" gives
    	// version 0 and true; version 2 returns the stored "temperature" boolean whether or not a
    	// model is set; no model with version 0, or any negative version, gives false.
    	return this.getModel() != null && version == 0 ? true :
               version > 0 ? pref.getBoolean("temperature", false) : false;
    }

    /**
     * 使用する温度の種類を返す（0: なし）
     * @return
     */
    @Override
    public int whichTemperature() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String hasWaterTemp = pref.getString("hasWaterTemperature", "NONE");
		int version = Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
		// Returns 0 when the version is nonzero and either negative or paired with a false
		// "temperature" preference; version 0 skips that check and, unlike showTemperature,
		// getModel is not consulted. Otherwise "hasWaterTemperature" picks the code:
		// waterTemperature 1, oilTemperature 2, engineTemperature 3, directWaterTemperature 4,
		// directOilTemperature 5, directEngineTemperature 6, and anything else, including the
		// default "NONE", 0. Example: version 1, "temperature" true and "oilTemperature" give 2.
		return version != 0 && (version <= 0 || !pref.getBoolean("temperature", false)) ? 0 :
                   (hasWaterTemp.equals("oilTemperature") ? 2 :
                    hasWaterTemp.equals("waterTemperature") ? 1 :
                    hasWaterTemp.equals("engineTemperature") ? 3 :
                    hasWaterTemp.equals("directOilTemperature") ? 5 :
                    hasWaterTemp.equals("directWaterTemperature") ? 4 :
                    hasWaterTemp.equals("directEngineTemperature") ? 6 :
                    0);
    }
    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on each call from the application context and one fixed
        // name, whichever model setModel loaded.
        return new TemperatureConstant(this.getApplicationContext(), "temperature-nmax");
    }

    /**
     * インジェクション値の上限、下限
     * @return
     */
    @Override
    public int getMaxInjectionSub() {
        // Defaults 2500 and -7500 apply when the model data lacks these keys; the ForColor pair
        // below uses separate keys with the same defaults, so a model can give the two ranges
        // different values.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMax", "2500"));
    }
    @Override
    public int getMinInjectionSub() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMin", "-7500"));
    }
    @Override
    public int getMaxInjectionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMaxForColor", "2500"));
    }
    @Override
    public int getMinInjectionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMinForColor", "-7500"));
    }

    /**
     * 進角値可変範囲の上下限
     * @return
     */
    @Override
    public int getMaxIgnitionSub() {
        // Ignition sub range defaults to -200..200, and its ForColor pair to the same bounds.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMax", "200"));
    }
    @Override
    public int getMinIgnitionSub() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMin", "-200"));
    }
    @Override
    public int getMaxIgnitionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMaxForColor", "200"));
    }
    @Override
    public int getMinIgnitionSubForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionSubMinForColor", "-200"));
    }

    /**
     * 進角全体設定の上下限
     * @return
     */
    @Override
    public int getMaxIgnitionFull() {
        // Full ignition range defaults to 0..700, while its ForColor pair below defaults to
        // -200..200, so the colour range is not derived from the setting range.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMax", "700"));
    }
    @Override
    public int getMinIgnitionFull() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMin", "0"));
    }

    @Override
    public int getMaxIgnitionFullForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMaxForColor", "200"));
    }
    @Override
    public int getMinIgnitionFullForColor() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullMinForColor", "-200"));
    }


    /**
     * 包絡線調整値の上下限
     * @return
     */
    @Override
    public int getMaxDwellAdjust() {
        // Dwell adjust defaults to -100..100; the dwell setting range below defaults to 0..200.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellSubMax", "100"));
    }
    @Override
    public int getMinDwellAdjust() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellSubMin", "-100"));
    }

    @Override
    public int getMaxDwellSetting() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullMax", "200"));
    }
    @Override
    public int getMinDwellSetting() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullMin", "0"));
    }

    @Override
    public String getDwellInit() {
        // Default is 32 comma-separated zeros; the string is returned unparsed.
        return PreferenceManager.getDefaultSharedPreferences(this).getString("dwellFullInit", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0");
    }

    /**
     * VVAが使用可能か
     * @return
     */
    @Override
    public Boolean showVVA() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasVVA", "NO").equals("YES");
    }

    @Override
    public int getMinVVA() {
        // Default VVA switch bounds are 5000 and 8000; the fixed 6000 from getInitVVA lies between
        // them.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("minVVASwitch", "5000"));
    }

    @Override
    public int getMaxVVA() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("maxVVASwitch", "8000"));
    }

    @Override
    public int getRPMWarning() {
        // Default 0 when the model data has no "RPMWarning".
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("RPMWarning", "0"));
    }


    @Override
    public boolean isTrial() {
        // Constant false, independent of getModelName returning "FREE TRIAL" when no model is
        // loaded.
        return false;
    }

    /**
     * ループバックが存在するか？
     * @return
     */
    @Override
    public Boolean showLoopback() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasLoopback", "NO").equals("YES");
    }

    /**
     * インジェクションレートを表示するか
     * @return
     */
    @Override
    public Boolean showInjectionRate() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasInjectionRate", "NO").equals("YES");
    }

    /**
     * リプレーサでアイドリング同調があるか
     * @return
     */
    @Override
    public Boolean showReplacerSync() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSync", "NO").equals("YES");
    }

  @Override
  public int maxEngineRPM() { return 16000; }

    /**
     * IgnitionFullの初期値
     */
    @Override
    public int getIgnitionFullInit() {
        // Default 0 when "ignitionFullInit" is absent.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("ignitionFullInit", "0"));
    }


    /**
     * レブリミットの上下限
     * @return
     */
    @Override
    public int getMinRevLimit() {
        // Rev limit defaults to 5000..16000.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("revLimitMin", "5000"));
    }
    @Override
    public int getMaxRevLimit() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("revLimitMax", "16000"));
    }

    /**
     * pitin_limitの上下限
     * @return
     */
    @Override
    public int getMinPitInLimit() {
        // Pit-in limit bounds default to 4000..9000 and are returned whether or not showPitInLimit
        // is true.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pitInLimitMin", "4000"));
    }
    @Override
    public int getMaxPitInLimit() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("pitInLimitMax", "9000"));
    }

    /**
     * cooling_fanの上下限
     * @return
     */
    @Override
    public Boolean showCoolingFanTemp() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("hasCoolingFanTemp", "NO").equals("YES");
    }

    @Override
    public int getMinCoolingFanTemp() {
        // Cooling fan defaults: minimum 600, standard 1000, maximum 1200.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("coolingFanTempMin", "600"));
    }

    @Override
    public int getInitCoolingFanTemp() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("coolingFanTempStandard", "1000"));
    }
    @Override
    public int getMaxCoolingFanTemp() {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("coolingFanTempMax", "1200"));
    }

    @Override
    public int getNoRevLimitHis() {
        // Fixed 10, not taken from model data.
        return 10;
    }
    @Override
    public int getSubFullSWHis() {
        // Fixed 100, not taken from model data.
        return 100;
    }

    /**
     * サブ/フル切り替えのエンジン回転数
     * @param parentModel
     * @return
     */
    @Override
    public int getSubFullSWRpm(String parentModel) {
      // parentModel is ignored; the result is always 8500.
      return 8500;
    }


    /**
     * モデルリストを配列として取得する
     * @return
     */
    @Override
    public modelList[] listModel() {
        List<modelList> ret = ZipUtil.fileList(this);
        // The array is one longer than the ZipUtil list, leaving index 0 for a free-trial entry
        // whose model is null and shifting each file entry up by one. Example: 3 files give length
        // 4 with files at indexes 1 to 3, and an empty list gives only the free-trial entry.
        modelList[] retStr = new modelList[ret.size() + 1];
        modelList cnv = new modelList(null, this.getString(R.string.model_select_free_trial), null, null, null);
        retStr[0] = cnv;
        for(int i = 0; i < ret.size(); i++) {
            retStr[i + 1] = ret.get(i);
        }
        return retStr;
    }

    /**
     * モデル情報をセットする
     * @param model
     */
    @Override
    public void setModel(String model) {
        // This list decides both which keys are cleared and which are copied from model data; a
        // key read by a getter but missing here is never set by setModel.
        String[] prefKey = {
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
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        // Removing and committing before the lookup ensures no value from the previously loaded
        // model survives into the new one.
        for (String key : prefKey) {
            editor.remove(key);
        }
        editor.commit();
        boolean changed = false;

        // リストを取得。
        if (model != null) {
            // Index 0 is the free-trial entry with a null model, so the null check below skips it.
            modelList[] model_file_list = this.listModel();
            for (int i = 0; i < model_file_list.length; i++) {
                if (model_file_list[i].model != null && model_file_list[i].model.equals(model)) {
                    Map<String, String>xmlList = ZipUtil.getModelData(model_file_list[i].filename);

                    // A null map leaves changed false and the loop goes on, so a later entry with
                    // the same model id can still match.
                    if (xmlList != null) {
                        for (String key : prefKey) {
                            // Keys absent from the model data stay removed, so their getters fall
                            // back to their defaults.
                            if (xmlList.containsKey(key)) {
                                editor.putString(key, xmlList.get(key));
                            }
                        }
                        // The first entry with data wins; break stops the search there.
                        editor.commit();
                        changed = true;
                        break;
                    }
                }
            }
        }

        // When model is null or no entry produced data, every listed key ends up absent, giving
        // the free-trial defaults.
        if (!changed) {
            for (String key : prefKey) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    /**
     * 購入用アプリリストを取得
     * @return
     */
    @Override
    public PurchaseList[] listPurchase()  {
        // Seven fixed entries of maker, display name and code; the array length must equal the
        // number of slots filled or the remainder stay null.
        PurchaseList[] list = new PurchaseList[7];
        list[0] = new PurchaseList("YAMAHA", "CYGNUS-X FI", "fbd210");
        list[1] = new PurchaseList("YAMAHA", "4-CYGNUS-X", "fbd211");
        list[2] = new PurchaseList("YAMAHA", "MAJESTY-S SG28J / SMAX", "fbd250");
        list[3] = new PurchaseList("YAMAHA", "NMAX125 SE86J", "fbd260");
        list[4] = new PurchaseList("HONDA", "GROM JC61 / MSX125", "fbd330");
        list[5] = new PurchaseList("HONDA", "FI-MONKEY AB27", "fbd340");
        list[6] = new PurchaseList("KAWASAKI", "Z125 PRO", "fbd510");
        return list;
    }

    /**
     * マニュアルのURL（日本語ロケールのときのみ）
     * @return
     */
    @Override
    public String getManualUri() {
        Locale l = Locale.getDefault();
        // Locale.equals compares language, country and variant, so only exactly ja_JP or bare ja
        // pass; ja with any other country returns null.
        if (!(l.equals(Locale.JAPAN) || l.equals(Locale.JAPANESE))) {
            return null;
        }
        return "http://www.vendor.example/apps/android/fireplus-typev_pro/";
    }

    /**
     * ヘルプリストを取得す
     * @return
     */
    @Override
    public HelpList[] listHelp()  {
        // Twelve fixed entries pairing a screen key with a help page file name; the array length
        // must match the slots filled.
        HelpList[] list = new HelpList[12];
        list[0] = new HelpList("InjectionSubActivity", "8_2.html");
        list[1] = new HelpList("IgnitionFullActivity", "8_3.html");
        list[2] = new HelpList("MeterActivity", "8_4.html");
        list[3] = new HelpList("PumpSettingActivity", "8_7.html");
        list[4] = new HelpList("LimiterSettingActivity", "8_5.html");
        list[5] = new HelpList("TpsSettingActivity", "8_6.html");
        list[6] = new HelpList("ListSelectActivity", "8_8.html");
        list[7] = new HelpList("ModeChangeActivity", "8_9.html");
        list[8] = new HelpList("OsslicensesActivity", "8_10.html");
        list[9] = new HelpList("DwellActivityIGNITION", "8_3_3.html");
        list[10] = new HelpList("GraphActivityADJUST", "8_2_2.html");
        list[11] = new HelpList("GraphActivityIGNITION", "8_3_2.html");
        return list;
    }

    /**
     * VVAの初期値
     * @return
     */
    @Override
    public int getInitVVA() {
        // Fixed 6000, not read from preferences.
        return 6000;
    }
}
