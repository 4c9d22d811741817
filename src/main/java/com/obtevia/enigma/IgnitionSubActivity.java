/*
 * Runs an editable ignition table screen backed by one IgnitionSubDataModel. That model is the
 * table's data source, value filter and validator, and it is also the InOutData that loading,
 * saving and device transfers act on. Device work is a chain of callbacks: once a
 * RequestConnection completes, executeDeviceCmd starts the reader, writer or verifier chosen by
 * cmdTargetBlutooth, and each transfer reports back through onCompleted or onInCompleted. A
 * finished write always starts a verify with writeAfterVerifyFlg set, and that flag together with
 * shutdownFlg picks the closing notice. While connected, a one-shot Timer re-arms itself to read
 * device status and passes throttle and engine speed to the model; starting a transfer, pausing or
 * a status error cancels it. The table's scale factor, selected set and incOrDec value are kept in
 * BaseApplication fields across pauses.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.obtevia.enigma.io.IgnitionSubDataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.IgnitionSubDataModel;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the mutable state this screen shares between callbacks: timer is the only handle to the
 * pending status poll, and the two flags carry state from one transfer callback to the next.
 */
public class IgnitionSubActivity  extends AbstractActivity {
    private static final String LOG_TAG = "IgnitionSubActivity";
    /**
     * Key of the intent extra that onResume looks up.
     */
    public static final String SRC_ACTIVITY = "SrcActivity";
    /**
     * Delay in milliseconds before the next status read when scheduleToReadDeviceStatus(false) is
     * called; passing true uses 0 instead.
     */
    private static final int TIMER_PERIOD = 100;
    TableView tableView = null;
    /**
     * Handle to the one pending status-poll Timer. Null means polling has stopped, and the
     * StatusReader branch of onCompleted only re-arms while this is non-null.
     */
    Timer timer;
    /**
     * True while the running verify follows this screen's own write, false for a verify the user
     * asked for. It is passed to the verifier and chooses between the write-completed and
     * verify-completed notices.
     */
    private boolean writeAfterVerifyFlg = false;
    /**
     * Last value reported through onShutdown. It is read only after a write's verify matches, to
     * show the shutdown notice instead of the write-completed one.
     */
    private boolean shutdownFlg = false;

