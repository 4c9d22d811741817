/*
 * Fixed configuration for the single model id "YF00": every override returns a literal, and none
 * reads preferences or model data, so values change only by editing this class. Compared with the
 * preference defaults in FireplusBasicApplication, it narrows full ignition to 0..650 and the
 * dwell setting to 0..100, caps the supported version at 210, and switches sub/full at 8000
 * instead of 8500. Replacer and temperature display are always on, with temperature type 2 read
 * through its own constants name.
 */
package com.obtevia.enigma;

import com.obtevia.enigma.entity.TemperatureConstant;

/**
 *
 * Fire plus CYGNUS向けアプリのアプリケーション定数クラス。
 *
 */
public class FireplusCygnus23Application extends BaseApplication {

    /**
     * 対応モデル
     */
    @Override
    public String[] getModels() {
        // Only "YF00" is listed as a supported model.
        String[] models = { "YF00" };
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
        // Data above version 210 is outside what this app accepts.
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
     * リプレーサを有効化する。
     * @return
     */
    @Override
    public Boolean showReplacer() {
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
        // Builds a new TemperatureConstant on every call from the application context and a name
        // fixed for this model.
        return new TemperatureConstant(this.getApplicationContext(), "temperature-cygnus");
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
        // 650, lower than the 700 used by the other fixed-model classes.
        return 650;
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
        // 100, half the 200 used by the other classes, while the adjust range stays -100..100.
        return 100;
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
          // Low default 568 lies inside the allowed 401..982, and high default 3292 inside
          // 3104..3849.
          return 568;
    }
    @Override
    public int getTPS_HiDefault() {
        return 3292;
    }
    /**
     * TPS初期値の許容範囲下限
     * @return
     */
    @Override
    public int getTPS_LowUnder() {
          return 401;
    }

    @Override
    public int getTPS_HiUnder() {
          return 3104;
    }

    /**
     * TPS初期値の許容範囲上限
     * @return
     */
    @Override
    public int getTPS_LowUpper() {
          return 982;
    }
    @Override
    public int getTPS_HiUpper() {
        return 3849;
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
          // parentModel is ignored; this model switches at 8000 rather than the 8500 used
          // elsewhere.
          return 8000;
    }
}
