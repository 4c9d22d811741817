/*
 * Shows the injection sub data in an editable TableView backed by an InjectionSubDataModel, and
 * moves that data to and from a connected device over Bluetooth. Menu actions set
 * cmdTargetBlutooth and connect. When the RequestConnection completes, executeDeviceCmd starts an
 * InjectionWriter, InjectionReader or InjectionVerifyer based on that field, and onCompleted sends
 * each finished transmit to its handler. A write is followed by a verify with writeAfterVerifyFlg
 * set, so the verify result shows the write message. Between transfers, the timer field runs a
 * status-polling loop that each StatusReader completion reschedules. Transfers cancel that timer
 * before they start.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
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
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionSubDataManager;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class InjectionSubActivity extends AbstractActivity {
    
    /**
     * Delay in milliseconds for the next status read when scheduleToReadDeviceStatus gets false.
     * It is a one-shot delay, not a fixed rate: polling repeats only because each completion
     * schedules the next read.
     */
    private static final int TIMER_PERIOD = 100;
    /**
     * Key of the intent extra that onResume looks up in the launching intent's extras.
     */
    public static final String SRC_ACTIVITY = "SrcActivity";
    
    private static final String LOG_TAG = "InjectionSubActivity";
    
    TableView tableView = null;
    /**
     * Null means status polling is stopped. onPause, the transfer starts and a StatusReader error
     * set it to null, and the StatusReader branch of onCompleted reschedules only while it is
     * non-null.
     */
    Timer timer;
    /**
     * True only while the verify that follows a write is running. onCompleted sets it before
     * onPrepareVerifying, and executeDeviceCmd clears it for a verify started on its own.
     */
    private boolean writeAfterVerifyFlg = false;
    
    /**
     * Registered in a field initializer because androidx requires registerForActivityResult before
     * the activity is started. The model list launched from initData answers through this
     * callback.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            // Only a model selection resets the data. Any other result code, such as a back press
            // from the list, leaves the current data as it is.
            if (result.getResultCode() == ModelListActivity.RESULT_SELECT_MODEL) {
              doInitData();
            }
        });
    
    /**
     * Multiplication factors offered by showTimesDialog. They must stay in ascending order,
     * because the Arrays.binarySearch call there needs a sorted array to find 1.0.
     */
    private Float[] times = {
            (float)0.5, (float)0.6, (float)0.7, (float)0.8,
            (float)0.9, (float)1.0, (float)1.1, (float)1.2,
            (float)1.3, (float)1.4, (float)1.5, (float)1.6,
            (float)1.7, (float)1.8, (float)1.9, (float)2.0
        };
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.main);
        
        tableView = findViewById(R.id.jetTableView);
        TableView.LayoutParams layoutParams = getTableLayoutParams();
        tableView.setLayoutParams(layoutParams);
        
        // The model must exist before the adapter is built, because it serves both as the table's
        // data source and as its validator.
        injectionSubDataModel = new InjectionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
        injectionSubDataModel.setModel(getModel());
        
        // Scale, selection and increment setting are read back from BaseApplication, where onPause
        // stored them, so the table looks the same as the last time it was left.
        tableView.setScaleFactor(getScaleFactor());
        tableView.setSelectedSet(getSelectedSet());
        tableView.setIncOrDec(getIncOrDec());

        // Text size comes from the same layout params that set the cell sizes in
        // getTableLayoutParams, so text and cells scale together.
        TableAdapter tableAdapter = new TableAdapter(this, injectionSubDataModel, layoutParams.getTextSize());
        tableAdapter.addValidator(injectionSubDataModel);
        tableView.setAdapter(tableAdapter);
        
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        BaseApplication baseApplication = (BaseApplication)getApplication();

        // A new Timer is needed on every resume because onPause cancels and nulls the previous
        // one, and a cancelled java.util.Timer cannot schedule tasks again.
        timer= new Timer();

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if(extras != null){
            extras.getSerializable(SRC_ACTIVITY);
        }

        // Data is loaded before polling starts, so status values reach a model that already holds
        // the current file's data.
        loadData();
        
        Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
        // Polling starts only when there is a current device and an open connection. Otherwise the
        // activity stays idle until the user connects.
        if (getCurrentDevice() != null && getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            Logger.v(LOG_TAG, "start readStatusFromDevice()");
            // Status is set as the pending command, so the first command after resuming is a
            // status read and not a leftover write, read or verify.
            cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
            scheduleToReadDeviceStatus(500);
            prevActivityClass().equals(getClass());
            // Keeps the screen on while a device link is active. disconnectDevice and onErrored
            // clear this flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    
    @Override
    protected void onPause(){
        System.out.println("onPause!!!");
        // The timer is cancelled first, so no status read fires while the activity is paused.
        // onResume creates a new one.
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(findViewById(R.id.jetTableView).getWindowToken(), 0);
        // The table state is saved to BaseApplication before clearSelection runs, so the stored
        // selection is read before it is cleared.
        saveData();
        saveScaleFactor(tableView.getScaleFactor());
        saveSelectedSet(tableView.getSelectedSet());
        saveIncOrDec(tableView.getIncOrDec());
        tableView.clearSelection();
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        // Back first clears a table selection. When clearSelection returns true, super is not
        // called, so that press does not leave the screen. A second back press with nothing
        // selected goes back as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tableView.clearSelection()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Logger.v("activity", "onCreateContextMenu");
        TableView jetTableView = findViewById(R.id.jetTableView);
        // The table view builds the context menu for its own cells.
        jetTableView.addContextMenuItem(menu);
    }
    
    
    @Override
    protected void loadData() {
        super.loadData();
        
        DataManager dataManager = getDataManager();
        
        BaseApplication baseApplication = (BaseApplication)getApplication();
        
        // Empty metadata is filled with the defaults, so the version and model name are never left
        // blank after loading.
        if (getInOutData().getVersion().equals("")) {
            getInOutData().setVersion(getDataVersion());
        }
        if (getInOutData().getModelName().equals("")) {
            getInOutData().setModelName(getDataModelName());
        }
        // In multi-model mode, loading a file for a different model first drops the device link,
        // then makes the loaded data's model the application model.
        if (baseApplication.isMultiModel()) {
            if (!baseApplication.getModel().equals(injectionSubDataModel.getModel())) {
                disconnectDevice();
                baseApplication.setModel(injectionSubDataModel.getModel());
            }
        }
        
        DataFile currentDataFile = dataManager.getCurrentDataFile();
        // The title gets the file's display name in front when there is one. A file shown as "A"
        // gives "A - " followed by the screen title.
        if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
            setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_injectionSub));
        } else {
            setBarTitle(getString(R.string.title_injectionSub));
        }
        tableView.invalidate();
    }
    
    
    @Override
    protected void addOptionMenuItem(SubMenu subMenu) {
        super.addOptionMenuItem(subMenu);
        
        // The order values place the items as chart (Menu.NONE), detail, list, save, init, read,
        // write, verify, connect, disconnect. Menu.FIRST is 1, so detail is 1 and disconnect is
        // 14. The literal titles are replaced in the loop below.
        subMenu.add(Menu.FIRST, R.id.action_graphInjectionSub, Menu.NONE, "chart");
        subMenu.add(Menu.FIRST, R.id.action_datalist,           Menu.FIRST + 1, "list");
        subMenu.add(Menu.FIRST, R.id.action_detail,           Menu.FIRST + 0, "detail");
        subMenu.add(Menu.FIRST, R.id.action_save_data,          Menu.FIRST + 2, "savedata");
        subMenu.add(Menu.FIRST, R.id.action_init_data,          Menu.FIRST + 3, "initdata");
        subMenu.add(Menu.FIRST, R.id.action_connect_device,     Menu.FIRST + 12, "connect_device");
        subMenu.add(Menu.FIRST, R.id.action_write,         Menu.FIRST + 10, "write");
        subMenu.add(Menu.FIRST, R.id.action_read,         Menu.FIRST + 9, "read");
        subMenu.add(Menu.FIRST, R.id.action_verify,             Menu.FIRST + 11, "verify");
        subMenu.add(Menu.FIRST, R.id.action_disconnect_device,  Menu.FIRST + 13, "disconnect_device");

        // The loop walks every item in the submenu, including any that super added. All of them
        // are shown as actions, but only the ids in the switch get a localized title and are
        // enabled.
        for(int i = 0; i < subMenu.size(); i++){
            MenuItem item = subMenu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (item.getItemId()) {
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
            case R.id.action_graphInjectionSub:
                item.setTitle(R.string.action_graph);
                item.setEnabled(true);
                break;
            case R.id.action_save_data:
                DataManager dataManager = new InjectionSubDataManager(getApplicationContext(), (BaseApplication)getApplication());
                item.setTitle(getString(R.string.action_save_data));
                item.setEnabled(true);
                break;
            case R.id.action_init_data:
                item.setTitle(R.string.action_init_data);
                item.setEnabled(true);
                break;
            case R.id.action_connect_device:
                item.setTitle(R.string.action_connect_device);
                item.setEnabled(true);
                break;
            case R.id.action_disconnect_device:
                item.setTitle(R.string.action_disconnect_device);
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
                
            }
            
        }
    }
    
    
    /**
     * Builds a new manager on each call, so callers never share one instance.
     */
    @Override
    protected DataManager getDataManager() {
        return new InjectionSubDataManager(this, (BaseApplication)getApplication());
    }
    @Override
    protected InOutData getInOutData() {
        // The table model itself is the in/out data, so the metadata set through getInOutData
        // lives in the same object the table shows.
        return injectionSubDataModel;
    }

    @Override
    protected int getDeviceWriteCMD(){
        return CMD_BLUETOOTH_WRITE;
    }

    @Override
    protected int getDeviceReadCMD(){
        return CMD_BLUETOOTH_READ;
    }

    @Override
    protected int getDeviceVerifyCMD(){
        return CMD_BLUETOOTH_VERIFY;
    }
    
    /**
     * The write starts only through the Continue button. Cancel closes the dialog and changes
     * nothing.
     */
    @Override
    protected void beforeStartToWriteDataToDevice(){
        String message = getString(R.string.message_confirm_write_data);
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_write)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startToWriteDataToDevice();
            }})
        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }})
        .show();
    }

    @Override
    protected void startToWriteDataToDevice(){
        // Polling stops and the running marker is cleared before the transfer. It resumes only
        // when the handlers for read or verify reschedule it. A write reschedules through the
        // verify that follows it.
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        injectionSubDataModel.clearRunning();
        super.startToWriteDataToDevice();
    }

    /**
     * Read uses the same confirm-then-start pattern as write: only Continue calls
     * startToReadDataFromDevice.
     */
    @Override
    protected void beforeStartToReadDataFromDevice(){
        String message = getString(R.string.message_confirm_read_data);
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_confirm_read)
        .setMessage(message)
        .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                startToReadDataFromDevice();
            }})
        .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }})
        .show();
    }

    @Override
    protected void startToReadDataFromDevice(){
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        injectionSubDataModel.clearRunning();
        super.startToReadDataFromDevice();
    }

    @Override
    protected void startToVerifyDataFromDevice(){
        if(this.timer != null){
            this.timer.cancel();
            this.timer = null;
        }
        injectionSubDataModel.clearRunning();
        super.startToVerifyDataFromDevice();
    }

    @Override
    protected void showDeviceList(){
        // The current device is cleared before connecting again, with status set as the pending
        // command.
        disconnectDevice();
        setCurrentDevice(null);
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void connectDevice(){
        // The orientation is fixed for the whole connection. The completion handlers and dialog
        // dismissals call unfixScreenOrientation to release it.
        fixScreenOrientation();
        disconnectDevice();
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void disconnectDevice(){
        // Along with the link, the running marker on the table and the keep-screen-on flag are
        // cleared.
        super.disconnectDevice();
        injectionSubDataModel.clearRunning();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void executeDeviceCmd(){
        // With no open connection nothing is sent, and cmdTargetBlutooth keeps its value.
        if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
            return;
        }
        super.executeDeviceCmd();
        hideProgress();
        // Each transfer branch resets cmdTargetBlutooth to 0, so a later connection completion
        // does not start the same transfer again. The status command matches no branch and stays
        // set.
        if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE){
            onPrepareWriting();
            cmdTargetBlutooth = 0;
        } else if(cmdTargetBlutooth == CMD_BLUETOOTH_READ){
            onPrepareReading();
            cmdTargetBlutooth = 0;
        } else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY){
            // A verify started from the menu is standalone, so the flag is cleared and
            // onInjectionVerify shows the verify message, not the write message.
            writeAfterVerifyFlg = false;
            onPrepareVerifying();
            cmdTargetBlutooth = 0;
        }
    }

    @Override
    protected void sendRequestConnectionCmd(){
        if (getBluetoothConnection() == null || !getBluetoothConnection().isOpened()) {
            return;
        }
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        // Only the current model is offered to the device, together with the highest supported
        // data version.
        RequestConnection connection = new RequestConnection(transmit, this, this.getConnectionSocketNo(), new String[] {getModel()}, getMaxAvailableVersion());
        // A model switch by the device is allowed only for a read in multi-model mode. A write or
        // verify keeps the current model.
        if (((BaseApplication)getApplication()).isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
            connection.canChangeModel = true;
        }
        connection.start();
    }

    @Override
    public void onConnected(boolean result) {
        super.onConnected(result);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit){
        super.onCompleted(transmit);
        Logger.v(LOG_TAG, "onComplete!!");
        // After a connection, the pending command is run through executeDeviceCmd. If the device
        // reported another model, it runs only after the notice is dismissed.
        if(transmit instanceof RequestConnection){
            hideProgress();
            RequestConnection connection = (RequestConnection)transmit;
            BaseApplication baseApplication = (BaseApplication)getApplication();
            if (connection.modelChanged) {
                fixScreenOrientation();
                notice(getString(R.string.message_alert_model_changed, baseApplication.getModelName(), baseApplication.modelToModelName(connection.model)), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        BaseApplication baseApplication = (BaseApplication)getApplication();
                        fixScreenOrientation();
                        executeDeviceCmd();
                    }
                });
                // The application model and the table model switch at once, while the notice is
                // still showing, so the deferred command already uses the new model.
                baseApplication.setModel(connection.model);
                injectionSubDataModel.setModel(connection.model);
                setBarTitle(getString(R.string.title_injectionSub));
                // This path returns before showConnectionStatus, unlike the other branches.
                return;
            } else {
                executeDeviceCmd();
            }
        } else if(transmit instanceof InjectionWriter) {
            unfixScreenOrientation();
            onInjectionWriten((InjectionWriter)transmit);
            // A finished write is always followed by a verify of the same data, with the flag set
            // so the verify result reports a completed write.
            writeAfterVerifyFlg = true;
            onPrepareVerifying();
        }else if(transmit instanceof InjectionReader) {
            unfixScreenOrientation();
            onInjectionRead((InjectionReader)transmit);
            // Polling resumes after a read or verify unless the activity is paused, because the
            // transfer start cancelled the timer.
            if (!isPaused()) {
                scheduleToReadDeviceStatus(false);
            }
        }else if(transmit instanceof InjectionVerifyer) {
            unfixScreenOrientation();
            onInjectionVerify((InjectionVerifyer)transmit, true);
            if (!isPaused()) {
                scheduleToReadDeviceStatus(false);
            }
        }else if(transmit instanceof StatusReader) {
            unfixScreenOrientation();
            Logger.v(LOG_TAG, "Status Read!!");
            onStatusRead((StatusReader)transmit);
            if (!isPaused()) {
                // A status read that finishes after polling was stopped (timer null) does not
                // restart the loop. For example, when a write starts while a read is in flight,
                // the loop stays stopped.
                if (this.timer != null) {
                    scheduleToReadDeviceStatus(false);
                }
            }
        }else {
            super.onCompleted(transmit);
        }
        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit){
        super.onCompleted(transmit);
        Logger.v(LOG_TAG, "onComplete!!");
        // Only a verify has an incomplete result: it shows the verify error instead of success.
        // Any other transmit type is handled as completed.
        if(transmit instanceof InjectionVerifyer) {
            unfixScreenOrientation();
            onInjectionVerify((InjectionVerifyer)transmit, false);
            if (!isPaused()) {
                scheduleToReadDeviceStatus(false);
            }
            showConnectionStatus();
        }else {
            onCompleted(transmit);
        }
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError err){
        super.onErrored(transmit, err);
        Logger.v(LOG_TAG, "onErrored!!");
        // A failed status read ends polling and forgets the current device, so the user has to
        // connect again.
        if(transmit instanceof StatusReader){
            StatusReader reader = (StatusReader)transmit;
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            injectionSubDataModel.clearRunning();
            setCurrentDevice(null);
        }
        // The keep-screen-on flag is cleared for any error, not only status errors.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int progress){
        // Forwards progress to the horizontal bar that onPrepareWriting, onPrepareReading or
        // onPrepareVerifying showed.
        valueProgress(progress);
    }

    private void onPrepareWriting() {
        DataManager dataManager = getDataManager();
        DataFile currentDataFile = dataManager.getCurrentDataFile();
        // The data title is set from the current file's display name before the writer takes the
        // model, so the device receives the name shown in the title bar.
        getInOutData().setTitle(currentDataFile.getDisplayName());
        showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        // Progress is reset to 0 for the write, and onStatus then advances it.
        valueProgress(0);
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        InjectionWriter writer = new InjectionWriter(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionWriter start");
        writer.setInjectionData(injectionSubDataModel);
        writer.start();
    }

    private void onPrepareReading() {
        showHorizontalProgress(getString(R.string.message_progress_read_from_device));
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        InjectionReader reader = new InjectionReader(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionReader start");
        reader.setInjectionData(injectionSubDataModel);
        reader.start();
    }

    private void onPrepareVerifying() {
        showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        InjectionVerifyer verifyer = new InjectionVerifyer(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionVerifyer start");
        // The flag tells the verifier whether this verify follows a write.
        verifyer.setInjectionData(injectionSubDataModel, writeAfterVerifyFlg);
        verifyer.start();
    }

    private void onInjectionWriten(InjectionWriter writer) {
        hideProgress();
        Logger.v(LOG_TAG, "onCompleted writing to device.");
        // Records the saved time from the device's data in the metadata, so it is stored with the
        // file.
        getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
    }

    private void onInjectionRead(InjectionReader reader) {
        hideProgress();
        
        // The table is allowed to draw again and is redrawn, so the values read from the device
        // appear.
        tableView.setWillNotDraw(false);
        tableView.invalidate();
        
        DataManager dataManager = getDataManager();
        
        try {
            // The file is renamed to the title read from the device before saving. saveData runs
            // even if the rename throws.
            dataManager.setCurrentDataName(getInOutData().getTitle());
        } catch (IOException e) {
        }
        
        saveData();
        DataFile currentDataFile = dataManager.getCurrentDataFile();
        if (currentDataFile.getDisplayName() != null && currentDataFile.getDisplayName().length() > 0) {
            setBarTitle(currentDataFile.getDisplayName() + " - " + getString(R.string.title_injectionSub));
        } else {
            setBarTitle(getString(R.string.title_injectionSub));
        }
        Logger.v(LOG_TAG, "onCompleted reading from device.");
        notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener () {
            @Override
            public void onDismiss(DialogInterface dialog) {
                unfixScreenOrientation();
            }
        });
        
        // Restarts status polling after a read. The reschedule in onCompleted replaces this timer,
        // so one polling loop runs.
        scheduleToReadDeviceStatus(false);
    }

    private void onInjectionVerify(InjectionVerifyer verifyer, boolean result) {
        hideProgress();
        
        // The table is redrawn in all three outcomes, so values shown after a verify are current.
        tableView.setWillNotDraw(false);
        tableView.invalidate();
        
        // Picks one of three notices: write completed (the verify followed a write), verify
        // completed, or verify error. Each dismissal releases the fixed orientation.
        if(result){
            Logger.v(LOG_TAG, "onCompleted verifying from device.");
            if(writeAfterVerifyFlg){
                notice(getString(R.string.message_notice_write_completed), new DialogInterface.OnDismissListener () {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            }else{
                notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener () {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
            }
        } else{
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");
            notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener () {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    unfixScreenOrientation();
                }
            });
        }
        
        scheduleToReadDeviceStatus(false);
    }

    private void onStatusRead(StatusReader reader) {
        RunningStatusAttribute runningStatusAttribute = reader.getRunningStatusAttribute();
        // Passes the scaled throttle position and scaled engine speed to the model, so it can mark
        // where the engine is running. clearRunning, called on transfers and disconnects, resets
        // this.
        injectionSubDataModel.setRunningAt(runningStatusAttribute.getScaledThrottlePosition(), runningStatusAttribute.getScaledEngineSpeed250());
    }

    private TableView.LayoutParams getTableLayoutParams() {
        TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
        // Sizes are given in dp-based units: 30 high and 65 wide for cells, and 70 wide for the
        // row header column.
        layoutParams.setCellHeightByDpi(30);
        layoutParams.setCellWidthByDpi(65);
        layoutParams.setColumnHeaderWidthByDp(70);
        layoutParams.setTextSizeByDpi(20);
        return layoutParams;
    }

    /**
     * Each call replaces the timer field with a new non-daemon Timer, cancelling the one it held.
     * A caller that means to keep polling must not have cancelled the previous timer in between,
     * or the loop stops.
     */
    private void scheduleToReadDeviceStatus(boolean immediate) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        // With true the read is scheduled with no delay, with false after 100 ms. The task runs on
        // the Timer's own background thread, not on the UI thread.
        timer.schedule(new TimerTask() {@Override public void run() {InjectionSubActivity.this.readStatusFromDevice();}}, immediate ? 0 : TIMER_PERIOD);

    }

    /**
     * Same as the boolean variant, but with an explicit delay. onResume uses 500 ms for the first
     * read.
     */
    private void scheduleToReadDeviceStatus(int millsecond) {
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {@Override public void run() {InjectionSubActivity.this.readStatusFromDevice();}}, millsecond);

    }

    private void showTimesDialog() {
        final Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times));
        // The spinner starts on factor 1.0, found at index 5 by binary search in the sorted array.
        spinner.setSelection(Arrays.binarySearch(times, (float)1.0));
        
        new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(R.string.title_times)
        .setView(spinner)
        .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Object selectedItem = spinner.getSelectedItem();
                // Multiplies each selected cell value by the chosen factor
                tableView.setValue(selectedItem, new CellValueConverter() {
                    @Override
                    public Object convert(Object value, Object factor){
                        try{
                            // The product is truncated toward zero: 120 with 1.5 gives 180, 7 with
                            // 0.5 gives 3.5 and then 3, and -7 with 0.5 gives -3. A cell whose
                            // text is not an integer makes this throw, and the catch returns 0.
                            return (Integer)((int)((Integer.valueOf(value.toString())) * (Float.valueOf(factor.toString()))));
                        } catch(Exception ex){
                            return (Integer)0;
                        }
                    }
                });
                closeContextMenu();
            }
        })
        .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                closeContextMenu();
            }
        })
        .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Logs the action name and position of each touch that reaches the activity. Actions not
        // listed are logged with an empty name.
        int action = event.getAction();
        String actionName = "";
        switch (action) {
            case MotionEvent.ACTION_DOWN :
                actionName = "ACTION_DOWN";
                break;

            case MotionEvent.ACTION_UP :
                actionName = "ACTION_UP";
                break;

            case MotionEvent.ACTION_MOVE :
                actionName = "ACTION_MOVE";
                break;

            case MotionEvent.ACTION_CANCEL :
                actionName = "ACTION_CANCEL";
                break;
                
            default:
                break;
                
        }
        
        String motion = "action = " + actionName + ", " + "x = " + String.valueOf(event.getX()) + ", " + "y = " + String.valueOf(event.getY());
        Logger.v("activity - MotionEvent", motion);
        
        // Returning false leaves the event unconsumed, so logging changes no touch behavior.
        return false;
    }

    /**
     * The table state is kept on BaseApplication, so it outlives this activity instance and is
     * restored in onCreate.
     */
    public void saveScaleFactor(float scaleFactor) {
        ((BaseApplication)getApplication()).scaleFactorOfSheet = scaleFactor;
    }
    
    public float getScaleFactor() {
        
        return ((BaseApplication)getApplication()).scaleFactorOfSheet;
    }
    
    public void saveSelectedSet(Set<TableView.Selected> selectedSet) {
        ((BaseApplication)getApplication()).selectedSetOnSheet = selectedSet;
    }
    
    public Set<TableView.Selected> getSelectedSet() {
        BaseApplication application = (BaseApplication)getApplication();
        // When nothing is stored, a new empty set is returned, so the table never receives null as
        // its selection.
        if (application.selectedSetOnSheet != null) {
            return application.selectedSetOnSheet;
        }
        
        return new HashSet<TableView.Selected>();
    }
    

    public void saveIncOrDec(Integer incOrDec) {
        ((BaseApplication)getApplication()).applicationStatus.incOrDecValue = incOrDec;
    }

    public Integer getIncOrDec() {
        return ((BaseApplication)getApplication()).applicationStatus.incOrDecValue;
    }
    
    @Override
    protected void initData() {
        // In multi-model mode, reset goes through the model list: the device is disconnected
        // first, and doInitData runs only when the launcher callback gets a model selection.
        if (((BaseApplication)getApplication()).isMultiModel()) {
          disconnectDevice();
          Intent intent = new Intent(this, ModelListActivity.class);
          activityResultLauncher.launch(intent);
          return;
        }
        String message = getString(R.string.message_confirm_init_data);
    
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.title_confirm_delete)
            .setMessage(message)
            .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  doInitData();
                }})
            .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }})
            .show();
    
    }
    
    protected void doInitData() {
        DataManager dataManager = getDataManager();
        BaseApplication baseApplication = (BaseApplication)getApplication();

        try {
            // Switches the current data to the file named "default". A failed switch is ignored
            // and the reset continues.
            dataManager.setCurrentDataName("default");
        } catch (IOException e) {
        }
        
        // The model is read before super.loadData and applied again afterwards, so the reload
        // cannot change the model in use.
        String model = baseApplication.getModel();
        super.loadData();
        
        injectionSubDataModel.setModel(model);
        baseApplication.setModel(model);
        // The metadata is reset to defaults: the current data version and model name, with an
        // empty saved time, title and comment.
        getInOutData().setVersion(getDataVersion());
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle("");
        getInOutData().setComment("");
        if (baseApplication.isMultiModel())
            setBarTitle(getString(R.string.title_injectionSub));
        // Requests a redraw, so the table shows the reset data.
        tableView.requestDraw();
    }
}
