/*
 * Supplies the basic edition's per-model settings. It reads values from the default
 * SharedPreferences and falls back to built-in defaults when a key is absent. setModel is the only
 * method here that writes those preferences: it clears a fixed key set and refills it from the
 * data of the model chosen through listModel, so every getter reflects the model loaded last.
 * Numeric settings are stored as strings and parsed with Integer.parseInt on each call, so a
 * stored value that is not a decimal integer throws NumberFormatException from its getter. The
 * remaining methods return fixed constants or fixed tables.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class EnigmaBasicApplication extends BaseApplication {

  // enigma model 取得
  @Override
  public String getModel() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Null until setModel has stored a model; showTemperature takes a non-null result to mean a
    // model is selected.
    return preferences.getString("enigma_model", null);
  }

  // enigma model 名称
  @Override
  public String getModelName() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // The "FREE TRIAL" fallback is what callers see after setModel has cleared the keys without
    // loading a model.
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
    // Holds a single empty string, consistent with isMultiModel always returning false.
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
    // Falls back to 299 when the loaded model data supplies no connectMaxVersion.
    return Integer.parseInt(preferences.getString(
        "connectMaxVersion", "299"));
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
    // Only the exact string "YES" enables the feature; "yes", the "NO" fallback or any other value
    // gives false.
    return preferences.getString("hasPitInLimit",
        "NO").equals("YES");
  }

  // TPS Lowの初期値
  @Override
  public int getTPS_LowDefault() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Together with the other TPS getters, the fallbacks form a low band of 0 to 1023 defaulting
    // to 0 and a high band of 2048 to 4095 defaulting to 2048.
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

  // 温度センサーのバージョン
  @Override
  public int getHasTemperatureVersion() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // Falls back to 200 when the key is absent, whereas showTemperature and whichTemperature read
    // the same key with a fallback of 0, so with no model loaded this getter reports 200 while
    // those methods treat the version as 0.
    return Integer.parseInt(preferences.getString(
        "hasTemperatureVersion", "200"));
  }

  // リプレイサーがあるか
  @Override
  public Boolean showReplacer() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    String replacerType = preferences.getString("hasReplacer", "NONE");
    Integer hasVersion = Integer.parseInt(preferences.getString(
        "hasReplacerVersion", "0"));
    // "ALL" shows the replacer unconditionally. "VERSION" defers to the boolean "replacer"
    // preference, which is not in setModel's key list and so survives a model change. Any other
    // value, including the "NONE" fallback, hides it.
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
    // A loaded model whose version is 0 or absent always shows the temperature; for example, any
    // enigma_model with no hasTemperatureVersion returns true whatever the "temperature" switch
    // holds.
    if (getModel() != null && temperatureVersion == 0) {
      return true;
    }
    // A positive version also needs the user's "temperature" switch to be true; a negative version
    // falls through to false.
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
    // For a nonzero version the "temperature" switch must be on, or 0 is returned before the type
    // is examined; with version 0 the type is mapped directly, without checking that a model is
    // loaded.
    if (temperatureVersion != 0) {
      if (temperatureVersion <= 0 || !preferences.getBoolean("temperature", false)) {
        return 0;
      }
    }
    // Maps sensor types to codes: water 1, oil 2 and engine 3, with the "direct" water, oil and
    // engine types giving 4, 5 and 6. For example, "directOilTemperature" with version 0 returns
    // 5; unknown types and the "NONE" fallback return 0.
    if (temperatureType.equals("oilTemperature")) {
      return 2;
    }
    if (temperatureType.equals("waterTemperature")) {
      return 1;
    }
    if (temperatureType.equals("engineTemperature")) {
      return 3;
    }
    if (temperatureType.equals("directOilTemperature")) {
      return 5;
    }
    if (temperatureType.equals("directWaterTemperature")) {
      return 4;
    }
    if (temperatureType.equals("directEngineTemperature")) {
      return 6;
    }
    return 0;
  }

  // 温度センサーの定数
  @Override
  public TemperatureConstant getTemperatureConstant() {
    // A new instance is built on every call from the application context and the
    // "temperature-nmax" name.
    return new TemperatureConstant(getApplicationContext(),
        "temperature-nmax");
  }

  // サブインジェクション最大
  @Override
  public int getMaxInjectionSub() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // The sub-injection bounds default to plus or minus 2500, for both the normal and the colour
    // getters, when the model data omits them.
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
    // The switch range defaults to 5000 to 8000; getInitVVA's fixed 6000 lies inside this default
    // range but is not compared with a model-supplied range.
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
    // 0 when the model data supplies no RPMWarning.
    return Integer.parseInt(preferences.getString(
        "RPMWarning", "0"));
  }

  // Loopback があるか
  @Override
  public Boolean showLoopback() {
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // As with the other flags, only the exact string "YES" gives true.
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
    // The model argument is not used, so every model gets 8500.
    return 8500;
  }

  // モデルリスト
  @Override
  public modelList[] listModel() {
    // Index 0 is a synthetic free-trial entry with a null model, and the entries from
    // ZipUtil.fileList follow, shifted by one; for example, two files give an array of length 3
    // with the files at 1 and 2.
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
    // These are the only keys setModel clears and the only keys it copies from model data, so a
    // new model-supplied preference must be added here to be loaded and reset.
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
    // Clearing and committing before loading means that keys the new model's data omits fall back
    // to the getters' defaults rather than keeping the previous model's values.
    for (int i = 0; i < delete_key.length; i++) {
      edit.remove(delete_key[i]);
    }
    edit.commit();

    // A null model, or a name that matches no listed entry, leaves the keys cleared, which is the
    // free-trial state.
    if (model != null) {
      for (modelList list : listModel()) {
        // Skips the free-trial entry at index 0, whose model is null.
        if (list.model == null) {
          continue;
        }
        if (list.model.equals(model)) {
          // Only keys present in delete_key are copied from the map, and any others are ignored.
          // For example, data holding just enigma_model and hasVVA="YES" makes showVVA true, while
          // getMaxVVA falls back to 8000.
          Map<String, String> data = ZipUtil.getModelData(list.filename);
          if (data != null) {
            for (int i = 0; i < delete_key.length; i++) {
              String s = delete_key[i];
              if (data.containsKey(s)) {
                edit.putString(s, data.get(s));
              }
            }
            // Stops at the first matching entry whose data loads; if getModelData returns null,
            // the loop goes on to later entries.
            edit.commit();
            return;
          }
        }
      }
    }
    // Reached only when nothing was loaded; it removes the same keys again before committing.
    for (int i = 0; i < delete_key.length; i++) {
      edit.remove(delete_key[i]);
    }
    edit.commit();
  }

  // 頒布リスト
  @Override
  public PurchaseList[] listPurchase() {
    // Each entry pairs a maker label, a model label and a short code; the table is fixed and does
    // not depend on preferences.
    return new PurchaseList[] {
        new PurchaseList("YAMAHA", "CYGNUS-X FI", "ebd210"),
        new PurchaseList("YAMAHA", "JOGZR SA39J", "ebd230"),
        new PurchaseList("YAMAHA", "MAJESTY-S SG28J", "ebd250"),
        new PurchaseList("YAMAHA", "NMAX125 SE86J", "ebd260"),
        new PurchaseList("YAMAHA", "TRICITY125 SE82J", "ebd270"),
        new PurchaseList("HONDA", "GYRO JBH-TD02/TA03", "ebd302"),
        new PurchaseList("HONDA", "PCX125 JF28", "ebd310"),
        new PurchaseList("HONDA", "PCX125 JF56", "ebd312"),
        new PurchaseList("HONDA", "LEAD125 JF45", "ebd320"),
        new PurchaseList("HONDA", "GROM JC61", "ebd330"),
        new PurchaseList("HONDA", "FI-MONKEY AB27", "ebd340"),
        new PurchaseList("HONDA", "ZOOMER-X", "ebd345"),
        new PurchaseList("HONDA", "PCX150 KF12", "ebd350"),
        new PurchaseList("HONDA", "PCX150 KF18", "ebd352"),
        new PurchaseList("HONDA", "SUPERCUB AA01/AA04", "ebd360"),
        new PurchaseList("HONDA", "APE50", "ebd365"),
        new PurchaseList("SUZUKI", "ADDRESS V125 K9/L0/L3", "ebd410"),
        new PurchaseList("KAWASAKI", "Z125 PRO", "ebd510"),
    };
  }

  // 説明書のURI
  @Override
  public String getManualUri() {
    Locale locale = Locale.getDefault();
    // Matches only a default locale exactly equal to Japanese-Japan or plain Japanese. Any other
    // locale, such as English-US or Japanese with a variant, gets null, so callers must cope with
    // having no manual link.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      return "http://www.vendor.example/apps/android/enigma-basic/";
    } else {
      return null;
    }
  }

  // ヘルプURI
  @Override
  public HelpList[] listHelp() {
    // Maps an activity's simple class name to the help page file shown for that screen.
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
