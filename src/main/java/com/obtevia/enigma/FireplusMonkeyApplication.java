/*
 * Fixed configuration for the single model id "HF03": every override returns a literal and none
 * reads preferences or model data. It shares the injection, ignition and dwell ranges, the TPS
 * windows and the temperature constants name with the class for model "HF01". It differs from that
 * class by hiding the pit-in limit, turning on idle sync through showReplacerSync, and using TPS
 * defaults of 409 and 3653. The supported data version is capped at 210, and temperature display
 * uses type 2.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

public class FireplusMonkeyApplication extends BaseApplication {

    @Override
    public String[] getModels() {
        // Only "HF03" is listed as a supported model.
        String[] models = { "HF03" };
        return models;
    }


    /**
     * トライアル版かどうか。
     * @return
     */
    @Override
    public boolean isTrial() {
        return false;
    }

    /**
     * アプリが対応可能な最大バージョンを取得する。
     * @return
     */
    @Override
    public int getMaxAvailabelVersion() {
        return 210;
    }

    /**
     * エンジンの最大回転数を返す。
     * @return
     */
    @Override
    public int maxEngineRPM() {
        return 16000;
    }

    /**
     * データの現行バージョンを返す。
     * @return
     */
    @Override
    public String getDataVersion() {
        return "2.0";
    }

    /**
     * データのモデル名を取得
     * @return
     */
    @Override
    public String getDataModelName() {
        // A fixed data model name, independent of the model id returned by getModels.
        return "MONKEY";
    }


    /**
     * ピットインリミットは表示しない。
     * @return
     */
    @Override
    public Boolean showPitInLimit() {
        // Always false, so the pit-in limit setting is hidden for this model.
        return false;
    }

    /**
     *
     * リプレーサInfoを有効化する。
     * @return
     */
    @Override
    public Boolean showReplacer() {
        return true;
    }

    /**
     * アイドル同調処理を行う。
     * @return
     */
    @Override
    public Boolean showReplacerSync() {
        // Always true; the class for model "HF01" does not override this and keeps the
        // BaseApplication result.
        return true;
    }

    /**
     *
     * 温度表示を有効化する。
     * @return
     */
    @Override
    public Boolean showTemperature() {
        return true;
    }

    /**
     * 使用する温度の種類を返す。
     * @return
     */
    @Override
    public int whichTemperature() {
        // 2 is the same code FireplusBasicApplication.whichTemperature returns for
        // "oilTemperature".
        return 2;
    }

    /**
     * アプリで使用する温度計算式クラスを設定する。
     * @return
     */
    @Override
    public TemperatureConstant getTemperatureConstant() {
        // Builds a new TemperatureConstant on every call, with the same constants name as the
        // class for model "HF01".
        return new TemperatureConstant(this.getApplicationContext(), "temperature-pcx");
    }

    /**
     * 燃料インジェクションの可変範囲上限を返す。
     * @return
     */
    @Override
    public int getMaxInjectionSub() {
        return 2500;
    }

    /**
     * 燃料インジェクションの可変範囲下限を返す。
     * @return
     */
    @Override
    public int getMinInjectionSub() {
        return -7500;
    }


    /**
     * 点火進角可変範囲上限を返す。
     * @return
     */
    @Override
    public int getMaxIgnitionSub() {
        return 200;
    }

    /**
     * 点火進角可変範囲下限を返す。
     * @return
     */
    @Override
    public int getMinIgnitionSub() {
        return -200;
    }

    /**
     * 点火進角範囲上限を返す。
     * @return
     */
    @Override
    public int getMaxIgnitionFull() {
        // Full ignition range 0..700, matching the other 125-class configurations except model
        // "YF00".
        return 700;
    }

    /**
     * 点火進角範囲下限を返す。
     * @return
     */
    @Override
    public int getMinIgnitionFull() {
        return 0;
    }

    /**
     * 点火包絡線調整範囲上限を返す。
     * @return
     */
    @Override
    public int getMaxDwellAdjust() {
        return 100;
    }

    /**
     * 点火包絡線調整範囲下限を返す。
     * @return
     */
    @Override
    public int getMinDwellAdjust() {
        return -100;
    }

    /**
     * 点火包絡線設定範囲上限を返す。
     * @return
     */
    @Override
    public int getMaxDwellSetting() {
        // Dwell setting range 0..200 with adjust -100..100.
        return 200;
    }

    /**
     * 点火包絡線設定範囲下限を返す。
     * @return
     */
    @Override
    public int getMinDwellSetting() {
        return 0;
    }


    /**
     * TPSの初期値を取得する
     * @return
     */
    @Override
    public int getTPS_LowDefault() {
          // Low default 409 lies inside the allowed 0..1535, and high default 3653 inside
          // 2560..4000.
          return 409;
    }
    @Override
    public int getTPS_HiDefault() {
        return 3653;
    }

    /**
     * TPS初期値の許容範囲下限
     * @return
     */
    @Override
    public int getTPS_LowUnder() {
          // The low window starts at 0, so any non-negative low reading up to 1535 is accepted.
          return 0;
    }

    @Override
    public int getTPS_HiUnder() {
          return 2560;
    }

    /**
     * TPS初期値の許容範囲上限
     * @return
     */
    @Override
    public int getTPS_LowUpper() {
          // The low and high windows do not overlap, since 1535 is below 2560.
          return 1535;
    }
    @Override
    public int getTPS_HiUpper() {
        return 4000;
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
     * サブ/フル切り替えのエンジン回転数
     * @param parentModel
     * @return
     */
    @Override
    public int getSubFullSWRpm(String parentModel) {
          // parentModel is ignored; the switch point is always 8500.
          return 8500;
    }
}
