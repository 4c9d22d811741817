/*
 * Covers model selection and the applications built for a single model. A model can be chosen
 * through the ListSelectActivity rows, through BaseApplication.setModel, or through model zip
 * files written into the app's "model" folder. Several tests connect to an EcuStandIn through the
 * limiter screen and check the limits the chosen model imposes. Choosing the free trial or an
 * unreadable model must clear those limits again. setUp fetches the application and its default
 * preferences before each test so the assertions can read them.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.obtevia.enigma.host.EcuStandIn;
import com.obtevia.enigma.io.InjectionDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Model selection (the select setting, ListSelectActivity, the shipped model file) and the
 * per-model applications, against the ECU stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.ShadowEcuDevice.class)
public class ModelSelectTest {

	private BaseApplication app;
	private SharedPreferences pref;

	@Before
	public void setUp() {
		app = (BaseApplication) RuntimeEnvironment.getApplication();
		pref = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Opens the select screen from the setting menu of the given screen and taps a row. */
	private void select(AbstractActivity from, String name) {
		from.onOptionsItemSelected(new RoboMenuItem(R.id.action_select_model));
		ListSelectActivity select = Robolectric.buildActivity(ListSelectActivity.class).setup().get();
		ListView list = select.findViewById(R.id.listview);
		for (int i = 1; i < list.getCount(); i++) {
			if (name.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
				assertTrue(select.isFinishing());
				return;
			}
		}
		throw new AssertionError(name + " is not offered");
	}

	/** Connects to the stand-in on the meter screen and opens the limiter screen, which reads it. */
	private static LimiterSettingActivity connectedLimiter(EcuStandIn ecu) {
		// Seeds the two words the limiter screen reads. The rev-limit field must show 10000 as
		// "100" before the screen counts as read, and runUntil waits for that to happen.
		ecu.setWord(0x2000, 0x01);
		ecu.setWord(0x2002, 10000);
		LimiterSettingActivity limiter = EcuLinkJobsTest.open(ecu, R.id.action_limiter_setting, LimiterSettingActivity.class).get();
		EditText revLimit = limiter.findViewById(R.id.revLimitEditText);
		EcuStandIn.runUntil(() -> revLimit.getText().toString().equals("100"));
		return limiter;
	}

	/**
	 * Writes a model zip: "model.xml" holds the model code and display name as Properties XML, and
	 * each template becomes a "template/" entry whose content is just its own name.
	 */
	static void writeModelFile(File file, String model, String name, String... templates) throws Exception {
		Properties data = new Properties();
		data.setProperty("enigma_model", model);
		data.setProperty("model_name", name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			zip.putNextEntry(new ZipEntry("model.xml"));
			data.storeToXML(zip, null);
			for (String template : templates) {
				zip.putNextEntry(new ZipEntry("template/" + template));
				zip.write(template.getBytes());
			}
		}
	}

	@Test
	public void theShippedModelSetsTheLimitsAndConnectsAndFreeTrialClearsThem() {
		MeterActivity meter = Robolectric.buildActivity(MeterActivity.class).setup().get();
		// Choosing the row "GROM JC75" must make HF35 the application's model.
		select(meter, "GROM JC75");
		assertEquals("HF35", app.getModel());

		LimiterSettingActivity limiter = connectedLimiter(EcuStandIn.pair("HF35", 310));
		assertEquals(limiter.getString(R.string.subtitle_connected) + " - GROM JC75", EcuLinkJobsTest.subtitle(limiter));
		assertEquals(View.VISIBLE, limiter.findViewById(R.id.pitInLimitArea).getVisibility());
		// The HF35 model is expected to show its caution at 9500.
		assertEquals(limiter.getString(R.string.message_caution_ecu_error, 9500),
				((TextView) limiter.findViewById(R.id.limiterValueAlertView)).getText().toString());
		((EditText) limiter.findViewById(R.id.revLimitEditText)).setText("115");
		limiter.findViewById(R.id.saveLimiterCutButton).performClick();
		assertEquals(limiter.getString(R.string.message_alert_outof_rev_limit, 6000, 11000),
				EcuLinkJobsTest.latestMessage());

		select(limiter, limiter.getString(R.string.model_select_free_trial));
		assertNull(app.getModel());
		// After the free trial is chosen, no preference key listed in the HF35 model data may
		// remain, and the rev ceiling goes back to 16000.
		for (String key : ZipUtil.getModelData(new File(app.getFilesDir(), "model/HF35.zip").getPath()).keySet()) {
			assertFalse(key, pref.contains(key));
		}
		assertEquals(16000, app.getMaxRevLimit());
	}

	@Test
	@Config(application = FireplusZ125Application.class)
	public void aSingleModelApplicationConnectsWithItsOwnModelAndShowsItsLimits() {
		LimiterSettingActivity limiter = connectedLimiter(EcuStandIn.pair("KF00", 200));
		assertEquals(limiter.getString(R.string.subtitle_connected) + " - KF00", EcuLinkJobsTest.subtitle(limiter));
		assertEquals(View.VISIBLE, limiter.findViewById(R.id.pitInLimitArea).getVisibility());
		assertEquals(limiter.getString(R.string.message_caution_ecu_error, 11000),
				((TextView) limiter.findViewById(R.id.limiterValueAlertView)).getText().toString());
	}

	@Test
	@Config(application = FICONTYPEeApplication.class)
	public void choosingAModelReplacesTheTemplatesOfThePreviousOne() throws Exception {
		File dir = new File(app.getFilesDir(), "model");
		dir.mkdirs();
		writeModelFile(new File(dir, "EA01.zip"), "EA01", "CUB50 AA01", "1.Stock.egm", "2.Race.egm");
		writeModelFile(new File(dir, "EA02.zip"), "EA02", "CT125 JA55", "1.Touring.egm");
		InjectionDataManager templates = new InjectionDataManager(app, app);

		app.setModel("EA01");
		assertArrayEquals(new String[]{"1.Stock", "2.Race"}, templates.extractList("template"));
		app.setModel("EA02");
		assertArrayEquals(new String[]{"1.Touring"}, templates.extractList("template"));
	}

	@Test
	public void anUnreadableOrUnknownModelLeavesTheDefaults() throws Exception {
		File dir = new File(app.getFilesDir(), "model");
		dir.mkdirs();
		// A file that is not a zip must not be counted among the listed models, so the list length
		// is still 2.
		Files.write(new File(dir, "AA00.zip").toPath(), "not a zip".getBytes());
		assertEquals(2, app.listModel().length);

		app.setModel("HF35");
		assertEquals(11000, app.getMaxRevLimit());
		// An unknown code must leave no model set, and the rev ceiling falls back to its default
		// of 16000.
		app.setModel("ZZ99");
		assertNull(app.getModel());
		assertEquals(16000, app.getMaxRevLimit());

		app.setModel("HF35");
		// Spoiling HF35's file after it was chosen means choosing it again fails. The application
		// then has no model and the name reads "FREE TRIAL".
		Files.write(new File(dir, "HF35.zip").toPath(), "spoilt".getBytes());
		app.setModel("HF35");
		assertNull(app.getModel());
		assertEquals("FREE TRIAL", app.getModelName());
	}
}
