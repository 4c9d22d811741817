/*
 * The app's start on this machine, where Robolectric is the Android host: it pairs the ECU
 * stand-in, launches the manifest's launcher activity under the manifest's Application and
 * prints what the screen shows: title, subtitle and the action bar's items, with the setting and
 * option submenus as they read when opened, each marked enabled or not.
 *   -Dapp=FireplusZ125Application   another Application variant (package com.obtevia.enigma)
 *   -Decu.model=HF35 -Decu.version=320   the model code and version the stand-in reports
 */
package com.obtevia.enigma.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EcuStandIn.ShadowEcuDevice.class)
public class AppStart {

	public static void main(String[] args) throws Exception {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		String app = System.getProperty("app");
		if (app != null && !app.isEmpty()) {
			// Robolectric's global configuration, which the manifest's application otherwise fills
			Field global = Class.forName("org.robolectric.RobolectricTestRunner$DeprecatedTestRunnerDefaultConfigProvider")
					.getDeclaredField("globalConfig");
			global.setAccessible(true);
			global.set(null, new Config.Builder().setApplication(
					Class.forName("com.obtevia.enigma." + app).asSubclass(Application.class)).build());
		}
		Result result = JUnitCore.runClasses(AppStart.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		EcuStandIn.pair(System.getProperty("ecu.model", "HF35"), Integer.getInteger("ecu.version", 320));
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();

		System.out.println("application: " + app.getClass().getSimpleName());
		System.out.println("screen:      " + launcher.getSimpleName());
		System.out.println("title:       " + activity.getSupportActionBar().getTitle());
		System.out.println("subtitle:    " + activity.getSupportActionBar().getSubtitle());
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			System.out.println(line("", item));
			if (item.hasSubMenu()) {
				// opening a submenu refreshes its items, as a tap on it does
				activity.onOptionsItemSelected(item);
				for (int j = 0; j < item.getSubMenu().size(); j++) {
					System.out.println(line("    ", item.getSubMenu().getItem(j)));
				}
			}
		}
	}

	private static String line(String indent, MenuItem item) {
		return indent + (item.isEnabled() ? "[x] " : "[ ] ") + item.getTitle() + (item.isVisible() ? "" : " (hidden)");
	}
}
