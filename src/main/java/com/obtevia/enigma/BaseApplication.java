/*
 * Base of the per-model applications. It keeps the state every screen shares (the Bluetooth
 * connection and device, the socket number the device assigned, the paused and reading flags, the
 * device parameters, the previous screen and the sheet's scale, selection and step), and declares
 * the per-model limits and feature switches. Those that every model sets are abstract; the others
 * have defaults here that the single-model applications rely on. The model-list lookups
 * (getMakers, getModels(maker), modelToModelName) run over listModel().
 */
package com.obtevia.enigma;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.entity.modelList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class BaseApplication extends Application {

	/**
	 * State that outlives a screen. AbstractActivity's getters and setters read and write these.
	 */
	public String connectionSocketNo;
	public boolean paused;
	public BluetoothDevice device;
	public DeviceParameters deviceParameters;
	public Class prevActivity;
	public BluetoothConnection bluetoothConnection;
	public boolean readingStatus;

	/**
	 * The map sheets' zoom, selection and increment, kept while moving between the sheets.
	 */
	public float scaleFactorOfSheet = 1.0f;
	public Set<TableView.Selected> selectedSetOnSheet;
	public ApplicationStatus applicationStatus = new ApplicationStatus();

	public static class ApplicationStatus {
		public Integer incOrDecValue;
	}

	// set by every model
	public abstract String[] getModels();
	public abstract int getMaxAvailabelVersion();
	public abstract String getDataVersion();
	public abstract int getTPS_LowDefault();
	public abstract int getTPS_HiDefault();
	public abstract int getTPS_LowUnder();
	public abstract int getTPS_LowUpper();
	public abstract int getTPS_HiUnder();
	public abstract int getTPS_HiUpper();
	public abstract Boolean showReplacer();
	public abstract Boolean showTemperature();
	public abstract int whichTemperature();
	public abstract TemperatureConstant getTemperatureConstant();
	public abstract int getMaxInjectionSub();
	public abstract int getMinInjectionSub();
	public abstract boolean isTrial();
	public abstract int maxEngineRPM();
	public abstract int getNoRevLimitHis();
	public abstract int getSubFullSWHis();
	public abstract int getSubFullSWRpm(String model);

	/**
	 * A single-model application works on its one model code. Null means no model is chosen,
	 * which disables the model screens.
	 */
	public String getModel() {
		return getModels()[0];
	}

	public String getModelName() {
		return modelToModelName(getModel());
	}

	public Boolean isMultiModel() {
		return false;
	}

	public String getEnigmaType() {
		return null;
	}

	public String getDataModelName() {
		return getModelName();
	}

	public String getApplicationName() {
		return getString(R.string.app_name);
	}

	public Boolean hasTemplate() {
		return false;
	}

	/**
	 * The models that can be chosen; a single-model application has no model files.
	 */
	public modelList[] listModel() {
		return new modelList[0];
	}

	public void setModel(String model) {
	}

	public PurchaseList[] listPurchase() {
		return new PurchaseList[0];
	}

	/**
	 * Makers of the listed models, each once, in list order.
	 */
	public String[] getMakers() {
		List<String> makers = new ArrayList<>();
		for (modelList item : listModel()) {
			if (item.model != null && item.maker != null && !makers.contains(item.maker)) {
				makers.add(item.maker);
			}
		}
		return makers.toArray(new String[0]);
	}

	public String[] getModels(String maker) {
		List<String> models = new ArrayList<>();
		for (modelList item : listModel()) {
			if (item.model != null && maker.equals(item.maker)) {
				models.add(item.model);
			}
		}
		return models.toArray(new String[0]);
	}

	/**
	 * The display name of a model code, or the code itself when no listed model has it.
	 */
	public String modelToModelName(String model) {
		for (modelList item : listModel()) {
			if (item.model != null && item.model.equals(model)) {
				return item.modelName;
			}
		}
		return model;
	}

	/**
	 * Device versions (major * 100 + minor) from which the temperature and replacer features
	 * exist, as the chosen model's data gives them; 0 when it gives none.
	 */
	public int getHasTemperatureVersion() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(pref.getString("hasTemperatureVersion", "0"));
	}

	public int getHasReplacerVersion() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return Integer.parseInt(pref.getString("hasReplacerVersion", "0"));
	}

	public Boolean showPitInLimit() { return false; }
	public Boolean showLoopback() { return false; }
	public Boolean showInjectionRate() { return false; }
	public Boolean showReplacerSync() { return false; }
	public Boolean showVVA() { return false; }
	public Boolean showCoolingFanTemp() { return false; }

	public int getMaxInjectionSubForColor() { return getMaxInjectionSub(); }
	public int getMinInjectionSubForColor() { return getMinInjectionSub(); }

	public int getMaxIgnitionSub() { return 200; }
	public int getMinIgnitionSub() { return -200; }
	public int getMaxIgnitionSubForColor() { return getMaxIgnitionSub(); }
	public int getMinIgnitionSubForColor() { return getMinIgnitionSub(); }

	public int getMaxIgnitionFull() { return 700; }
	public int getMinIgnitionFull() { return 0; }
	public int getMaxIgnitionFullForColor() { return getMaxIgnitionFull(); }
	public int getMinIgnitionFullForColor() { return getMinIgnitionFull(); }
	public int getIgnitionFullInit() { return 0; }

	public int getMaxDwellAdjust() { return 100; }
	public int getMinDwellAdjust() { return -100; }
	public int getMaxDwellSetting() { return 200; }
	public int getMinDwellSetting() { return 0; }
	public String getDwellInit() {
		return "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
	}

	public int getMinVVA() { return 5000; }
	public int getInitVVA() { return 6000; }
	public int getMaxVVA() { return 8000; }

	public int getRPMWarning() { return 0; }

	public int getMinRevLimit() { return 5000; }
	public int getMaxRevLimit() { return 16000; }
	public int getMinPitInLimit() { return 4000; }
	public int getMaxPitInLimit() { return 9000; }

	public int getMinCoolingFanTemp() { return 600; }
	public int getInitCoolingFanTemp() { return 1000; }
	public int getMaxCoolingFanTemp() { return 1200; }

	/**
	 * The manual's base address, null when the application has none.
	 */
	public String getManualUri() {
		return null;
	}

	public HelpList[] listHelp() {
		return new HelpList[0];
	}
}
