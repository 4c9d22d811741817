/*
 * Drives failing exchanges through the meter and limiter screens, with EcuStandIn.ShadowEcuDevice
 * as the device. connectAndFail starts the meter screen, waits for a newer alert and checks that
 * the session was closed with a q command and that the app dropped its connection. The transfer
 * tests make EcuStandIn spoil a set number of replies to one command letter, then count the
 * commands sent and read the words the ECU was left with.
 */
package com.obtevia.enigma;

import static com.obtevia.enigma.EcuLinkJobsTest.latestMessage;
import static com.obtevia.enigma.EcuLinkJobsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.host.EcuStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/**
 * The error paths the ECU jobs rest on: the handshake refuses a foreign model or a too new
 * program, and the transfers retry a spoilt reply three times before they give up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.ShadowEcuDevice.class)
public class EcuLinkErrorsTest {

	private BaseApplication app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Connects from the meter screen and returns the message of the dialog that ends it. */
	private String connectAndFail(EcuStandIn ecu) {
		// The alert shown before connecting is kept so the wait ends only on a newer one, not on
		// one left by an earlier call in the same test.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		app.device = ecu.device;
		Robolectric.buildActivity(MeterActivity.class).setup();
		EcuStandIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		assertNull(app.bluetoothConnection);
		// q with the socket number closes the session, and it must be sent even though the
		// handshake fails.
		assertTrue(ecu.commands().contains("q" + app.connectionSocketNo));
		return latestMessage();
	}

	@Test
	public void handshakeRefusesAnotherModel() {
		String invalidModel = app.getString(R.string.message_error_invalid_model);
		// With no enigma_model stored, an HX01 device is refused.
		assertEquals(invalidModel, connectAndFail(EcuStandIn.pair("HX01", 310)));

		pref.edit().putString("enigma_model", "HF01").commit();
		// With HF01 chosen, a device of the neighbouring model HF02 is refused as well.
		assertEquals(invalidModel, connectAndFail(EcuStandIn.pair("HF02", 310)));
	}

	@Test
	public void handshakeRefusesANewerProgramThanTheAppKnows() {
		assertEquals(app.getString(R.string.message_error_invalid_version),
				connectAndFail(EcuStandIn.pair("HvA1", app.getMaxAvailabelVersion() + 1)));
	}

	@Test
	public void readRetriesABadChecksumThreeTimesThenGivesUp() {
		EcuStandIn ecu = EcuStandIn.pair("HvA1", 310);
		ecu.setWord(0x2002, 10000);
		// Three bad checksums and then a good reply: the read of 0x2000 is sent four times and the
		// word 10000 still shows as 100.
		ecu.failNext('r', EcuStandIn.Fault.CHECKSUM, 3);
		ActivityController<LimiterSettingActivity> limiter = open(ecu, R.id.action_limiter_setting, LimiterSettingActivity.class);
		EditText revLimit = limiter.get().findViewById(R.id.revLimitEditText);
		EcuStandIn.runUntil(() -> revLimit.getText().toString().equals("100"));
		assertEquals(4, Collections.frequency(ecu.commands(), "r" + ecu.socketNo() + ":2000"));

		// Four bad replies are one more than the retries allow; pausing and resuming makes the
		// screen read again, which ends in the checksum error and a dropped connection.
		ecu.failNext('r', EcuStandIn.Fault.CHECKSUM, 4);
		MapJobsTest.stopPolling(limiter.get());
		limiter.pause().resume();
		EcuStandIn.runUntil(() -> latestMessage() != null);
		assertEquals(app.getString(R.string.message_error_checksum), latestMessage());
		assertNull(app.bluetoothConnection);
	}

	@Test
	public void writeRestartsOnABadLengthThreeTimesThenGivesUp() {
		EcuStandIn ecu = EcuStandIn.pair("HvA1", 310);
		ecu.setWord(0x2002, 10000);
		LimiterSettingActivity limiter = open(ecu, R.id.action_limiter_setting, LimiterSettingActivity.class).get();
		EditText revLimit = limiter.findViewById(R.id.revLimitEditText);
		EcuStandIn.runUntil(() -> revLimit.getText().toString().equals("100"));

		// Three bad lengths on b commands are retried and the write still lands: 110 on screen is
		// stored as 11000.
		ecu.failNext('b', EcuStandIn.Fault.LENGTH, 3);
		revLimit.setText("110");
		MapJobsTest.stopPolling(limiter);
		limiter.findViewById(R.id.saveLimiterCutButton).performClick();
		EcuStandIn.runUntil(() -> latestMessage() != null);
		assertEquals(11000, ecu.word(0x2002));

		// A fourth failure gives up with the read-length error and leaves the earlier 11000 in
		// place.
		ecu.failNext('b', EcuStandIn.Fault.LENGTH, 4);
		revLimit.setText("120");
		MapJobsTest.stopPolling(limiter);
		limiter.findViewById(R.id.saveLimiterCutButton).performClick();
		EcuStandIn.runUntil(() -> app.getString(R.string.message_error_read_length).equals(latestMessage()));
		assertEquals(11000, ecu.word(0x2002));
	}
}
