/*
 * Base activity for the app's screens: it builds the action bar menus, turns menu picks into
 * screen changes and device commands, and drives the Bluetooth link to the device. The connection,
 * the current device, the socket number, the paused and reading flags, the device parameters and
 * the previous screen all live on BaseApplication, so they survive moving between subclasses; the
 * getters and setters here only read or write those fields. A device action stores a command code
 * in cmdTargetBlutooth, then startConnectingToDevice gets permissions, enables Bluetooth, picks or
 * reconnects a paired device and runs the command. The connection callbacks send a
 * RequestConnection handshake, whose reply sets the socket number and feature flags in
 * preferences. Subclasses supply the data through getInOutData and getDataManager and override the
 * command codes and menu hooks.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.BluetoothListDialog;
import com.obtevia.android.widget.SaveDialog;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.RequestDisconnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the Bluetooth, socket, transmit, save dialog and device list callbacks itself. Every
 * connection and dialog it sets up therefore reports straight back to the activity on screen, and
 * startConnectingToDevice repoints the shared connection to the current instance.
 */
public abstract class AbstractActivity extends AppCompatActivity implements
		BluetoothCallback,
		SocketConnectCallback,
		DeviceTransmitCallback,
		SaveDialog.Callback,
		BluetoothListDialog.Callback {

	protected String version;
	private static final String LOG_TAG = "AbstractActivity";
	private static final int REQUEST_CODE_PERMISSION=1000;

	/**
	 * Bound to the main looper, so posted work runs on the UI thread after the current callback
	 * returns. It is used for the orientation lock and unlock and for the deferred connect in
	 * onDeviceSelected.
	 */
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	// for the application status
	protected static String programDate; // from device

	/**
	 * Command codes stored in cmdTargetBlutooth to say what to run once the link is ready.
	 * executeDeviceCmd here acts only on CMD_BLUETOOTH_STATUS. Subclasses choose the read, write
	 * and verify codes through getDeviceReadCMD and its siblings, which default to
	 * CMD_BLUETOOTH_REQUEST.
	 */
	static final int CMD_BLUETOOTH_REQUEST = 1;
	static final int CMD_BLUETOOTH_WRITE = 2;
	static final int CMD_BLUETOOTH_READ = 3;
	static final int CMD_BLUETOOTH_WRITE_PARAMETERS = 4;
	static final int CMD_BLUETOOTH_READ_PARAMETERS = 5;
	static final int CMD_BLUETOOTH_WRITE_PUMP = 6;
	static final int CMD_BLUETOOTH_READ_PUMP = 7;
	static final int CMD_BLUETOOTH_VERIFY = 8;
	static final int CMD_BLUETOOTH_VERIFY_PARAMETERS = 9;
	static final int CMD_BLUETOOTH_VERIFY_PUMP = 10;

	static final int CMD_BLUETOOTH_STATUS = 11;
	/**
	 * Pending command for the next ready link, kept per activity instance, unlike the connection
	 * itself. 0 means nothing pending, and executeDeviceCmd resets it to 0 after starting a status
	 * read.
	 */
	int cmdTargetBlutooth; // bluetooth cmd

	/**
	 * Set together with snackbar by showProgress or showHorizontalProgress and cleared by
	 * hideProgress. valueProgress drives this bar only while the snackbar is visible.
	 */
	private ProgressBar progressBar;
	private Snackbar snackbar;

	/**
	 * The last reader started by readStatusFromDevice. onPause cancels it so status reading stops
	 * when the screen leaves the foreground.
	 */
	StatusReader statusReader;

	/**
	 * Whether the pending transfer writes to or reads from the device. Verify is recorded as a
	 * read.
	 */
	enum InOutMode{ onWrite, onRead}
	protected InOutMode inOutMode;

	/**
	 * Captured in onCreateOptionsMenu before addMenuItem runs, since addMenuItem fills this field
	 * rather than a parameter.
	 */
	protected Menu menu;

	/**
	 * Models whose data type selects the table for the graph and dwell screens. They are not
	 * assigned here, so a subclass must set the one a menu item uses before toGraph, toDwell or
	 * getHelpUri reads it.
	 */
	InjectionDataModel dataModel;
	InjectionSubDataModel injectionSubDataModel;
	IgnitionSubDataModel ignitionSubDataModel;
	IgnitionFullDataModel ignitionFullDataModel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setTheme( androidx.appcompat.R.style.Theme_AppCompat );

		// Shows the app icon in the action bar. showConnectionStatus later sets that icon and the
		// connection subtitle on the same bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
	}

	@Override
	protected void onResume() {
		// The paused flag lives on the application, so it describes whichever activity is
		// currently in front.
		setPaused(false);
		super.onResume();

		// Rebuilds the options menu, so enablement reflects the model and connection as they are
		// after coming back from another screen.
		invalidateOptionsMenu();

		// Refreshes the subtitle, because another screen may have connected or disconnected while
		// this one was hidden.
		showConnectionStatus();
	}

	@Override
	protected void onPause() {
		setPaused(true);
		// Stops status polling while paused. readStatusFromDevice creates a new reader the next
		// time it runs.
		if ( statusReader != null ){
			statusReader.setCanceled(true);
		}
		Logger.v(LOG_TAG, "onPause - paused - " + isPaused());

		// The progress snackbar is indefinite, so it must be dismissed explicitly or it would
		// outlive the visit.
		hideProgress();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Stores this screen's class on the application, where the next screen can read it through
		// prevActivityClass.
		setPrevActivityClass( this.getClass() );
		super.onPause();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

  /**
   * Registered in a field initializer, so it exists before the activity starts, as the activity
   * result API requires. When every requested permission is granted, it runs
   * startConnectingToDevice again with the command still stored in cmdTargetBlutooth. If any
   * permission is denied nothing further happens, and the user must repeat the action.
   */
  private final ActivityResultLauncher<String[]> requestPermissionsLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestMultiplePermissions(),
          // permissions result
          (Map<String, Boolean> result) -> {
            boolean all_permission_granted = true;
            for(Map.Entry<String,Boolean> entry : result.entrySet()){
              Log.e("DEBUG",entry.getKey() + "-" + entry.getValue());
              if(!entry.getValue())   // if permission is denied
                all_permission_granted = false; // set flag to false
            }
            // if all permission is granted
            if(all_permission_granted)
              startConnectingToDevice();
          }
      );

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps the menu so addMenuItem and setDisableToMenuItemIfTrial can fill and adjust it.
		this.menu = menu;
		addMenuItem();

		return true;
	}

	/**
	 * Handles only result code 1, which must come with extras holding an address. It creates the
	 * shared connection if missing, resolves the address to a device, stores it and connects with
	 * a progress message. Every other result code goes to the base class. The screens started with
	 * startActivityIfNeeded and request code 0 also report here.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.v(LOG_TAG, "onActivityResult :resultCode = " + resultCode);

		if ( resultCode != 1) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		Bundle extras = data.getExtras();
		String address = extras.getString("address");

		// Creates the shared connection on first use and points both callbacks here.
		// onDeviceSelected and startConnectingToDevice repeat the same three steps.
		if (getBluetoothConnection() == null) {
			setBluetoothConneciton(new BluetoothConnection(this));
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}

		setCurrentDevice( getBluetoothConnection().getDevice( address ) );
		showProgress(getString(R.string.message_progress_connection_device));
		getBluetoothConnection().connect(getCurrentDevice());
	}

	/**
	 * Builds the top bar: three screen shortcuts and the option and setting submenus, all forced
	 * into the bar instead of the overflow. Sheet and chart stay disabled until a model is chosen,
	 * since a null model leaves showNextActivity false. The trial pass runs last, so it can
	 * override what the switch set.
	 */
	protected Menu addMenuItem() {
		MenuItem menuItem;

		menu.add( 0, R.id.action_sheet, 1, "sheet" );
		menu.add( 0, R.id.action_chart, 2, "chart" );
		menu.add( 0, R.id.action_meter, 3, "meter" );
		menu.addSubMenu( 0, R.id.action_option, 4,"option" );
		menu.addSubMenu( 0, R.id.action_settings, 5,"setting" );

		Boolean showNextActivity = ((BaseApplication)getApplication()).getModel() == null ? false: true;

		for ( int i = 0; i < menu.size(); i++ ) {
			menu.getItem( i ).setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

			menuItem = menu.getItem(i);
			switch ( menuItem.getItemId() ) {
				case R.id.action_option:
					menuItem.setTitle( R.string.action_option );
					menuItem.setIcon( R.drawable.inout );
					// addOptionMenuItem is empty here, so the option submenu holds only what a
					// subclass adds.
					addOptionMenuItem( menuItem.getSubMenu() );
					break;
				case R.id.action_settings:
					menuItem.setTitle(R.string.action_settings);
					menuItem.setIcon( android.R.drawable.ic_menu_manage );
					addSettingMenuItem(menuItem.getSubMenu() );
					break;
				case R.id.action_sheet:
					menuItem.setEnabled( showNextActivity );
					// Disabled on the screen it would open, so the user cannot stack a second copy
					// of it.
					if ( getClass().equals( InjectionSubActivity.class ) )
						menuItem.setEnabled( false );

					menuItem.setIcon( R.drawable.injector );
					menuItem.setTitle( R.string.action_injectionSub );
					// Alpha 100 out of 255 dims the icon to about 39 percent opacity when no model
					// is chosen. 255 shows it fully.
					menuItem.getIcon().setAlpha( showNextActivity ? 255 : 100 ); // outof 255
					break;
				case R.id.action_chart:
					menuItem.setEnabled( showNextActivity );
					if ( getClass().equals( IgnitionSubActivity.class ) )
						menuItem.setEnabled( false );

					menuItem.setIcon( R.drawable.plug );
					menuItem.setTitle( R.string.action_ignitionFull );
					menuItem.getIcon().setAlpha( showNextActivity ? 255 : 100 ); // outof 255
					break;
				case R.id.action_meter:
					// Unlike sheet and chart, the meter does not depend on a chosen model. It is
					// only disabled on MeterActivity itself.
					if ( getClass().equals( MeterActivity.class ) )
						menuItem.setEnabled( false );

					menuItem.setIcon( R.drawable.gauge );
					menuItem.setTitle( R.string.action_meter );
					break;
			}
		}

		// for trial
		setDisableToMenuItemIfTrial( menu );

		return menu;
	}

	/**
	 * Hook for subclasses to add their option items, such as read, write, verify and the
	 * temperature switch that updateOptionMenuStatus later adjusts.
	 */
	protected void addOptionMenuItem( SubMenu subMenu ) {
	}
	/**
	 * Adds the setting items, then titles them and enables the model-dependent ones only when a
	 * model is chosen. Model selection, licence, manual and help are always enabled. Map is added
	 * only for multi-model applications.
	 */
	protected void addSettingMenuItem( SubMenu subMenu ) {

		subMenu.add( 1, R.id.action_limiter_setting, 1, "limiter" );
		subMenu.add( 1, R.id.action_tps_setting, 2, "tps" );

		subMenu.add( 1, R.id.action_pump, 3, "pump" );
		subMenu.add( 1, R.id.action_select_model, 4, "select" );
		BaseApplication app = (BaseApplication)getApplication();
		if ( app.isMultiModel() ) {
			subMenu.add( 4, R.id.action_map, 4, "map" );
		}
		subMenu.add( 5, R.id.action_mode_setting, 5, "mode" );
		subMenu.add( 1, R.id.action_licence, 6, "Licence" );
		// getManualUri and getHelpUri return null when no URI applies to this app or screen. In
		// that case the item is left out, which keeps toManual and toHelp from parsing null.
		if ( getManualUri() != null ) {
			subMenu.add( 1, R.id.action_manual, 7, "Manual" );
		}
		if ( getHelpUri() != null ) {
			subMenu.add( 1, R.id.action_help, 8, "Help" );
		}

		Boolean showNextActivity = app.getModel() == null ? false : true;

		MenuItem menuItem;
		for (int i = 0; i < subMenu.size(); i++) {
			menuItem = subMenu.getItem( i );
			menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

			switch ( menuItem.getItemId() ) {
				case R.id.action_tps_setting:
					menuItem.setTitle(R.string.action_tps_setting);
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_limiter_setting:
					menuItem.setTitle(R.string.action_limiter_setting);
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_pump:
					menuItem.setTitle(R.string.action_pump);
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_select_model:
					menuItem.setTitle(R.string.action_model_select);
					menuItem.setEnabled( true );
					break;
				case R.id.action_map:
					menuItem.setTitle(R.string.action_map);
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_mode_setting:
					menuItem.setTitle(R.string.action_mode_setting);
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_licence:
					menuItem.setTitle(R.string.action_licence);
					menuItem.setEnabled( true );
					break;
				case R.id.action_manual:
					menuItem.setTitle(R.string.action_manual);
					menuItem.setEnabled( true );
					break;
				case R.id.action_help:
					menuItem.setTitle(R.string.action_help);
					menuItem.setEnabled( true );
					break;
			}
		}
	}

	/**
	 * Dispatches every menu id, top-level or submenu, to a single action. It always returns true,
	 * so ids not listed are consumed here rather than passed to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() ) {
			case R.id.action_write:
				beforeStartToWriteDataToDevice();
				break;
			case R.id.action_read:
				beforeStartToReadDataFromDevice();
				break;
			case R.id.action_verify:
				startToVerifyDataFromDevice();
				break;
			case R.id.action_connect_device:
				connectDevice();
				break;
			case R.id.action_disconnect_device:
				disconnectDevice();
				break;
			case R.id.action_device_list:
				showDeviceList();
				break;
			case R.id.action_init_data:
				initData();
				break;
			case R.id.action_save_data:
				fixData();
				break;
			case R.id.action_datalist:
				toDataList();
				break;
			case R.id.action_detail:
				toMapDetail();
				break;
			case R.id.action_tps_setting:
				toTpsSetting();
				break;
			case R.id.action_pump:
				toPumpSetting();
				break;
			case R.id.action_graphIgnitionFull:
				// The graph and dwell actions read the chosen model's data type, so the model
				// field for that item must be non-null.
				toGraph(ignitionFullDataModel);
				break;
			case R.id.action_graphInjectionSub:
				toGraph(injectionSubDataModel);
				break;
			case R.id.action_graphIgnitionSub:
				toGraph(ignitionSubDataModel);
				break;
			case R.id.action_dwelladjust:
				toDwell(ignitionSubDataModel);
				break;
			case R.id.action_dwellSetting:
				toDwell(ignitionFullDataModel);
				break;
			case R.id.action_limiter_setting:
				toLimiterSetting();
				break;
			case R.id.action_select_model:
				toSelectModel();
				break;
			case R.id.action_map:
				toChangeMap();
				break;
			case R.id.action_mode_setting:
				toModeChange();
				break;
			case R.id.action_licence:
				toLicense();
				break;
			case R.id.action_manual:
				toManual();
				break;
			case R.id.action_help:
				toHelp();
				break;
			case R.id.action_meter:
				toMeter();
				break;
			case R.id.action_sheet:
				toInjectionSub();
				break;
			case R.id.action_chart:
				// On the ignition-full map it opens the ignition-sub map, the screen where
				// addMenuItem disables it.
				if ( getClass().equals( IgnitionFullActivity.class ) )
					toIgnitionSub();
				else
					toIgnitionFull();
				break;
			case R.id.action_option:
				// Tapping a submenu parent re-evaluates its items against the current connection,
				// trial and model state.
				updateOptionMenuStatus( item.getSubMenu() );
				break;
			case R.id.action_settings:
				updateSettingMenuStatus( item.getSubMenu() );
				break;
			// The home button in the action bar closes this screen.
			case android.R.id.home:
				finish();
				break;
			case R.id.action_to_fahrenheit:
				toFahrenheit();
				break;
			case R.id.action_to_celsius:
				toCelsius();
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		// Called with the device picked in the list dialog. It ensures the shared connection
		// exists, locks the orientation, shows progress and stores the device on the application.
		// The connect call is posted to the main handler, so it starts only after this dialog
		// callback has returned.
		Logger.v(LOG_TAG, "onDeviceSelected");

		if (getBluetoothConnection() == null) {
			setBluetoothConneciton(new BluetoothConnection(this));
			getBluetoothConnection().setCallback(this);
			getBluetoothConnection().setConnectCallback(this);
		}

		fixScreenOrientation();
		showProgress(getString(R.string.message_progress_connection_device));

		setCurrentDevice(device);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				getBluetoothConnection().connect(getCurrentDevice());
			}
		});
	}

	// device
	@Override
	public void onDiscoveryStarting() {}

	@Override
	public void onDiscovered(BluetoothDevice device) {
	}

	@Override
	public void onCheckAvailability(boolean available) {}

	@Override
	public void onClickSaveAs(SaveDialog dialog, String name) {
		DataManager manager = getDataManager();
		try {
			Logger.v(LOG_TAG, "save as "+ name);
			if(manager.isExistWithName(name)) {
				alert(getString(R.string.message_alert_not_uniq_data_name));
				return ;
			}
			manager.writeCurrentData(getInOutData());
			manager.fixCurrentData(name);
			manager.setCurrentDataName(name);

			setBarTitle(name);

			notice(getString(R.string.message_notice_save_data_completed));
		} catch(Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}

	@Override
	public void onClickOverwrite(SaveDialog dialog) {
		Logger.v(LOG_TAG, "overwrite ");
		DataManager manager = getDataManager();
		try {
			manager.writeCurrentData(getInOutData());
			manager.fixCurrentData();

			notice(getString(R.string.message_notice_save_data_completed));
		} catch(Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}

	///////// Bluetooth
	@Override
	public void onChangeBluetoothState( boolean enabled ) {
		// Fires after enableDevice switches the adapter on, and then shows the paired device list.
		// A switch to off is ignored.
		Logger.v(LOG_TAG, "onChangeBluetoothState enabled? " + enabled);
		if ( !enabled ) return;

		// list paired devices
		selectDevice();
	}

	@Override
	public void onConnecting() {
		Logger.v(LOG_TAG, "onConnecting");
	}

	@Override
	public void onConnected(boolean isValid) {
		// Once the link is open, this starts the handshake. If the connection was cleared in the
		// meantime, nothing is sent and the progress message stays until something hides it.
		Logger.v(LOG_TAG, "onConnected");

		if (getBluetoothConnection() != null) {
			sendRequestConnectionCmd();
		}
	}

	@Override
	public void onOpenConnection() {
		Logger.v(LOG_TAG, "onOpenConnection");
	}

	@Override
	public void onFailedToOpenConnection() {
		// Unlocks the orientation and drops the device and the connection from the application, so
		// the next attempt starts again from device selection, then reports the failure.
		Logger.v(LOG_TAG, "onFailedToOpenConnection");

		unfixScreenOrientation();
		hideProgress();

		setCurrentDevice( null );
		setBluetoothConneciton( null );

		error(getString(R.string.message_error_connection_to_device));
	}

	////// Socket client callback
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		// Only the connection handshake carries state to keep: the socket number the device
		// assigned, the feature flags and the program date. Every completed transfer then
		// refreshes the subtitle.
		if ( transmit instanceof RequestConnection ) {
			hideProgress();
			RequestConnection connection = (RequestConnection) transmit;
			setConnectionSocketNo( connection.getConnectionSocketNo() );

			// remember which features the connected device supports
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
			// Packs major and minor into one comparable number. For example, version 2 minor 5
			// gives 205, and each flag is true when that reaches the threshold from
			// BaseApplication. The order holds only while the minor number stays below 100.
			int deviceVersion = connection.version * 100 + connection.minorVersion;
			editor.putBoolean( "temperature", deviceVersion >= getHasTemperatureVersion() );
			editor.putBoolean( "replacer", deviceVersion >= getHasReplacerVersion() );
			// commit writes the flags synchronously on this thread before the next step runs.
			editor.commit();
			// Stored in the static field, which getSubFullSWRpm passes to the application.
			programDate = connection.programDate;
		}
		showConnectionStatus();
	}

	/**
	 * Handles any failed transfer. It unlocks the orientation, hides the progress, shows the
	 * message for the error type, then tears the connection down. Types outside 1 to 11 show no
	 * message but still disconnect.
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError e) {
		unfixScreenOrientation();
		hideProgress();

		switch ( e.getErrorType() ) {
			case 1:
				error(getString(R.string.message_error_inout_to_device));
				break;
			case 2:
				error(getString(R.string.message_error_protocol_to_device));
				break;
			case 3:
				error(getString(R.string.message_error_password_to_device));
				break;
			case 4:
				error(getString(R.string.message_error_socket_used));
				break;
			case 5:
				error(getString(R.string.message_error_invalid_model));
				break;
			case 6:
				error(getString(R.string.message_error_invalid_version));
				break;
			case 7:
				error(getString(R.string.message_error_read_address));
				break;
			case 8:
				error(getString(R.string.message_error_read_length));
				break;
			case 9:
				error(getString(R.string.message_error_read_verify));
				break;
			case 10:
				error(getString(R.string.message_error_verify));
				break;
			case 11:
				error(getString(R.string.message_error_checksum));
				break;
		}

		// A failed handshake may still carry a socket number. Storing it lets the disconnection
		// request in disconnectDevice send it.
		if ( transmit instanceof RequestConnection ) {
			setConnectionSocketNo( ((RequestConnection) transmit).getConnectionSocketNo() );
		}
		disconnectDevice();
		setBluetoothConneciton( null );
		setCurrentDevice( null );
		showConnectionStatus();
	}

	@Override
	public void onIgnoreMode(AbstractDeviceTransmit transmit) {
		// The same handshake bookkeeping as onCompleted. The subtitle is not refreshed, though;
		// modeSelect asks the user either to open the mode change screen or to disconnect.
		if ( transmit instanceof RequestConnection ) {
			hideProgress();
			RequestConnection connection = (RequestConnection) transmit;
			setConnectionSocketNo( connection.getConnectionSocketNo() );

			// remember which features the connected device supports
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
			int deviceVersion = connection.version * 100 + connection.minorVersion;
			editor.putBoolean( "temperature", deviceVersion >= getHasTemperatureVersion() );
			editor.putBoolean( "replacer", deviceVersion >= getHasReplacerVersion() );
			editor.commit();
			programDate = connection.programDate;
		}
		modeSelect();
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit t, boolean byTimeout) {
	}

	/**
	 * Dialog that reads a licence text from the assets, line by line, and shows it with a close
	 * button. It dismisses itself in onPause, so it does not stay open when the screen leaves the
	 * foreground.
	 */
	public static class displayLicenceDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			String licence = "";
			BufferedReader br = null;
			InputStream is = null;
			AssetManager assets = getResources().getAssets();
			try {
				is = assets.open("licence/iabhelper.txt");
				br = new BufferedReader(new InputStreamReader(is));
				String s;
				// readLine strips line endings, so each line gets a newline back before it is
				// appended.
				while((s = br.readLine()) != null)
					licence += s+"\n";
			} catch(IOException e) {
				// A read failure, such as a missing asset, is thrown on unchanged through rethrow
				// and propagates out of onCreateDialog.
				throw rethrow(e);
			} finally {
				try { if(is != null) is.close(); if(br != null) is.close(); }
				catch(Exception ignored) {}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder
					.setTitle(R.string.title_licence)
					.setMessage(licence)
					.setPositiveButton(getString(R.string.action_close), null);
			return builder.create();
		}

		@Override
		public void onPause() {
			super.onPause();
			dismiss();
		}

		// rethrows a checked exception without wrapping it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			// The cast to T is unchecked and erased at run time, so the original checked exception
			// object is thrown as is, while the compiler sees only the inferred T. The
			// RuntimeException return type exists only so callers can write throw rethrow(e).
			throw (T) thrown;
		}
	}

	/**
	 * activity transition
	 */
	private void clearBeforeChangeActivity() {
	}
	/**
	 * startActivityIfNeeded launches only when the intent does not resolve back to this same
	 * activity, so picking the current screen does nothing. Request code 0 also routes any result
	 * to onActivityResult.
	 */
	private void toChart() {
		clearBeforeChangeActivity();
		startActivityIfNeeded( new Intent(this, ChartActivity.class), 0 );
	}
	/**
	 * Opens the Play services open-source licence list instead of the asset dialog above.
	 */
	protected void toLicense() {
		Intent oss = new Intent(this, OssLicensesMenuActivity.class);
		startActivity( oss );
	}
	/**
	 * Passes the model's data type and the classes of this activity and its data manager, so the
	 * graph screen knows which table to show and where it came from. Both model and getDataManager
	 * must be non-null here.
	 */
	private void toGraph( InjectionDataModel model ) {
		clearBeforeChangeActivity();

		Intent intent = new Intent(this, GraphActivity.class);
		intent.putExtra("datatype", model.getDataType());
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", getDataManager().getClass());

		startActivityIfNeeded(intent, 0);
	}

	/**
	 * Same extras as toGraph, for the dwell screen. The dwell adjust and dwell setting items pass
	 * different models.
	 */
	private void toDwell( InjectionDataModel model ) {
		clearBeforeChangeActivity();

		Intent intent = new Intent(this, DwellActivity.class);
		intent.putExtra("datatype", model.getDataType());
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", getDataManager().getClass());

		startActivityIfNeeded(intent, 0);
	}
	private void toMeter() {
		clearBeforeChangeActivity();

		Intent intent = new Intent(this, MeterActivity.class);
		// NEW_TASK with CLEAR_TOP: when a meter screen is already in the task, the activities
		// above it are finished, so moving between main screens does not keep piling up copies.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP  );
		startActivityIfNeeded(intent, 0);
	}
	protected void toSheet() {
		clearBeforeChangeActivity();
		startActivityIfNeeded( new Intent(this, SheetActivity.class), 0 );
	}

	/**
	 * Uses the same flags as toMeter, so the main data screens replace one another on the back
	 * stack.
	 */
	protected void toInjectionSub() {
		clearBeforeChangeActivity();
		Intent intent = new Intent( this, InjectionSubActivity.class );
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP  );
		startActivityIfNeeded(intent, 0);
	}
	protected void toIgnitionSub() {
		clearBeforeChangeActivity();
		Intent intent = new Intent( this, IgnitionSubActivity.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP  );
		startActivityIfNeeded(intent, 0);
	}
	protected void toIgnitionFull() {
		clearBeforeChangeActivity();
		Intent intent = new Intent(this, IgnitionFullActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP  );
		startActivityIfNeeded( intent, 0 );
	}

	/**
	 * Passes this screen and its data manager class, so the list can load and return to the right
	 * data set.
	 */
	protected void toDataList() {
		clearBeforeChangeActivity();

		Intent intent = new Intent(this, DataListActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", getDataManager().getClass());

		startActivityIfNeeded(intent, 0);
	}

	protected void toDataDetail() {
		Intent intent = new Intent(this, MapDetailActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", getDataManager().getClass());

		startActivityIfNeeded(intent, 0);
	}

	protected void toMapDetail() {
		Intent intent = new Intent(this, MapDetailActivity.class);
		intent.putExtra("SrcActivity", this.getClass());
		intent.putExtra("DataManager", getDataManager().getClass());

		startActivityIfNeeded(intent, 0);
	}

	protected void toChangeMap() {
		clearBeforeChangeActivity();
		startActivityIfNeeded( new Intent(this, MapListActivity.class), 0 );
	}

	/**
	 * Reads the current saved data into the subclass's in-memory data, then titles the bar with
	 * the file's display name. A null or empty name falls back to the injection title. Failures
	 * are only logged, with no dialog.
	 */
	protected void loadData() {
		DataManager manager = getDataManager();
		try {
			manager.readCurrentData( getInOutData() );

			DataFile data = manager.getCurrentDataFile();
			if ( data.getDisplayName() != null && data.getDisplayName().length() > 0 ) {
				setBarTitle( data.getDisplayName() );
			} else {
				setBarTitle(getString(R.string.title_injection));
			}
		} catch( Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	/**
	 * Writes to the current slot without fixing it under a name. Unlike loadData, a failure here
	 * is shown to the user.
	 */
	protected void saveData() {
		DataManager manager = getDataManager();
		try {
			manager.writeCurrentData(getInOutData());
		} catch(Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}

	/**
	 * The slot named default cannot be overwritten, so it goes straight to name entry. Any other
	 * slot shows the dialog with both choices, answered through onClickOverwrite or onClickSaveAs.
	 */
	private void fixData() {
		DataManager manager = getDataManager();
		SaveDialog dialog = SaveDialog.getDialog(this);
		dialog.setCallback(this);

		if ("default".equals(manager.getCurrentDataName())) {
			dialog.setCanOverwrite(false);
			dialog.showTextInputDialog();
		} else {
			dialog.show();
		}
	}

	/**
	 * The TPS and limiter screens both open with the shared device parameters cleared. The pump
	 * and mode screens keep them.
	 */
	private void toTpsSetting() {
		Logger.v(LOG_TAG, "toTpsSetting");

		clearBeforeChangeActivity();
		setDeviceParameters(null);

		startActivity(new Intent(this, TpsSettingActivity.class));
	}

	private void toLimiterSetting() {
		Logger.v(LOG_TAG, "toLimiterSetting");

		clearBeforeChangeActivity();
		setDeviceParameters(null);
		startActivity( new Intent( this, LimiterSettingActivity.class ) );
	}

	protected void toPumpSetting() {
		Logger.v(LOG_TAG, "toPumpSetting");

		clearBeforeChangeActivity();
		startActivity(new Intent(this, PumpSettingActivity.class));
	}

	protected void toModeChange() {
		Logger.v( LOG_TAG, "toModeChange" );

		clearBeforeChangeActivity();
		startActivity( new Intent( this, ModeChangeActivity.class ) );
	}

	/**
	 * Disconnects first because the handshake was made for the current model. getModel supplies
	 * the model for the next RequestConnection.
	 */
	protected void toSelectModel() {
		Logger.v(LOG_TAG, "toSelectModel");

		disconnectDevice(); //set to current device =null
		clearBeforeChangeActivity();
		startActivityIfNeeded(new Intent(this, ListSelectActivity.class), 0);

	}

	/**
	 * Reached only when the item was added, which needs a non-null manual URI for Uri.parse.
	 */
	protected void toManual() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getManualUri()));
		startActivity(intent);
	}
	/**
	 * getHelpUri is evaluated again here, so it must still match this screen's page, as it did
	 * when the menu was built.
	 */
	protected void toHelp() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getHelpUri()));
		startActivity(intent);
	}

	/**
	 * Hook for the init data item. It does nothing unless a subclass overrides it.
	 */
	protected void initData() {

	}

	/**
	 * The disconnection request is started while the link is still open, since it transmits over
	 * that link, and only then is the link closed. Afterwards it always clears the connection, the
	 * device and the reading flag and refreshes the subtitle, even when nothing was open.
	 */
	protected void disconnectDevice() {
		if( getBluetoothConnection() != null && getBluetoothConnection().isOpened() ) {
			sendRequestDisconnectionCmd();
			getBluetoothConnection().disconnect();
		}
		setBluetoothConneciton( null );
		setCurrentDevice( null );
		setReadingStatus( false );
		showConnectionStatus();
	}


	/**
	 * menu item
	 */
	private void setDisableToMenuItemIfTrial( Menu menu ) {
		// Trial builds only; a full build returns at once. It finds the option submenu and
		// disables its device and data file items, leaving init, detail and dwell adjust enabled.
		// Past the early return isTrial is true, so every !isTrial here evaluates to false.
		boolean isTrial = isTrialApplication();

		if (!isTrial ) return;

		SubMenu optionMenu = null;
		for ( int i = 0; i < menu.size(); i++ ) {
			MenuItem menuItem = menu.getItem( i );
			if ( menuItem.getItemId() == R.id.action_option ) {
				optionMenu = menuItem.getSubMenu();
			}
		}
		if ( optionMenu != null ) {
			for ( int i = 0; i < optionMenu.size(); i++ ) {
				MenuItem menuItem = optionMenu.getItem( i );

				switch ( menuItem.getItemId() ) {
					case R.id.action_connect_device:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_disconnect_device:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_device_list:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_write:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_read:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_verify:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_save_data:
						menuItem.setEnabled( !isTrial );
						break;
					case R.id.action_init_data:
						menuItem.setEnabled( true );
						break;
					case R.id.action_datalist:
						menuItem.setEnabled( !isTrial );
						break;

					case R.id.action_detail:
						menuItem.setTitle(R.string.action_detail);
						menuItem.setEnabled( true );
						break;

					case R.id.action_dwelladjust:
						menuItem.setEnabled( true );
						break;
				}
			}
		}
	}

	/**
	 * Pass-throughs to BaseApplication, which holds the per-model limits and feature switches. The
	 * only extra input from the activity is programDate in getSubFullSWRpm.
	 */
	public Boolean showPitInLimit() { return ((BaseApplication)getApplication()).showPitInLimit();  }

	public Boolean showReplacer() { return ((BaseApplication)getApplication()).showReplacer();  }
	public Boolean showReplacerSync() { return ((BaseApplication)getApplication()).showReplacerSync();  }

	public Boolean showTemperature() { return ((BaseApplication)getApplication()).showTemperature();  }
	public int whichTemperature() { return ((BaseApplication)getApplication()).whichTemperature();  }

	public TemperatureConstant getTemperatureConstant() { return ((BaseApplication)getApplication()).getTemperatureConstant();  }

	public int getMaxAvailableVersion() { return ((BaseApplication)getApplication()).getMaxAvailabelVersion();  }
	public String getDataVersion() { return ((BaseApplication)getApplication()).getDataVersion();  }
	public String[] getModels() { return ((BaseApplication)getApplication()).getModels();  }
	public int getHasTemperatureVersion() { return ((BaseApplication)getApplication()).getHasTemperatureVersion();  }
	public int getHasReplacerVersion() { return ((BaseApplication)getApplication()).getHasReplacerVersion();  }

	public Boolean showLoopback() { return ((BaseApplication)getApplication()).showLoopback();  }
	public Boolean showInjectionRate() { return ((BaseApplication)getApplication()).showInjectionRate();  }
	public int getRPMWarning() { return ((BaseApplication)getApplication()).getRPMWarning(); }
	/**
	 * Uses the program date from the last handshake. It is still null if no device has connected
	 * in this process.
	 */
	public int getSubFullSWRpm() { return ((BaseApplication)getApplication()).getSubFullSWRpm(programDate); }
	public int getSubFullSWHis() { return ((BaseApplication)getApplication()).getSubFullSWHis(); }
	public int getNoRevLimitHis() { return ((BaseApplication)getApplication()).getNoRevLimitHis(); }
	public int getTPS_LowUnder() { return ((BaseApplication)getApplication()).getTPS_LowUnder(); }
	public int getTPS_LowUpper() { return ((BaseApplication)getApplication()).getTPS_LowUpper(); }
	public int getTPS_LowDefault() { return ((BaseApplication)getApplication()).getTPS_LowDefault(); }
	public int getTPS_HiUnder() { return ((BaseApplication)getApplication()).getTPS_HiUnder(); }
	public int getTPS_HiUpper() { return ((BaseApplication)getApplication()).getTPS_HiUpper(); }
	public int getTPS_HiDefault() { return ((BaseApplication)getApplication()).getTPS_HiDefault(); }
	public int getMaxEngineRPM() { return ((BaseApplication)getApplication()).maxEngineRPM(); }

	public String getModel() { return ((BaseApplication)getApplication()).getModel(); }
	public String getDataModelName() { return ((BaseApplication)getApplication()).getDataModelName(); }

	public int getMaxInjectionSub() { return ((BaseApplication)getApplication()).getMaxInjectionSub(); }
	public int getMinInjectionSub() { return ((BaseApplication)getApplication()).getMinInjectionSub(); }

	public int getMaxIgnitionSub() { return ((BaseApplication)getApplication()).getMaxIgnitionSub(); }
	public int getMinIgnitionSub() { return ((BaseApplication)getApplication()).getMinIgnitionSub(); }

	public int getMaxIgnitionFull() { return ((BaseApplication)getApplication()).getMaxIgnitionFull(); }
	public int getMinIgnitionFull() { return ((BaseApplication)getApplication()).getMinIgnitionFull(); }

	public int getMaxDwellAdjust() { return ((BaseApplication)getApplication()).getMaxDwellAdjust(); }
	public int getMinDwellAdjust() { return ((BaseApplication)getApplication()).getMinDwellAdjust(); }

	public int getMaxDwellSetting() { return ((BaseApplication)getApplication()).getMaxDwellSetting(); }
	public int getMinDwellSetting() { return ((BaseApplication)getApplication()).getMinDwellSetting(); }
	public int getIgnitionFullInit() { return ((BaseApplication)getApplication()).getIgnitionFullInit(); }

	public Boolean showVVA() { return ((BaseApplication)getApplication()).showVVA(); }
	public int getMinVVA() { return ((BaseApplication)getApplication()).getMinVVA(); }
	public int getInitVVA() { return ((BaseApplication)getApplication()).getInitVVA(); }
	public int getMaxVVA() { return ((BaseApplication)getApplication()).getMaxVVA(); }

	public int getMinRevLimit() { return ((BaseApplication)getApplication()).getMinRevLimit(); }
	public int getMaxRevLimit() { return ((BaseApplication)getApplication()).getMaxRevLimit(); }

	public int getMinPitInLimit() { return ((BaseApplication)getApplication()).getMinPitInLimit(); }
	public int getMaxPitInLimit() { return ((BaseApplication)getApplication()).getMaxPitInLimit(); }

	public Boolean showCoolingFanTemp() { return ((BaseApplication)getApplication()).showCoolingFanTemp(); }
	public int getMinCoolingFanTemp() { return ((BaseApplication)getApplication()).getMinCoolingFanTemp(); }
	public int getInitCoolingFanTemp() { return ((BaseApplication)getApplication()).getInitCoolingFanTemp(); }
	public int getMaxCoolingFanTemp() { return ((BaseApplication)getApplication()).getMaxCoolingFanTemp(); }

	/**
	 * Null when the application has no manual, which also hides the manual item.
	 */
	public String getManualUri(){
		return ((BaseApplication)getApplication()).getManualUri();
	}
	/**
	 * Builds this screen's help link from the manual base plus the path listed for its simple
	 * class name. Dwell and graph screens add the data type, since one class shows several tables;
	 * if getDataType returns 2, the key is GraphActivity2, so dataModel must be set there. Returns
	 * null when there is no base, no listed page, or a listed page with no path.
	 */
	public String getHelpUri(){
		BaseApplication myApp = (BaseApplication)getApplication();
		String baseUrl = myApp.getManualUri();
		String page = this.getClass().getSimpleName();
		if ( page.equals( "DwellActivity" ) || page.equals("GraphActivity") ) {
			page = page + dataModel.getDataType();
		}
        if ( baseUrl == null ) {
            return null;
        }
		HelpList helpList[] = myApp.listHelp();
		for ( int i = 0; i < helpList.length; i++ ) {
			if ( helpList[i].Page.equals( page ) ) {
				if ( helpList[i].Uri == null ) {
					return null;
				} else {
					return  baseUrl + helpList[i].Uri ;
				}
			}
		}
		return null;
	}
	public Boolean hasTemplate() {return ((BaseApplication)getApplication()).hasTemplate();}

	/**
	 * Kept on the application, so each screen's handshake and disconnection send the number the
	 * device last assigned.
	 */
	public String getConnectionSocketNo() {
		return ((BaseApplication)getApplication()).connectionSocketNo;
	}
	public void setConnectionSocketNo(String connectionSocketNo) {
		((BaseApplication)getApplication()).connectionSocketNo = connectionSocketNo;
	}

	/**
	 * Read by both menu builders and by the option and setting refresh methods, so the trial
	 * restrictions are applied every time.
	 */
	protected boolean isTrialApplication() {
		return ((BaseApplication)getApplication()).isTrial();
	}

	/**
	 *  paused flag
	 */
	public boolean isPaused() {
		// Set in onResume and onPause. Because only one flag exists on the application, the most
		// recent lifecycle call wins.
		return ((BaseApplication)getApplication()).paused;
	}
	public void setPaused(boolean paused) {
		((BaseApplication)getApplication()).paused = paused;
	}

	/**
	 *  Bluetooth
	 */

	// 2. Device Connectivity
	protected void setCurrentDevice( BluetoothDevice device ){
		((BaseApplication)getApplication()).device = device;
	}
	/**
	 * The device stays remembered across screens. startConnectingToDevice clears it again if it is
	 * no longer paired.
	 */
	protected BluetoothDevice getCurrentDevice(){
		return ((BaseApplication)getApplication()).device;
	}

	// 3. param
	protected void setDeviceParameters( DeviceParameters parameters ){
		((BaseApplication)getApplication()).deviceParameters = parameters;
	}
	/**
	 * Shared device parameters. The TPS and limiter transitions reset them to null before opening.
	 */
	protected DeviceParameters getDeviceParameters(){
		return ((BaseApplication)getApplication()).deviceParameters;
	}

	// 5. prev activity
	protected Class  prevActivityClass(){
		return ((BaseApplication)getApplication()).prevActivity;
	}
	protected void setPrevActivityClass( Class  prevAc ){
		((BaseApplication)getApplication()).prevActivity = prevAc;
	}

	/////// screen orientation lock
	protected void fixScreenOrientation() {
		// Locks rotation to the orientation in effect when the posted runnable runs, so that
		// during a connection or transfer a rotation does not recreate the activity and lose
		// per-instance state such as cmdTargetBlutooth and the snackbar. An undefined orientation
		// leaves it unlocked.
		AbstractActivity context = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.v("AbstractActivity", "fixScreenOrientation");
				Configuration config = getResources().getConfiguration();
				switch (config.orientation) {
					case Configuration.ORIENTATION_LANDSCAPE:
						// Landscape has two physical directions. The reversed one is requested
						// explicitly so the lock does not flip the display by 180 degrees.
						if (DeviceUtils.isScreenReverse(context))
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						else
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						break;
					case Configuration.ORIENTATION_PORTRAIT:
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						break;
				}
			}
		});
	}

	/**
	 * Posted through the same main handler as the lock, so a lock still queued runs first and
	 * cannot land after this unlock. It only acts when some orientation has actually been
	 * requested.
	 */
	protected void unfixScreenOrientation() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					Logger.v("AbstractActivity", "unfixScreenOrientation - run");
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
			}
		}, 0);
	}

	// 1. core
	protected void setBluetoothConneciton( BluetoothConnection connection ){
		((BaseApplication)getApplication()).bluetoothConnection = connection;
	}
	/**
	 * Shared by every screen. Null means no link, and a non-null connection may still be closed,
	 * so callers check isOpened as well.
	 */
	protected BluetoothConnection getBluetoothConnection(){
		return ((BaseApplication)getApplication()).bluetoothConnection;
	}
	protected void setReadingStatus(boolean status ) {
		((BaseApplication)getApplication()).readingStatus = status;
	}
	protected boolean isReadingStatus() {
		return ((BaseApplication)getApplication()).readingStatus;
	}

	/**
	 * Runs the pending command once the link is open. Only the status command is handled here, and
	 * it is reset to 0 after it starts. Other codes are left as they are.
	 */
	protected void executeDeviceCmd() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_STATUS ) {
				readStatusFromDevice();
				cmdTargetBlutooth = 0;
			}
		}
	}

	/**
	 * Sends the stored socket number, so the device can close that session. It does nothing when
	 * no link is open.
	 */
	protected void sendRequestDisconnectionCmd() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			SocketStringTransmit transmit = new SocketStringTransmit( getBluetoothConnection() );
			RequestDisconnection disconnection = new RequestDisconnection(transmit, this, getConnectionSocketNo());
			disconnection.start();
		}
	}

	/**
	 * Handshake carrying the stored socket number, the selected model as a one-element list and
	 * the highest version the app supports. The reply arrives in onCompleted, onErrored or
	 * onIgnoreMode.
	 */
	protected void sendRequestConnectionCmd() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			SocketStringTransmit transmit = new SocketStringTransmit( getBluetoothConnection() );
			RequestConnection connection = new RequestConnection(transmit, this, getConnectionSocketNo(), new String[]{ getModel() }, getMaxAvailableVersion());
			connection.start();
		}
	}
	/**
	 * Records status as the pending command, starts a StatusReader over a new string transmit on
	 * the shared connection and flags reading on the application. disconnectDevice clears that
	 * flag.
	 */
	protected void readStatusFromDevice() {
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			SocketStringTransmit transmit = new SocketStringTransmit( getBluetoothConnection() );
			statusReader = new StatusReader(transmit, this, getConnectionSocketNo());
			statusReader.start();
			setReadingStatus( true );
		}
	}

	/**
	 * Hooks where subclasses can confirm or prepare before a transfer. Here they start it
	 * directly.
	 */
	protected void beforeStartToWriteDataToDevice() {
		startToWriteDataToDevice();
	}
	/**
	 * Locks the orientation, records the write command and mode, then takes the common connect
	 * path. That path runs the command once the link is ready.
	 */
	protected void startToWriteDataToDevice() {
		fixScreenOrientation();
		cmdTargetBlutooth = getDeviceWriteCMD();
		inOutMode = InOutMode.onWrite;
		startConnectingToDevice();

	}
	protected void beforeStartToReadDataFromDevice() {
		startToReadDataFromDevice();
	}
	/**
	 * Same flow as a write, but with the subclass's read command.
	 */
	protected void startToReadDataFromDevice() {
		fixScreenOrientation();
		cmdTargetBlutooth = getDeviceReadCMD();
		inOutMode = InOutMode.onRead;
		startConnectingToDevice();
	}
	/**
	 * Uses the subclass's verify command through the same connect path.
	 */
	protected void startToVerifyDataFromDevice() {
		fixScreenOrientation();
		cmdTargetBlutooth = getDeviceVerifyCMD();
		inOutMode = InOutMode.onRead;		// need confirmation on read
		startConnectingToDevice();
	}
	/**
	 * Forces the device list: with the device cleared, startConnectingToDevice finds no current
	 * device and calls selectDevice.
	 */
	protected void showDeviceList() {
		disconnectDevice();
		setCurrentDevice( null );
		cmdTargetBlutooth = CMD_BLUETOOTH_REQUEST;
		startConnectingToDevice();
	}
	/**
	 * Reconnects from scratch with a status read pending. A remembered paired device is
	 * reconnected directly instead of showing the list.
	 */
	protected void connectDevice(){
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	/**
	 * Defaults for subclasses. executeDeviceCmd here does not handle CMD_BLUETOOTH_REQUEST, so
	 * with these values the base class only connects.
	 */
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_REQUEST;
	}

	/**
	 * Subclasses must override these. The save, load and transition methods call getDataManager
	 * without a null check.
	 */
	protected InOutData getInOutData() { return null; }
	protected DataManager getDataManager() {
		return null;
	}

	/**
	 * Connect is enabled only while no link is open, and disconnect only while one is. Trial
	 * builds also disable the device list, transfers, save and data list. The temperature items
	 * show only for models with temperature, and exactly one is enabled: with sw_temp true, only
	 * Celsius can be picked.
	 */
	protected void updateOptionMenuStatus( SubMenu subMenu ) {
		for ( int i = 0; i < subMenu.size(); i++ ) {
			MenuItem menuItem = subMenu.getItem( i );
			menuItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

			switch ( menuItem.getItemId() ) {
				case R.id.action_connect_device:
					menuItem.setEnabled( (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) || isTrialApplication() ? false : true );
					break;
				case R.id.action_disconnect_device:
					menuItem.setEnabled( getBluetoothConnection() == null || !getBluetoothConnection().isOpened() || isTrialApplication() ? false : true );
					break;
				case R.id.action_device_list:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_write:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_read:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_verify:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_save_data:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_datalist:
					menuItem.setEnabled( isTrialApplication() ? false : true );
					break;
				case R.id.action_detail:
					menuItem.setTitle(R.string.action_detail);
					menuItem.setEnabled( true );
					break;
				case R.id.action_init_data:
					menuItem.setEnabled( true );
					break;
				case R.id.action_dwelladjust:
					menuItem.setEnabled( true );
					break;
				case R.id.action_dwellSetting:
					menuItem.setEnabled( true );
					break;
				case R.id.action_to_celsius:
					menuItem.setVisible(showTemperature());
					menuItem.setEnabled( swTemperature() );
					break;
				case R.id.action_to_fahrenheit:
					menuItem.setVisible(showTemperature());
					menuItem.setEnabled( ! swTemperature() );
					break;
			}
		}
	}
	/**
	 * Re-evaluates the model-dependent setting items on every opening. TPS and limiter are also
	 * blocked in trial builds; the others are not.
	 */
	protected void updateSettingMenuStatus( SubMenu subMenu ) {

		for ( int i = 0; i < subMenu.size(); i++ ) {
			MenuItem menuItem = subMenu.getItem( i );

			Boolean showNextActivity = ( (BaseApplication)getApplication() ).getModel() == null ? false : true;

			switch ( menuItem.getItemId() ) {
				case R.id.action_tps_setting:
					menuItem.setEnabled( isTrialApplication() ? false : showNextActivity );
					break;
				case R.id.action_limiter_setting:
					menuItem.setEnabled( isTrialApplication() ? false : showNextActivity );
					break;
				case R.id.action_pump:
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_map:
					menuItem.setEnabled( showNextActivity );
					break;
				case R.id.action_mode_setting:
					menuItem.setEnabled( showNextActivity );
					break;
			}
		}
	}
	/**
	 * Single entry point for every device action. Above SDK R it first requests BLUETOOTH_CONNECT
	 * and BLUETOOTH_SCAN if they are missing, and the launcher calls back in here once both are
	 * granted. It then makes sure the connection reports here, forgets a device that is no longer
	 * paired, and takes the first step still needed: enable Bluetooth, show the list, connect, or,
	 * when already open, run the pending command.
	 */
	protected void startConnectingToDevice() {
		List<String> dangerousPermissions = new ArrayList<>();

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
				dangerousPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);

			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
				dangerousPermissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
		}

		if (!dangerousPermissions.isEmpty()) {
			String[] permissions = new String[dangerousPermissions.size()];
			permissions = dangerousPermissions.toArray(permissions);
			requestPermissionsLauncher.launch(permissions);
		}else{
			if (getBluetoothConnection() == null) {
				setBluetoothConneciton(new BluetoothConnection(this));
				getBluetoothConnection().setCallback(this);
				getBluetoothConnection().setConnectCallback(this);
			} else {
				// An existing connection may still report to the previous screen, so both
				// callbacks are repointed to this one.
				getBluetoothConnection().setCallback(this);
				getBluetoothConnection().setConnectCallback(this);
			}

			boolean available = getBluetoothConnection().isAvailable();

			// forget a device that is no longer paired
			if (getCurrentDevice() != null) {
				if (!getBluetoothConnection().isPairedDevice(getCurrentDevice())) {
					setCurrentDevice(null);
				}
			}

			Logger.v(LOG_TAG, "enableDevice - available? - " + available);

			// Without an adapter it alerts and stops. The orientation stays as it was, since
			// nothing was locked on this path here.
			if (!available) {
				alert(getString(R.string.message_alert_bluetooth_not_available));
				return;
			}

			if (getBluetoothConnection().isEnabled()) {
				if (getCurrentDevice() == null) {
					fixScreenOrientation();
					selectDevice();
				} else {
					if (!getBluetoothConnection().isPairedDevice(getCurrentDevice())) {
						fixScreenOrientation();
						setCurrentDevice(null);
						selectDevice();
					} else {
						if (!getBluetoothConnection().isOpened()) {
							fixScreenOrientation();
							showProgress(getString(R.string.message_progress_connection_device));
							// Progress is hidden later by onCompleted, onIgnoreMode, onErrored or
							// onFailedToOpenConnection.
							getBluetoothConnection().connect(getCurrentDevice());
						} else {
							executeDeviceCmd();
						}
					}
				}
			} else {
				// Asks to switch Bluetooth on. onChangeBluetoothState then shows the device list,
				// and the pending command stays stored.
				getBluetoothConnection().enableDevice();
			}
		}
	}

	/**
	 * The user's choice comes back through onDeviceSelected.
	 */
	protected void selectDevice() {
		BluetoothListDialog btDialog = BluetoothListDialog.getDialog( this );
		btDialog.setCallback( this );
		btDialog.show();
	}

	/**
	 * Subtitle pairs the connection state with the model name. An existing but closed connection
	 * counts as disconnected.
	 */
	protected void showConnectionStatus() {

		BaseApplication app = (BaseApplication)this.getApplication();

		ActionBar actionBar = getSupportActionBar();
		if ( getBluetoothConnection() == null || ! getBluetoothConnection().isOpened() ) {
			actionBar.setSubtitle(getString(R.string.subtitle_disconnected) + " - " + app.getModelName() );
		} else {
			actionBar.setSubtitle(getString(R.string.subtitle_connected) + " - " + app.getModelName() );
		}

		Boolean isFireplus = false;
		String enigmaTypeStr =  app.getEnigmaType();
		if ( enigmaTypeStr != null ) {
			if ( enigmaTypeStr.equals("Fireplus") ||  enigmaTypeStr.equals("FIREPLUS") ) {
				isFireplus = true;
			}
		}
		actionBar.setIcon(R.mipmap.ic_launcher_pro);
	}
	/**
	 * A null title becomes empty, so the bar never keeps the previous title.
	 */
	protected void setBarTitle(String title) {
		BaseApplication app = (BaseApplication)getApplication();

		ActionBar actionBar = getSupportActionBar();
		if ( title == null ) title = "";
		actionBar.setTitle( title );
	}

	/**
	 * True means Fahrenheit, as toFahrenheit stores. When the key is unset it defaults to Celsius.
	 */
	protected Boolean swTemperature() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		return pref.getBoolean( "sw_temp", false );
	}

	/**
	 * Only stores the choice. updateOptionMenuStatus reflects it the next time the option submenu
	 * opens.
	 */
	protected void toFahrenheit() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "sw_temp", true );
		editor.commit();
	}
	protected void toCelsius() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( this );
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "sw_temp", false );
		editor.commit();
	}

	/**
	 * utility
	 */
	protected void alert(String message) {
		// Single-button informational dialog. The empty listener only lets the button close it.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_alert)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}
	protected void notice(String message) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_notice)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.show();
	}
	protected void notice(String message, DialogInterface.OnDismissListener listener) {

		// Built with create so the dismiss listener can be attached before showing. The listener
		// fires on any dismissal, including back, not only on OK.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_notice)
				.setMessage( message )
				.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.create();
		dialog.setOnDismissListener( listener );
		dialog.show();
	}

	protected void error(String message, DialogInterface.OnDismissListener listener) {
		// Same as the two-argument notice but with the error title, so callers can continue once
		// the user closes it.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_error)
				.setMessage( message )
				.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) { }
				})
				.create();
		dialog.setOnDismissListener( listener );
		dialog.show();
	}

	protected void error(String message) {
		// Showing a dialog after the window is gone throws BadTokenException. It is ignored, so an
		// error reported after the screen has closed does not crash the app.
		try {
			new AlertDialog.Builder( this )
					.setIcon( android.R.drawable.ic_dialog_info )
					.setTitle( R.string.title_error )
					.setMessage( message )
					.setPositiveButton( getResources().getString( R.string.action_ok ), new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
						}
					} )
					.show();
		} catch ( WindowManager.BadTokenException e) {
			return;
		}
	}

	protected void modeSelect() {
		// Shown when the handshake reports the ignore-mode case. It opens the mode change screen
		// or disconnects, and there is no neutral choice.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_mode_error)
				.setMessage( R.string.message_mode_easy )
				.setPositiveButton(getResources().getString(R.string.action_mode_change), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						toModeChange();
					}
				})
				.setNegativeButton(getResources().getString(R.string.action_mode_notchange), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						disconnectDevice();
					}
				})
				.show();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Started by showProgress(), finished by hideProgress()
	protected void showProgress(String message) {
		// Indefinite snackbar over the content view with a small spinner added to its layout. It
		// stays until hideProgress.
		snackbar = Snackbar.make( findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE );
		((Snackbar.SnackbarLayout) snackbar.getView())
				.addView(progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall));
		snackbar.show();
	}
	/**
	 * Variant with a horizontal bar that valueProgress drives. Its cancel action tears down the
	 * connection and the device and reports the cancellation.
	 */
	protected void showHorizontalProgress(String message) {
		snackbar = Snackbar.make( findViewById(android.R.id.content), message+"\n", Snackbar.LENGTH_INDEFINITE );
		snackbar.setAction("\n"+getString(R.string.action_cancel) , new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				disconnectDevice();
				setBluetoothConneciton(null);
				setCurrentDevice(null);
				showConnectionStatus();
				error (getString( R.string.message_warning_connection_canceled_device ) );
			}
		});
		((Snackbar.SnackbarLayout) snackbar.getView())
				.addView(progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal));
		snackbar.show();
	}
	/**
	 * Safe to call when nothing is shown. It clears both references, so progressShown and
	 * valueProgress see no progress afterwards.
	 */
	protected void hideProgress() {
		if(snackbar != null) {
			snackbar.dismiss();
			if(progressBar != null) { progressBar = null; }
			snackbar = null;
		}
	}

	/**
	 * Values above 100 are clamped; for example, 130 is shown as 100, the bar's default maximum.
	 * Nothing happens while no snackbar is visible.
	 */
	protected void valueProgress( int value ) {
		if(snackbar != null) {
			if ( snackbar.isShown() ) {
				if ( value > 100 ) {
					value = 100;
				}
				if ( progressBar != null)
					progressBar.setProgress(value);
			}
		}
	}

	/**
	 * False when no snackbar exists, and also when one exists but is not currently shown.
	 */
	protected boolean progressShown() {
		return snackbar != null ? snackbar.isShown() : false;
	}
}
