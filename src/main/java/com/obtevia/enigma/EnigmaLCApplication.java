/*
 * Supplies the LC edition's per-model settings, mostly by reading the default SharedPreferences
 * and falling back to fixed defaults for absent keys. setModel clears a fixed key set and fills it
 * from the data of the model picked out of listModel, and the getters then report that model's
 * values. Numeric values are kept as strings and parsed on each call, so a non-numeric stored
 * value makes its getter throw NumberFormatException. The LC-specific details are a
 * connectMaxVersion fallback of 300, a temperature type that recognises only oil and water, and a
 * single-entry purchase table.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Enigma LC で利用する各種定数を保持します
 */
public class EnigmaLCApplication extends BaseApplication {

  // enigma model 取得
  @Override
  public String getModel() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Null until a model has been loaded; showTemperature uses a non-null value to mean a model is
    // selected.
    return preferences.getString("enigma_model", null);
  }

  // enigma model 名称
  @Override
  public String getModelName() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // The "FREE TRIAL" fallback is shown whenever setModel has left the keys cleared.
    return preferences.getString("model_name",
        "FREE TRIAL");
  }

  // 複数 model モデルか
  @Override
  public Boolean isMultiModel() {
    return false;
  }

  // 複数 model の場合のモデルリスト
  @Override
  public String[] getModels() {
    // A single empty string, matching isMultiModel being false.
    return new String[]{""};
  }

  // enigma type 取得
  @Override
  public String getEnigmaType() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return preferences.getString("enigma_type", null);
  }

  // 接続を許可する最大バージョン
  @Override
  public int getMaxAvailabelVersion() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // 300 is used when the model data has no connectMaxVersion.
    return Integer.parseInt(preferences.getString(
        "connectMaxVersion", "300"));
  }

  // データの共通バージョン
  @Override
  public String getDataVersion() {
    return "1.0";
  }


  // スパークリミッタ
  @Override
  public Boolean showPitInLimit() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // True only for the exact string "YES"; the "NO" fallback and any other text give false.
    return preferences.getString("hasPitInLimit",
        "NO").equals("YES");
  }

  // TPS Lowの初期値
  @Override
  public int getTPS_LowDefault() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // The TPS fallbacks describe a low band of 0 to 1023 starting at 0 and a high band of 2048 to
    // 4095 starting at 2048.
    return Integer.parseInt(preferences.getString(
        "tps_low_default", "0"));
  }

  // TPS hi の初期値
  @Override
  public int getTPS_HiDefault() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "tps_hi_default", "2048"));
  }

  // TPS Lowの下限
  @Override
  public int getTPS_LowUnder() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "tps_low_under", "0"));
  }

  // TPS Lowの上限
  @Override
  public int getTPS_LowUpper() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "tps_low_upper", "1023"));
  }

  // TPS Hi の下限
  @Override
  public int getTPS_HiUnder() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "tps_hi_under", "2048"));
  }

  // TPS Hi の上限
  @Override
  public int getTPS_HiUpper() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "tps_hi_upper", "4095"));
  }

  // リプレイサーがあるか
  @Override
  public Boolean showReplacer() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    String replacerType = preferences.getString("hasReplacer", "NONE");
    Integer hasVersion = Integer.parseInt(preferences.getString(
        "hasReplacerVersion", "0"));
    // "ALL" always shows the replacer, and "VERSION" follows the boolean "replacer" preference,
    // which setModel never clears. Anything else, including the "NONE" fallback, gives false.
    if (replacerType.equals("ALL")) {
      return true;
    }
    if (replacerType.equals("VERSION")) {
      return preferences.getBoolean("replacer", false);
    }
    return false;
  }

  // 温度センサーがあるか
  @Override
  public Boolean showTemperature() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    String test = preferences.getString("hasWaterTemperature",
        "NONE");
    Integer temperatureVersion = Integer.parseInt(preferences.getString(
        "hasTemperatureVersion", "0"));
    // With a model loaded and the version absent or 0, the temperature is shown without consulting
    // the "temperature" switch.
    if (getModel() != null && temperatureVersion == 0) {
      return true;
    }
    // A positive version shows it only when the "temperature" switch is true; a negative version
    // ends at false.
    if (temperatureVersion > 0) {
      if (preferences.getBoolean("temperature", false)) {
        return true;
      }
    }
    return false;
  }

  // 温度センサーの種類
  @Override
  public int whichTemperature() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    String temperatureType = preferences.getString("hasWaterTemperature", "NONE");
    Integer temperatureVersion = Integer.parseInt(preferences.getString(
        "hasTemperatureVersion", "0"));
    // A nonzero version returns 0 unless the "temperature" switch is on; version 0 skips the check
    // and goes straight to the type mapping.
    if (temperatureVersion != 0) {
      if (temperatureVersion <= 0 || !preferences.getBoolean("temperature", false)) {
        return 0;
      }
    }
    // "oilTemperature" gives 2 and "waterTemperature" gives 1; for example, version 0 with
    // "waterTemperature" returns 1, and every other type, including "NONE", returns 0.
    if (temperatureType.equals("oilTemperature")) {
      return 2;
    }
    if (temperatureType.equals("waterTemperature")) {
      return 1;
    }
    return 0;
  }

  // 温度センサーの定数
  @Override
  public TemperatureConstant getTemperatureConstant() {
    // Constructs a fresh instance on each call from the application context and the
    // "temperature-nmax" name.
    return new TemperatureConstant(getApplicationContext(),
        "temperature-nmax");
  }

  // サブインジェクション最大
  @Override
  public int getMaxInjectionSub() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Both the normal and the colour sub-injection bounds fall back to plus or minus 2500.
    return Integer.parseInt(preferences.getString(
        "injectionSubMax", "2500"));
  }

  // サブインジェクション最小
  @Override
  public int getMinInjectionSub() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "injectionSubMin", "-2500"));
  }

  // カラー用サブインジェクション最大
  @Override
  public int getMaxInjectionSubForColor() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "injectionSubMaxForColor", "2500"));
  }

  // カラー用サブインジェクション最小
  @Override
  public int getMinInjectionSubForColor() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "injectionSubMinForColor", "-2500"));
  }

  // VVAがあるか
  @Override
  public Boolean showVVA() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return preferences.getString("hasVVA", "NO").equals(
        "YES");
  }

  // VVA の Min
  @Override
  public int getMinVVA() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // The VVA switch range falls back to 5000 to 8000; getInitVVA's fixed 6000 is inside that
    // default range.
    return Integer.parseInt(preferences.getString(
        "minVVASwitch", "5000"));
  }

  // VVA の Max
  @Override
  public int getMaxVVA() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return Integer.parseInt(preferences.getString(
        "maxVVASwitch", "8000"));
  }

  // VVA の初期値
  @Override
  public int getInitVVA() {
    return 6000;
  }

  // RPMワーニング
  @Override
  public int getRPMWarning() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Gives 0 when the model data has no RPMWarning.
    return Integer.parseInt(preferences.getString(
        "RPMWarning", "0"));
  }

  // Loopback があるか
  @Override
  public Boolean showLoopback() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Only the exact string "YES" counts as present.
    return preferences.getString("hasLoopback", "NO")
        .equals("YES");
  }

  // インジェクションレートがあるか
  @Override
  public Boolean showInjectionRate() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return preferences.getString("hasInjectionRate", "NO")
        .equals("YES");
  }

  // リプレイサーとのヒットタイミングあわせ
  @Override
  public Boolean showReplacerSync() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    return preferences.getString("idleSync", "NO").equals(
        "YES");
  }

  // Free trial
  @Override
  public boolean isTrial() {
    return false;
  }

  // 最大回転数
  @Override
  public int maxEngineRPM() {
    return 14000;
  }

  // リミッタ制御を行う際の未検知保持数
  @Override
  public int getNoRevLimitHis() {
    return 10;
  }

  // フルOFF時の状態保持数
  @Override
  public int getSubFullSWHis() {
    return 100;
  }

  // フルOFF時の際のRPM
  @Override
  public int getSubFullSWRpm(String model) {
    // Ignores its argument and returns 8500 for every model.
    return 8500;
  }

  // モデルリスト
  @Override
  public modelList[] listModel() {
    // Entry 0 is a free-trial placeholder with a null model, and the entries found by
    // ZipUtil.fileList follow at index i + 1, so three files give an array of four.
    ArrayList<modelList> model_list = ZipUtil.fileList(this);
    modelList[] list = new modelList[model_list.size() + 1];
    list[0] = new modelList(null, getString(R.string.model_select_free_trial),
        null, null, null);
    for (int i = 0; i < model_list.size(); i++) {
      list[i + 1] = model_list.get(i);
    }
    return list;
  }

  // モデル設定の読み込み
  @Override
  public void setModel(String model) {
    // This list bounds both the clearing and the copying in setModel, so a key read by a getter
    // but missing here is neither reset nor loaded.
    String[] delete_key = new String[] {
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
        "resistanceWhenEngineStop"
    };
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    SharedPreferences.Editor edit = preferences.edit();
    // Committing the removals first ensures that values the new model omits revert to the getters'
    // fallbacks.
    for (int i = 0; i < delete_key.length; i++) {
      edit.remove(delete_key[i]);
    }
    edit.commit();

    if (model != null) {
      for (modelList list : listModel()) {
        // The free-trial placeholder has no model and is never matched.
        if (list.model == null) {
          continue;
        }
        if (list.model.equals(model)) {
          // Copies only the listed keys found in the map; for example, a map with
          // hasLoopback="YES" turns showLoopback on and leaves every absent key at its default.
          Map<String, String> data = ZipUtil.getModelData(list.filename);
          if (data != null) {
            for (int i = 0; i < delete_key.length; i++) {
              String s = delete_key[i];
              if (data.containsKey(s)) {
                edit.putString(s, data.get(s));
              }
            }
            // Returns after the first match whose data is non-null; a null map lets the search
            // continue.
            edit.commit();
            return;
          }
        }
      }
    }
    // Runs only when no model data was applied, leaving the keys cleared.
    for (int i = 0; i < delete_key.length; i++) {
      edit.remove(delete_key[i]);
    }
    edit.commit();
  }

  // 頒布リスト
  @Override
  public PurchaseList[] listPurchase() {
    // A single fixed entry of maker label, model label and code.
    return new PurchaseList[] {
        new PurchaseList("HONDA", "CROSS CUB 110", "ebd370"),
    };
  }

  // 説明書のURI
  @Override
  public String getManualUri() {
    Locale locale = Locale.getDefault();
    // Only a default locale exactly equal to Japanese-Japan or plain Japanese gets a link; all
    // others get null.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return "http://www.vendor.example/apps/android/enigma-basic/";
    } else {
      return null;
    }
  }

  // ヘルプURI
  @Override
  public HelpList[] listHelp() {
    // Maps each activity's simple class name to its help page file.
    return new HelpList[] {
        new HelpList("SheetActivity", "8_1.html"),
        new HelpList("ChartActivity", "8_2.html"),
        new HelpList("MeterActivity", "8_3.html"),
        new HelpList("PumpSettingActivity", "8_6.html"),
        new HelpList("LimiterSettingActivity", "8_4.html"),
        new HelpList("TpsSettingActivity", "8_5.html"),
        new HelpList("ListSelectActivity", "8_7.html"),
        new HelpList("OsslicensesActivity", "8_8.html"),
    };
  }

}
