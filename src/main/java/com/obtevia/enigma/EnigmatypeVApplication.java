/*
 * Supplies the per-model settings behind this variant's BaseApplication overrides, reading most of
 * them from the default SharedPreferences. setModel writes those preferences: it clears a fixed
 * key list, finds the chosen model among the packaged files listed by ZipUtil.fileList, and copies
 * that model's values from ZipUtil.getModelData into the same keys. The preference-backed getters
 * therefore reflect the last model applied and fall back to built-in defaults for any key left
 * absent. The remaining overrides return fixed constants that no model data can change.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class EnigmatypeVApplication extends BaseApplication {

	@Override
	public String getModel() {
		// Null while no model is selected, including after setModel(null) has removed the key;
		// showTemperature uses this to tell a chosen model from the free trial.
		return PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this).getString("enigma_model", null);
	}

	@Override
	public String getModelName() {
		return PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this).getString("model_name", "FREE TRIAL");
	}

	@Override
	public Boolean isMultiModel() {
		return false;
	}

	@Override
	public String[] getModels() {
		return new String[]{""};
	}

	@Override
	public String getEnigmaType() {
		return PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this).getString("enigma_type", null);
	}

	@Override
	public int getMaxAvailabelVersion() {
		// Model values are stored as strings by setModel, so numbers are parsed on every read. A
		// non-numeric stored value makes parseInt throw NumberFormatException, and 310 is used
		// when the key is absent.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this).getString("connectMaxVersion", "310"));
	}
	
	@Override
	public String getDataVersion() {
		return "1.0";
	}

	@Override
	public Boolean showPitInLimit() {
		// Only the exact string YES enables the feature. Any other value, or an absent key
		// (default NO), gives false; the other has... flags below follow the same rule.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hasPitInLimit", "NO").equals("YES");
	}

	/**
	 * The four TPS bounds and two defaults describe a low and a high window. With no model data
	 * the low window is 0 to 1023 and the high window is 2048 to 4092, with defaults of 0 and
	 * 2048.
	 */
	@Override
	public int getTPS_LowDefault() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_default", "0"));
	}

	@Override
	public int getTPS_HiDefault() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_default", "2048"));
	}

	@Override
	public int getTPS_LowUnder() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_under", "0"));
	}

	@Override
	public int getTPS_LowUpper() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_low_upper", "1023"));
	}

	@Override
	public int getTPS_HiUnder() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_under", "2048"));
	}

	@Override
	public int getTPS_HiUpper() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("tps_hi_upper", "4092"));
	}

	@Override
	public Boolean showReplacer() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String type = sp.getString("hasReplacer", "NONE");
		int version = Integer.parseInt(sp.getString("hasReplacerVersion", "0"));
		// ALL always shows the replacer, and VERSION defers to the boolean preference replacer,
		// which is false until set. Any other value, including the default NONE, hides it.
		if (type.equals("ALL")) {
			return true;
		} else if (type.equals("VERSION")) {
			return sp.getBoolean("replacer", false);
		}
		return false;
	}
	
	@Override
	public Boolean showTemperature() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this);
		String modelName = getModel();
		String type = sp.getString("hasWaterTemperature", "NONE");
		Integer version = Integer.valueOf(Integer.parseInt(sp.getString("hasTemperatureVersion", "0")));
		// For version 0 a selected model alone is enough. For a version above 0 the temperature
		// switch decides. Example: no model and no data gives version 0 and a null model, so both
		// branches fail and the result is false.
		if ((null != modelName) && (0 == version)) {
			return true;
		} else if ((0 < version) && (sp.getBoolean("temperature", false))) {
			return true;
		}
		return false;
	}

	@Override
	public int whichTemperature() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String type = sp.getString("hasWaterTemperature", "NONE");
		int version = Integer.parseInt(sp.getString("hasTemperatureVersion", "0"));
		// Applies the same version gate as showTemperature but without the model check, then maps
		// the sensor kind to a code: water 1, oil 2, engine 3, and the direct variants 4, 5, 6 in
		// that order. Example: version 0 with directOilTemperature gives 5. An unknown kind or a
		// closed gate gives 0.
		if ((0 == version) || ((0 < version) && (sp.getBoolean("temperature", false)))) {
			if (type.equals("oilTemperature")) {
				return 2;
			} else if (type.equals("waterTemperature")) {
				return 1;
			} else if (type.equals("engineTemperature")) {
				return 3;
			} else if (type.equals("directOilTemperature")) {
				return 5;
			} else if (type.equals("directWaterTemperature")) {
				return 4;
			} else if (type.equals("directEngineTemperature")) {
				return 6;
			}
		}
		return 0;
	}

	@Override
	public TemperatureConstant getTemperatureConstant() {
		// A new TemperatureConstant is built from the application context on each call.
		return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
	}

	@Override
	public int getMaxInjectionSub() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMax", "2500"));
	}
	
	@Override
	public int getMinInjectionSub() {
		// With no model data the injection sub-range is symmetric, -2500 to 2500, both for the
		// limits and for the colour scale.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMin", "-2500"));
	}
	
	@Override
	public int getMaxInjectionSubForColor() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMaxForColor", "2500"));
	}
	
	@Override
	public int getMinInjectionSubForColor() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMinForColor", "-2500"));
	}

	@Override
	public Boolean showVVA() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hasVVA", "NO").equals("YES");
	}
	
	@Override
	public boolean isTrial() {
		return false;
	}
	
	@Override
	public int getMinVVA() {
		// With no model data the VVA switch range is 5000 to 8000.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("minVVASwitch", "5000"));
	}
	
	@Override
	public int getMaxVVA() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("maxVVASwitch", "8000"));
	}
	
	@Override
	public int getRPMWarning() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("RPMWarning", "0"));
	}
	
	@Override
	public Boolean showLoopback() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hasLoopback", "NO").equals("YES");
	}

	@Override
	public Boolean showInjectionRate() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hasInjectionRate", "NO").equals("YES");
	}
	
	@Override
	public Boolean showReplacerSync() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("idleSync", "NO").equals("YES");
	}


	@Override
	public modelList[] listModel() {
		// Index 0 is always the free-trial entry with a null model, so the array is one longer
		// than the file list. Example: three model files give four entries.
		ArrayList<modelList> fileList = ZipUtil.fileList(EnigmatypeVApplication.this);
		modelList[] modelList = new modelList[fileList.size() + 1];
		modelList[0] = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
		for (int i = 0; i < fileList.size(); i++) {
			modelList[i + 1] = fileList.get(i);
		}
		return modelList;
	}
	
	@Override
	public void setModel(String model) {
		// Every key a model may set. The same list drives both clearing and copying, so a key not
		// listed here is never imported from model data.
		String keyList[] = {"enigma_model", "model_name",
				"enigma_type", "maker_name", "connectMinVersion", "connectMaxVersion", "hasPitInLimit", "hasTemperatureVersion", "hasWaterTemperature", "hasReplacer", "hasReplacerVersion", "idleSync", "hasLoopback", "hasInjectionRate", "hasVVA",
				"maxVVASwitch", "minVVASwitch", "RPMWarning", "injectionSubMax", "injectionSubMin", "injectionSubMaxForColor", "injectionSubMinForColor", "tps_low_default", "tps_hi_default", "tps_low_under", "tps_low_upper", "tps_hi_under", "tps_hi_upper",
				"resistanceWhenThermistor25", "thermistorB", "absoluteTempareture", "resistanceBetweenSourceAndThermistor", "vMaxAfterADConversion", "resistanceWhenEngineStop"
		};

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(EnigmatypeVApplication.this).edit();

		for (String key : keyList) {
			ed.remove(key);
		}
		// Clearing is committed first, so any key the new model lacks reverts to its getter's
		// default instead of keeping the previous model's value.
		ed.commit();
		if (model != null) {
			modelList[] modelList = listModel();
			for (modelList item : modelList) {
				// Entries with a null model, such as the free-trial entry, are skipped. Only the
				// first entry whose data can be read and whose model matches is applied.
				if (null == item.model) {
				} else if (item.model.equals(model)) {
					Map<String, String> values = ZipUtil.getModelData(item.filename);
					// When the data can't be read, the search moves on to any later entry with the
					// same model. If none succeeds, the keys stay cleared.
					if (null == values) continue;
					for (String key : keyList) {
						if (values.containsKey(key)) {
							// Only keys present in the model data are written, and all are written
							// as strings, which is why the numeric getters parse them.
							ed.putString(key, values.get(key));
						}
					}
					ed.commit();
					return;
				}
			}
		}
		// Reached when model is null or no entry applied, leaving every listed key absent.
		for (String key : keyList) {
			ed.remove(key);
		}
		ed.commit();
	}

	@Override
	public PurchaseList[] listPurchase() {
		return new PurchaseList[]{
                new PurchaseList("HONDA", "GROM JC61", "evd330"),
                new PurchaseList("HONDA", "GROM JC75", "evd335"),
                new PurchaseList("HONDA", "GROM JC92", "evd337"),
                new PurchaseList("HONDA", "CUB110 JA44", "evd375"),
                new PurchaseList("HONDA", "CUB C125 JA48", "evd377"),
                new PurchaseList("HONDA", "CT125 JA55", "evd379"),
                new PurchaseList("HONDA", "MONKEY125 JB02", "evd380"),
                new PurchaseList("HONDA", "GYRO 2BH-TD02/2BH-TA03", "evd304"),
        };
	}

	@Override
	public String getManualUri() {
        // Both the full Japan locale and the bare Japanese language locale match. Every other
        // locale gets null.
        if ((Locale.getDefault().equals(Locale.JAPAN)) || (Locale.getDefault().equals(Locale.JAPANESE)))
        {
            return "http://www.maker.example/apps/android/enigma-typev/";
        }
        return null;
    }

	@Override
	public HelpList[] listHelp() {
		// Each entry pairs a screen's class name with a help page file name.
		return new HelpList[]{
				new HelpList("SheetActivity", "8_1.html"),
				new HelpList("ChartActivity", "8_2.html"),
				new HelpList("MeterActivity", "8_3.html"),
				new HelpList("PumpSettingActivity", "8_6.html"),
				new HelpList("LimiterSettingActivity", "8_4.html"),
				new HelpList("TpsSettingActivity", "8_5.html"),
				new HelpList("ListSelectActivity", "8_7.html"),
				new HelpList("OsslicensesActivity", "8_8.html")
		};
	}

	/**
	 * Fixed values that do not come from model data, so setModel never changes them.
	 * getSubFullSWRpm ignores its argument and returns 8500 for any model.
	 */
	@Override
	public int getInitVVA() {
		return 6000;
	}

	@Override
	public int getNoRevLimitHis() {
		return 10;
	}

	@Override
	public int getSubFullSWHis() {
		return 100;
	}

	@Override
	public int getSubFullSWRpm(String model) {
		return 8500;
	}

	@Override
	public int maxEngineRPM() {
		return 14000;
	}

}
