package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obtevia.android.model.ChartModel;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.android.widget.LineChartView;
import com.obtevia.android.widget.ObservableScrollView;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.model.DwellAdjustModel;
import com.obtevia.enigma.model.DwellSettingModel;
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.widget.DwellAdjustAdapter;
import com.obtevia.enigma.widget.DwellSettingAdapter;
import com.obtevia.enigma.widget.PumpAdapter;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Edits a table of dwell values shown both as editable grid cells and as a line chart, in one of
 * two modes chosen by the "datatype" intent extra: "IGNITION" selects the full ignition data with
 * setting values, and any other value selects the sub data with adjustment values. It also polls
 * device status every few seconds while a Bluetooth connection is open.
 */
public class DwellActivity extends AbstractActivity implements ObservableScrollView.ScrollViewListener, DwellAdjustAdapter.OnValueChanged,
        DwellSettingAdapter.OnValueChanged {

    /**
     * Delay in milliseconds between the end of one status read and the start of the next one.
     */
    private static final int TIMER_PERIOD = 5000;
    private static final String LOG_TAG = "DwellActivity";

    /**
     * Chart height as a fraction of its width: 0.75 in portrait and 0.5 in landscape.
     */
    private static final float CHART_ASPECT_RATIO_WHEN_PORTRAIT = (float) (3) /  (float)(4);
    private static final float CHART_ASPECT_RATIO_WHEN_LANDSCAPE = (float) (1) / (float)(2);

    // Margins around each dwell edit cell (dp).
    private static final int DWELL_EDIT_VER_MARGIN = 5;
    private static final int DWELL_EDIT_HOR_MARGIN = 5;
    /**
     * Upper bound on the chart width in dp; layoutSurfaceView compares it against the view width
     * converted from px.
     */
    private static final int MAX_CHART_VIEW_WIDTH = 750;

    public static final String SRC_ACTIVITY = "SrcActivity";
    /**
     * Intent extra key whose value is a Class object; getDataManager instantiates that class
     * reflectively, so it needs an accessible no-argument constructor.
     */
    public static final String DATA_MANAGER = "DataManager";
    public static final String DATA_MODEL = "DataModel";

    @Override
    public void onStatus(AbstractDeviceTransmit transmit, int progress) {

    }

    /**
     * On a status read error, drops the Bluetooth connection and the current device, so status
     * polling ends here because only onCompleted schedules the next read.
     */
    @Override
    public void onErrored(AbstractDeviceTransmit transmit,
                          DeviceTransmitError error) {
        super.onErrored(transmit, error);

        if (transmit instanceof StatusReader){
            final StatusReader reader = (StatusReader)transmit;

            if (this.getBluetoothConnection() != null){
                this.getBluetoothConnection().disconnect();
                this.setBluetoothConneciton(null);
            }

            // Only the reference is dropped; the one-shot task that led to this read has already
            // run.
            timer = null;

            setCurrentDevice(null);
        }
    }

    @Override
    protected void initData() {
       BaseApplication app = (BaseApplication)getApplication();

        // Show confirmation dialog to user.
        String message = getString(R.string.message_confirm_init_pump_data);

        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_confirm_delete)
                .setMessage(message)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                doInitData();
                            }
                        })
                .setNegativeButton(getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {



                            }
                        }).show();
    }

    /**
     * Switches to the data named "default", reloads it, and stamps it as unsaved new data for the
     * current model. If switching fails, the error is shown and nothing is loaded or changed.
     */
    protected void doInitData(){
        BaseApplication application = (BaseApplication)getApplication();
        DataManager manager = getDataManager();

        try {
            manager.setCurrentDataName("default");
        }
        catch (IOException ee){
            error(getString(R.string.message_error_read));
            return;
        }

        loadData();

        // An empty saved time combined with the new-data title marks the loaded data as not yet
        // saved.
        getInOutData().setSavedTime("");
        getInOutData().setModelName(getModel());
        getInOutData().setTitle(getString(R.string.new_pump_title));

        toPumpSetting();

        if (application.isMultiModel()) {
            if ( datatype.equals("IGNITION"))
                setBarTitle(getString(R.string.title_dwellSetting));
            else
                setBarTitle(getString(R.string.title_dwellAdjust));
        }
    }

    @Override
    protected void toPumpSetting(){
        // Nothing to do
    }

    // ------------------------------------------------------------------------
    // Public methods
    // ------------------------------------------------------------------------

    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Mode selector read from the intent; every mode branch in this class compares it with
     * "IGNITION".
     */
    String datatype;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = this.getIntent();
        if ( intent != null ) {
            datatype = intent.getStringExtra("datatype");
        }

        setContentView(R.layout.dwell);

        if ( datatype.equals("IGNITION")) {
            dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication)getApplication());
            dwellModel = new DwellSettingModel(dataModel.getDwellDatas(), (BaseApplication) getApplication());

            TextView noticeTextView = findViewById(R.id.editDwellNoticeView);
            noticeTextView.setText(R.string.message_notice_edit_setting);

            TextView tv = this.findViewById(R.id.dwellQuantityTitle);
            tv.setText(R.string.name_dwell_setting);
        } else {
            dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication)getApplication());
            dwellModel = new DwellAdjustModel (dataModel.getDwellDatas(), (BaseApplication)getApplication());

            TextView noticeTextView = findViewById(R.id.editDwellNoticeView);
            noticeTextView.setText(R.string.message_notice_edit_adjust);

            TextView tv = this.findViewById(R.id.dwellQuantityTitle);
            tv.setText(R.string.name_dwell_adjust);
        }

        ActionBar supportActionBar = getSupportActionBar();
        if ( datatype.equals("IGNITION"))
            supportActionBar.setTitle(R.string.title_dwellSetting);
        else
            supportActionBar.setTitle(getString(R.string.title_dwellAdjust));

        ObservableScrollView scrollView = findViewById(R.id.dwellScrollView);
        scrollView.setOnScrollViewListener(this);

        dwellChartView = findViewById(R.id.dwellChartView);
        dwellChartView.setModel(dwellModel);
        dwellChartView.setFontSize(DeviceUtils.dpiToPx(16, this));
        dwellChartView.setXAxisNote(getString(R.string.note_chart_engine_speed));
        if ( datatype.equals("IGNITION"))
            dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_setting));
        else
            dwellChartView.setYAxisNote(getString(R.string.note_chart_dwell_adjust));
        dwellChartView.setAxisNoteTextSize(DeviceUtils.dpiToPx(16, this));
    }


    @Override
    public void onResume() {
        super.onResume();
        isLayouted = false;

        // Read device status if bluetooth connection is opened.
        if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
            // Starts the status polling loop; onCompleted keeps it going every TIMER_PERIOD ms.
            readStatusFromDevice();
        }

        BaseApplication application = (BaseApplication)getApplication();
        if ( datatype.equals("IGNITION"))
            setBarTitle(getString(R.string.title_dwellSetting));
        else
            setBarTitle(getString(R.string.title_dwellAdjust));

        Bundle data = this.getIntent().getExtras();

        loadData();

        GridView gridView = findViewById(R.id.dwellGridView);
        if ( datatype.equals("IGNITION")) {
            DwellSettingAdapter editAdapter = new DwellSettingAdapter(this, R.layout.edit_dwell,
                    dataModel.getDwellDatas());
            editAdapter.setOnValueChanged(this);
            gridView.setAdapter(editAdapter);
        } else {
            DwellAdjustAdapter editAdapter = new DwellAdjustAdapter(this, R.layout.edit_dwell,
                    dataModel.getDwellDatas());
            editAdapter.setOnValueChanged(this);
            gridView.setAdapter(editAdapter);
        }

        // Enable back button in action bar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onPause() {
        // Data is saved before the pending status read is cancelled, so edits persist even if the
        // activity is not resumed.
        saveData();

        if ( timer != null ){
            timer.cancel();
            timer = null;
        }

        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A model picked in ModelListActivity replaces the current data with a fresh default set
        // for that model.
        if ( resultCode == ModelListActivity.RESULT_SELECT_MODEL )
        {
            this.doInitData();
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);
        // View sizes are only valid after the first layout pass, so resizing waits for focus and
        // runs once per resume. The grid adapter must be a PumpAdapter subclass for this cast.
        if ( hasFocus && !isLayouted ) {

            // Adjust layout and size of views.
            GridView grid = findViewById(R.id.dwellGridView);
            layoutGridView(grid, (PumpAdapter)grid.getAdapter());
            layoutSurfaceView(dwellChartView);
            isLayouted = true;
        }
    }
    // ------------------------------------------------------------------------
    // protected methods
    // ------------------------------------------------------------------------

    @Override
    protected DataManager getDataManager(){
        // Each call builds a new manager instance from the class passed in the intent, so no state
        // kept in one instance's fields carries over to the next call. It returns null after
        // showing an error if the class cannot be instantiated.
        try {
            Bundle data = this.getIntent().getExtras();
            Class managerClass = (Class)data.getSerializable(DATA_MANAGER);
            DataManager manager =  (DataManager) managerClass.newInstance();
            manager.setContext(this);
            manager.setApplication((BaseApplication) getApplication());
            return manager;
        }
        catch(IllegalAccessException ee){
            error(getString(R.string.message_error));
        }
        catch(java.lang.InstantiationException ee){
            error(getString(R.string.message_error));
        }

        return null;
    }

    @Override
    protected InOutData getInOutData() {

        return dataModel;
    }

    @Override
    protected void loadData(){
        // The bar title falls back to the mode's default title when the current file has no
        // display name, for example when the name is null or empty.
        super.loadData();

        DataFile file = getDataManager().getCurrentDataFile();
        if (file.getDisplayName() != null && file.getDisplayName().length() > 0){
            setBarTitle(file.getDisplayName());
        }
        else {
            if ( datatype.equals("IGNITION")) {
                setBarTitle(getString(R.string.title_dwellSetting));
            } else {
                setBarTitle(getString(R.string.title_dwellAdjust));
            }
        }
    }

    // ------------------------------------------------------------------------
    // Override methods
    // ------------------------------------------------------------------------

    /**
     * Add a return item and show the menu items as actions.
     */
    @Override
    protected void addOptionMenuItem(SubMenu subMenu){
        // The literal "return" title is replaced in the loop below, because this item's id is
        // action_chart, which is retitled to the localized return label.
        super.addOptionMenuItem(subMenu);

        subMenu.add(Menu.FIRST, R.id.action_chart, 1, "return");

        for (int i=0; i<subMenu.size(); i++){
            MenuItem item = subMenu.getItem(i);
            // Every item, including those added by the superclass, is forced into the action bar
            // rather than the overflow menu.
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            final int id = item.getItemId();
            if ( id == R.id.action_chart
                    || id == R.id.action_sheet
                    ) {
                item.setTitle(R.string.action_return);
                item.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            // Close current window.
            case R.id.action_chart:
            case R.id.action_meter:
            case R.id.action_pump:
            case R.id.action_sheet:
            case R.id.action_limiter_setting:
            case R.id.action_tps_setting:
            case R.id.action_mode_setting:
                // All of these actions close this editor, returning to the previous screen; the
                // item is still passed to the superclass afterwards.
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        super.onCompleted(transmit);

        if (transmit instanceof StatusReader){
            this.unfixScreenOrientation();
            final StatusReader reader = (StatusReader)transmit;

            if ( ! this.isPaused() ) {
                scheduleToReadDeviceStatus(false);
            }
        }

        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        super.onCompleted(transmit);

        if (transmit instanceof StatusReader){
            this.unfixScreenOrientation();
            final StatusReader reader = (StatusReader)transmit;

            if ( ! this.isPaused() ) {
                scheduleToReadDeviceStatus(false);
            }
        }

        showConnectionStatus();
    }


    @Override
    public void dwellChanged(final Integer newValue, final int index) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dwellModel.setYWithX(newValue == null ? 0 : newValue.intValue(), index);
                dwellChartView.invalidate();
            }
        });
    }

    /**
     * Fits as many whole cells per row as the scroll view width allows and sets the grid height to
     * show every row without inner scrolling. Example: width 1080 px, cell width 200 px and a 10
     * px margin give 1080 / 220 = 4 columns; 10 values then need 2 rows plus 1 for the remainder,
     * so 3 rows.
     */
    private void layoutGridView(GridView grid, PumpAdapter adapter){
        ScrollView scroll = findViewById(R.id.dwellScrollView);
        final int scrollViewHeight = scroll.getHeight();
        final int scrollViewWidth = scroll.getWidth();
        Logger.v(LOG_TAG, "scrollView height/width = " + scrollViewHeight + "/" + scrollViewWidth);

        // View size of PumpAdapter.
        final int pumpWidth = adapter.getWidth();
        final int pumpHeight = adapter.getHeight();

        final int horMargin = DeviceUtils.dpiToPx(DWELL_EDIT_HOR_MARGIN, this);
        final int verMargin = DeviceUtils.dpiToPx(DWELL_EDIT_VER_MARGIN, this);

        final int numColumn = scrollViewWidth / (pumpWidth + horMargin * 2);

        final int numDatas = adapter.getCount();

        // Set number of column and adjust height of PumpAdapter grid.
        grid.setNumColumns(numColumn);

        LinearLayout.LayoutParams gridLayoutParams = (LinearLayout.LayoutParams)grid.getLayoutParams();

        // Rows = number of datas / number of columns.
        int numRows = (numDatas / numColumn) + ((numDatas % numColumn > 0) ? 1 : 0);
        // Each row takes the cell height plus 12 px plus top and bottom margins, with 10 px extra
        // for the whole grid. Example: 3 rows, a 150 px cell and a 10 px margin give 3 × 172 + 10
        // = 526 px.
        gridLayoutParams.height = numRows * (pumpHeight + 12 + verMargin *2) + 10;
        grid.setLayoutParams(gridLayoutParams);
    }

    /**
     * Guards onWindowFocusChanged so the views are resized only once after each resume.
     */
    private boolean isLayouted = false;

    /**
     * Set layout of surface view. (Landscape or Portrait).
     * @param surfaceView Surface view.
     */
    private void layoutSurfaceView(View surfaceView){

        final int surfaceViewHeight = surfaceView.getHeight();
        final int surfaceViewWidth = surfaceView.getWidth();
        Logger.v(LOG_TAG, "chart view height/width = " + surfaceViewHeight + "/" + surfaceViewWidth);
        final boolean isLandscape = surfaceViewWidth > surfaceViewHeight;

        LinearLayout.LayoutParams surfaceViewParams = (LinearLayout.LayoutParams)surfaceView.getLayoutParams();

        // If display width is wider than maximum size of Chart view, use max width instead of display width.
        if (isLandscape){
            if (DeviceUtils.pxTpDpi(surfaceViewWidth, this) > MAX_CHART_VIEW_WIDTH) {
                // Width is capped only when the view is wider than the limit; otherwise the width
                // keeps its layout value and only the height is derived from it.
                surfaceViewParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                surfaceViewParams.height = (int) ((float) surfaceViewParams.width * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            } else {
                surfaceViewParams.height = (int) ((float) surfaceViewWidth * CHART_ASPECT_RATIO_WHEN_LANDSCAPE);
            }
        } else {
            if (DeviceUtils.pxTpDpi(surfaceViewWidth, this) > MAX_CHART_VIEW_WIDTH) {
                surfaceViewParams.width = DeviceUtils.dpiToPx(MAX_CHART_VIEW_WIDTH, this);
                surfaceViewParams.height = (int) ((float) surfaceViewParams.width * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            } else {
                surfaceViewParams.height = (int) ((float) surfaceViewWidth * CHART_ASPECT_RATIO_WHEN_PORTRAIT);
            }
        }

        // Change size of surface view.
        surfaceView.setLayoutParams(surfaceViewParams);

    }


    /**
     * Holds the most recently scheduled one-shot timer so that onPause can cancel a pending read.
     */
    Timer timer;

    /**
     * Each call creates a new one-shot, non-daemon Timer whose task calls readStatusFromDevice on
     * the timer's background thread, not on the UI thread. With isImmediately false the delay is
     * TIMER_PERIOD (5000 ms); with true it runs at once.
     */
    private void scheduleToReadDeviceStatus(boolean isImmediately){
        Logger.v(LOG_TAG,"scheduleToReadDeviceStatus");
        long delay = isImmediately ? 0 : TIMER_PERIOD;
        if (timer != null) timer.cancel();
        timer = new Timer(false);

        timer.schedule(new TimerTask(){
            @Override
            public void run(){
                readStatusFromDevice();
            }
        },delay);
    }

    // ------------------------------------------------------------------------
    // Implement ScrollViewListener
    // ------------------------------------------------------------------------

    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                int oldx, int oldy) {
        // Only logs the chart bounds and scroll offset; scrolling does not change any state.
        Logger.v(LOG_TAG, "chartView top/bottom = " + dwellChartView.getTop() + "/" + dwellChartView.getBottom());
        Logger.v(LOG_TAG, "scroll to  = " + y);
    }


    /**
     * Chart view of the dwell list, a DwellSettingModel or a DwellAdjustModel depending on
     * datatype; dwellChanged writes edited values into it.
     */
    private ChartModel dwellModel;

    private LineChartView dwellChartView;

    private InOutData inoutData;
}