    /**
     * Receives the result of ModelListActivity, which initData launches in multi-model mode. Only
     * the RESULT_SELECT_MODEL code resets the data; any other result leaves it unchanged.
     */
    private final ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == ModelListActivity.RESULT_SELECT_MODEL) {
                    doInitData();
                }
            });

    /**
     * Multiplication factors offered by showTimesDialog, from 0.5 to 2.0 in steps of 0.1. They
     * must stay in ascending order because the dialog finds the default 1.0 with
     * Arrays.binarySearch, which returns index 5 here.
     */
    private Float[] times = new Float[] { 0.5f, 0.6f, 0.7F, 0.8F, 0.9F, 1.0F ,1.1F, 1.2F, 1.3F, 1.4F, 1.5F, 1.6F, 1.7F, 1.8F, 1.9F, 2.0F };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        tableView = this.findViewById(R.id.jetTableView);
        TableView.LayoutParams layoutParams = getTableLayoutParams();
        tableView.setLayoutParams(layoutParams);

        // The model must exist before the table is wired, because it is handed to the table as
        // value filter and to the adapter as data source and as validator.
        ignitionSubDataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
        ignitionSubDataModel.setModel(getModel());

        // The scale factor, selected set and incOrDec value are restored from BaseApplication
        // fields, which onPause fills, so they outlive this activity instance.
        tableView.setScaleFactor(getScaleFactor());
        tableView.setSelectedSet(getSelectedSet());
        tableView.setIncOrDec(getIncOrDec());
        tableView.valueFilter = ignitionSubDataModel;
        // The adapter takes its text size from the same layout params applied to the table, so
        // cell text follows the size set in getTableLayoutParams.
        TableAdapter adapter = new TableAdapter(this, ignitionSubDataModel, layoutParams.getTextSize());
        adapter.addValidator(ignitionSubDataModel);
        tableView.setAdapter(adapter);

    }
    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication app = (BaseApplication) getApplication();
        // A new Timer is created on each resume because onPause cancels the field and sets it to
        // null, and a cancelled java.util.Timer cannot schedule again.
        timer = new Timer();
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            extras.getSerializable(SRC_ACTIVITY);
        }
        loadData();

        Logger.v(LOG_TAG, "onResume start readStatusFromDevice()?");
        // Status polling and keep-screen-on start only when a device is selected and its Bluetooth
        // connection is open; otherwise nothing starts until the user connects.
        if( getCurrentDevice() != null &&   getBluetoothConnection() != null &&  getBluetoothConnection().isOpened() ){
            Logger.v(LOG_TAG, "start readStatusFromDevice()");
            // Setting the target to the status command means a later executeDeviceCmd starts no
            // read, write or verify.
            cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
            // The first poll waits 500 ms; later polls use TIMER_PERIOD.
            scheduleToReadDeviceStatus(500);
            prevActivityClass().equals(this.getClass());
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected  void onPause(){
        System.out.println("onPause!!!");
        // The poll timer is cancelled first so no status read stays scheduled while the screen is
        // away; onResume creates a new one.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is hidden using the table's window token so it does not stay open
        // after the screen is left.
        inputMethodManager.hideSoftInputFromWindow( findViewById(R.id.jetTableView).getWindowToken(), 0);
        // Data is saved before the table state is copied out and the selection is cleared.
        saveData();

        // These three values go into BaseApplication and are read back by onCreate through the
        // matching getters.
        saveScaleFactor(  tableView.getScaleFactor());
        saveSelectedSet(  tableView.getSelectedSet());
        saveIncOrDec( tableView.getIncOrDec() );
        tableView.clearSelection();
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // When clearSelection reports true, this press only clears the selection: returning false
        // without calling super skips super's back handling for this press. A later press with
        // nothing to clear goes to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && tableView.clearSelection()) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu entries are filled in by the table view itself.
        Logger.v("activity", "onCreateContextMenu");
        ((TableView) findViewById(R.id.jetTableView)).addContextMenuItem(menu);
    }

    @Override
    protected void loadData() {
        // super.loadData fills the model first. The checks below then give an empty version or
        // model name this screen's defaults, so the data always carries both.
        super.loadData();
        DataManager dataManager = getDataManager();
        BaseApplication app = (BaseApplication) getApplication();

        if(getInOutData().getVersion().equals("")) {
            getInOutData().setVersion(getDataVersion());
        }
        if(getInOutData().getModelName().equals("")) {
            getInOutData().setModelName(getDataModelName());
        }

        // In multi-model mode the loaded data decides the model. If it differs from the
        // application's model, the device link is dropped before the application takes the data's
        // model.
        if( app.isMultiModel() && !app.getModel().equals(ignitionSubDataModel.getModel()) ) {
            disconnectDevice();
            app.setModel(ignitionSubDataModel.getModel());
        }

        DataFile dataFile  = dataManager.getCurrentDataFile();
        // A non-empty display name X gives the title "X - " followed by the screen title. A null
        // or empty name shows the screen title alone.
        if( dataFile.getDisplayName() != null && (dataFile.getDisplayName().length() > 0) ){
            setBarTitle( dataFile.getDisplayName() + " - " + this.getString(R.string.title_ignitionSub));
        } else {
            setBarTitle( this.getString(R.string.title_ignitionSub));
        }
        // Redraw so the table shows the freshly loaded values.
        tableView.invalidate();
    }

    @Override
    protected void addOptionMenuItem(SubMenu menu) {
        super.addOptionMenuItem(menu);
        // The third argument is the sort order, not the order of the add calls. So detail (1)
        // shows before list (2), and read 10, write 11 and verify 12 come before connect 13 and
        // disconnect 14. The titles given here are overwritten by string resources in the loop
        // below.
        menu.add(1, R.id.action_graphIgnitionSub, 0, "chart");
        menu.add(1, R.id.action_datalist, 2, "list");
        menu.add(1, R.id.action_detail, 1 , "detail");
        menu.add(1, R.id.action_save_data, 3, "savedata");
        menu.add(1, R.id.action_init_data, 4, "initdata");
        menu.add(1, R.id.action_connect_device, 13, "connect_device");
        menu.add(1, R.id.action_write, 11, "write");
        menu.add(1, R.id.action_read, 10, "read");
        menu.add(1, R.id.action_verify, 12, "verify");
        menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");
        menu.add(1, R.id.action_dwelladjust, 15, "dwell");

        // The loop walks every item in the submenu, including any that super added, and sets each
        // one to always show as an action. Ids not matched by the switch keep their title and
        // enabled state.
        for(int index = 0 ; index < menu.size(); index++ ){
            MenuItem item = menu.getItem(index);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch(item.getItemId()){
                case R.id.action_graphIgnitionSub:
                    item.setTitle(R.string.action_graph);
                    item.setEnabled(true);
                    break;
                case R.id.action_detail:
                    item.setTitle(R.string.action_detail);
                    item.setEnabled(true);
                    break;
                case R.id.action_datalist:
                    item.setTitle(R.string.action_datalist);
                    item.setEnabled(true);
                    break;
                case R.id.action_device_list:
                    item.setTitle(R.string.action_device_list);
                    item.setEnabled(true);
                    break;
                case R.id.action_save_data:
                    DataManager dataManager = new IgnitionSubDataManager(this.getApplicationContext(), (BaseApplication)this.getApplication());
                    item.setTitle(this.getString(R.string.action_save_data));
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
                case R.id.action_dwelladjust:
                    item.setTitle(R.string.action_to_dwellSub);
                    item.setEnabled(true);
                    break;
            }
        }
    }
    //
    // override method
    //
    @Override
    protected DataManager getDataManager() {
        // Returns a new manager on every call, bound to this activity and the application.
        return new IgnitionSubDataManager(this, (BaseApplication) this.getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        // The table model doubles as the transfer data. Every setVersion, setTitle or similar call
        // on this result changes what the table shows and what transfers use.
        return ignitionSubDataModel;
    }

    @Override
    protected void beforeStartToWriteDataToDevice(){
        // A write asks for confirmation first. Only Continue reaches startToWriteDataToDevice;
        // Cancel does nothing.
        String message = getString(R.string.message_confirm_write_data);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_write)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startToWriteDataToDevice();
                    }
                }).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    @Override
    protected void startToWriteDataToDevice(){
        // Polling is stopped and the running position cleared before the transfer, so no status
        // read is pending while the writer uses the connection.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
        super.startToWriteDataToDevice();
    }

    @Override
    protected void beforeStartToReadDataFromDevice(){
        // Same confirmation pattern as the write: only Continue starts the read.
        String message = getString(R.string.message_confirm_read_data);
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_read)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startToReadDataFromDevice();
                    }
                }).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
    }
    @Override
    protected void startToReadDataFromDevice(){
        // As with the write, the status poll is stopped and the running position cleared before
        // the read begins. Polling resumes from the read's completion.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
        super.startToReadDataFromDevice();
    }

    /**
     * These are the command codes this screen reports to the base class, and executeDeviceCmd
     * matches the same constants.
     */
    @Override
    protected int getDeviceReadCMD(){
        return CMD_BLUETOOTH_READ;
    }
    @Override
    protected int getDeviceVerifyCMD(){
        return CMD_BLUETOOTH_VERIFY;
    }
    @Override
    protected int getDeviceWriteCMD(){
        return CMD_BLUETOOTH_WRITE;
    }

    // Start verify data from device
    @Override
    protected void startToVerifyDataFromDevice(){
        // Same stop-and-clear step as read and write, done before verifying.
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        ignitionSubDataModel.clearRunning();
        super.startToVerifyDataFromDevice();
    }

    @Override
    protected void showDeviceList(){
        // Unlike connectDevice, this also sets the current device to null before connecting. The
        // status target means executeDeviceCmd starts no transfer once connected.
        disconnectDevice();
        setCurrentDevice(null);
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void connectDevice() {
        // Orientation is locked before reconnecting. The status target means executeDeviceCmd
        // starts no transfer once the connection completes.
        fixScreenOrientation();
        disconnectDevice();
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void disconnectDevice() {
        // Besides the base disconnect, the running position is cleared and keep-screen-on is
        // removed; onConnected sets it again. The poll timer is not touched here.
        super.disconnectDevice();
        ignitionSubDataModel.clearRunning();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void executeDeviceCmd() {
        // Nothing happens unless the connection is open. After the base handling and hiding the
        // progress, the pending target picks the transfer and is reset to 0 so the same command
        // does not run again. A status target or any other value starts nothing.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            super.executeDeviceCmd();
            hideProgress();
            if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE) {
                onPrepareWriting();
                cmdTargetBlutooth = 0;
            }  else if (cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
                onPrepareReading();
                cmdTargetBlutooth = 0;
            }  else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY) {
                // A verify the user chose is not a post-write check, so the flag is cleared before
                // the verifier reads it.
                writeAfterVerifyFlg = false;
                onPrepareVerifying();
                cmdTargetBlutooth = 0;
            }
        }
    }
    @Override
    protected void sendRequestConnectionCmd(){
        // The request lists only this screen's model. Only a read in multi-model mode lets the
        // device change the model; write and verify keep the current one.
        if(getBluetoothConnection() != null && getBluetoothConnection().isOpened() ){
            SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
            String[] models = new String[]{getModel()};

            RequestConnection connection = new RequestConnection(transmit, this, this.getConnectionSocketNo(),models, this.getMaxAvailableVersion());
            BaseApplication app = (BaseApplication)getApplication();
            if(app.isMultiModel() && cmdTargetBlutooth == CMD_BLUETOOTH_READ) {
                connection.canChangeModel = true;
            }

            connection.start();
        }
    }

    @Override
    public void onConnected(boolean bConnect){
        super.onConnected(bConnect);
        // Keep-screen-on is set on connect and cleared on disconnect and on every transfer error.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onCompleted(AbstractDeviceTransmit transmit){
        super.onCompleted(transmit);
        Logger.v(LOG_TAG, "onComplete!!");

        // A finished connection request either leads straight to the pending command or, if the
        // device changed the model, defers that command until the notice is dismissed.
        if(transmit instanceof RequestConnection){
            hideProgress();
            RequestConnection connection = (RequestConnection) transmit;
            BaseApplication app = (BaseApplication)getApplication();

            if(connection.modelChanged) {
                fixScreenOrientation();
                // The message arguments are evaluated before app.setModel below, so the notice
                // names the old model first and the new model second.
                notice(getString(R.string.message_alert_model_changed,
                        app.getModelName(),
                        app.modelToModelName(connection.model)),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                fixScreenOrientation();
                                executeDeviceCmd();
                            }
                        });
                // The application and the data model both switch to the device's model, and the
                // title drops the file name. The return skips the immediate executeDeviceCmd and
                // the connection-status refresh.
                app.setModel(connection.model);
                ignitionSubDataModel.setModel(connection.model);
                setBarTitle(getString(R.string.title_ignitionSub));
                return;
            }

            executeDeviceCmd();
        } else if(transmit instanceof InjectionWriter){
            unfixScreenOrientation();
            onInjectionWriten( (InjectionWriter)transmit );
            // Setting the flag before the verify makes the verifier and the final notice treat it
            // as a write check. The write's own notice comes from that verify, not from here.
            writeAfterVerifyFlg = true;
            onPrepareVerifying();
        } else if(transmit instanceof InjectionReader) {
            unfixScreenOrientation();
            onInjectionRead((InjectionReader) transmit);
            // Polling resumes after a read or verify only while the screen is in front; after a
            // pause, onResume restarts it when connected.
            if( !isPaused() ) {
                scheduleToReadDeviceStatus(false);
            }
        } else if(transmit instanceof InjectionVerifyer){
            unfixScreenOrientation();
            onInjectionVerify( (InjectionVerifyer) transmit , true );
            if( !isPaused() ) {
                scheduleToReadDeviceStatus(false);
            }
        } else if(transmit instanceof StatusReader){
            unfixScreenOrientation();
            Logger.v(LOG_TAG, "Status Read!!");
            onStatusRead((StatusReader) transmit);
            if( !isPaused() ) {
                // A status result re-arms the next poll only while timer is non-null, so
                // cancelling timer and setting it to null ends the loop. The read and verify
                // branches above re-arm without that check.
                if( timer != null) {
                    scheduleToReadDeviceStatus(false);
                }
            }
        } else {
            super.onCompleted(transmit);
        }
        // Runs for every branch except the model-change return above.
        this.showConnectionStatus();
    }

    /**
     * A verify reported here is shown as a mismatch (same = false); any other transfer is passed
     * on to onCompleted.
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit){
        super.onCompleted(transmit);
        Logger.v(LOG_TAG, "onComplete!!");
        if(transmit instanceof InjectionVerifyer ){
            unfixScreenOrientation();
            onInjectionVerify( (InjectionVerifyer) transmit ,false );
            if( !isPaused() ) {
                scheduleToReadDeviceStatus(false);
            }
            this.showConnectionStatus();
        } else {
            onCompleted(transmit);
        }
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError e){
        // A failed status read stops polling, clears the running position and sets the current
        // device to null. Errors from other transfers leave the device and the timer as they are.
        // Keep-screen-on is cleared for every error.
        super.onErrored(transmit,e);
        Logger.v(LOG_TAG, "onErrored!!");
        if(transmit instanceof StatusReader ){
            StatusReader reader = (StatusReader)transmit;
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            ignitionSubDataModel.clearRunning();
            setCurrentDevice(null);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int percent){
        // Transfer progress in percent goes straight to the progress bar opened by the onPrepare
        // methods.
        valueProgress(percent);
    }

    @Override
    public void onShutdown(AbstractDeviceTransmit transmit, boolean shutdown){
        // Only stored here; onInjectionVerify reads it.
        shutdownFlg = shutdown;
    }

    private void onPrepareWriting(){
        // Before writing, the current file's display name becomes the data's title, so the data
        // handed to the writer carries that name.
        DataManager dataManager = getDataManager();
        DataFile   file  = dataManager.getCurrentDataFile();
        getInOutData().setTitle(file.getDisplayName());

        showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        // The bar starts at 0, and onStatus moves it as the writer reports progress.
        valueProgress(0);
        SocketStringTransmit transmit = new SocketStringTransmit(getBluetoothConnection());
        InjectionWriter writer = new InjectionWriter(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionWriter start");
        writer.setInjectionData(ignitionSubDataModel);
        writer.start();
    }

    private void onPrepareReading(){
        showHorizontalProgress(getString(R.string.message_progress_read_from_device));
        SocketStringTransmit transmit =  new SocketStringTransmit(getBluetoothConnection());
        InjectionReader reader = new InjectionReader(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionReader start");
        // The reader fills the same model the table shows; onInjectionRead redraws once the read
        // is done.
        reader.setInjectionData(ignitionSubDataModel);
        reader.start();
    }

    private void onPrepareVerifying(){
        showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
        SocketStringTransmit transmit =  new SocketStringTransmit(getBluetoothConnection());
        InjectionVerifyer verifyer = new InjectionVerifyer(transmit, this, this.getConnectionSocketNo());
        Logger.v(LOG_TAG, "InjectionVerifyer start");
        // The flag tells the verifier whether this check follows a write; its value is taken at
        // this call.
        verifyer.setInjectionData(ignitionSubDataModel, writeAfterVerifyFlg);
        verifyer.start();
    }
    private void onInjectionWriten(InjectionWriter writer){
        hideProgress();
        Logger.v(LOG_TAG, "onCompleted writing to device.");
        // The device's saved time from the writer's data is stored on this screen's data.
        getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
    }

    private void onInjectionRead(InjectionReader reader){
        hideProgress();
        // setWillNotDraw(false) makes sure the table draws, and it is then redrawn with the values
        // the reader put into the model.
        tableView.setWillNotDraw(false);
        tableView.invalidate();

        DataManager dataManager = getDataManager();
        try {
            // The data's title, as held by the model after the read, becomes the current data name
            // before saving, so the read data is saved under it. An IOException here is dropped
            // and the save still runs.
            dataManager.setCurrentDataName(getInOutData().getTitle());
        } catch (IOException e) {
        }
        saveData();
        DataFile   file  = dataManager.getCurrentDataFile();
        // Same title rule as loadData: the display name plus the screen title, or the screen title
        // alone.
        if( file.getDisplayName() != null && (file.getDisplayName().length() > 0) ){
            setBarTitle( file.getDisplayName() + " - " + this.getString(R.string.title_ignitionSub));
        } else {
            setBarTitle( this.getString(R.string.title_ignitionSub));
        }

        Logger.v(LOG_TAG, "onCompleted reading from device.");
        notice(getString(R.string.message_notice_read_completed),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });
        // A status read is scheduled here. Completing the read schedules the poll again through
        // onCompleted, which replaces this timer, so one polling loop runs.
        scheduleToReadDeviceStatus(false);
    }

    private void onInjectionVerify(InjectionVerifyer verifyer, boolean same){
        hideProgress();
        tableView.setWillNotDraw(false);
        tableView.invalidate();

        // same is true when called from onCompleted and false from onInCompleted. A match after a
        // write shows the shutdown notice if the device reported shutdown, otherwise the write
        // notice. A match on a plain verify shows the verify notice, and a mismatch shows the
        // verify error. Every notice unlocks orientation when dismissed.
        if( same ) {
            Logger.v(LOG_TAG, "onCompleted verifying from device.");
            if(writeAfterVerifyFlg) {
                if(shutdownFlg) {
                    notice(getString(R.string.message_notice_shutdown),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    unfixScreenOrientation();
                                }
                            });
                } else {
                    notice(getString(R.string.message_notice_write_completed),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    unfixScreenOrientation();
                                }
                            });
                }
            } else {
                notice(getString(R.string.message_notice_verify_completed),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                unfixScreenOrientation();
                            }
                        });
            }
        } else {
            Logger.v(LOG_TAG, "onInCompleted verifying from device.");
            notice(getString(R.string.message_error_verify),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            unfixScreenOrientation();
                        }
                    });
        }

        // Polling resumes after every verify outcome, even while paused; the caller's later
        // schedule replaces this timer.
        scheduleToReadDeviceStatus(false);
    }

    private void onStatusRead(StatusReader reader) {
        RunningStatusAttribute status = reader.getRunningStatusAttribute();
        // Only the scaled throttle position and engine speed are taken from the status and handed
        // to the model as its running position; clearRunning removes it.
        ignitionSubDataModel.setRunningAt(status.getScaledThrottlePosition(), status.getScaledEngineSpeed());
    }

    private TableView.LayoutParams  getTableLayoutParams() {
        // Cells are 65 wide and 30 high, the header column is 70 and the text size is 20, in the
        // units those setters take. onCreate reuses this text size for the adapter.
        TableView.LayoutParams layoutParams = new TableView.LayoutParams(this);
        layoutParams.setCellHeightByDpi(30);
        layoutParams.setCellWidthByDpi(65);
        layoutParams.setColumnHeaderWidthByDp(70);
        layoutParams.setTextSizeByDpi(20);
        return layoutParams;
    }

    private void scheduleToReadDeviceStatus(boolean isImmediate){
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // Each poll creates a fresh one-shot Timer and assigns it to the field, cancelling the old
        // one, so only one poll is ever pending and cancelling timer stops polling.
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // run executes on the Timer's own thread, not on the UI thread. Passing false to
                // the constructor makes that thread non-daemon.
                readStatusFromDevice();
            }
        }, isImmediate ? 0 : TIMER_PERIOD);
    }

    /**
     * Same one-shot scheme with an explicit delay in milliseconds; onResume uses it with 500 for
     * the first poll.
     */
    private void scheduleToReadDeviceStatus(int delay){
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, delay);
    }
    
    /**
     * Lets the user pick a factor from times and applies it to the table through
     * tableView.setValue. Both buttons close the context menu afterwards.
     */
    private void showTimesDialog() {
        final Spinner spinner = new Spinner(this);
        ArrayAdapter<Float> adapter = new ArrayAdapter<Float>(this, android.R.layout.simple_spinner_item, times);        spinner.setAdapter(adapter);
        // Preselects 1.0, found at index 5 of the sorted array.
        spinner.setSelection(Arrays.binarySearch(times,1.0f));

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_times)
                .setView(spinner)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The selected item is one of the Float factors. It goes to setValue and
                        // on to the converter along with each cell's current value.
                        Object factor = spinner.getSelectedItem();
                        tableView.setValue(factor, new CellValueConverter() {
                            @Override
                            public Object convert(Object current, Object factor) {
                                float value;
                                try {
                                    // Each selected cell, in units with a tenth such as "3.7", is
                                    // multiplied by the chosen factor; the model keeps the tenths
                                    // and cuts the rest toward zero: 3.7 * 1.3 = 4.81 becomes 4.8.
                                    // A cell whose text is not a number, such as an empty string,
                                    // fails to parse and is set to 0 instead of being left alone.
                                    value = Float.valueOf(current.toString()) * Float.valueOf(factor.toString());
                                } catch (Exception e){
                                    value = 0;
                                }
                                return Float.valueOf(value);
                            }
                        });
                        closeContextMenu();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeContextMenu();
                    }
                })
                .show();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // getAction is not masked, so multi-touch pointer actions match no case and log an empty
        // name.
        int action = event.getAction();
        String actionName;
        switch( action ) {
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

            default:
                actionName = "";
        }

        Logger.v("activity - MotionEvent", "action = " + actionName + ", x = " + String.valueOf(event.getX()) + ", y = " + String.valueOf(event.getY()) );

        // Returning false leaves the event unconsumed; the method only logs it.
        return false;
    }

    /**
     * Stored in a BaseApplication field, so the value lasts as long as the application object, not
     * just this activity.
     */
    public void saveScaleFactor(float factor){
        BaseApplication app = (BaseApplication)getApplication();
        app.scaleFactorOfSheet = factor;
    }

    public float getScaleFactor(){
        BaseApplication app = (BaseApplication)getApplication();
        return app.scaleFactorOfSheet;
    }

    public void saveSelectedSet(Set<TableView.Selected> selectedSet){
        BaseApplication app = (BaseApplication)getApplication();
        app.selectedSetOnSheet = selectedSet;
    }

    /**
     * Returns the application's stored set itself when one exists, or a new empty set when none
     * has been saved yet.
     */
    public Set<TableView.Selected> getSelectedSet(){
        Set<TableView.Selected> selectedSet = new HashSet<TableView.Selected>();
        BaseApplication app = (BaseApplication)getApplication();
        if( app.selectedSetOnSheet != null ){
            selectedSet = app.selectedSetOnSheet;
        }
        return selectedSet;
    }

    public void saveIncOrDec(Integer incOrDec){
        BaseApplication app = (BaseApplication)getApplication();
        app.applicationStatus.incOrDecValue = incOrDec;
    }

    /**
     * Read back from applicationStatus, where saveIncOrDec puts it.
     */
    public Integer  getIncOrDec(){
        BaseApplication app = (BaseApplication)getApplication();
        return app.applicationStatus.incOrDecValue;
    }

    @Override
    protected void initData(){
        BaseApplication app = (BaseApplication)getApplication();
        // In multi-model mode, initialising goes through model selection: the device is
        // disconnected and ModelListActivity is launched, and doInitData runs only if it returns
        // RESULT_SELECT_MODEL. Otherwise a confirmation dialog guards doInitData.
        if(app.isMultiModel()) {
            disconnectDevice();
            Intent intentModelList = new Intent(this, ModelListActivity.class);
            activityResultLauncher.launch(intentModelList);
        } else {
            String message = getString(R.string.message_confirm_init_data);
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.title_confirm_delete)
                    .setMessage(message)
                    .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doInitData();
                        }
                    }).setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).show();
        }
    }

    protected void doInitData(){
        DataManager dataManager = getDataManager();
        BaseApplication app = (BaseApplication)getApplication();
        try {
            // Switches the current data to the name "default". An IOException is dropped and the
            // reset continues.
            dataManager.setCurrentDataName("default");
        } catch (IOException e) {
        }

        // The model is read before super.loadData and written back after it, so both the loaded
        // data and the application end up on the model chosen before the reset.
        String model = app.getModel();
        super.loadData();

        ignitionSubDataModel.setModel(model);
        app.setModel(model);
        // Resets the metadata: version and model name go back to this screen's defaults, and saved
        // time, title and comment become empty strings.
        getInOutData().setVersion(getDataVersion());
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle("");
        getInOutData().setComment("");

        // Only multi-model mode resets the title bar here; in single-model mode it stays as it
        // was.
        if( app.isMultiModel() ) {
            setBarTitle(this.getString(R.string.title_ignitionSub));
        }
        // Asks the table to redraw with the reset data.
        tableView.requestDraw();
    }
}
