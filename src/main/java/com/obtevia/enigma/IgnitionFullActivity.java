/*
 * Shows a full ignition table in a TableView backed by the inherited ignitionFullDataModel, and
 * moves that data to and from a device over the open Bluetooth connection. Data is loaded in
 * onResume and saved in onPause, and the table's zoom, selection and step value are kept on the
 * application object between instances. A read, write or verify first asks for confirmation, then
 * stops status polling, and the shared cmdTargetBlutooth field records which transfer to start
 * once the RequestConnection finishes. onCompleted then starts that transfer, runs a verify after
 * every write, and schedules a status read after each reply, so polling runs as a chain of
 * one-shot timers.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.widget.TableView;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.InjectionReader;
import com.obtevia.enigma.device.InjectionVerifyer;
import com.obtevia.enigma.device.InjectionWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.IgnitionFullDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionFullDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The model, cmdTargetBlutooth and the connection come from AbstractActivity; this class chooses
 * the command, builds each transmit object and reacts to its callbacks, which all pass this
 * activity as listener.
 */
public class IgnitionFullActivity extends AbstractActivity {

	/**
	 * Key of an intent extra that onResume looks up in the extras of the launching intent.
	 */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * タイマーの定周期
	 */
	private static final int TIMER_PERIOD = 100;

	/**
	 * One-shot timer for the next status read; null means polling is stopped, because a finished
	 * StatusReader only schedules the next read while this is non-null.
	 */
	Timer timer;

	/**
	 * ユーザーへデータを表示するコンポーネント
	 */
	TableView tableView = null;

	private static final String LOG_TAG = "IgnitionFullActivity";

	/**
	 * verify後、writeを実行する場合はtrue
	 */
	private boolean writeAfterVerifyFlg = false;

	/**
	 * shutdown要否フラグ
	 */
	private boolean shutdownFlg = false;


	// ==============================================================
	// Lifecycle Event.
	// ==============================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// レイアウト定義
		setContentView(R.layout.main);
		// 点火点グリッド設定
		tableView = findViewById(R.id.jetTableView);
		// The same params give the table its size, and their text size is handed to the
		// TableAdapter below, so cells and text use one scale.
		TableView.LayoutParams tableLayoutParams = getTableLayoutParams();
		tableView.setLayoutParams(tableLayoutParams);
		// 点火点データ制御親設定
		ignitionFullDataModel = new IgnitionFullDataModel(getApplicationContext(),
				(BaseApplication)getApplication());
		// The model must exist before the adapter, validator and value filter below, which all use
		// this one instance.
		ignitionFullDataModel.setModel(getModel());
		// グリッド編集設定
		tableView.setScaleFactor(getScaleFactor());
		// These three values come back from the application object, where onPause stores them, so
		// they outlive this activity.
		tableView.setSelectedSet(getSelectedSet());
		tableView.setIncOrDec(getIncOrDec());
		// One model object acts as value filter, data source and validator, so edits are checked
		// by the same object that holds them.
		tableView.valueFilter = ignitionFullDataModel;
		TableAdapter tableAdapter = new TableAdapter(this, ignitionFullDataModel, tableLayoutParams.getTextSize());
		tableAdapter.addValidator(ignitionFullDataModel);
		tableView.setAdapter(tableAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		BaseApplication app = (BaseApplication)getApplication();
		// With more than one model, the bar shows the sub title until loadData or doInitData sets
		// the file title.
		if (app.isMultiModel()) {
	 		setBarTitle(getString(R.string.title_ignitionSub));
		}

		// 画面更新タイマ
		this.timer = new Timer();
		// 他のActivityからの遷移の場合
		Bundle data = getIntent().getExtras();
		if (data != null) {
			data.getSerializable(SRC_ACTIVITY);
		}

		// データのロード
		loadData();

		// 接続
		Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
		// Polling starts only when a device is chosen and the socket is open; onErrored clears the
		// device, so a failed status read is not retried on the next resume.
		if (getCurrentDevice() != null && getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			Logger.v(LOG_TAG, "start readStatusFromDevice()");
			cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
			// The int overload cancels the timer created just above and sets a new one that reads
			// status after 500 ms.
			scheduleToReadDeviceStatus(500);

			prevActivityClass().equals(getClass());
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPause() {
		// The timer is cancelled first, so no status read is started while paused; the keyboard is
		// then hidden, data saved, and the table's UI state stored.
		System.out.println("onPause!!!");
		// タイマーストップ
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}

		InputMethodManager imm =
			(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);

		// データのバックアップ
		this.saveData();

		// TableViewのUI設定を保存する
		saveScaleFactor(this.tableView.getScaleFactor());
		// Selection is stored before clearSelection runs, so the next onCreate can restore what
		// was selected.
		saveSelectedSet(this.tableView.getSelectedSet());
		saveIncOrDec(this.tableView.getIncOrDec());
		this.tableView.clearSelection();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item); 
    }

