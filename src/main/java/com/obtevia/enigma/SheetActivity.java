/*
 * Shows the injection map as an editable table, loads it on resume, and on pause saves it together
 * with the table's zoom, selection and step state. Device work runs over the Bluetooth connection:
 * a connection request is sent first, and when it completes executeDeviceCmd starts the write,
 * read or verify task chosen in cmdTargetBlutooth. Each task's result comes back through
 * onCompleted, onInCompleted or onErrored. While connected, a one-shot Timer is rescheduled after
 * each status read, so the running position in the model keeps updating until the timer is
 * cancelled. A write is always followed by a verify, and writeAfterVerifyFlg tells that verify
 * which message to show.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.DialogFragment;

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
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity for the injection sheet; the dataModel it builds is also the InOutData handed to the
 * base class for loading, saving and device transfer.
 */
public class SheetActivity extends AbstractActivity {
    /**
     * Bound in onCreate; every later method assumes it is set.
     */
    TableView tableView = null;
    /**
     * Key of the intent extra looked up in onResume.
     */
    public static final String SRC_ACTIVITY = "SrcActivity";
    private final static String LOG_TAG = "SheetActivity";
    /**
     * Delay in milliseconds before the next status read when scheduleToReadDeviceStatus(false) is
     * called after a task finishes.
     */
    private static final int TIMER_PERIOD = 100;
    /**
     * Holds the polling timer; null means polling is stopped, and the StatusReader branch of
     * onCompleted reschedules only while it is non-null, so setting it to null ends the loop.
     */
    Timer timer;

    /**
     * True only for a verify started straight after a write, so the success dialog reports a
     * completed write; executeDeviceCmd resets it to false when the user starts a verify.
     */
    private boolean writeAfterVerifyFlg = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tableView = findViewById(R.id.jetTableView);
        // Layout sizes are applied before the adapter is built, because the adapter takes its text
        // size from the same params.
        TableView.LayoutParams param = this.getTableLayoutParams();
        tableView.setLayoutParams(param);

