/*
 * Runs each ECU job through its real screen, with a fresh EcuStandIn paired as HvA1 program 310
 * before each test and EcuStandIn.ShadowEcuDevice as the device. Tests preset the ECU's words and
 * status fields, start a screen with app.device pointing at it, wait with EcuStandIn.runUntil for
 * the text the job should show, and then read the words the ECU was left with. open, latestMessage
 * and subtitle are shared with the other ECU tests; open pauses the meter and settles before the
 * next screen is built, so only one screen talks on the link.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs that talk to the engine control unit, each driven through its screen against the ECU
 * stand-in: connect and disconnect, live meters, TPS calibration, limiter, map slot and spark mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.ShadowEcuDevice.class)
public class EcuLinkJobsTest {

	private BaseApplication app;
	private SharedPreferences pref;
	private EcuStandIn ecu;

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
		ecu = EcuStandIn.pair("HvA1", 310);
	}

	static String subtitle(AppCompatActivity activity) {
		// String.valueOf turns a missing subtitle into "null", so comparing it never throws.
		return String.valueOf(activity.getSupportActionBar().getSubtitle());
	}

	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// null while no alert has been made yet.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Connects on the meter screen with the stand-in remembered as the current device, then
	 * opens the screen that the menu item starts (or, with item 0, the screen itself, where the
	 * item uses startActivityIfNeeded, which Robolectric does not record), pausing the meter.
	 */
	static <T extends Activity> ActivityController<T> open(EcuStandIn ecu, int item, Class<T> screen) {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.device = ecu.device;
		ActivityController<MeterActivity> meter = Robolectric.buildActivity(MeterActivity.class).setup();
		// The ECU holding a session whose number the app has also stored marks the handshake as
		// done.
		EcuStandIn.runUntil(() -> ecu.socketNo() != null && ecu.socketNo().equals(app.connectionSocketNo));
		Intent next = new Intent(app, screen);
		if (item != 0) {
			meter.get().onOptionsItemSelected(new RoboMenuItem(item));
			next = shadowOf(meter.get()).getNextStartedActivity();
			// The menu item must have started exactly the screen asked for.
			assertEquals(screen.getName(), next.getComponent().getClassName());
		}
		meter.pause();
		// A status read already under way when the meter paused still gets its reply; let it
		// land on the paused meter before the next screen takes the link.
		EcuStandIn.settle();
		return Robolectric.buildActivity(screen, next).setup();
	}

	@Test
	public void connectPicksTheDeviceFromTheListAndDisconnectClosesTheSession() {
		// No device is preset here; it is picked from the list dialog's second row.
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		meter.onOptionsItemSelected(new RoboMenuItem(R.id.action_connect_device));
		Dialog list = ShadowDialog.getLatestDialog();
		ListView devices = list.findViewById(R.id.bluetooth_list_view);
		shadowOf(devices).performItemClick(1);

		String connected = meter.getString(R.string.subtitle_connected) + " - " + app.getModelName();
		EcuStandIn.runUntil(() -> subtitle(meter).equals(connected));
		String socketNo = ecu.socketNo();
		assertEquals(socketNo, app.connectionSocketNo);

		// The disconnect is checked at once, with no wait: q goes out with the session's number
		// and the ECU holds no session afterwards.
		meter.onOptionsItemSelected(new RoboMenuItem(R.id.action_disconnect_device));
		assertTrue(ecu.commands().contains("q" + socketNo));
		assertNull(ecu.socketNo());
		assertEquals(meter.getString(R.string.subtitle_disconnected) + " - " + app.getModelName(), subtitle(meter));
	}

	@Test
	public void meterShowsTheRunningStatus() {
		// Model HF01 with directWaterTemperature is what makes the temperature value show on the
		// meter.
		pref.edit().putString("enigma_model", "HF01").putString("hasWaterTemperature", "directWaterTemperature").commit();
		ecu.model = "HF01";
		ecu.rpm = 6500;
		// Fields ending X10 are in tenths, and the screen drops the tenth: 455 shows as 45, 853 as
		// 85 and 127 as 12.
		ecu.throttleX10 = 455;
		ecu.revLimit = 12000;
		ecu.temperatureX10 = 853;
		ecu.injectionRateX10 = 127;

		app.device = ecu.device;
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		TextView throttle = meter.findViewById(R.id.thtottlePositionMeterValue);
		// The throttle text is the one waited on; the other fields must already be set when it
		// appears.
		EcuStandIn.runUntil(() -> throttle.getText().toString().equals("45"));
		// The renderer keeps the rpm in its private field value, read by reflection.
		assertEquals(6500, (int) ReflectionHelpers.<Integer>getField(meter.engineSppedRenderer, "value"));
		assertEquals("12000", ((TextView) meter.findViewById(R.id.revLimitValue)).getText().toString());
		assertEquals("85", ((TextView) meter.findViewById(R.id.waterTemperatureValue)).getText().toString());
		assertEquals("12", ((TextView) meter.findViewById(R.id.injectionRateValue)).getText().toString());
	}

	@Test
	public void temperatureUnitSwitchesBetweenCelsiusAndFahrenheit() {
		pref.edit().putString("enigma_model", "HF01").putString("hasWaterTemperature", "directWaterTemperature").commit();
		ecu.model = "HF01";
		ecu.temperatureX10 = 853;
		app.device = ecu.device;
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		TextView value = meter.findViewById(R.id.waterTemperatureValue);
		TextView unit = meter.findViewById(R.id.waterTemperatureUnit);
		EcuStandIn.runUntil(() -> value.getText().toString().equals("85"));

		meter.onOptionsItemSelected(new RoboMenuItem(R.id.action_to_fahrenheit));
		// 853 tenths is 85.3 °C, which is 185.54 °F, shown as 186.
		EcuStandIn.runUntil(() -> value.getText().toString().equals("186"));
		assertEquals(meter.getString(R.string.unit_temperatureF), unit.getText().toString());
		meter.onOptionsItemSelected(new RoboMenuItem(R.id.action_to_celsius));
		EcuStandIn.runUntil(() -> value.getText().toString().equals("85"));
		assertEquals(meter.getString(R.string.unit_temperature), unit.getText().toString());
	}

	@Test
	public void tpsCalibrationReadsTheEndsAndWritesTheMovedLowEnd() {
		// Low end 100 and high end 3100 put an analog reading of 1600 halfway: (1600 - 100) /
		// (3100 - 100) = 50 %.
		ecu.setWord(0x2004, 100);
		ecu.setWord(0x2006, 3100);
		ecu.tpsAnalog = 1600;

		TpsSettingActivity tps = open(ecu, R.id.action_tps_setting, TpsSettingActivity.class).get();
		TextView percent = tps.findViewById(R.id.tpsAnalogPercent);
		EcuStandIn.runUntil(() -> percent.getText().toString().equals("50"));

		MapJobsTest.stopPolling(tps);
		// One press raises the low end from 100 to 120; the save writes both ends, and the high
		// end keeps the 3100 it was read with.
		tps.findViewById(R.id.incLowTpsButton).performClick();
		tps.findViewById(R.id.saveTpsButton).performClick();
		String written = tps.getString(R.string.message_notice_write_tps_low_hight);
		EcuStandIn.runUntil(() -> written.equals(latestMessage()));
		assertEquals(120, ecu.word(0x2004));
		assertEquals(3100, ecu.word(0x2006));
	}

	@Test
	public void limiterWritesTheRevLimitAndVerifiesIt() {
		// 0x2000 holds 0x01 before and after the save, so writing the limit keeps it.
		ecu.setWord(0x2000, 0x01);
		ecu.setWord(0x2002, 10000);

		// Slowed r replies keep the first read pending long enough to see the save button hidden;
		// with the delay back at 0 the read finishes.
		ecu.slow('r', 1000);
		LimiterSettingActivity limiter = open(ecu, R.id.action_limiter_setting, LimiterSettingActivity.class).get();
		View save = limiter.findViewById(R.id.saveLimiterCutButton);
		assertEquals(View.INVISIBLE, save.getVisibility());    // no parameters read yet to write
		ecu.slow('r', 0);
		EditText revLimit = limiter.findViewById(R.id.revLimitEditText);
		EcuStandIn.runUntil(() -> revLimit.getText().toString().equals("100"));
		assertEquals(View.VISIBLE, save.getVisibility());

		// 120 on screen is written as 12000, as 10000 was shown as 100.
		revLimit.setText("120");
		MapJobsTest.stopPolling(limiter);
		limiter.findViewById(R.id.saveLimiterCutButton).performClick();
		String written = limiter.getString(R.string.message_notice_write_limiter_on_completed, 12000);
		EcuStandIn.runUntil(() -> latestMessage() != null && latestMessage().startsWith(written));
		assertEquals(12000, ecu.word(0x2002));
		assertEquals(0x01, ecu.word(0x2000));
		// The save also writes the app's getSubFullSWRpm(null) to 0x2008.
		assertEquals(app.getSubFullSWRpm(null), ecu.word(0x2008));
	}

	@Test
	public void mapSlotSelectionIsWrittenAndVerified() {
		// The stored slot 2 shows as checked row 3, and picking row 2 writes 1, so each row sits
		// one above its slot number.
		ecu.setWord(0x2010, 2);

		MapListActivity maps = open(ecu, 0, MapListActivity.class).get();
		ListView list = maps.findViewById(R.id.choice_list_view);
		EcuStandIn.runUntil(() -> list.getCheckedItemPosition() == 3);

		shadowOf(list).performItemClick(2);
		MapJobsTest.stopPolling(maps);
		maps.findViewById(R.id.ok_choice).performClick();
		String written = maps.getString(R.string.message_notice_write_map);
		EcuStandIn.runUntil(() -> written.equals(latestMessage()));
		assertEquals(1, ecu.word(0x2010));
	}

	@Test
	public void easyModeOnConnectLeadsToTheModeChangeThatWritesPro() {
		// HF01 in spark mode E with both now and EEPROM mode 0 makes the connect ask about easy
		// mode.
		pref.edit().putString("enigma_model", "HF01").commit();
		ecu.model = "HF01";
		ecu.sparkMode = 'E';
		ecu.nowMode = 0;
		ecu.eepromMode = 0;

		app.device = ecu.device;
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		String askMode = meter.getString(R.string.message_mode_easy);
		EcuStandIn.runUntil(() -> askMode.equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive answer leads to the mode change screen, started from the meter after the
		// reply comes in.
		EcuStandIn.runUntil(() -> shadowOf(meter).peekNextStartedActivity() != null);
		Intent next = shadowOf(meter).getNextStartedActivity();
		assertEquals(ModeChangeActivity.class.getName(), next.getComponent().getClassName());

		ModeChangeActivity mode = Robolectric.buildActivity(ModeChangeActivity.class, next).setup().get();
		TextView now = mode.findViewById(R.id.nowSparkMode);
		EcuStandIn.runUntil(() -> now.getText().toString().equals(mode.getString(R.string.sparkmode_easy)));
		MapJobsTest.stopPolling(mode);
		mode.findViewById(R.id.saveChangeModeButton).performClick();
		String written = mode.getString(R.string.message_notice_write_promode_completed);
		EcuStandIn.runUntil(() -> written.equals(latestMessage()));
		// The save leaves EEPROM mode 1 and ends the session.
		assertEquals(1, ecu.eepromMode);
		assertNull(ecu.socketNo());
	}
}
