/*
 * Starts the app as its launcher does and walks the menus to open each screen. item() rebuilds the
 * options menu and, for each top-level entry with a submenu, selects that entry first so the
 * submenu is refreshed as a real tap would. open() then picks the item, takes the intent the
 * activity started and builds the target screen from it. A model must be set before the map
 * screens are enabled, and the manual and help items depend on the default locale. The last test
 * opens the sheet and chart from the data list when no screen is waiting to take the result.
 */
package com.obtevia.enigma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.obtevia.enigma.host.EcuStandIn;
import com.obtevia.enigma.io.InjectionDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Locale;

/**
 * The app as its users start it: the launcher, and every screen opened from the menus the code
 * builds; the licence, manual and help items; the legacy sheet and chart behind the data list;
 * the graphs' reverse-axis item.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { EcuStandIn.ShadowEcuDevice.class, MapJobsTest.ShadowStartingActivity.class })
public class NavigationTest {

	// The launcher intent must point at MeterActivity, and the meter is built from that exact
	// intent.
	private static Activity launch() {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MeterActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(MeterActivity.class, launch).setup().get();
	}

	/**
	 * The item as the action bar shows it, its submenu refreshed as a tap on it does; null when
	 * the menu has no such item.
	 */
	private static MenuItem item(Activity activity, int id) {
		// A fresh menu is built on each call, so items reflect the activity's current state, such
		// as whether a model is set.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem top = menu.getItem(i);
			if (top.getItemId() == id) return top;
			if (!top.hasSubMenu()) continue;
			// Selecting the parent first lets the activity fill or enable submenu items before
			// they are searched.
			activity.onOptionsItemSelected(top);
			for (int j = 0; j < top.getSubMenu().size(); j++) {
				if (top.getSubMenu().getItem(j).getItemId() == id) return top.getSubMenu().getItem(j);
			}
		}
		return null;
	}

	/**
	 * Picks the enabled item and opens the screen it starts.
	 */
	private static Activity open(Activity from, int id, Class<? extends Activity> screen) {
		MenuItem item = item(from, id);
		// A disabled item fails the test, with the screen's name as the message.
		assertTrue(screen.getSimpleName(), item.isEnabled());
		from.onOptionsItemSelected(item);
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	@Test
	public void everyScreenOpensFromItsMenuItemOnceAModelIsChosen() {
		EcuStandIn.pair("HF35", 320);
		Activity meter = launch();
		// Before a model is chosen the sheet item must be disabled. Setting HF35 afterwards
		// enables the map screens opened below.
		assertTrue(!item(meter, R.id.action_sheet).isEnabled());
		((BaseApplication) meter.getApplication()).setModel("HF35");

		open(meter, R.id.action_limiter_setting, LimiterSettingActivity.class);
		open(meter, R.id.action_tps_setting, TpsSettingActivity.class);
		open(meter, R.id.action_pump, PumpSettingActivity.class);
		open(meter, R.id.action_select_model, ListSelectActivity.class);
		open(meter, R.id.action_mode_setting, ModeChangeActivity.class);

		Activity sheet = open(meter, R.id.action_sheet, InjectionSubActivity.class);
		GraphActivity graph = (GraphActivity) open(sheet, R.id.action_graphInjectionSub, GraphActivity.class);
		// Reversing the chart in the graph opened from the sheet must reverse the renderer's Z
		// axis.
		graph.onOptionsItemSelected(item(graph, R.id.action_reverse_chart));
		assertTrue(graph.renderer.isReversedZAxis());

		Activity full = open(meter, R.id.action_chart, IgnitionFullActivity.class);
		open(full, R.id.action_datalist, DataListActivity.class);
		open(full, R.id.action_detail, MapDetailActivity.class);
		open(full, R.id.action_graphIgnitionFull, GraphActivity.class);
		open(full, R.id.action_dwellSetting, DwellActivity.class);

		// IgnitionFullActivity's chart item leads on to the sub map, whose own menu reaches its
		// graph and dwell adjustment.
		Activity sub = open(full, R.id.action_chart, IgnitionSubActivity.class);
		open(sub, R.id.action_graphIgnitionSub, GraphActivity.class);
		open(sub, R.id.action_dwelladjust, DwellActivity.class);
	}

	@Test
	public void licenceOpensTheListAndManualAndHelpSendTheirPages() {
		Locale locale = Locale.getDefault();
		try {
			// Under the Japanese locale the manual and help items exist. The previous default is
			// restored in finally so later tests are not affected.
			Locale.setDefault(Locale.JAPAN);
			Activity meter = launch();
			String manual = ((BaseApplication) meter.getApplication()).getManualUri();

			Activity licences = open(meter, R.id.action_licence, OssLicensesMenuActivity.class);
			assertEquals("Open source licenses", String.valueOf(licences.getTitle()));

			meter.onOptionsItemSelected(item(meter, R.id.action_manual));
			Intent view = shadowOf(meter).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(manual, view.getDataString());

			meter.onOptionsItemSelected(item(meter, R.id.action_help));
			// Help opens the manual's base URI with "8_4.html" appended.
			assertEquals(manual + "8_4.html", shadowOf(meter).getNextStartedActivity().getDataString());
		} finally {
			Locale.setDefault(locale);
		}
		// Once the earlier default locale is back, a fresh launch must have no manual item at all.
		assertNull(item(launch(), R.id.action_manual));
	}

	@Test
	public void theDataListWithoutAScreenToReturnToOpensTheSheet() throws Exception {
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.setModel("HF35");
		InjectionDataManager manager = new InjectionDataManager(app, app);
		// A current data set is read from a new blank one and fixed under the name "saved", giving
		// the list a row to open.
		manager.readCurrentData(manager.newData());
		manager.fixCurrentData("saved");
		// The intent names only the data manager class and no screen to return to, so a row click
		// must start SheetActivity.
		Intent list = new Intent(app, DataListActivity.class)
				.putExtra(DataListActivity.DATA_MANAGER, InjectionDataManager.class);
		DataListActivity activity = Robolectric.buildActivity(DataListActivity.class, list).setup().get();
		ListView files = activity.findViewById(R.id.listview);
		shadowOf(files).performItemClick(1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SheetActivity.class.getName(), next.getComponent().getClassName());
		SheetActivity sheet = Robolectric.buildActivity(SheetActivity.class, next).setup().get();
		assertEquals("saved", String.valueOf(sheet.getSupportActionBar().getTitle()));
		// The chart is built with no intent and is still expected to show the "saved" data's
		// title, which it takes from the current data.
		ChartActivity chart = Robolectric.buildActivity(ChartActivity.class).setup().get();
		assertEquals("saved", String.valueOf(chart.getSupportActionBar().getTitle()));
		chart.onOptionsItemSelected(item(chart, R.id.action_reverse_chart));
		assertTrue(chart.renderer.isReversedZAxis());
	}
}
