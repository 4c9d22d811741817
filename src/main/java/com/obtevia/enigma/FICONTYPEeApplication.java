/*
 * Exposes model-specific settings through BaseApplication overrides, reading most of them from the
 * default SharedPreferences with built-in fallbacks for absent keys. setModel fills those
 * preferences: it wipes a fixed key list, locates the chosen model among the packaged files that
 * ZipUtil lists, extracts that file's template data, and copies the model's values into the same
 * keys. This variant also reports that it has a template and gives FICON as its application name.
 * Fixed constants cover the limits that no model file sets.
 */
package com.obtevia.enigma;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.Map;

public class FICONTYPEeApplication extends BaseApplication {

	@Override
	public String getModel() {
		// Null until a model is applied. showTemperature relies on this to tell a selected model
		// from the free trial.
		return PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this).getString("enigma_model", null);
	}

	@Override
	public String getModelName() {
		return PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this).getString("model_name", "FREE TRIAL");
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
		return PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this).getString("enigma_type", null);
	}

	@Override
	public int getMaxAvailabelVersion() {
		// Values are stored as strings, so they are parsed on each read. A non-numeric value
		// throws NumberFormatException, and an absent key yields 310.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this).getString("connectMaxVersion", "310"));
	}

	@Override
	public String getDataVersion() {
		return "1.0";
	}

	@Override
	public Boolean hasTemplate() {
		// Always true here, and setModel extracts template data whenever a model is applied.
		return true;
	}

	@Override
	public String getApplicationName() {
		return "FICON";
	}

	@Override
	public Boolean showPitInLimit() {
		// Only the exact string YES counts as enabled. An absent key (default NO) or any other
		// text gives false, and the other has... flags below work the same way.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("hasPitInLimit", "NO").equals("YES");
	}

	/**
	 * With no model data the TPS low window is 0 to 1023 and the high window is 2048 to 4092, with
	 * defaults of 0 and 2048.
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
		// ALL always shows the replacer, and VERSION leaves it to the user's boolean replacer
		// preference (false until set). Anything else, including the default NONE, hides it.
		if (type.equals("ALL")) {
			return true;
		} else if (type.equals("VERSION")) {
			return sp.getBoolean("replacer", false);
		}
		return false;
	}

	@Override
	public Boolean showTemperature() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this);
		String modelName = getModel();
		String type = sp.getString("hasWaterTemperature", "NONE");
		Integer version = Integer.valueOf(Integer.parseInt(sp.getString("hasTemperatureVersion", "0")));
		// Version 0 needs only a selected model. A positive version needs the temperature switch
		// on. Example: version 1 with the switch unset gives false, and so does a negative
		// version.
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
		// Opens the same gate as showTemperature but without the model check, then maps the sensor
		// kind to a code: water 1, oil 2, engine 3, and the direct variants 4, 5, 6 in that order.
		// Example: version 0 with engineTemperature gives 3. An unknown kind gives 0.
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
		return new TemperatureConstant(getApplicationContext(), "temperature-nmax");
	}

	@Override
	public int getMaxInjectionSub() {
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("injectionSubMax", "2500"));
	}

	@Override
	public int getMinInjectionSub() {
		// With no model data the injection sub-range runs from -2500 to 2500, for both the limits
		// and the colour scale.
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
		ArrayList<modelList> fileList = ZipUtil.fileList(FICONTYPEeApplication.this);
		// The extra slot at index 0 holds the free-trial entry with a null model, so n model files
		// give n + 1 entries.
		modelList[] modelList = new modelList[fileList.size() + 1];
		modelList[0] = new modelList(null, getString(R.string.model_select_free_trial), null, null, null);
		for (int i = 0; i < fileList.size(); i++) {
			modelList[i + 1] = fileList.get(i);
		}
		return modelList;
	}

	@Override
	public void setModel(String model) {
		// Keys a model may set. The same list is used to clear old values and to copy new ones, so
		// an unlisted key is never imported.
		String keyList[] = {"enigma_model", "model_name",
				"enigma_type", "maker_name", "connectMinVersion", "connectMaxVersion", "hasPitInLimit", "hasTemperatureVersion", "hasWaterTemperature", "hasReplacer", "hasReplacerVersion", "idleSync", "hasLoopback", "hasInjectionRate", "hasVVA",
				"maxVVASwitch", "minVVASwitch", "RPMWarning", "injectionSubMax", "injectionSubMin", "injectionSubMaxForColor", "injectionSubMinForColor", "tps_low_default", "tps_hi_default", "tps_low_under", "tps_low_upper", "tps_hi_under", "tps_hi_upper",
				"resistanceWhenThermistor25", "thermistorB", "absoluteTempareture", "resistanceBetweenSourceAndThermistor", "vMaxAfterADConversion", "resistanceWhenEngineStop"
		};
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(FICONTYPEeApplication.this).edit();

		for (String key : keyList) {
			ed.remove(key);
		}
		// Clearing is committed first, so keys the new model lacks fall back to their getter
		// defaults rather than keeping the previous model's values.
		ed.commit();
		if (model != null) {
			modelList[] modelList = listModel();
			for (modelList item : modelList) {
				// Null-model entries such as the free trial are skipped. The first matching entry
				// with readable data wins.
				if (null == item.model) {
				} else if (item.model.equals(model)) {
					Map<String, String> values = ZipUtil.getModelData(item.filename);
					// Extraction runs before the null check, so it happens even when the key-value
					// data can't be read, and before any preference is written.
					ZipUtil.dataExtract(FICONTYPEeApplication.this, item.filename, "template", "");
					// With no readable data the loop continues to later entries, and if none
					// applies the method falls through with the keys still cleared.
					if (null == values) continue;
					for (String key : keyList) {
						if (values.containsKey(key)) {
							// Only keys present in the model data are copied, and all as strings.
							ed.putString(key, values.get(key));
						}
					}
					ed.commit();
					return;
				}
			}
		}
		// Reached for a null model or when no entry applied, leaving all listed keys absent.
		for (String key : keyList) {
			ed.remove(key);
		}
		ed.commit();
	}

	@Override
	public PurchaseList[] listPurchase() {
		return new PurchaseList[]{
				new PurchaseList("HONDA", "GROM JC61", "evt330"),
				new PurchaseList("HONDA", "GROM JC75", "evt335"),
				new PurchaseList("HONDA", "GROM JC92", "evt337"),
				new PurchaseList("HONDA", "CUB50 AA01", "evt360"),
				new PurchaseList("HONDA", "MONKEY125 JB02", "evt380"),
				new PurchaseList("HONDA", "CUB110 JA44/JA45", "evt375"),
				new PurchaseList("HONDA", "CUB C125 JA48", "evt377"),
				new PurchaseList("HONDA", "CT125 JA55", "evt379"),
				new PurchaseList("KAWASAKI", "Z125", "ebt510"),
		};
	}

	/**
	 * Constants independent of the selected model. getSubFullSWRpm returns 8500 whatever model is
	 * passed.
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
	public boolean isTrial() {
		return false;
	}

	@Override
	public int maxEngineRPM() {
		return 14000;
	}
}
