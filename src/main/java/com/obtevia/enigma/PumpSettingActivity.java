/*
 * Edits one pump setting and moves it to and from a connected device. The setting is an on/off
 * switch, a time chosen from a spinner, quantity values plotted against throttle and percent
 * values plotted against engine speed, all held in one PumpData. The editable grid adapters and
 * the two chart models are both built over that object's arrays, so grid edits come back through
 * the OnValueChanged callbacks and move the matching chart point. Device work starts in
 * executeDeviceCmd, which uses the pending command code to start a PumpReader, PumpWriter or
 * PumpVerifyer; their results return through onCompleted or onInCompleted, and a write is always
 * followed by a verify. Between transfers a one-shot Timer polls device status, and every transfer
 * cancels it first; data is loaded in onResume and saved in onPause.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.PumpReader;
import com.obtevia.enigma.device.PumpVerifyer;
import com.obtevia.enigma.device.PumpWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.PumpData;
import com.obtevia.enigma.io.PumpDataManager;
import com.obtevia.enigma.model.PumpPercentModel;
import com.obtevia.enigma.model.PumpQuantityModel;
import com.obtevia.enigma.widget.PumpAdapter;
import com.obtevia.enigma.widget.PumpPercentAdapter;
import com.obtevia.enigma.widget.PumpQuantityAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself receives scroll events, edits from both grids and every device transmit
 * result, so all of them can reach pumpData and the charts directly.
 */
