/*
 * Drives the injection and ignition map screens, the graph, the detail screen and the saved-data
 * list, with each test pairing an HvA1 program 310 EcuStandIn and pointing app.device at it. Map
 * cells are words two bytes apart from a fixed base: ECU row 20 - table row, 32 columns to a row,
 * so table cell (0, 1) is index 20 * 32 + 1 = 641 at byte offset 1282; index 672 onward sits in a
 * second region. The static helpers run, tap, enter and stopPolling act as a user would and are
 * shared with the ECU job tests. ShadowStartingActivity turns startActivityIfNeeded into a
 * recorded start, so screens opened that way can be read back.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.InjectionWriter;
import com.obtevia.enigma.host.EcuStandIn;
import com.obtevia.enigma.io.InjectionSubDataManager;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;


/**
 * The map screens against the ECU stand-in: read, edit, write and verify, the graph, and the saved
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EcuStandIn.ShadowEcuDevice.class, MapJobsTest.ShadowStartingActivity.class })
public class MapJobsTest {

	private EcuStandIn ecu;

	@Before
	public void setUp() {
		ecu = EcuStandIn.pair("HvA1", 310);
		((BaseApplication) RuntimeEnvironment.getApplication()).device = ecu.device;
	}

	@Test
	public void injectionSubReadShowsTheEcuValuesAndAnEditedCellIsWrittenAndVerified() {
		ecu.setWord(0x2800 + 2 * 5, 40);    // index 5: 0 %, 1250 rpm, in half units
		ecu.setWord(0x6800, -30);           // index 672, the first of the upper half: 0 %, 8000 rpm
		InjectionSubActivity activity = Robolectric.buildActivity(InjectionSubActivity.class).setup().get();
		InjectionSubDataModel model = activity.injectionSubDataModel;

		run(activity, R.id.action_read, true, R.string.message_notice_read_completed);
		// Injection words are halved on reading: 40 at index 5 reads as 20 at table row 20, column
		// 5, and -30 at index 672 as -15 at row 20, column 32.
		assertEquals(20, model.getValueAt(20, 5));
		assertEquals(-15, model.getValueAt(20, 32));

		TableView table = activity.findViewById(R.id.jetTableView);
		// Cell (0, 1) is index 641, the word the write is checked at.
		tap(table, 0, 1);
		enter(table, "-100", R.id.action_input_value);
		assertEquals(-100, model.getValueAt(0, 1));
		run(activity, R.id.action_write, true, R.string.message_notice_write_completed);
		// -100 on screen is doubled to -200 at byte offset 2 * 641.
		assertEquals(-200, ecu.word(0x2800 + 2 * (20 * 32 + 1)));
	}

	@Test
	public void ignitionFullReadShowsValuesAndDwellAndAnEditIsWritten() {
		ecu.setWord(0x7000 + 2 * 3, 125);           // 0 %, 1500 rpm: 12.5
		// 0x540 bytes is 672 words past the base, as many as the injection map's first region
		// holds; dwell values start there.
		ecu.setWord(0x7000 + 0x540 + 2 * 4, 30);    // dwell at 2000 rpm
		IgnitionFullActivity activity = Robolectric.buildActivity(IgnitionFullActivity.class).setup().get();
		IgnitionFullDataModel model = activity.ignitionFullDataModel;

		run(activity, R.id.action_read, true, R.string.message_notice_read_completed);
		assertEquals("12.5", model.getValueAt(20, 3));
		assertEquals(30, model.getDwellDatas()[4].percent);

		TableView table = activity.findViewById(R.id.jetTableView);
		tap(table, 0, 2);
		enter(table, "35.5", R.id.action_input_value);
		run(activity, R.id.action_write, true, R.string.message_notice_write_completed);
		// 35.5 is stored in tenths as 355, and the dwell word keeps the 30 it was read with.
		assertEquals(355, ecu.word(0x7000 + 2 * (20 * 32 + 2)));
		assertEquals(30, ecu.word(0x7000 + 0x540 + 2 * 4));
	}

	@Test
	public void ignitionSubReadThenAddedToInTenthsIsWritten() {
		ecu.setWord(0x3800 + 2 * (20 * 32 + 1), -25);     // 100 %, 500 rpm: -2.5
		ecu.setWord(0x3800 + 0x540 + 2, -40);              // dwell adjust at 500 rpm
		IgnitionSubActivity activity = Robolectric.buildActivity(IgnitionSubActivity.class).setup().get();
		IgnitionSubDataModel model = activity.ignitionSubDataModel;

		run(activity, R.id.action_read, true, R.string.message_notice_read_completed);
		assertEquals("-2.5", model.getValueAt(0, 1));
		assertEquals(-40, model.getDwellDatas()[1].percent);

		TableView table = activity.findViewById(R.id.jetTableView);
		tap(table, 0, 1);
		enter(table, "1.5", R.id.action_inc);
		// Inc adds 1.5 to -2.5 in tenths, giving -1.0, written as -10.
		assertEquals("-1.0", model.getValueAt(0, 1));
		run(activity, R.id.action_write, true, R.string.message_notice_write_completed);
		assertEquals(-10, ecu.word(0x3800 + 2 * (20 * 32 + 1)));
	}

	@Test
	public void aFinishedReadOrVerifyLeavesOneStatusReadUnderWayOnASlowLink() {
		ecu.slow('s', 250);    // the S reply comes after the next poll falls due
		for (Class<? extends AbstractActivity> screen : Arrays.asList(InjectionSubActivity.class,
				IgnitionFullActivity.class, IgnitionSubActivity.class, SheetActivity.class)) {
			ActivityController<? extends AbstractActivity> map = Robolectric.buildActivity(screen).setup();
			run(map.get(), R.id.action_read, true, R.string.message_notice_read_completed);
			// After a read, and again after a verify, each screen must have exactly one s sent
			// since the transfer's last r.
			assertEquals(screen.getSimpleName(), 1, statusReadsSinceTheLastR());
			run(map.get(), R.id.action_verify, false, R.string.message_notice_verify_completed);
			assertEquals(screen.getSimpleName(), 1, statusReadsSinceTheLastR());
			stopPolling(map.get());
			// Each screen's polling is stopped and the screen paused before the next screen is
			// built.
			map.pause();
		}
	}

	/** Lets 300 ms pass and counts the s commands sent since the transfer's last r. */
	private int statusReadsSinceTheLastR() {
		EcuStandIn.settle();
		List<String> commands = ecu.commands();
		int count = 0;
		// Walking back from the newest command and stopping at the first r leaves out the s
		// commands sent before and during the transfer.
		for (int i = commands.size() - 1; i >= 0 && !commands.get(i).startsWith("r"); i--) {
			if (commands.get(i).startsWith("s")) count++;
		}
		return count;
	}

	@Test
	public void ignitionCellsInACommaLocaleAreShownAndAddedToInTenths() {
		Locale locale = Locale.getDefault();
		// The German locale writes decimals with a comma; the model is fed and read in dot form,
		// and 2.5 plus 1.5 must come out as 4.0 on both ignition screens.
		Locale.setDefault(Locale.GERMANY);
		try {
			for (Class<? extends AbstractActivity> screen : Arrays.asList(IgnitionFullActivity.class, IgnitionSubActivity.class)) {
				AbstractActivity activity = Robolectric.buildActivity(screen).setup().get();
				InjectionDataModel model = (InjectionDataModel) activity.getInOutData();
				model.setValueAt("2.5", 0, 1);
				TableView table = activity.findViewById(R.id.jetTableView);
				tap(table, 0, 1);
				enter(table, "1.5", R.id.action_inc);
				assertEquals("4.0", model.getValueAt(0, 1));
			}
		} finally {
			// Restored in finally, so a failed assertion does not leave the comma locale for later
			// tests.
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aWriteWhoseValuesEndInTheSecondRegionCommitsBothRegionsAndCompletes() {
		InjectionSubActivity activity = EcuLinkJobsTest.open(ecu, 0, InjectionSubActivity.class).get();
		stopPolling(activity);
		// 8 values past the first region's 672, and a header that ends before the region does
		InjectionSubDataModel data = new InjectionSubDataModel(activity, (BaseApplication) activity.getApplication()) {
			@Override
			public int getCount() {
				return 680;
			}

			@Override
			public int getByteDataCount() {
				return 16;
			}
		};
		// Index 5 lies in the first region; index 675 is 3 past 672, so it lands at word 3 of the
		// second region at 0x6800.
		data.setInjectionWithIndex(-100, 5);
		data.setInjectionWithIndex(60, 675);
		boolean[] completed = { false };
		// The writer runs directly on the screen's connection; the callback proxy only notes
		// whether onCompleted was ever called.
		InjectionWriter writer = new InjectionWriter(new SocketStringTransmit(activity.getBluetoothConnection()),
				(DeviceTransmitCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DeviceTransmitCallback.class },
						(proxy, method, args) -> completed[0] |= method.getName().equals("onCompleted")),
				activity.getConnectionSocketNo());
		writer.setInjectionData(data);
		writer.start();
		EcuStandIn.runUntil(() -> completed[0]);
		assertEquals(-100, ecu.word(0x2800 + 2 * 5));
		assertEquals(60, ecu.word(0x6800 + 2 * 3));
	}

	@Test
	public void graphOpensOnTheCurrentData() {
		ActivityController<InjectionSubActivity> sheet = Robolectric.buildActivity(InjectionSubActivity.class).setup();
		// The graph must get the sheet's data through the intent: the 500 set on the sheet reads
		// back through getY.
		sheet.get().injectionSubDataModel.setInjection(500, 50, 4000);
		sheet.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_graphInjectionSub));
		Intent intent = shadowOf(sheet.get()).getNextStartedActivity();
		sheet.pause();

		GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
		assertTrue(graph.dataModel instanceof InjectionSubDataModel);
		assertEquals(500, graph.dataModel.getY(4000, 50));
	}

	@Test
	public void commentedAndSavedAsDataIsListedOpenedAndDeletedAndInitDataRestoresTheDefault() {
		ActivityController<InjectionSubActivity> controller = Robolectric.buildActivity(InjectionSubActivity.class).setup();
		InjectionSubActivity sheet = controller.get();
		sheet.injectionSubDataModel.setInjection(30, 50, 4000);
		// The detail screen edits the comment; after update finishes it, resuming the sheet must
		// still show both the comment and the cell value.
		sheet.onOptionsItemSelected(new RoboMenuItem(R.id.action_detail));
		Intent detailIntent = shadowOf(sheet).getNextStartedActivity();
		controller.pause();
		MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, detailIntent).setup().get();
		((EditText) detail.findViewById(R.id.dataComment)).setText("wet roads");
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
		assertTrue(detail.isFinishing());
		controller.resume();
		assertEquals("wet roads", sheet.injectionSubDataModel.getComment());
		assertEquals(30, sheet.injectionSubDataModel.getInjecton(50, 4000));

		sheet.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_data));
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(nameDialog).getView()).setText("town");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the name dialog queued on the main thread before init data starts.
		shadowOf(Looper.getMainLooper()).idle();

		// Init data asks a question but shows no notice, so run only idles; the default cell is 0.
		run(sheet, R.id.action_init_data, true, 0);
		assertEquals(0, sheet.injectionSubDataModel.getInjecton(50, 4000));

		sheet.onOptionsItemSelected(new RoboMenuItem(R.id.action_datalist));
		Intent listIntent = shadowOf(sheet).getNextStartedActivity();
		DataListActivity list = Robolectric.buildActivity(DataListActivity.class, listIntent).setup().get();
		ListView listView = list.findViewById(R.id.listview);
		// Position 0 is the list's header, so the saved data is at position 1.
		assertEquals("town", listView.getItemAtPosition(1).toString());
		listView.performItemClick(null, 1, 0);
		Intent openIntent = shadowOf(list).getNextStartedActivity();
		InjectionSubActivity opened = Robolectric.buildActivity(InjectionSubActivity.class, openIntent).setup().get();
		assertEquals(30, opened.injectionSubDataModel.getInjecton(50, 4000));
		assertEquals("wet roads", opened.injectionSubDataModel.getComment());

		list.onItemLongClick(listView, null, 1, 0);
		list.onItemLongClick(listView, null, 0, 0);    // a row, then the header
		listView.showContextMenu();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With the header long-pressed last, the menu's first item must not ask to confirm a
		// delete.
		assertNotEquals(list.getString(R.string.message_confirm_delete_data), EcuLinkJobsTest.latestMessage());
		list.onItemLongClick(listView, null, 1, 0);
		listView.showContextMenu();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the header remains, and the data manager finds no saved entry.
		assertEquals(1, listView.getCount());
		assertEquals(0, new InjectionSubDataManager(list, (BaseApplication) list.getApplication()).dataList().size());
	}

	@Test
	public void aDetailThatCannotBeSavedStaysOpenWithTheError() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MapDetailActivity.class)
				.putExtra(MapDetailActivity.DATA_MANAGER, InjectionSubDataManager.class);
		MapDetailActivity detail = Robolectric.buildActivity(MapDetailActivity.class, intent).setup().get();
		File current = new File(app.getApplicationInfo().dataDir, app.getModel() + "/INJECTIONSUB/current.ebd");
		// delete succeeds only if current.ebd existed; a directory in its place makes saving it
		// fail.
		assertTrue(current.delete() && current.mkdir());    // the current data can't be written
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.action_update));
		// A failed save keeps the screen open and shows the save error.
		assertFalse(detail.isFinishing());
		assertEquals(detail.getString(R.string.message_error_save), EcuLinkJobsTest.latestMessage());
	}

	/**
	 * Records the screens the app opens with startActivityIfNeeded, which goes past the
	 * instrumentation Robolectric watches, as started activities.
	 */
	@Implements(Activity.class)
	public static class ShadowStartingActivity extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
			// startActivityForResult goes through the path Robolectric records, so
			// getNextStartedActivity finds the screen; returning true reports it started.
			activity.startActivityForResult(intent, requestCode, options);
			return true;
		}
	}

	/**
	 * Picks an option, confirms its question when it asks one, and waits for the notice with the
	 * given message (none for 0).
	 */
	static void run(AbstractActivity activity, int itemId, boolean confirm, int noticeId) {
		// Polling stops first so no status read runs inside the exchange the option starts.
		stopPolling(activity);
		activity.onOptionsItemSelected(new RoboMenuItem(itemId));
		if (confirm) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		if (noticeId == 0) {
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		String notice = activity.getString(noticeId);
		EcuStandIn.runUntil(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog must be showing and carry exactly this notice, since an earlier notice
			// may still be the latest alert.
			return dialog != null && dialog.isShowing() && notice.equals(String.valueOf(shadowOf(dialog).getMessage()));
		});
		// Dismissed so a later wait, which needs a showing dialog, cannot match this notice.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/**
	 * Stops the screen's status polling, as onPause does, and lets a poll under way finish. The
	 * app polls from a timer thread, which can start a status read in the moment an option starts
	 * its own exchange on the shared link; a user's tap lands in that moment seldom, a test's often.
	 */
	static void stopPolling(AbstractActivity activity) {
		try {
			// The field is looked up on the screen's own class, so each screen passed in must
			// declare timer itself; otherwise the lookup fails as an AssertionError.
			Field field = activity.getClass().getDeclaredField("timer");
			field.setAccessible(true);
			Timer timer = (Timer) field.get(activity);
			if (timer != null) timer.cancel();
			field.set(activity, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Lets a status read already under way get its reply before the caller starts its own
		// exchange.
		EcuStandIn.settle();
	}

	/**
	 * Touches the middle of a cell; the map screens give cells 65 by 30 dp below a 30 dp header
	 * row and right of a 70 dp header column.
	 */
	static void tap(TableView table, int row, int column) {
		float density = table.getResources().getDisplayMetrics().density;
		// Offsets in dp times density: column 1 at density 1 gives x = 70 + 65 + 32 = 167, half a
		// dp short of the cell's middle; row 0 gives y = 30 + 0 + 15 = 45.
		float x = (70 + 65 * column + 32) * density;
		float y = (30 + 30 * row + 15) * density;
		long time = SystemClock.uptimeMillis();
		table.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up follows 50 ms after the down at the same point, so the table sees a tap.
		table.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/**
	 * Opens the table's context menu and its first item, the value dialog, types a value and
	 * presses one of the dialog's buttons.
	 */
	static Dialog enter(TableView table, String value, int buttonId) {
		table.openContextMenu();
		// The context menu's first item opens the value dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.input_inc_or_dec)).setText(value);
		// The button decides the use of the value: action_input_value sets it, action_inc adds it.
		dialog.findViewById(buttonId).performClick();
		return dialog;
	}
}
