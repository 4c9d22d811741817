/*
 * Drives FireplusTypeVApplication's showTemperature, whichTemperature and showReplacer by writing
 * keys straight into the default shared preferences and reading the answers after each commit.
 * Within a test the keys pile up, so each step depends on those before it.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.entity.TemperatureConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's application reads its feature flags from the preferences that setModel and the
 * connection handshake write.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRulesTest {

	private FireplusTypeVApplication app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = (FireplusTypeVApplication) RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	@Test
	public void temperatureNeedsAModelOrTheDeviceVersion() {
		// A temperature kind alone shows nothing while no enigma_model is stored.
		pref.edit().putString("hasWaterTemperature", "oilTemperature").commit();
		assertFalse(app.showTemperature());

		pref.edit().putString("enigma_model", "HF01").commit();
		assertTrue(app.showTemperature());
		assertEquals(TemperatureConstant.OIL_TEMPERATURE, app.whichTemperature());

		// Once a hasTemperatureVersion is stored, the boolean temperature key decides: without it
		// nothing shows and whichTemperature gives 0.
		pref.edit().putString("hasTemperatureVersion", "300").commit();
		assertFalse(app.showTemperature());
		assertEquals(0, app.whichTemperature());

		pref.edit().putBoolean("temperature", true).commit();
		assertTrue(app.showTemperature());
		assertEquals(TemperatureConstant.OIL_TEMPERATURE, app.whichTemperature());
	}

	@Test
	public void replacerIsAllNoneOrByDeviceVersion() {
		// With no hasReplacer stored the replacer is hidden; ALL shows it outright, while VERSION
		// hides it until the boolean replacer key is true.
		assertFalse(app.showReplacer());
		pref.edit().putString("hasReplacer", "ALL").commit();
		assertTrue(app.showReplacer());
		pref.edit().putString("hasReplacer", "VERSION").commit();
		assertFalse(app.showReplacer());
		pref.edit().putBoolean("replacer", true).commit();
		assertTrue(app.showReplacer());
	}
}