        // initialize model
        dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication) getApplication());

        // The model is set on the new data model first; the zoom, selection and increment values
        // come from the application object, so they outlive this activity instance.
        dataModel.setModel(this.getModel());
        tableView.setScaleFactor(getScaleFactor());
        tableView.setSelectedSet(getSelectedSet());
        tableView.setIncOrDec(getIncOrDec());
        TableAdapter tableAdapter = new TableAdapter(this, dataModel, param.getTextSize());
        // dataModel is both the adapter's data and its validator, so edits in the table are
        // checked by the model itself.
        tableAdapter.addValidator(dataModel);
        tableView.setAdapter(tableAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        BaseApplication app = (BaseApplication)getApplication();
        // A fresh Timer is made on each resume because onPause cancels and drops the old one, and
        // a cancelled Timer cannot take new tasks.
        this.timer = new Timer();

        Bundle b = this.getIntent().getExtras();
        if (b!=null) {
            b.getSerializable(SRC_ACTIVITY);
        }

        // loadData runs before the connection check, so its model-change handling happens first.
        this.loadData();

        Logger.v(LOG_TAG,"onResume start readStatusFromDevice()?");
        // Polling starts only with a current device and an open Bluetooth connection; otherwise
        // the timer stays idle until a connection is made.
        if(this.getCurrentDevice()!=null 
                && this.getBluetoothConnection()!=null 
                && getBluetoothConnection().isOpened()) {
            Logger.v(LOG_TAG,"start readStatusFromDevice()");
            this.cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
            // The first status read comes after 500 ms, longer than the 100 ms TIMER_PERIOD used
            // between later reads.
            scheduleToReadDeviceStatus(500);
            
            prevActivityClass().equals(this.getClass());

            //画面offを抑止
            Window wnd = this.getWindow();
            // The screen is kept on while connected; disconnectDevice and onErrored clear the
            // flag.
            wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }        
    }

    @Override
    protected void onPause() {
        // タイマー処理停止
        System.out.println("onPause!!!");
        // Stopping the timer first means no status read is started while the activity saves its
        // data and goes to the background.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides any soft keyboard opened for cell editing, using the table's window token.
        imm.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);

        // Saves the map before the table state is copied to the application.
        this.saveData();
        
        // Zoom, selection and step are kept on BaseApplication and read back in the next onCreate.
        this.saveScaleFactor(tableView.getScaleFactor());
        this.saveSelectedSet(tableView.getSelectedSet());
        this.saveIncOrDec(tableView.getIncOrDec());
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

    /**
     * 戻るキー押下時。
     * @param keyCode　押下キー
     * @param event キーイベント
     * @return 真：既定の動作を行う、偽：戻るキーを利用しない
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 戻るキー押下時
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A back press that clears a cell selection is consumed; when there is nothing to
            // clear, the press goes to the default handling.
            if(tableView.clearSelection()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Logger.v("activity","onCreateContextMenu");
        TableView tableView = findViewById(R.id.jetTableView);
        // The table adds its own items to the context menu; the view is looked up again by id, not
        // taken from the field.
        tableView.addContextMenuItem(menu);
    }

    @Override
    protected void loadData() {
        // super.loadData fills dataModel, so the model comparison below sees the model of the
        // loaded map.
        super.loadData();
        DataManager dao = this.getDataManager();

        BaseApplication app = (BaseApplication) this.getApplication();
        // In multi-model setups, a loaded map for another model disconnects the device first and
        // then makes that model the application's model; single-model setups skip this.
        if(app.isMultiModel() && !app.getModel().equals(dataModel.getModel())) {
            // 車種が変更になる
            this.disconnectDevice();
            app.setModel(dataModel.getModel());
        }
        DataFile dataFile = dao.getCurrentDataFile();
        // Uses the file's display name as the title when it is non-null and non-empty, else the
        // default injection title.
        if(dataFile.getDisplayName()!=null && dataFile.getDisplayName().length()>0) {
            this.setBarTitle(dataFile.getDisplayName());
        } else {
            this.setBarTitle(this.getString(R.string.title_injection));
        }
        tableView.invalidate();
    }

    @Override
    protected void addOptionMenuItem(SubMenu menu) {
        super.addOptionMenuItem(menu);
        // The third argument is the menu order, so among these items the order is detail, list,
        // save, init, read, write, verify, connect, disconnect, whatever order they are added in.
        menu.add(1, R.id.action_datalist, 2, "list");
        menu.add(1, R.id.action_detail, 1, "detail");
        menu.add(1, R.id.action_save_data, 3, "savedata");
        menu.add(1, R.id.action_init_data, 4, "initdata");
        menu.add(1, R.id.action_connect_device, 13, "connect_device");
        menu.add(1, R.id.action_write, 11, "write");
        menu.add(1, R.id.action_read, 10, "read");
        menu.add(1, R.id.action_verify, 12, "verify");
        menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

        // Loops over every item in the submenu, including any the base class added, showing each
        // as an action and replacing the placeholder titles with string resources; ids without a
        // case keep their title.
        for (int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (item.getItemId()) {
            case R.id.action_detail:
                item.setTitle(R.string.action_detail);
                item.setEnabled(true);
                break;
            case R.id.action_datalist:
                item.setTitle(R.string.action_datalist);
                item.setEnabled(true);
                break;
            case R.id.action_save_data:
                item.setTitle(this.getString(R.string.action_save_data));
                item.setEnabled(true);
                break;
            case R.id.action_init_data:
                item.setTitle(R.string.action_init_data);
                item.setEnabled(true);
                break;
            case R.id.action_device_list:
                item.setTitle(R.string.action_device_list);
                item.setEnabled(true);
                break;
            case R.id.action_connect_device:
                item.setTitle(R.string.action_connect_device);
                item.setEnabled(true);
                break;
            case R.id.action_write:
                item.setTitle(R.string.action_write);
                item.setEnabled(true);
                break;
            case R.id.action_read:
                item.setTitle(R.string.action_read);
                item.setEnabled(true);
                break;
            case R.id.action_verify:
                item.setTitle(R.string.action_verify);
                item.setEnabled(true);
                break;
            case R.id.action_disconnect_device:
                item.setTitle(R.string.action_disconnect_device);
                item.setEnabled(true);
                break;
            }
        }
    }

    @Override
    protected DataManager getDataManager() {
        // Each call builds a new InjectionDataManager bound to this activity and the application.
        return new InjectionDataManager(this, (BaseApplication) this.getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        // Hands the base class the same dataModel the table edits, so transfers and saves use what
        // is on screen.
        return this.dataModel;
    }

    @Override
    protected void beforeStartToWriteDataToDevice() {
        // Asks for confirmation; only the continue button reaches startToWriteDataToDevice, and
        // cancel does nothing.
        String message = this.getString(R.string.message_confirm_write_data);
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_write)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                startToWriteDataToDevice();
                // スタート(書き込み中表示)
            }
        })
        .setNegativeButton(
                this.getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // NOP
                    }
                }).show();
    }
    @Override
    protected void startToWriteDataToDevice() {
        // Stops status polling and clears the running marker before the transfer; polling is
        // scheduled again from onCompleted once the task chain ends.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        dataModel.clearRunning();
        super.startToWriteDataToDevice();
    }

    @Override
    protected void beforeStartToReadDataFromDevice() {
        // Same confirmation pattern as for a write; only continue starts the read.
        String message = this.getString(R.string.message_confirm_read_data);
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_read)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                startToReadDataFromDevice();
                // スタート読み込み中表示)
            }
        })
        .setNegativeButton(
                this.getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        // NOP
                    }
                }).show();
    }

    @Override
    protected void startToReadDataFromDevice() {
        // Same preparation as for a write: polling is stopped and the running marker cleared.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        dataModel.clearRunning();
        super.startToReadDataFromDevice();
    }

    @Override
    protected void startToVerifyDataFromDevice() {
        // Same preparation again before a verify.
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
        dataModel.clearRunning();
        super.startToVerifyDataFromDevice();
    }
    
    @Override
    protected void showDeviceList() {
        // 接続中の場合、いったん切断。
        this.disconnectDevice();
        // Unlike connectDevice, the current device is forgotten before connecting again.
        this.setCurrentDevice(null);
        // With STATUS as the target, executeDeviceCmd starts no data task after connecting; only
        // the base class handling runs.
        this.cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        this.startConnectingToDevice();
    }

    @Override
    protected void connectDevice() {
        // Orientation is fixed for the connection and released by unfixScreenOrientation when
        // tasks complete or their dialogs close.
        this.fixScreenOrientation();

        // 接続中の場合、いったん切断。
        this.disconnectDevice();
        this.cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        this.startConnectingToDevice();
    }

    @Override
    protected void disconnectDevice() {
        super.disconnectDevice();

        // Clears the running marker and then the keep-screen-on flag set in onResume and
        // onConnected.
        dataModel.clearRunning();

        // 画面offを抑止解除
        Window wnd = this.getWindow();
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** 処理選択後、実際に処理を実行(接続する) */
    protected void executeDeviceCmd() {
        // Does nothing without an open connection, so cmdTargetBlutooth stays pending and
        // unchanged.
        if(this.getBluetoothConnection()==null || !getBluetoothConnection().isOpened()) {
            return;
        }
        super.executeDeviceCmd();
        this.hideProgress();

        // Dispatches the pending command once and resets it to 0, so a later call does not start
        // it again; a STATUS target matches no branch.
        if(this.cmdTargetBlutooth==CMD_BLUETOOTH_WRITE) {
            this.onPrepareWriting();
            this.cmdTargetBlutooth = 0;
        } else if(this.cmdTargetBlutooth==CMD_BLUETOOTH_READ) {
            this.onPrepareReading();
            this.cmdTargetBlutooth = 0;
        } else if(this.cmdTargetBlutooth==CMD_BLUETOOTH_VERIFY) {
            // A user-started verify is not part of a write, so the flag is cleared before the
            // verifier receives it.
            this.writeAfterVerifyFlg = false;
            this.onPrepareVerifying();
            this.cmdTargetBlutooth = 0;
        }
    }

    protected void sendRequestConnectionCmd() {
        if(this.getBluetoothConnection()==null || !getBluetoothConnection().isOpened()) {
            return;
        }
        // Builds the request for the single current model over a new string transmitter on the
        // shared connection.
        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        String[] models = {this.getModel()};
        RequestConnection connection = new RequestConnection(transmit,
                this,
                this.getConnectionSocketNo(),
                models,
                this.getMaxAvailableVersion());
        // Only a read in a multi-model setup lets the device switch the model; no other case sets
        // canChangeModel here.
        if(((BaseApplication)getApplication()).isMultiModel()) {
            if(this.cmdTargetBlutooth==CMD_BLUETOOTH_READ) {
                // マルチモデル構成では、読み込み(のみ)許可する。
                connection.canChangeModel = true;
            }
        }
        // The result arrives in onCompleted as a RequestConnection.
        connection.start();
    }

    @Override
    public void onConnected(boolean success) {
        super.onConnected(success);
        // 画面offを抑止
        Window wnd = this.getWindow();
        wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit task) {
        super.onCompleted(task);
        Logger.v(LOG_TAG,"onComplete!!");
        // Dispatches on the finished task's type; every branch except a model change ends by
        // refreshing the connection status.
        if(task instanceof RequestConnection) {
            this.hideProgress();
            // 接続要求の場合。
            RequestConnection connection = (RequestConnection)task;
            BaseApplication app = (BaseApplication)getApplication();
            // The device reported another model: the message names the current model (read before
            // setModel below) and the new one, and the pending command runs from the dismiss
            // listener rather than directly here.
            if(connection.modelChanged) {
                // 車種が変わった！
                this.fixScreenOrientation();
                notice(this.getString(R.string.message_alert_model_changed,
                        app.getModelName(),
                        app.modelToModelName(connection.model)),
                        new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(
                            DialogInterface arg0) {
                        BaseApplication app = (BaseApplication) getApplication();
                        SheetActivity.this.fixScreenOrientation();
                        SheetActivity.this.executeDeviceCmd();
                    }
                });
                // Switches both the application and the data model to the device's model; the
                // return skips the status refresh at the end.
                app.setModel(connection.model);
                dataModel.setModel(connection.model);
                this.setBarTitle(this.getString(R.string.title_injection));
                return;
            }
            this.executeDeviceCmd();
        } else if(task instanceof InjectionWriter) {
            // 登録処理の場合。
            this.unfixScreenOrientation();
            // After a write the saved time is taken from the device, then a verify starts with
            // writeAfterVerifyFlg set so its result is reported as a write.
            this.onInjectionWriten((InjectionWriter)task);
            this.writeAfterVerifyFlg = true;
            this.onPrepareVerifying();
        } else if(task instanceof InjectionReader) {
            // 読み込み処理の場合。
            this.unfixScreenOrientation();
            this.onInjectionRead((InjectionReader)task);

            // Polling restarts only while the activity is in the foreground.
            if(!this.isPaused()) {
                this.scheduleToReadDeviceStatus(false);
            }
        } else if(task instanceof InjectionVerifyer) {
            // ベリファイ処理の場合。
            this.unfixScreenOrientation();
            this.onInjectionVerify((InjectionVerifyer)task, true);

            if(!this.isPaused()) {
                this.scheduleToReadDeviceStatus(false);
            }
        } else if(task instanceof StatusReader) {
            // ステータス読み込み処理の場合。
            this.unfixScreenOrientation();
            Logger.v(LOG_TAG,"Status Read!!");
            this.onStatusRead((StatusReader)task);

            // Also requires a live timer, so a poll cancelled by onPause, a transfer start or an
            // error is not revived by a late status result.
            if(!this.isPaused() && timer!=null) {
                this.scheduleToReadDeviceStatus(false);
            }
        } else {
            super.onCompleted(task);            
        }
        this.showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit task) {
        super.onCompleted(task);
        Logger.v(LOG_TAG,"onComplete!!");
        // Called when a task ends without full success; a verify shows the verify error through
        // onInjectionVerify(task, false), and other tasks are passed to onCompleted.
        if(task instanceof InjectionVerifyer) {
            // ベリファイ処理の場合。
            this.unfixScreenOrientation();
            this.onInjectionVerify((InjectionVerifyer)task, false);

            if(!this.isPaused()) {
                this.scheduleToReadDeviceStatus(false);
            }
            this.showConnectionStatus();
        } else {
            onCompleted(task);
        }
    }

    public void onErrored(AbstractDeviceTransmit task, DeviceTransmitError error) {
        super.onErrored(task, error);
        Logger.v(LOG_TAG,"onErrored!!");
        // A failed status read stops polling, clears the running marker and forgets the device, so
        // onResume will not restart polling until a device is set again.
        if(task instanceof StatusReader) {
            // ステータス読み込み処理の場合。
            StatusReader status = (StatusReader)task;

            if (timer!=null) {
                timer.cancel();
                timer = null;
            }

            dataModel.clearRunning();
            this.setCurrentDevice(null);
        }
        //画面offを抑止解除
        Window wnd = this.getWindow();
        // Any error releases the keep-screen-on flag.
        wnd.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit task, int percent) {
        // Task progress in percent goes straight to the progress bar.
        this.valueProgress(percent);
    }

    private void onPrepareWriting() {
        // Each task gets its own transmitter on the shared connection and reports back to this
        // activity as its listener.
        this.showHorizontalProgress(this.getString(R.string.message_progress_write_to_device));
        // Only the write resets the bar to 0 before starting.
        valueProgress(0);

        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        InjectionWriter task = new InjectionWriter(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG,"InjectionWriter start");
        task.setInjectionData(dataModel);
        task.start();
    }

    private void onPrepareReading() {
        this.showHorizontalProgress(this.getString(R.string.message_progress_read_from_device));

        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        InjectionReader task = new InjectionReader(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG,"InjectionReader start");
        task.setInjectionData(dataModel);
        task.start();
    }

    private void onPrepareVerifying() {
        this.showHorizontalProgress(this.getString(R.string.message_progress_verify_from_device));

        SocketStringTransmit transmit = new SocketStringTransmit(this.getBluetoothConnection());
        InjectionVerifyer task = new InjectionVerifyer(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG,"InjectionVerifyer start");
        // The flag is handed to the verifier together with the data.
        task.setInjectionData(dataModel, writeAfterVerifyFlg);
        task.start();
    }

    private void onInjectionWriten(InjectionWriter task) {
        this.hideProgress();
        Logger.v(LOG_TAG,"onCompleted writing to device.");
        // Stores the device's saved time from the writer's result in the InOutData.
        this.getInOutData().setSavedTime(task.getDaticeData().getDeviceSavedTime());
    }

    private void onInjectionRead(InjectionReader task) {
        this.hideProgress();
        // setWillNotDraw(false) followed by invalidate makes the table draw the values just read.
        this.tableView.setWillNotDraw(false);
        this.tableView.invalidate();
        Logger.v(LOG_TAG,"onCompleted reading from device.");
        this.notice(this.getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface arg0) {
                SheetActivity.this.unfixScreenOrientation();
            }
        });
        // After the read, a status read is scheduled so the running position reappears.
        this.scheduleToReadDeviceStatus(false);
    }

    private void onInjectionVerify(InjectionVerifyer task, boolean isCompleted) {
        this.hideProgress();
        this.tableView.setWillNotDraw(false);
        this.tableView.invalidate();
        // A complete verify shows the write or verify message depending on writeAfterVerifyFlg; an
        // incomplete one shows the verify error; each dialog releases orientation when dismissed.
        if (isCompleted) {
            Logger.v(LOG_TAG,"onCompleted verifying from device.");
            if(this.writeAfterVerifyFlg) {
                this.notice(this.getString(R.string.message_notice_write_completed),
                        new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface arg0) {
                        SheetActivity.this.unfixScreenOrientation();
                    }
                });
            } else {
                this.notice(this.getString(R.string.message_notice_verify_completed),
                        new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface arg0) {
                        SheetActivity.this.unfixScreenOrientation();
                    }
                });
            }

        } else {
            Logger.v(LOG_TAG,"onInCompleted verifying from device.");
            this.notice(this.getString(R.string.message_error_verify),
                    new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface arg0) {
                    SheetActivity.this.unfixScreenOrientation();
                }
            });
        }
        // Restarts polling in every case.
        this.scheduleToReadDeviceStatus(false);
    }

    private void onStatusRead(StatusReader task) {
        RunningStatusAttribute status = task.getRunningStatusAttribute();
        // The scaled throttle position and engine speed mark the running cell in the model.
        dataModel.setRunningAt(status.getScaledThrottlePosition(),
                status.getScaledEngineSpeed());
    }

    private TableView.LayoutParams getTableLayoutParams() {
        TableView.LayoutParams param = new TableView.LayoutParams(this);
        // Cells are 30 high and 65 wide, the column header is 70 and the text size is 20, each in
        // the unit its setter names.
        param.setCellHeightByDpi(30);
        param.setCellWidthByDpi(65);
        param.setColumnHeaderWidthByDp(70);
        param.setTextSizeByDpi(20);
        
        return param;
    }
    
    private void scheduleToReadDeviceStatus(boolean sync) {
        Logger.v(LOG_TAG,"scheduleToReadDeviceStatus");
        // A cancelled Timer cannot schedule again, so each reschedule cancels the old one and
        // creates a new non-daemon timer; true reads at once, false waits TIMER_PERIOD (100 ms).
        if (this.timer != null) this.timer.cancel();
        this.timer = new Timer(false);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // readStatusFromDevice runs on the timer's thread, not the UI thread.
                readStatusFromDevice();
            }
        }, sync ? 0 : TIMER_PERIOD);
    }

    /**
     * Same as above but with an explicit delay in milliseconds, used for the 500 ms first read in
     * onResume.
     */
    private void scheduleToReadDeviceStatus(int ms) {
        if (this.timer != null) this.timer.cancel();
        this.timer = new Timer(false);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, ms);
    }

    private void showTimesDialog() {
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                times));
        spinner.setSelection(Arrays.binarySearch(times, 1f));

        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_times)
        .setView(spinner) // setViewにてレイアウトをセットする
        .setPositiveButton(getResources().getString(R.string.action_ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                Object factor = spinner.getSelectedItem();
                SheetActivity.this.tableView.setValue(factor, new CellValueConverter(){
                    @Override
                    public Object convert(Object value,
                            Object factor) {
                        try {
                            int i = Integer.valueOf(value.toString());
                            float f = Float.valueOf(factor.toString());
                            return (int)(i * f);
                        } catch(Exception e) {
                            return 0;
                        }
                    }
                });
                closeContextMenu();
            }
        })
        .setNegativeButton(getResources().getString(R.string.action_cancel),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int which) {
                closeContextMenu();
            }
        })
        .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        String sAction = "";
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            sAction = "ACTION_DOWN";
            break;
        case MotionEvent.ACTION_UP:
            sAction = "ACTION_UP";
            break;
        case MotionEvent.ACTION_CANCEL:
            sAction = "ACTION_CANCEL";
            break;
        case MotionEvent.ACTION_MOVE:
            sAction = "ACTION_MOVE";
            break;
        default:
        }
        Logger.v("activity - MotionEvent", "action = " + sAction + ", x = " + String.valueOf(ev.getX()) + ", y = " + String.valueOf(ev.getY()));
        
        return false;
    }

    public void saveScaleFactor(float scaleFactor) {
        BaseApplication app = (BaseApplication)getApplication();
        // Stored on the application, so the next SheetActivity instance starts with the same zoom.
        app.scaleFactorOfSheet = scaleFactor;
    }

    public float getScaleFactor() {
        BaseApplication app = (BaseApplication)getApplication();
        return app.scaleFactorOfSheet;
    }

    public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
        BaseApplication app = (BaseApplication)getApplication();
        app.selectedSetOnSheet = selectedSet;
    }

    public Set<TableView.Selected> getSelectedSet() {
        BaseApplication app = (BaseApplication)getApplication();
        // Returns the stored set itself, so the table shares it with the application; when none is
        // stored, a new empty set is returned.
        if(app.selectedSetOnSheet!=null) {
            return app.selectedSetOnSheet;
        }
        return new HashSet<>();
    }

    public void saveIncOrDec(Integer incOrDec) {
        BaseApplication app = (BaseApplication)getApplication();
        app.applicationStatus.incOrDecValue = incOrDec;
    }

    public Integer getIncOrDec() {
        BaseApplication app = (BaseApplication)getApplication();
        return app.applicationStatus.incOrDecValue;
    }

    @Override
    protected int getDeviceWriteCMD() {
        // Command codes the base class uses for write, read and verify; executeDeviceCmd compares
        // cmdTargetBlutooth against the same constants.
        return CMD_BLUETOOTH_WRITE;
    }

    @Override
    protected int getDeviceReadCMD() {
        return CMD_BLUETOOTH_READ;
    }

    @Override
    protected int getDeviceVerifyCMD() {
        return CMD_BLUETOOTH_VERIFY;
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started; doInitData runs only when the model list returns
     * RESULT_SELECT_MODEL.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher =  registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if(result.getResultCode() == ModelListActivity.RESULT_SELECT_MODEL) {
                    doInitData();
                }
            });

    @Override
    protected void initData() {
        BaseApplication app = (BaseApplication)getApplication();
        // Three paths: multi-model disconnects and lets the user choose a model first;
        // single-model with templates offers a template; otherwise the user confirms and the data
        // is reset.
        if(app.isMultiModel()) {
            this.disconnectDevice();

            Intent modelListActivity = new Intent(this, ModelListActivity.class);

            activityResultLauncher.launch(modelListActivity);
        } else {
            if(app.hasTemplate()) {
                // Template names come from the data manager's "template" extract list.
                DialogFragment dialog = selectTemplateDialogFragment.newInstance(this.getDataManager().extractList("template"));
                dialog.show(getSupportFragmentManager(), "templateSelect");
            } else {
                String message = this.getString(R.string.message_confirm_init_data);
                new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_delete)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                        doInitData();
                    }
                })
                .setNegativeButton(
                        this.getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // NOP
                            }
                        }).show();
            }
        }
    }

    protected void doInitData() {
        DataManager dao = this.getDataManager();
        BaseApplication app = (BaseApplication) this.getApplication();

        try {
            // Switches the current data to "default"; an IOException is ignored and the reset
            // continues.
            dao.setCurrentDataName("default");
        } catch(IOException e) {}

        // The model is read before super.loadData and written back to both the data model and the
        // application afterwards, so the reset keeps the model in use; super.loadData skips this
        // class's model-change and title handling.
        String model = app.getModel();
        super.loadData();
        this.dataModel.setModel(model);
        app.setModel(model);
        // Clears the saved time and comment and sets the new-map title, so the result is a fresh
        // map.
        this.getInOutData().setSavedTime("");
        this.getInOutData().setTitle(this.getString(R.string.new_map_title));
        this.getInOutData().setComment("");

        if(app.isMultiModel()) {
            this.setBarTitle(this.getString(R.string.title_injection));
        }
        // Redraws the table with the reset values.
        tableView.requestDraw();
    }

    protected void doInitTemplateData(String fileName) {
        DataManager dao = this.getDataManager();
        try {
            // Copies the chosen template into place; a failure is logged and the reset still runs
            // on whatever data is current.
            dao.copyDataFromExtract("template", fileName);
        } catch (Exception e) {
            Logger.e("Activity", "failed in reading current data", e);
        }
        this.doInitData();
        // Set after doInitData, which would otherwise clear it to an empty comment.
        this.getInOutData().setComment("Original from " + fileName);
    }

    /**
     * テンプレートデータを選択するダイアログ。
     *
     */
    public static class selectTemplateDialogFragment extends DialogFragment {

        /**
         * The list travels in the arguments bundle, so it is available again when the system
         * recreates the fragment.
         */
        public static selectTemplateDialogFragment newInstance(String[] templateList) {
            selectTemplateDialogFragment f = new selectTemplateDialogFragment();

            // バンドルを作成(テンプレートリストを格納)
            Bundle args = new Bundle();
            args.putStringArray("list", templateList);

            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //バンドルからテンプレートリスト取得
            final String[] templateList = this.getArguments().getStringArray("list");

            // AlertDialogクラスのインスタンス取得
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.title_template_selection) // タイトル
            .setItems(templateList, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface aDialog, int which) {
                    // Guards against a missing list or entry; the dialog is dismissed whether or
                    // not a template was applied.
                    if(templateList != null) {
                        String fileName = templateList[which];
                        if(fileName!=null ) {
                            // テンプレートが選択された際の処理
                            ((SheetActivity)getActivity()).doInitTemplateData(fileName);
                        }
                    }
                    dismiss();
                }
            })
            .create();
            return dialog;
        }
    }

    private Float[] times = {0.5f,0.6f,0.7f,0.8f,0.9f,1.0f,1.1f,1.2f,1.3f,1.4f,
            1.5f,1.6f,1.7f,1.8f,1.9f,2.0f};
}
