package com.obtevia.enigma;

import static com.obtevia.enigma.MapJobsTest.enter;
import static com.obtevia.enigma.MapJobsTest.run;
import static com.obtevia.enigma.MapJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;

import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.host.EcuStandIn;
import com.obtevia.enigma.io.InjectionDataIO;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * The rules the map jobs rest on: the map file format, the cell validators and the verify.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EcuStandIn.ShadowEcuDevice.class, MapJobsTest.ShadowStartingActivity.class })
public class MapRulesTest {

	@Test
	public void aMapFileReadsBackAsWrittenAndTheSharedDefaultKeepsTheModel() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		IgnitionSubDataModel written = new IgnitionSubDataModel(app, app);
		// setInjection takes the value first and the two axis positions after it, which is why
		// getInjecton(100, 15500) must return -25.
		written.setInjection(-25, 100, 15500);
		written.setInjection(7, 0, 0);
		written.setDwellWithIndex(-40, 31);
		written.setModel("HvA1");
		written.setVersion("2.0");
		written.setSavedTime("2024/04/01 12:00:00");
		// A comma and quotes in the title, and a newline in the comment, check that the text
		// format escapes its separators rather than splitting on them.
		written.setTitle("town, \"wet\"");
		written.setComment("line one\nline two");
		StringWriter text = new StringWriter();
		new InjectionDataIO().write(written, text);

		IgnitionSubDataModel read = new IgnitionSubDataModel(app, app);
		new InjectionDataIO().read(read, new StringReader(text.toString()));
		assertEquals(-25, read.getInjecton(100, 15500));
		assertEquals(7, read.getInjecton(0, 0));
		// A cell never set is expected to read back as 0 after the round trip.
		assertEquals(0, read.getInjecton(50, 8000));
		assertEquals(-40, read.getDwellWithIndex(31));
		assertEquals("HvA1", read.getModel());
		assertEquals("2.0", read.getVersion());
		assertEquals("2024/04/01 12:00:00", read.getSavedTime());
		assertEquals("town, \"wet\"", read.getTitle());
		assertEquals("line one\nline two", read.getComment());

		// Reading the shared default asset must keep the model already set on the object while
		// replacing its cells, so the 100 placed at (50, 8000) is expected to read back as 0.
		InjectionSubDataModel initial = new InjectionSubDataModel(app, app);
		initial.setModel("HvA1");
		initial.setInjection(100, 50, 8000);
		new InjectionDataIO().read(initial, new InputStreamReader(app.getAssets().open("default_sub.ebd")));
		assertEquals("HvA1", initial.getModel());
		assertEquals("", initial.getVersion());
		assertEquals(0, initial.getInjecton(50, 8000));
	}

	@Test
	public void cellValuesOutOfRangeAreRefusedAndLeaveTheCellAsItWas() {
		InjectionSubActivity activity = Robolectric.buildActivity(InjectionSubActivity.class).setup().get();
		InjectionSubDataModel model = activity.injectionSubDataModel;
		TableView table = activity.findViewById(R.id.jetTableView);
		String outOfRange = activity.getString(R.string.message_alert_outof_injection,
				model.minInjection(), model.maxInjection());
		// Starting the cell 100 below the maximum lets both a direct entry and an increment of 200
		// overshoot it.
		model.setValueAt(model.maxInjection() - 100, 0, 0);
		tap(table, 0, 0);

		// Entering max + 1 must be refused with the range toast, leaving the cell unchanged.
		enter(table, String.valueOf(model.maxInjection() + 1), R.id.action_input_value);
		assertEquals(outOfRange, ShadowToast.getTextOfLatestToast());
		assertEquals(model.maxInjection() - 100, model.getValueAt(0, 0));

		// An increment of 200 would give max + 100, so the dialog stays open and the cell keeps
		// max - 100.
		Dialog dialog = enter(table, "200", R.id.action_inc);
		assertTrue(dialog.isShowing());
		assertEquals(model.maxInjection() - 100, model.getValueAt(0, 0));
		// Pressing decrement in the same dialog applies the 200 the other way, giving (max - 100)
		// - 200 = max - 300, and closes the dialog.
		dialog.findViewById(R.id.action_dec).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(model.maxInjection() - 300, model.getValueAt(0, 0));
	}

	// Under EnigmaBasicApplication the model data has no colour limits, and a zero cell is
	// expected to take the middle colour, green.
	@Test
	@Config(application = EnigmaBasicApplication.class)
	public void withoutColorLimitsInTheModelDataAZeroCellTakesTheMiddleColor() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		assertEquals(Color.GREEN, (int) new InjectionSubDataModel(app, app).colorFor(0, 0));
	}

	@Test
	public void verifyTellsADifferenceInOneCellFromAMatch() {
		EcuStandIn ecu = EcuStandIn.pair("HvA1", 310);
		((BaseApplication) RuntimeEnvironment.getApplication()).device = ecu.device;
		ecu.setWord(0x2800 + 2 * 5, 40);
		InjectionSubActivity activity = Robolectric.buildActivity(InjectionSubActivity.class).setup().get();
		activity.injectionSubDataModel.setInjection(20, 0, 1250);
		// The title is expected to play no part in the verify, so changing it must not prevent a
		// match.
		activity.injectionSubDataModel.setTitle("not on the ECU");

		run(activity, R.id.action_verify, false, R.string.message_notice_verify_completed);
		// Changing only that one cell to 21 must turn the verify into an error.
		activity.injectionSubDataModel.setInjection(21, 0, 1250);
		run(activity, R.id.action_verify, false, R.string.message_error_verify);
	}
}
