package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.obtevia.enigma.entity.DwellData;
import com.obtevia.enigma.entity.PumpPercentData;
import com.obtevia.enigma.entity.PumpQuantityData;
import com.obtevia.enigma.host.EcuStandIn;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.enigma.widget.DwellSettingAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Locale;

/**
 * The accel pump job and the dwell editors of the two ignition maps, driven through their screens
 * against the ECU stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EcuStandIn.ShadowEcuDevice.class, MapJobsTest.ShadowStartingActivity.class })
public class PumpDwellJobsTest {

	private EcuStandIn ecu;

	@Before
	public void setUp() {
		ecu = EcuStandIn.pair("HvA1", 310);
		((BaseApplication) RuntimeEnvironment.getApplication()).device = ecu.device;
	}

	@Test
	public void pumpIsWrittenReadBackSavedAndReopened() {
		ActivityController<PumpSettingActivity> controller = open(PumpSettingActivity.class, null);
		PumpSettingActivity pump = controller.get();
		GridView quantities = pump.findViewById(R.id.pumpQuantityGridView);
		GridView percents = pump.findViewById(R.id.pumpPercnetGridView);
		pump.findViewById(R.id.pumpOnCheckBox).performClick();
		((Spinner) pump.findViewById(R.id.pumpTimeSpinner)).setSelection(6);
		type(quantities, 2, R.id.pumpQuantityEditText, "250");
		type(percents, 9, R.id.pumpPercentEditText, "60");

		pump.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_data));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("mine");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MapJobsTest.run(pump, R.id.action_write, true, R.string.message_notice_write_completed);
		// Each word is checked at its base plus twice the row index: row 2 of the quantities and
		// row 9 of the percents.
		assertEquals(1, ecu.word(0x4000));
		assertEquals(700, ecu.word(0x4002));
		assertEquals(250, ecu.word(0x4020 + 2 * 2));
		assertEquals(60, ecu.word(0x4040 + 2 * 9));

		// Typing 7 and then reading from the ECU must bring back 250, so the reopened screen shows
		// the ECU's value and not the typed one.
		type(quantities, 2, R.id.pumpQuantityEditText, "7");
		MapJobsTest.run(pump, R.id.action_read, true, R.string.message_notice_read_completed);
		controller.pause().stop().destroy();

		// A new screen on the same application must restore the saved title, switch, time and both
		// grids.
		pump = open(PumpSettingActivity.class, null).get();
		assertEquals("mine", String.valueOf(pump.getSupportActionBar().getTitle()));
		assertTrue(((CheckBox) pump.findViewById(R.id.pumpOnCheckBox)).isChecked());
		assertEquals(0.7f, ((Spinner) pump.findViewById(R.id.pumpTimeSpinner)).getSelectedItem());
		assertEquals("250", cell(pump.findViewById(R.id.pumpQuantityGridView), 2, R.id.pumpQuantityEditText));
		assertEquals("60", cell(pump.findViewById(R.id.pumpPercnetGridView), 9, R.id.pumpPercentEditText));
	}

	@Test
	public void pumpVerifyFindsTheValueTheEcuHoldsOtherwise() {
		PumpSettingActivity pump = open(PumpSettingActivity.class, null).get();
		type(pump.findViewById(R.id.pumpPercnetGridView), 9, R.id.pumpPercentEditText, "60");
		MapJobsTest.run(pump, R.id.action_write, true, R.string.message_notice_write_completed);
		MapJobsTest.run(pump, R.id.action_verify, false, R.string.message_notice_verify_completed);

		// Changing only the percent word at row 9 from 60 to 61 must make the verify fail.
		ecu.setWord(0x4040 + 2 * 9, 61);
		MapJobsTest.run(pump, R.id.action_verify, false, R.string.message_error_verify);
	}

	@Test
	public void dwellSettingEditedFromTheIgnitionFullMapIsWritten() {
		editDwellAndWrite(IgnitionFullActivity.class, R.id.action_dwellSetting, "3.5");
		// The typed "3.5" is expected to be stored as 35 in the full map's dwell block, at row 4.
		assertEquals(35, ecu.word(0x7000 + 0x540 + 2 * 4));
	}

	@Test
	public void dwellAdjustEditedFromTheIgnitionSubMapIsWritten() {
		editDwellAndWrite(IgnitionSubActivity.class, R.id.action_dwelladjust, "-2.5");
		// The typed "-2.5" is expected to be stored as -25 in the sub map's dwell block, at row 4.
		assertEquals(-25, ecu.word(0x3800 + 0x540 + 2 * 4));
	}

	@Test
	public void dwellScreensInACommaLocaleKeepTheValuesTheyShow() {
		Locale locale = Locale.getDefault();
		// The German locale formats decimals with a comma. The values set in each map must survive
		// the dwell screen opening and closing unchanged.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(30, dwellAfterTheDwellScreen(IgnitionFullActivity.class, R.id.action_dwellSetting, 30));
			assertEquals(-40, dwellAfterTheDwellScreen(IgnitionSubActivity.class, R.id.action_dwelladjust, -40));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aRecycledRowReportsAnEditOnce() {
		PumpSettingActivity pump = open(PumpSettingActivity.class, null).get();
		// A one-element array lets the lambdas count reports.
		int[] reports = { 0 };
		PumpQuantityAdapter quantity = new PumpQuantityAdapter(pump, R.layout.edit_pump, new PumpQuantityData[] { new PumpQuantityData(10) });
		quantity.setOnValueChanged((value, position) -> reports[0]++);
		PumpPercentAdapter percent = new PumpPercentAdapter(pump, R.layout.edit_pump_percent, new PumpPercentData[] { new PumpPercentData(1000) });
		percent.setOnValueChanged((value, position) -> reports[0]++);
		DwellSettingAdapter setting = new DwellSettingAdapter(pump, R.layout.edit_dwell, new DwellData[] { new DwellData(500) });
		setting.setOnValueChanged((value, position) -> reports[0]++);
		DwellAdjustAdapter adjust = new DwellAdjustAdapter(pump, R.layout.edit_dwell, new DwellData[] { new DwellData(500) });
		adjust.setOnValueChanged((value, position) -> reports[0]++);
		GridView grid = pump.findViewById(R.id.pumpQuantityGridView);
		for (ArrayAdapter<?> adapter : Arrays.asList(quantity, percent, setting, adjust)) {
			// bound again with its own view, as a scrolled grid reuses a row
			View row = adapter.getView(0, adapter.getView(0, null, grid), grid);
			reports[0] = 0;
			((EditText) row.findViewWithTag(0)).setText("5");
			assertEquals(1, reports[0]);
		}
	}

	/**
	 * Opens the dwell screen from the map's menu, types into the cell at 2000 rpm, returns to the
	 * map and writes it to the ECU.
	 */
	private <T extends AbstractActivity> void editDwellAndWrite(Class<T> mapScreen, int itemId, String typed) {
		ActivityController<T> map = open(mapScreen, null);
		ActivityController<DwellActivity> dwell = openDwell(map, itemId);
		type(dwell.get().findViewById(R.id.dwellGridView), 4, R.id.dwellPercentEditText, typed);
		// The dwell screen is destroyed before the map resumes, so the map picks up the edit on
		// resume and then writes it.
		dwell.pause().stop().destroy();

		map.resume();
		MapJobsTest.run(map.get(), R.id.action_write, true, R.string.message_notice_write_completed);
	}

	/**
	 * Sets the map's dwell at 1500 rpm, passes through the dwell screen and returns what the map
	 * then holds there.
	 */
	private <T extends AbstractActivity> int dwellAfterTheDwellScreen(Class<T> mapScreen, int itemId, int dwell) {
		ActivityController<T> map = open(mapScreen, null);
		// The map's data object is held directly, so after the round trip the value can be read
		// back from the same model.
		InjectionDataModel model = (InjectionDataModel) map.get().getInOutData();
		model.setDwellWithIndex(dwell, 3);
		openDwell(map, itemId).pause().stop().destroy();
		map.resume();
		return model.getDwellWithIndex(3);
	}

	/** Opens the dwell screen from the map's menu, pausing the map. */
	private static <T extends AbstractActivity> ActivityController<DwellActivity> openDwell(ActivityController<T> map, int itemId) {
		// The dwell intent is taken from the map's started activities, and the map is paused
		// before the dwell screen is built, in the same order as a real switch between screens.
		map.get().onOptionsItemSelected(new RoboMenuItem(itemId));
		Intent intent = shadowOf(map.get()).getNextStartedActivity();
		map.pause();
		return open(DwellActivity.class, intent);
	}

	static <T extends AbstractActivity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// A null intent builds the screen as if it had been launched directly.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		// Window focus is given and the main looper is idled so that work the screen posts during
		// setup has run before its grid rows are touched.
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Types into the edit cell of a grid row, as the user would. */
	static void type(GridView grid, int position, int editTextId, String text) {
		((EditText) grid.getChildAt(position).findViewById(editTextId)).setText(text);
		// Idling lets the text watchers and any posted updates run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Reads the text currently shown in the edit field of the given grid row.
	static String cell(GridView grid, int position, int editTextId) {
		return ((EditText) grid.getChildAt(position).findViewById(editTextId)).getText().toString();
	}
}