    @Override
    public boolean onKeyDown(int keyCoode, KeyEvent event) {
    	// While cells are selected, the first Back press only clears the selection and super is
    	// not called for it; a second press goes back as usual.
    	if (keyCoode == KeyEvent.KEYCODE_BACK) {
    		if (tableView.clearSelection()) {
    			return false;
    		}
    	}
		return super.onKeyDown(keyCoode, event);
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The table adds its own editing items to the context menu.
		Logger.v("activity", "onCreateContextMenu");
		TableView tableView = findViewById(R.id.jetTableView);
		tableView.addContextMenuItem(menu);
	}

	// ==============================================================
	// Internal implement.
	// ==============================================================
	@Override
	protected void loadData() {
		// Blank version and model name are filled with this screen's values; in multi-model mode,
		// a model in the data that differs from the app's model drops the connection, and the app
		// takes the data's model.
		super.loadData();

		DataManager dataManager = getDataManager();
		BaseApplication app = (BaseApplication)getApplication();

		if (getInOutData().getVersion().equals("")) {
			getInOutData().setVersion(this.getDataVersion());
		}
		if (getInOutData().getModelName().equals("")) {
			getInOutData().setModelName(this.getDataModelName());
		}

		// モデルが違う場合は切断してモデルを合わせる
		if (app.isMultiModel() && !app.getModel().equals(this.ignitionFullDataModel.getModel())) {
			this.disconnectDevice();
			app.setModel(this.ignitionFullDataModel.getModel());
		}

		// 画面に反映
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		// The title is "name - ignition title" when the file has a display name, otherwise the
		// ignition title alone.
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));
		} else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}
		this.tableView.invalidate();
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		// Items are added to group 1 with fixed order numbers and placeholder titles; the loop
		// then sets real titles and pins every item in the submenu to the bar.
		super.addOptionMenuItem(menu);

		menu.add(1, R.id.action_graphIgnitionFull, 0, "chart");
		menu.add(1, R.id.action_datalist, 2, "list");
		menu.add(1, R.id.action_detail, 1, "detail");
		menu.add(1, R.id.action_save_data, 3, "savedata");
		menu.add(1, R.id.action_init_data, 4, "initdata");
		menu.add(1, R.id.action_connect_device, 13, "connect_device");
		menu.add(1, R.id.action_write, 11, "write");
		menu.add(1, R.id.action_read, 10, "read");
		menu.add(1, R.id.action_verify, 12, "verify");
		menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
		menu.add(1, R.id.action_dwellSetting, 15, "dwell");

		/** ツールバー設定 */
		for (int i = 0; i < menu.size(); i++) {
			// The device-list case handles an item that super may have added, since it is not
			// added here.
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 
			switch (item.getItemId()) {
			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
				item.setEnabled(true);
				break;
			case R.id.action_datalist:
				item.setTitle(R.string.action_datalist);
				item.setEnabled(true);
				break;
			case R.id.action_detail:
				item.setTitle(R.string.action_detail);
				item.setEnabled(true);
				break;
			case R.id.action_device_list:
				item.setTitle(R.string.action_device_list);
				item.setEnabled(true);
				break;
			case R.id.action_disconnect_device:
				item.setTitle(R.string.action_disconnect_device);
				item.setEnabled(true);
				break;
			case R.id.action_dwellSetting:
				item.setTitle(R.string.action_to_dwellFull);
				item.setEnabled(true);
				break;
			case R.id.action_graphIgnitionFull:
				item.setTitle(R.string.action_graph);
				item.setEnabled(true);
				break;
			case R.id.action_init_data:
				item.setTitle(R.string.action_init_data);
				item.setEnabled(true);
				break;
			case R.id.action_read:
				item.setTitle(R.string.action_read);
				item.setEnabled(true);
				break;
			case R.id.action_save_data:
				new IgnitionFullDataManager(this.getApplicationContext(), (BaseApplication)getApplication());
				item.setTitle(getString(R.string.action_save_data));
				item.setEnabled(true);
				break;
			case R.id.action_verify:
				item.setTitle(R.string.action_verify);
				item.setEnabled(true);
				break;
			case R.id.action_write:
				item.setTitle(R.string.action_write);
				item.setEnabled(true);
				break;
			}
		}
	}

	@Override
	protected DataManager getDataManager() {
		// Each call builds a new manager, so a method that needs one several times keeps it in a
		// local.
		return new IgnitionFullDataManager(this, (BaseApplication)getApplication());
	}

	@Override
	protected InOutData getInOutData() {
		return this.ignitionFullDataModel;
	}

	// ==============================================================
	// Standard Procedure.
	// ==============================================================
	@Override
	protected void beforeStartToWriteDataToDevice() {
		// Continue calls startToWriteDataToDevice; Cancel leaves everything unchanged.
		String message = getString(R.string.message_confirm_write_data);

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_write)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_continue),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startToWriteDataToDevice();
			}
		})
		.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing.
			}
		})
		.show();
	 }

	@Override
	protected void startToWriteDataToDevice() {
		// 状態監視を停止
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.ignitionFullDataModel.clearRunning();
		super.startToWriteDataToDevice();
	}

	@Override
	protected void beforeStartToReadDataFromDevice() {
		// Same pattern as the write confirmation, but Continue starts a read.
		String message = getString(R.string.message_confirm_read_data);

		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.title_confirm_read)
		.setMessage(message)
		.setPositiveButton(getResources().getString(R.string.action_continue),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startToReadDataFromDevice();
			}
		})
		.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing.
			}
		})
		.show();
	}

	@Override
	protected void startToReadDataFromDevice() {
		// 状態監視を停止
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.ignitionFullDataModel.clearRunning();
		super.startToReadDataFromDevice();
	}

	@Override
	protected void startToVerifyDataFromDevice() {
		// 状態監視を停止
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		this.ignitionFullDataModel.clearRunning();
		super.startToVerifyDataFromDevice();
	}

	@Override
	protected void showDeviceList() {
		// Clearing the current device before connecting with the status target makes the base
		// class pick a device anew.
		this.disconnectDevice();
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void connectDevice() {
		// The screen orientation is fixed during connecting and stays fixed until a transfer
		// finishes or its notice is dismissed.
		fixScreenOrientation();
		this.disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
		startConnectingToDevice();
	}

	@Override
	protected void disconnectDevice() {
		// The running marker and the keep-screen-on flag are cleared with the connection.
		super.disconnectDevice();
		this.ignitionFullDataModel.clearRunning();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {
		// Nothing runs without an open socket; after the connection request, the stored target
		// picks the transfer, and it is reset to 0 so a later call starts no second transfer.
		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}

		super.executeDeviceCmd();

		hideProgress();
 		if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
			onPrepareWriting();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
			onPrepareReading();
			cmdTargetBlutooth = 0;
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
			// A verify from the menu is not a follow-up to a write, so the flag is cleared and the
			// result is reported as a plain verify.
			writeAfterVerifyFlg = false;
			onPrepareVerifying();
			cmdTargetBlutooth = 0;
		}
	}

	@Override
	protected void sendRequestConnectionCmd() {

		if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
			return;
		}

        // The request names only the current model; in multi-model mode a read may let the device
        // switch models, since the read replaces the table anyway.
        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		String[] connectModels = { getModel() };
		RequestConnection requestConnection = new RequestConnection(transmit, this, getConnectionSocketNo(),
									connectModels, getMaxAvailableVersion());
		BaseApplication app = (BaseApplication)getApplication();
		if (app.isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ)
		{
			// 読み込みの場合、モデルを変更してもよい。
			requestConnection.canChangeModel = true;
		}
		requestConnection.start();

	}

	@Override
	public void onConnected(boolean isConnected) {
		// Keeps the screen on for the whole connected session; disconnectDevice and onErrored
		// clear it.
		super.onConnected(isConnected);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		// Dispatches on the type of the finished transmit; each transfer unlocks orientation and,
		// unless paused, schedules the next status read.
		super.onCompleted(transmit);
		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof RequestConnection) {
			// 接続要求の完了
			hideProgress();
			RequestConnection connection = (RequestConnection)transmit;
			BaseApplication application = (BaseApplication)getApplication();
			// On a model change, the app and the model switch at once, and the pending transfer
			// starts only when the notice is dismissed; returning here skips showConnectionStatus.
			if (connection.modelChanged) {
				fixScreenOrientation();

				String message = getString(R.string.message_alert_model_changed,
						application.getModelName(),
						application.modelToModelName(connection.model));
				this.notice(message,new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						BaseApplication application = (BaseApplication)getApplication();
						fixScreenOrientation();
						executeDeviceCmd();
					}});

				application.setModel(connection.model);
				this.ignitionFullDataModel.setModel(connection.model);
				setBarTitle(getString(R.string.title_ignitionFull));
				return;
			} else {
				this.executeDeviceCmd();
			}
		} else if (transmit instanceof InjectionWriter) {
			// データの書き込み
			unfixScreenOrientation();
			this.onInjectionWriten((InjectionWriter)transmit);
			this.writeAfterVerifyFlg = true;
			this.onPrepareVerifying();
		} else if (transmit instanceof InjectionReader) {
			/** データの読み込み */
			unfixScreenOrientation();
			this.onInjectionRead((InjectionReader)transmit);
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof InjectionVerifyer) {
			/** データの検証 */
			unfixScreenOrientation();
			this.onInjectionVerify((InjectionVerifyer)transmit, true);
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
		} else if (transmit instanceof StatusReader) {
			unfixScreenOrientation();
			Logger.v(LOG_TAG, "Status Read!!");
			this.onStatusRead((StatusReader)transmit);
			// The timer check ends the polling chain once a transfer or onPause has cancelled it.
			if (!isPaused() && timer != null) {
				this.scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		// A verify that ends with a mismatch reports as not verified; other transmits go through
		// onCompleted.
		super.onCompleted(transmit);

		Logger.v(LOG_TAG, "onComplete!!");
		if (transmit instanceof InjectionVerifyer) {
			unfixScreenOrientation();
			this.onInjectionVerify((InjectionVerifyer)transmit, false);
			if (!isPaused()) {
				this.scheduleToReadDeviceStatus(false);
			}
			showConnectionStatus();
		} else {
			this.onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit,
			DeviceTransmitError errorCode) {

		super.onErrored(transmit, errorCode);

		Logger.v(LOG_TAG, "onErrored!!");
		// Only a failed status read stops polling and forgets the device; the screen-on flag is
		// cleared for any error.
		if (transmit instanceof StatusReader) {

			StatusReader reader = (StatusReader)transmit;

			// タイマーストップ
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			this.ignitionFullDataModel.clearRunning();
			this.setCurrentDevice(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int rate) {
		// Rate from the transmit drives the horizontal progress bar.
		valueProgress(rate);
	}

	@Override
	public void onShutdown(AbstractDeviceTransmit transmit, boolean isShunDown) {
		// Read later by onInjectionVerify to pick the shutdown notice after a write.
		this.shutdownFlg = isShunDown;
	}

	// ==============================================================
	// Callback method.
	// ==============================================================
	/**
	 * デバイスへのデータ書き込みを開始する <br>
	 * タイトルを設定し、進捗表示を出して書き込みを実行する
	 */
	private void onPrepareWriting() {
		// The file's display name is stored as the data title before writing, so the device gets
		// it along with the data.
		DataFile file = getDataManager().getCurrentDataFile();
		getInOutData().setTitle(file.getDisplayName());
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		valueProgress(0);
		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		InjectionWriter writer = new InjectionWriter(transmit, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionWriter start");
		writer.setInjectionData(ignitionFullDataModel);
		writer.start();
	}

	/**
	 * デバイスからのデータ読取 <br>
	 */
	private void onPrepareReading() {
		showHorizontalProgress(getString(R.string.message_progress_read_from_device));
		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		InjectionReader reader = new InjectionReader(transmit, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionReader start");
		reader.setInjectionData(ignitionFullDataModel);
		reader.start();
	}

	/**
	 * デバイスからのデータ照合 <br>
	 */
	private void onPrepareVerifying() {
		// The flag tells the verifyer whether it follows a write.
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
		InjectionVerifyer verifyer = new InjectionVerifyer(transmit, this, getConnectionSocketNo());
		Logger.v(LOG_TAG, "InjectionVerifyer start");
		verifyer.setInjectionData(ignitionFullDataModel, writeAfterVerifyFlg);
		verifyer.start();
	}

	/**
	 * 書き込み完了時の処理：保存時刻を反映
	 */
	private void onInjectionWriten(InjectionWriter injectionWriter) {
		// The saved time reported by the device becomes the data's saved time.
		this.hideProgress();
	    Logger.v(LOG_TAG, "onCompleted writing to device.");
	    getInOutData().setSavedTime(injectionWriter.getDaticeData().getDeviceSavedTime());
	}

	/**
	 * 読み込み完了時の表示 <br>
	 *   TableView再描画/ファイル保存/状態読取
	 */
	private void onInjectionRead(InjectionReader injectionReader) {
		// Drawing is re-enabled and the table redrawn, then the data is saved under the title read
		// from the device.
		this.hideProgress();
		tableView.setWillNotDraw(false);
		tableView.invalidate();

		DataManager dataManager = getDataManager();
	    try {
			dataManager.setCurrentDataName(getInOutData().getTitle());
		} catch (IOException e) {
		}
		this.saveData();
		// 画面に反映
		DataFile currentDataFile = dataManager.getCurrentDataFile();
		if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
			setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_ignitionFull));
		} else {
			setBarTitle(getString(R.string.title_ignitionFull));
		}
	    Logger.v(LOG_TAG, "onCompleted reading from device.");
	    this.notice(getString(R.string.message_notice_read_completed), new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				IgnitionFullActivity.this.unfixScreenOrientation();
			}});
	    // onCompleted schedules again right after this returns; each call cancels the previous
	    // timer, so only one read stays pending.
	    scheduleToReadDeviceStatus(false);
	}

	/**
	 * 比較完了時の表示 <br>
	 *   メッセージ表示とProgress制御
	 */
	private void onInjectionVerify(InjectionVerifyer injectionVerifyer, boolean isVerified) {
		// Notice choice: verified after a write with shutdown gives the shutdown notice, verified
		// after a write gives write completed, verified alone gives verify completed, otherwise
		// the verify error; each dismiss unlocks orientation.
		this.hideProgress();
		this.tableView.setWillNotDraw(false);
		this.tableView.invalidate();
		if (isVerified) {
			Logger.v(LOG_TAG, "onCompleted verifying from device.");
			if (writeAfterVerifyFlg) {
				if (this.shutdownFlg) {
					this.notice(getString(R.string.message_notice_shutdown), new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							IgnitionFullActivity.this.unfixScreenOrientation();
						}});
				} else {
					this.notice(getString(R.string.message_notice_write_completed), new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							IgnitionFullActivity.this.unfixScreenOrientation();
						}});
				}
			} else {
				this.notice(getString(R.string.message_notice_verify_completed), new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						IgnitionFullActivity.this.unfixScreenOrientation();
					}});
			}
		} else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			this.notice(getString(R.string.message_error_verify), new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				IgnitionFullActivity.this.unfixScreenOrientation();
			}});
		}
		scheduleToReadDeviceStatus(false);
	}

	/**
	 * 状態確認完了
	 */
	private void onStatusRead(StatusReader statusReader) {
		// Scaled throttle position and engine speed are passed to the model to mark where the
		// engine is running in the table.
		RunningStatusAttribute attr = statusReader.getRunningStatusAttribute();
		this.ignitionFullDataModel.setRunningAt(attr.getScaledThrottlePosition(), attr.getScaledEngineSpeed());
	}

	/**
	 * グリッドのLayoutを構成する。<br>
	 * 列ヘッダの幅／データセルの高さ／幅／文字サイズを指定
	 */
	private TableView.LayoutParams getTableLayoutParams() {
		// Cell height, cell width and text size are in dpi units and the column header width in
		// dp.
		TableView.LayoutParams layoutParams =  new TableView.LayoutParams(this);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		layoutParams.setTextSizeByDpi(20);
		return layoutParams;
	}


	/**
	 * デバイス状態確認タイマーの設定
	 * @param immed trueの場合は直ちに処理、falseの場合は一定時間経過後処理
	 */
	private void scheduleToReadDeviceStatus(boolean immed) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// This replaces this.timer, cancelling the previous Timer. Each call creates a new
		// non-daemon thread that runs one task, after 0 ms when immed is true and after
		// TIMER_PERIOD (100 ms) when it is false.
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
				// This runs on the timer's own thread, not on the UI thread.
				IgnitionFullActivity.this.readStatusFromDevice();
            }
        }, immed ? 0 : TIMER_PERIOD);
	}

	/**
	 * Same as the boolean overload but with the delay in milliseconds; onResume uses it with 500.
	 */
	private void scheduleToReadDeviceStatus(int delay) {
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
				IgnitionFullActivity.this.readStatusFromDevice();
            }
        }, delay);
	}

	/**
	 * Must stay sorted ascending for the binarySearch below; 1.0f is at index 5, so that entry is
	 * preselected.
	 */
	private Float[] times = new Float[] { 0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1.0f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f, 1.6f, 1.7f, 1.8f, 1.9f, 2.0f };

	/**
	 * Lets the user pick a factor from times and apply it to the table through setValue with a
	 * multiplying converter.
	 */
	private void showTimesDialog() {
		Spinner spin = new Spinner(this);

	    ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);
	    spin.setAdapter(adapter);
		spin.setSelection(Arrays.binarySearch(times, 1.0f));
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_times).setView(spin)
			.setPositiveButton(getResources().getString(R.string.action_ok),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Object factor = spin.getSelectedItem();
					// The chosen Float is passed with a converter that gets each cell's old value
					// as org.
					tableView.setValue(factor, new CellValueConverter() {

						@Override
						public Object convert(Object org, Object factor) {
							float ret;
							try {
								// The cell value, in units with a tenth, is multiplied and the
								// model keeps the tenths: 12.5 × 1.3 = 16.25 becomes 16.2. A value
								// that does not parse as a number becomes 0.
								ret = Float.valueOf(org.toString()) * Float.valueOf(factor.toString());
							} catch (Exception e) {
								ret = 0;
							}
							return ret;
						}
					});
					// Both buttons close the context menu that opened this dialog.
					closeContextMenu();
				}
			}).setNegativeButton(getResources().getString(R.string.action_cancel),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					closeContextMenu();
				}
			}).show();
	}


    /**
     * タッチイベントをログに出力する.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Logs the touch and returns false, so the event is not consumed; other actions log an
    	// empty name.
    	String actionName = "";
    	switch (event.getAction()) {
		case MotionEvent.ACTION_CANCEL:
			actionName = "ACTION_CANCEL";
			break;
		case MotionEvent.ACTION_DOWN:
			actionName = "ACTION_DOWN";
			break;
		case MotionEvent.ACTION_MOVE:
			actionName = "ACTION_MOVE";
			break;
		case MotionEvent.ACTION_UP:
			actionName = "ACTION_UP";
			break;
		}
    	Logger.v("activity - MotionEvent", "action = "
    			+ actionName
    			+ ", x = " +  String.valueOf(event.getX())
    			+ ", y = " + String.valueOf(event.getY()));
    	return false;
    }

    /**
     * 現在のscaleFactorをAppliationに保存
     * @param scaleFactor
     */
    public void saveScaleFactor(float scaleFactor) {
    	BaseApplication app = (BaseApplication)getApplication();
    	app.scaleFactorOfSheet = scaleFactor;
    }

    public float getScaleFactor() {
    	BaseApplication app = (BaseApplication)getApplication();
    	return app.scaleFactorOfSheet;
    }

    /**
     * 現在の選択範囲をAppliationに保存
     * @param selectedSet
     */
    public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
    	BaseApplication app = (BaseApplication)getApplication();
    	app.selectedSetOnSheet = selectedSet;
    }

    /**
     * Returns an empty set when none was saved, so the table never gets null here.
     */
    public Set<TableView.Selected> getSelectedSet() {
    	BaseApplication app = (BaseApplication)getApplication();
    	if (app.selectedSetOnSheet != null) {
    		return app.selectedSetOnSheet;
    	}
    	return new HashSet<TableView.Selected>();
    }

    /**
     * 現在の増減値をAppliationに保存
     * @param incOrDecValue
     */
    public void saveIncOrDec(Integer incOrDecValue) {
    	BaseApplication app = (BaseApplication)getApplication();
    	app.applicationStatus.incOrDecValue = incOrDecValue;
    }

    public Integer getIncOrDec() {
    	BaseApplication app = (BaseApplication)getApplication();
    	return app.applicationStatus.incOrDecValue;
    }

    /**
     * Registered as a field, so registration happens before the activity starts; only the
     * model-selected result leads to initialisation.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
    		new ActivityResultContracts.StartActivityForResult(), result-> {
    		if (result.getResultCode() == ModelListActivity.RESULT_SELECT_MODEL) {
		        doInitData();
    		}
    	}
    );

    @Override
    protected void initData() {
    	// With several models, the connection drops and the user picks a model first; otherwise a
    	// confirmation dialog asks.
    	BaseApplication application = (BaseApplication)getApplication();
    	if (application.isMultiModel()) {
    		this.disconnectDevice();
	    	Intent intent = new Intent(this, ModelListActivity.class);
	    	activityResultLauncher.launch(intent);
    	} else {
	    	String message = getString(R.string.message_confirm_init_data);
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_delete)
				.setMessage(message)
				.setPositiveButton(getResources().getString(R.string.action_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						doInitData();
					}
				})
				.setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
						// nothing.
					}
				})
				.show();
    	}
    }

    /**
     * Resets to the data named "default", keeps the model chosen before loading, and clears title,
     * comment and saved time.
     */
    protected void doInitData() {
		DataManager dataManager = this.getDataManager();
		BaseApplication application = (BaseApplication)getApplication();
		try {
			dataManager.setCurrentDataName("default");
		} catch (IOException e) {
		}
		// The model is read before super.loadData and set again after, so loading cannot replace
		// the model that was just chosen.
		String model = application.getModel();
		super.loadData();
		this.ignitionFullDataModel.setModel(model);
		application.setModel(model);

		getInOutData().setVersion(getDataVersion());
		getInOutData().setSavedTime("");
		getInOutData().setModelName(getDataModelName());
		getInOutData().setTitle("");
		getInOutData().setComment("");

		// 点火系の初期設定
		// dwellの初期化
	    String dwellInits = application.getDwellInit();
	    // A comma list such as "10,20" sets dwell index 0 to 10 and index 1 to 20; a part that is
	    // not an integer throws NumberFormatException.
	    String[] dwellValues = dwellInits.split(",", 0);
		for (int i = 0; i < dwellValues.length; i++) {
			ignitionFullDataModel.setDwellWithIndex(Integer.parseInt(dwellValues[i]), i);
		}
		// Every ignition cell gets the application's initial value.
		for (int i = 0, count =  this.ignitionFullDataModel.getCount(); i < count; i++) {
			ignitionFullDataModel.setValueWithIndex(application.getIgnitionFullInit(), i);
		}

    	BaseApplication app = (BaseApplication)getApplication();
    	if (app.isMultiModel()) {
	 		setBarTitle(getString(R.string.title_ignitionFull));
    	}
		// 再描画
		this.tableView.requestDraw();
    }

    @Override
	protected int getDeviceReadCMD() {
		return CMD_BLUETOOTH_READ;
	}

	@Override
	protected int getDeviceVerifyCMD() {
		return CMD_BLUETOOTH_VERIFY;
	}

	@Override
	protected int getDeviceWriteCMD() {
		return CMD_BLUETOOTH_WRITE;
	}
 }
