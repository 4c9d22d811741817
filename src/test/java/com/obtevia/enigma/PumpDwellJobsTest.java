package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.obtevia.enigma.host.EcuStandIn;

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
		assertEquals(1, ecu.word(0x4000));
		assertEquals(700, ecu.word(0x4002));
		assertEquals(250, ecu.word(0x4020 + 2 * 2));
		assertEquals(60, ecu.word(0x4040 + 2 * 9));

		type(quantities, 2, R.id.pumpQuantityEditText, "7");
		MapJobsTest.run(pump, R.id.action_read, true, R.string.message_notice_read_completed);
		controller.pause().stop().destroy();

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

		ecu.setWord(0x4040 + 2 * 9, 61);
		MapJobsTest.run(pump, R.id.action_verify, false, R.string.message_error_verify);
	}

	@Test
	public void dwellSettingEditedFromTheIgnitionFullMapIsWritten() {
		editDwellAndWrite(IgnitionFullActivity.class, R.id.action_dwellSetting, "3.5");
		assertEquals(35, ecu.word(0x7000 + 0x540 + 2 * 4));
	}

	@Test
	public void dwellAdjustEditedFromTheIgnitionSubMapIsWritten() {
		editDwellAndWrite(IgnitionSubActivity.class, R.id.action_dwelladjust, "-2.5");
		assertEquals(-25, ecu.word(0x3800 + 0x540 + 2 * 4));
	}

	/**
	 * Opens the dwell screen from the map's menu, types into the cell at 2000 rpm, returns to the
	 * map and writes it to the ECU.
	 */
	private <T extends AbstractActivity> void editDwellAndWrite(Class<T> mapScreen, int itemId, String typed) {
		ActivityController<T> map = open(mapScreen, null);
		map.get().onOptionsItemSelected(new RoboMenuItem(itemId));
		Intent intent = shadowOf(map.get()).getNextStartedActivity();
		map.pause();

		ActivityController<DwellActivity> dwell = open(DwellActivity.class, intent);
		type(dwell.get().findViewById(R.id.dwellGridView), 4, R.id.dwellPercentEditText, typed);
		dwell.pause().stop().destroy();

		map.resume();
		MapJobsTest.run(map.get(), R.id.action_write, true, R.string.message_notice_write_completed);
	}

	static <T extends AbstractActivity> ActivityController<T> open(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		controller.windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Types into the edit cell of a grid row, as the user would. */
	static void type(GridView grid, int position, int editTextId, String text) {
		((EditText) grid.getChildAt(position).findViewById(editTextId)).setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String cell(GridView grid, int position, int editTextId) {
		return ((EditText) grid.getChildAt(position).findViewById(editTextId)).getText().toString();
	}
}