public class PumpSettingActivity extends AbstractActivity
        implements ObservableScrollView.ScrollViewListener,
        PumpQuantityAdapter.OnValueChanged,
        PumpPercentAdapter.OnValueChanged,
        DeviceTransmitCallback {
    /**
     * Upper limit in dp for a chart's width; layoutSurfaceView converts the measured pixel width
     * to dp before comparing with it.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 500;

    /**
     * Gap in dp on each side of a grid cell; layoutGridView counts it twice per cell, once for
     * each side.
     */
    private static final int PUMP_SETTING_EDIT_HOR_MARGIN = 5;
    private static final int PUMP_SETTING_EDIT_VER_MARGIN = 5;

    /**
     * A chart's height is its width times this ratio, so a chart 500 dp wide in landscape gets 250
     * dp of height.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = 0.50F;
    /**
     * Portrait charts are taller relative to their width: 400 px wide gives 300 px high.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = 0.75F;

    private static final String LOG_TAG = "PumpSettingActivity";

    public static final String SRC_ACTIVITY = "SrcActivity";

    /**
     * The single data object the screen edits; getInOutData returns it, so the base class loads
     * and saves into it, and the adapters, chart models, reader, writer and verifyer all work on
     * its contents.
     */
    private PumpData pumpData;
    /**
     * Chart models built over pumpData's arrays; the value callbacks update these fields to redraw
     * one point at a time.
     */
    private PumpQuantityModel pumpQuantityModel;
    private PumpPercentModel pumpPercentModel;

    private LineChartView pumpQuantityChartView;
    private LineChartView pumpPercentChartView;

    /**
     * Pending one-shot status poll, or null when none is scheduled; it is cancelled and cleared
     * before each read, write or verify and in onPause.
     */
    Timer timer;
    /**
     * Delay in milliseconds before a non-immediate status read; the task runs once per schedule,
     * not repeatedly.
     */
    private static final int TIMER_PERIOD = 5000;

    /**
     * Bound to the main looper so chart and grid updates can be posted to the UI thread from any
     * caller.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Tells onPumpVerify whether the verify followed a write; onPumpWrite sets it and a
     * user-started verify clears it, which picks the finishing message.
     */
    private boolean writeAfterVerifyFlg = false;

    /**
     * Makes onWindowFocusChanged size the grids and charts only once per resume, after the views
     * have been measured.
     */
    private boolean isLayouted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pumpData must exist before the chart models below are built over its arrays.
        pumpData = new PumpData();
        setContentView(R.layout.pump_setting);

        getSupportActionBar().setTitle(R.string.title_pump_setting);

        Spinner pumpTimeSpinner = findViewById(R.id.pumpTimeSpinner);
        pumpTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner is looked up again and its selected value stored into pumpData, so
                // pumpData's time always follows the spinner.
                PumpSettingActivity.this.onSelectPumpTime((Spinner) (PumpSettingActivity.this.findViewById(R.id.pumpTimeSpinner)));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setChecked(true);

        ((CheckBox)findViewById(R.id.pumpOnCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Both boxes share onChangePumpSwitch, which keeps exactly one of them checked;
                // the off box was checked before the listeners were attached, so the screen starts
                // at off without running the handler.
                PumpSettingActivity.this.onChangePumpSwitch((CheckBox)buttonView ,isChecked);
            }
        });

        ((CheckBox)findViewById(R.id.pumpOffCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same handler as the on box; it works out which box changed by comparing
                // references.
                PumpSettingActivity.this.onChangePumpSwitch((CheckBox)buttonView , isChecked);
            }
        });

        // スクロールを監視する。
        ((ObservableScrollView)findViewById(R.id.pumpSettingScrollView)).setOnScrollViewListener(this);

        // Kept in fields because the value callbacks and the read-completion path redraw them.
        pumpQuantityChartView = findViewById(R.id.pumpQuantityChartView);
        pumpPercentChartView = findViewById(R.id.pumpPercentChartView);

        // グラフのモデルを作成して、ビューに設定する。
        pumpQuantityModel = new PumpQuantityModel(pumpData.getQuantities());
        // The percent model plots pumpData's percent array; the quantity model above plots its
        // quantity array.
        pumpPercentModel = new PumpPercentModel(pumpData.getPercentDatas());

        pumpQuantityChartView.setModel(pumpQuantityModel);
        // 16 dp is converted to pixels for the current screen density, so labels look the same
        // size on every device.
        pumpQuantityChartView.setFontSize(DeviceUtils.dpiToPx(16,this));
        pumpPercentChartView.setModel(pumpPercentModel);
        pumpPercentChartView.setFontSize(DeviceUtils.dpiToPx(16,this));

        // Quantity is plotted against throttle and percent against engine speed; the axis notes
        // follow that pairing.
        pumpQuantityChartView.setXAxisNote(getString(R.string.note_chart_throttle));
        pumpQuantityChartView.setYAxisNote(getString(R.string.note_chart_quantity));
        pumpPercentChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
        pumpPercentChartView.setYAxisNote(getString(R.string.note_chart_percent));

        pumpPercentChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16,this));
        pumpQuantityChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16,this));

        // Fills the spinner before onResume calls setPumpTime, which looks up the spinner's items
        // and would find none without this.
        initPumpTime();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared so the next window focus gain lays the views out again, for example after a
        // rotation changes the available width.
        isLayouted = false;

        // A connection that is already open gets an immediate status read, without waiting for a
        // new connect.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            readStatusFromDevice();
        }

        if (((BaseApplication) getApplication()).isMultiModel()) {
            setBarTitle(getString(R.string.title_pump_setting));
        }

        getIntent().getExtras();

        // Loads the current data file into pumpData through getInOutData; the adapters below are
        // built afterwards so they show the loaded values.
        loadData();

        GridView pumpQuantityGridView = findViewById(R.id.pumpQuantityGridView);
        // New adapters are created on every resume so the grids match the arrays just loaded.
        PumpQuantityAdapter pumpQuantityAdapter = new PumpQuantityAdapter(this,R.layout.edit_pump,pumpData.getQuantities());
        pumpQuantityAdapter.setOnValueChanged(this);
        pumpQuantityGridView.setAdapter(pumpQuantityAdapter);

        GridView pumpPercentGridView = findViewById(R.id.pumpPercnetGridView);
        PumpPercentAdapter pumpPercentAdapter = new PumpPercentAdapter(this,R.layout.edit_pump_percent,pumpData.getPercentDatas());
        pumpPercentAdapter.setOnValueChanged(this);
        pumpPercentGridView.setAdapter(pumpPercentAdapter);

        // Only the on box is set; its listener then sets the off box to the opposite state and
        // writes the switch state back to pumpData.
        setSwitchOn(pumpData.isSwitchOn());
        // Picks the spinner entry that matches the loaded time in milliseconds.
        setPumpTime(pumpData.getTime());
    }

    @Override
    public void onPause() {
        // Saved before the timer is cancelled, so edits are stored even if the screen is not
        // resumed.
        saveData();

        // Stops the pending status read so no device traffic starts while the screen is paused.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Choosing a model in ModelListActivity resets this screen to the default data for that
        // model.
        if (resultCode == ModelListActivity.RESULT_SELECT_MODEL) {
            doInitData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void addSettingMenuItem(SubMenu menu) {
        // The base items are re-titled and shown in the action bar; the pump item is disabled
        // because this screen already is the pump screen.
        super.addSettingMenuItem(menu);
        for (int i = 0;i < menu.size();i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            int itemId = menuItem.getItemId();
            switch (itemId) {
                case R.id.action_limiter_setting:
                    menuItem.setTitle(R.string.action_limiter_setting);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_pump:
                    menuItem.setTitle(R.string.action_pump);
                    menuItem.setEnabled(false);
                    break;
                case R.id.action_tps_setting:
                    menuItem.setTitle(R.string.action_tps_setting);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus gain after a resume, when the scroll view and charts have real
        // sizes to measure.
        if(hasFocus && !isLayouted) {
            GridView gridView = findViewById(R.id.pumpQuantityGridView);
            layoutGridView(gridView,(PumpQuantityAdapter)gridView.getAdapter());

            gridView = findViewById(R.id.pumpPercnetGridView);
            layoutGridView(gridView,(PumpPercentAdapter)gridView.getAdapter());

            // Both charts are sized from their own measured width.
            layoutSurfaceView(pumpPercentChartView);
            layoutSurfaceView(pumpQuantityChartView);

            isLayouted = true;
        }
    }

    @Override
    protected void loadData() {
        // The base load fills pumpData; empty version and model fields are then filled from the
        // app, so data without them still carries both.
        super.loadData();

        DataFile dataFile = getDataManager().getCurrentDataFile();

        if (getInOutData().getVersion().equals("")) {
            getInOutData().setVersion(getDataVersion());
        }
        if (getInOutData().getModelName().equals("")) {
            getInOutData().setModelName(getDataModelName());
        }

        // The file's display name is used as the title when there is one; otherwise the generic
        // pump setting title is used.
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            setBarTitle(dataFile.getDisplayName());
        } else {
            setBarTitle(getString(R.string.title_pump_setting));
        }
    }

    @Override
    protected void addOptionMenuItem(SubMenu menu) {
        super.addOptionMenuItem(menu);

        // Group 1 items sorted by their order value, so init data (3) comes before save data (4)
        // and read (10), write (11), verify (12), device list (13) and disconnect (14) follow; the
        // placeholder titles are replaced with string resources below.
        menu.add(1,R.id.action_detail,1,"detail");
        menu.add(1,R.id.action_datalist,2,"datalist");
        menu.add(1,R.id.action_save_data,4,"savedata");
        menu.add(1,R.id.action_init_data,3,"initdata");
        menu.add(1,R.id.action_connect_device,13,"device_list");
        menu.add(1,R.id.action_write,11,"write");
        menu.add(1,R.id.action_read,10,"read");
        menu.add(1,R.id.action_verify,12,"verify");
        menu.add(1,R.id.action_disconnect_device,14,"disconnect_device");

        // Every option item is pinned to the action bar and enabled; a menu item whose id is not
        // in the switch keeps its placeholder title.
        for (int i = 0;i < menu.size();i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            switch (menuItem.getItemId()) {
                case R.id.action_connect_device:
                    menuItem.setTitle(R.string.action_connect_device);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_detail:
                    menuItem.setTitle(R.string.action_detail);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_datalist:
                    menuItem.setTitle(R.string.action_datalist_pump);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_write:
                    menuItem.setTitle(R.string.action_write_pump);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_init_data:
                    menuItem.setTitle(R.string.action_init_data_pump);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_save_data:
                    menuItem.setTitle(getString(R.string.action_save_data_pump));
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_read:
                    menuItem.setTitle(R.string.action_read_pump);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_verify:
                    menuItem.setTitle(R.string.action_verify_pump);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_disconnect_device:
                    menuItem.setTitle(R.string.action_disconnect_device);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void initData() {
        BaseApplication application = (BaseApplication) getApplication();

        String message = getString(R.string.message_confirm_init_pump_data);

        // Only the OK button resets the data; Cancel simply closes the dialog and leaves the data
        // unchanged.
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_delete)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PumpSettingActivity.this.doInitData();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Resets to the default data file and then writes fresh metadata and pump values. It is
     * reached from the confirm dialog and from a model selection.
     */
    protected void doInitData() {
        BaseApplication application = (BaseApplication)getApplication();
        DataManager dataManager = getDataManager();

        // デフォルトのデータファイルを開く。
        try {
            // If the default file cannot be opened, an error is shown and the method returns
            // before any data is changed.
            dataManager.setCurrentDataName("default");
        } catch (IOException e) {
            error(getString(R.string.message_error_read));
            return;
        }

        // The default file is loaded into pumpData first; the fields below then override its
        // metadata.
        loadData();

        getInOutData().setVersion(application.getDataVersion());
        // The saved time and comment are cleared and the title is set to the new-pump text, so the
        // reset data no longer looks like data read from a device.
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getDataModelName());
        getInOutData().setTitle(getString(R.string.new_pump_title));
        getInOutData().setComment("");

        // Calls the hook that this class leaves empty, so doInitData stays on this screen.
        toPumpSetting();

        // ポンプ設定を初期化する。
        pumpData.setSwitchOn(false);
        // 500 ms; setPumpTime then selects the last spinner entry not above 500, which is the 0.5
        // entry when the list contains one.
        pumpData.setTime(500);

        GridView pumpQuantityGirdView = findViewById(R.id.pumpQuantityGridView);
        // The grids get adapters over the reset arrays, with this activity as their change
        // listener again.
        PumpQuantityAdapter pumpQuantityAdapter = new PumpQuantityAdapter(this,R.layout.edit_pump,pumpData.getQuantities());
        pumpQuantityAdapter.setOnValueChanged(this);
        pumpQuantityGirdView.setAdapter(pumpQuantityAdapter);

        GridView pumpPercentGirdView = findViewById(R.id.pumpPercnetGridView);
        PumpPercentAdapter pumpPercentAdapter = new PumpPercentAdapter(this,R.layout.edit_pump_percent,pumpData.getPercentDatas());
        pumpPercentAdapter.setOnValueChanged(this);
        pumpPercentGirdView.setAdapter(pumpPercentAdapter);

        setSwitchOn(pumpData.isSwitchOn());
        setPumpTime(pumpData.getTime());

        if (application.isMultiModel()) {
            setBarTitle(getString(R.string.title_pump_setting));
        }
    }

    @Override
    protected DataManager getDataManager() {
        // Each call builds a new PumpDataManager bound to this activity and the application.
        return new PumpDataManager(this,(BaseApplication)getApplication());
    }

    @Override
    protected InOutData getInOutData() {
        // Returning the field lets base-class loading, saving and title handling work on the same
        // object the grids edit.
        return pumpData;
    }

    @Override
    protected void executeDeviceCmd() {
        // Does nothing without an open connection. Codes 7, 6 and 10 match getDeviceReadCMD,
        // getDeviceWriteCMD and getDeviceVerifyCMD; each is reset to 0 once started, so the next
        // completed connection only resumes status polling.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            if(cmdTargetBlutooth == CMD_BLUETOOTH_READ_PUMP) {
                onPreparedReadingPump();
                cmdTargetBlutooth = 0;
            } else if(cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PUMP) {
                onPreparedWritingPump();
                cmdTargetBlutooth = 0;
            } else if(cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PUMP) {
                // A verify the user asked for is not part of a write, so it must report the verify
                // message rather than the write message.
                writeAfterVerifyFlg = false;
                onPreparedVerifyingPump();
                cmdTargetBlutooth = 0;
            } else {
                // With no command pending, the screen marks itself as reading status and polls the
                // device after the normal delay.
                setReadingStatus(true);
                scheduleToReadDeviceStatus(false);
            }
        }
    }

    @Override
    protected int getDeviceReadCMD() {
        // Must stay equal to the read branch in executeDeviceCmd.
        return CMD_BLUETOOTH_READ_PUMP;
    }

    @Override
    protected int getDeviceWriteCMD() {
        // Must stay equal to the write branch in executeDeviceCmd.
        return CMD_BLUETOOTH_WRITE_PUMP;
    }

    @Override
    protected int getDeviceVerifyCMD() {
        // Must stay equal to the verify branch in executeDeviceCmd.
        return CMD_BLUETOOTH_VERIFY_PUMP;
    }

    @Override
    protected void beforeStartToWriteDataToDevice() {
        // Asks before overwriting the device; only Continue starts the write.
        String message = getString(R.string.message_confirm_write_data);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_write)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PumpSettingActivity.this.startToWriteDataToDevice();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void startToWriteDataToDevice() {
        // Cancels the pending status read before the base class starts the write, so a status
        // request cannot run between its steps.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.startToWriteDataToDevice();
    }

    @Override
    protected void beforeStartToReadDataFromDevice() {
        // Asks before reading, because a read replaces the values shown on screen; only Continue
        // starts it.
        String message = getString(R.string.message_confirm_read_pump);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_read)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PumpSettingActivity.this.startToReadDataFromDevice();
                    }
                })
                .setNegativeButton(getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    @Override
    protected void startToReadDataFromDevice() {
        // Same cancellation as for a write, done before the base class starts the read.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.startToReadDataFromDevice();
    }

    @Override
    protected void startToVerifyDataFromDevice() {
        // Same cancellation as for a write, done before the base class starts the verify.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        super.startToVerifyDataFromDevice();
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
         // The base handles the result first, then the transmit type picks what follows. A
         // finished connection request runs the pending command, and a finished verify counts as a
         // match.
         Logger.v(LOG_TAG,"onComplete!!");

        super.onCompleted(transmit);

        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if(transmit instanceof PumpReader) {
            onPumpRead((PumpReader)transmit);
        } else if(transmit instanceof PumpWriter) {
            onPumpWrite((PumpWriter)transmit);
        } else if(transmit instanceof PumpVerifyer) {
            onPumpVerify((PumpVerifyer)transmit,true);
        } else {
            super.onCompleted(transmit);
        }

        // The connection indicator is refreshed after every result, whichever branch ran.
        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        // Uses the same base handling and dispatch as onCompleted; the only difference is that a
        // verify arriving here is reported as not equal.
        Logger.v(LOG_TAG,"onComplete!!");

        super.onCompleted(transmit);

        if (transmit instanceof RequestConnection) {
            executeDeviceCmd();
        } else if(transmit instanceof PumpReader) {
            onPumpRead((PumpReader)transmit);
        } else if(transmit instanceof PumpWriter) {
            onPumpWrite((PumpWriter)transmit);
        } else if(transmit instanceof PumpVerifyer) {
            onPumpVerify((PumpVerifyer)transmit,false);
        } else {
            super.onCompleted(transmit);
        }

        showConnectionStatus();
    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
        // A failed status read drops the connection, the timer reference and the current device,
        // so the next device action has to connect again; the keep-screen-on flag is cleared after
        // any error.
        super.onErrored(transmit,error);
        if (transmit instanceof StatusReader) {
            if (getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }
            timer = null;
            setCurrentDevice(null);
        }
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int countResponded) {
        // countResponded is passed straight to the progress bar.
        valueProgress(countResponded);
    }

    /**
     * ポンプ量を変更したとき。
     */
    @Override
    public void pumpQuentityChanged(final Integer newValue, final int index ) {
        // Posted to the main thread because it touches a view; an empty cell (null) is plotted as
        // 0, and index is the point's x position.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pumpQuantityModel.setYWithX(newValue == null ? 0 : newValue.intValue(), index);
                pumpQuantityChartView.invalidate();
            }
        });
    }

    /**
     * ポンプ割合を変更したとき。
     */
    @Override
    public void pumpPercentChanged(final Integer newValue, final int index ) {
        // Same as the quantity callback, but for the percent chart: null becomes 0 and index picks
        // the point.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pumpPercentModel.setYWithX(newValue == null ? 0 : newValue.intValue(), index);
                pumpPercentChartView.invalidate();
            }
        });
    }

    /**
     * Prepares and starts a write of pumpData. The current file's display name becomes the data
     * title before writing, and the screen stays on until the write finishes.
     */
    private void onPreparedWritingPump() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        DataFile dataFile = getDataManager().getCurrentDataFile();

        getInOutData().setTitle(dataFile.getDisplayName());

        showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Each transfer gets its own SocketStringTransmit over the shared Bluetooth connection.
        SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());

        PumpWriter writer = new PumpWriter(socketTransmit,this,getConnectionSocketNo());
        writer.setPump(pumpData);
        writer.start();
    }

    /**
     * Prepares and starts a read; the reader is given pumpData, and onReadingCompleted later
     * refreshes the views from it.
     */
    private void onPreparedReadingPump() {
        SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        showHorizontalProgress(getString(R.string.message_progress_read_from_device));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PumpReader reader = new PumpReader(socketTransmit,this,getConnectionSocketNo());
        reader.setPump(pumpData);

        Logger.v(LOG_TAG,"onPreparedReadingPump");

        reader.start();
    }

    /**
     * Prepares and starts a verify of pumpData against the device; writeAfterVerifyFlg is passed
     * along and also decides the finishing message.
     */
    private void onPreparedVerifyingPump() {
        SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PumpVerifyer verifyer = new PumpVerifyer(socketTransmit,this,getConnectionSocketNo());
        verifyer.setPump(pumpData,writeAfterVerifyFlg);

        Logger.v(LOG_TAG,"onPreparedReadingPump");

        verifyer.start();
    }

    private void onPumpRead(PumpReader reader) {
        // A finished read needs no reader-specific handling; the shared completion step refreshes
        // everything from pumpData.
        onReadingCompleted();
    }

    private void onPumpWrite(PumpWriter writer) {
        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The device's saved time reported by the writer is stored in the data; then a verify
        // starts right away with the flag set, so the result message reports the write.
        getInOutData().setSavedTime(writer.getDaticeData().getDeviceSavedTime());
        writeAfterVerifyFlg = true;
        onPreparedVerifyingPump();
    }

    /**
     * Finishes a read: resumes status polling, makes the title read from the device the current
     * data name, saves, and rebuilds the grids and charts over the read arrays.
     */
    private void onReadingCompleted() {
        Logger.v(LOG_TAG,"onReadingCompleted");

        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scheduleToReadDeviceStatus(false);

        DataManager dataManager = getDataManager();
        try {
            // An IOException here is ignored, and saveData still runs against whichever data file
            // is current.
            dataManager.setCurrentDataName(getInOutData().getTitle());
        } catch (IOException e) {

        }
        saveData();
        DataFile dataFile = dataManager.getCurrentDataFile();
        if (dataFile.getDisplayName() != null && dataFile.getDisplayName().length() > 0) {
            setBarTitle(dataFile.getDisplayName() + " - " + getString(R.string.title_pump_setting));
        } else {
            setBarTitle(getString(R.string.title_pump_setting));
        }

        // New adapters and chart models are built from the arrays just read, then swapped in
        // together on the main thread so grids and charts show the same values.
        final PumpQuantityAdapter quantityAdapter = new PumpQuantityAdapter(this,R.layout.edit_pump,pumpData.getQuantities());
        final PumpPercentAdapter percentAdapter = new PumpPercentAdapter(this,R.layout.edit_pump_percent,pumpData.getPercentDatas());

        final PumpQuantityModel pumpQuantityModelLocal = new PumpQuantityModel(pumpData.getQuantities());
        final PumpPercentModel pumpPercentModelLocal = new PumpPercentModel(pumpData.getPercentDatas());

        final PumpSettingActivity activity = this;

        handler.post(new Runnable() {
            @Override
            public void run() {
                pumpQuantityChartView.setModel(pumpQuantityModelLocal);
                pumpPercentChartView.setModel(pumpPercentModelLocal);

                pumpQuantityChartView.invalidate();
                pumpPercentChartView.invalidate();

                GridView pumpQuantityGirdView = PumpSettingActivity.this.findViewById(R.id.pumpQuantityGridView);
                pumpQuantityGirdView.setAdapter(quantityAdapter);

                GridView pumpPercentGirdView = PumpSettingActivity.this.findViewById(R.id.pumpPercnetGridView);
                pumpPercentGirdView.setAdapter(percentAdapter);

                // Listeners are attached after the adapters are set, from within the posted task,
                // so later edits reach the activity.
                percentAdapter.setOnValueChanged(activity);
                quantityAdapter.setOnValueChanged(activity);

                setSwitchOn(pumpData.isSwitchOn());
                setPumpTime(pumpData.getTime());
            }
        });

        // The dismiss handler releases the screen orientation lock once the user closes the
        // notice.
        notice(getString(R.string.message_notice_read_completed), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PumpSettingActivity.this.unfixScreenOrientation();
            }
        });
    }

    /**
     * isEqual is true when the verify arrived through onCompleted and false through onInCompleted;
     * on a match, writeAfterVerifyFlg picks the write-completed or the verify-completed message.
     */
    private void onPumpVerify(PumpVerifyer verifyer, boolean isEqual) {
        hideProgress();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Status polling resumes after every verify, whether it matched or not.
        scheduleToReadDeviceStatus(false);

        if (isEqual) {
            Logger.v(LOG_TAG,"onCompleted verifying from device.");
            if (writeAfterVerifyFlg) {
                notice(getString(R.string.message_notice_write_completed),new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PumpSettingActivity.this.unfixScreenOrientation();
                    }
                });
            } else {
                notice(getString(R.string.message_notice_verify_completed), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PumpSettingActivity.this.unfixScreenOrientation();
                    }
                });

            }
        } else {
            Logger.v(LOG_TAG,"onInCompleted verifying from device.");

            // A mismatch shows the verify error, whether or not a write came before it.
            notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PumpSettingActivity.this.unfixScreenOrientation();
                }
            });
        }
    }

    /**
     * Sets the column count and a fixed height so the whole grid shows inside the outer scroll
     * view. The scroll view must be at least one cell wide, because itemsPerRow is used as a
     * divisor.
     */
    private void layoutGridView(GridView gridView,PumpAdapter pumpAdapter) {
        ScrollView scrollView = findViewById(R.id.pumpSettingScrollView);
        int height = scrollView.getHeight();
        int width = scrollView.getWidth();

        Logger.v(LOG_TAG,"scrollView height/width = " + height + "/" + width);

        int elementWidth = pumpAdapter.getWidth();
        int elementHeight = pumpAdapter.getHeight();

        int rowHorMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_HOR_MARGIN,this);
        int rowVerMargin = DeviceUtils.dpiToPx(PUMP_SETTING_EDIT_VER_MARGIN,this);
        // Example: a width of 1080 px with 200 px cells and 15 px margins gives 1080 / 230 = 4
        // columns.
        int itemsPerRow = width / (elementWidth + rowHorMargin * 2);
        int count = pumpAdapter.getCount();

        gridView.setNumColumns(itemsPerRow);

        LinearLayout.LayoutParams pumpQuantityLayoutParams =
                (LinearLayout.LayoutParams)gridView.getLayoutParams();
        // Rows are rounded up: 10 cells in 4 columns gives 2 + 1 = 3 rows, and with 100 px cells
        // the height is 3 × (100 + 30) + 10 = 400 px.
        pumpQuantityLayoutParams.height = ((count / itemsPerRow) + ((count % itemsPerRow) > 0 ? 1 : 0)) * (elementHeight + rowVerMargin * 2) + 10;

        gridView.setLayoutParams(pumpQuantityLayoutParams);
    }

    /**
     * Treats the chart as landscape when it is wider than tall, caps its width at
     * MAX_CHART_VIEW_WIDTH dp and sets its height from that orientation's ratio.
     */
    private void layoutSurfaceView(View chartView) {
        int height = chartView.getHeight();
        int width = chartView.getWidth();

        Logger.v(LOG_TAG,"chart view height/width = " + height + "/" + width);

        boolean isLandscape = width > height;

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams)chartView.getLayoutParams();

        if (isLandscape) {
            // Example: 1600 px at density 2 is 800 dp, over 500, so the width becomes 1000 px and
            // the height 500 px.
            if (DeviceUtils.pxTpDpi(width,this) > MAX_CHART_VIEW_WIDTH) {
                layoutParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                layoutParams.height = (int) (layoutParams.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            } else {
                layoutParams.height = (int) (width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
        } else {
            if (DeviceUtils.pxTpDpi(width,this) > MAX_CHART_VIEW_WIDTH) {
                layoutParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                layoutParams.height = (int) (layoutParams.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            } else {
                // Below the cap the width is left as it is; 900 px wide gives 675 px high.
                layoutParams.height = (int) (width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
        }

        chartView.setLayoutParams(layoutParams);
    }

    /**
     * Keeps the on and off boxes mutually exclusive. A box is changed only when it matches the new
     * state, so the listener that fires on the other box sees nothing left to do and the calls
     * stop after one step.
     */
    private void onChangePumpSwitch(CheckBox checkBox, boolean isNewOnOn) {
        CheckBox onCheckBox = findViewById(R.id.pumpOnCheckBox);
        CheckBox offCheckBox = findViewById(R.id.pumpOffCheckBox);

        if(checkBox == onCheckBox) {
            if (offCheckBox.isChecked() == isNewOnOn) {
                // Example: checking on while off is checked sets off to unchecked; the off
                // listener then finds on already checked and changes nothing.
                offCheckBox.setChecked(!isNewOnOn);
            }
        } else {
            if (onCheckBox.isChecked() == isNewOnOn) {
                onCheckBox.setChecked(!isNewOnOn);
            }
        }

        // The switch state is always taken from the on box, whichever box the user touched.
        pumpData.setSwitchOn(isSwitchOn());
    }

    private void onSelectPumpTime(Spinner spinner) {
        // The spinner argument is not used; the time is read back from the view in milliseconds.
        pumpData.setTime(getPumpTime());
    }

    private boolean isSwitchOn() {
        return ((CheckBox)findViewById(R.id.pumpOnCheckBox)).isChecked();
    }

    private void setSwitchOn(boolean isNewOnOn) {
        ((CheckBox)findViewById(R.id.pumpOnCheckBox)).setChecked(isNewOnOn);
    }

    private void scheduleToReadDeviceStatus(boolean isImmidiate) {
        Logger.v(LOG_TAG,"scheduleToReadDeviceStatus");

        // A new non-daemon Timer runs one task, which reads status on the timer's thread after 0
        // ms or TIMER_PERIOD.
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                PumpSettingActivity.this.readStatusFromDevice();
            }
        }, isImmidiate ? 0 : TIMER_PERIOD);
    }

    private int getPumpTime() {
        Spinner spinner = findViewById(R.id.pumpTimeSpinner);
        // Spinner items are seconds held as Float; 0.5 becomes 500 ms, rounded so 0.7 gives 700.
        return (int)Math.round(((Float)(spinner.getSelectedItem())).floatValue() * 1000.0);
    }

    private void setPumpTime(int time) {
        Spinner spinner = findViewById(R.id.pumpTimeSpinner);

        // Starts from the default entry, then keeps the last entry whose millisecond value is not
        // above time. With entries 250, 500 and 1000 and a time of 700, entry 500 is selected; a
        // time below every entry keeps the default.
        spinner.setSelection(PumpData.getDefaultPumpTimeIndex());
        for (int i = 0;i < spinner.getAdapter().getCount();i++) {
            if (time >= ((int)(((Float)(spinner.getAdapter().getItem(i))).floatValue() * 1000.0))) {
                spinner.setSelection(i);
            }
        }
    }

    private void initPumpTime() {
        int[] entries = PumpData.getPumpTimeEntries();
        Float[] values = new Float[entries.length];

        for(int i=0;i<entries.length;i++) {
            // Milliseconds become the seconds shown in the list; an entry of 500 is shown as 0.5.
            values[i] = (float)(((float)entries[i]) / 1000.0);
        }

        ArrayAdapter<Float> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, values);
        Spinner pumpTimeSpinner = findViewById(R.id.pumpTimeSpinner);
        pumpTimeSpinner.setAdapter(adapter);
        // The default entry is selected at creation; onResume later selects the one matching the
        // loaded time.
        pumpTimeSpinner.setSelection(PumpData.getDefaultPumpTimeIndex());
    }

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Only logs the chart positions and the scroll offset; scrolling changes nothing else.
        Logger.v(LOG_TAG,"chartView top/bottom = " + pumpQuantityChartView.getTop() + "/" + pumpPercentChartView.getBottom());
        Logger.v(LOG_TAG,"scroll to  = " + y);

    }

    /**
     * Left empty so that doInitData's call to this hook does not leave this screen.
     */
    @Override
    protected void toPumpSetting() {
        // 何もしない
    }
}
