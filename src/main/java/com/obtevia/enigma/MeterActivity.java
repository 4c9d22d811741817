/*
 * Shows live engine data from a connected device: an OpenGL analog meter for engine speed, an
 * OpenGL peak meter for throttle position, and text rows for rev limit, temperature and injection
 * rate. onResume prepares the views and then either schedules a status read, when a Bluetooth
 * connection already exists, or starts connecting. A completed RequestConnection starts the first
 * StatusReader, and each completed StatusReader feeds onStatusRead and then schedules the next
 * read through a one-shot Timer, which forms the polling loop. The shared timer field and the
 * paused flag end that loop: onPause and disconnectDevice cancel the timer, and a StatusReader
 * error drops the connection and blanks the display. adjustLayouts sizes the meters whenever the
 * window gains focus or the configuration changes.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.net.SocketConnectCallback;
import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.opengl.AnalogMeter;
import com.obtevia.android.opengl.PeakMeter;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitCallback;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.entity.TemperatureConstant;
import com.obtevia.enigma.model.EngineSpeedMeterParams;
import com.obtevia.enigma.model.InjectionDataModel;
import com.obtevia.enigma.model.ThrottlePositionMeterParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives Bluetooth, socket and device-transmit callbacks; the transmit handlers pass each result
 * to the superclass before acting on it here.
 */
public class MeterActivity extends AbstractActivity  implements
                                                        BluetoothCallback, SocketConnectCallback,
                                                        DeviceTransmitCallback  {

    private static final String LOG_TAG = "MeterActivity";

    TextView engineSpeedValueView;
    GLSurfaceView engineSpeedView;
    GLSurfaceView throttlePositionView;

    /**
     * Created once in onCreate and reused; only its params object is replaced on each onResume.
     */
    AnalogMeter engineSppedRenderer;
    PeakMeter throttlePositionRenderer;
    TextView throttlePositionValueView;

    final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the Timer for the next status read; each schedule replaces it, and onPause and
     * disconnectDevice cancel and clear it.
     */
    Timer timer;

    /**
     * Delay in milliseconds from the end of one successful read to the start of the next, so reads
     * come about 100 ms apart plus the time each read takes.
     */
    private static final int TIMER_PERIOD = 100; // mSec.
    private static final int MAX_ERROR_COUNT = 3;
    /**
     * Counts StatusReader errors; it is reset on each resume and after each successful read.
     */
    private int errorCount = 0;

    /**
     * Phase of the fade cycle, from 0 to 0x1ff; values above 0xff are mirrored back down, so the
     * text alpha rises and then falls.
     */
    private int temperatureAlpha = 0;

    /**
     * Voltage carried from one read into the next through TemperatureConstant.balanceVold; reset
     * to 0 on resume and on any error.
     */
    private float currentVoltForTemperature; // V

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataModel = new InjectionDataModel(getApplicationContext(), (BaseApplication)getApplication());

        // The layout is chosen once here by orientation, so both layout resources must hold every
        // view id that this class looks up.
        boolean portrate = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (portrate) {
            setContentView(R.layout.meter);
        } else {
            setContentView(R.layout.meter_horizontal);
        }

        engineSpeedView = findViewById(R.id.engineSpeedView);
        // GLSurfaceView needs its config chooser set before setRenderer, which is why this call
        // comes first: 8 bits per RGBA channel and no stencil.
        engineSpeedView.setEGLConfigChooser(8, 8, 8, 8, 16, 0); // Use 16bit depth buffer.

        throttlePositionView = findViewById(R.id.thtottlePositionView);
        throttlePositionView.setEGLConfigChooser(8,8,8,8,16,0);

        throttlePositionValueView = findViewById(R.id.thtottlePositionMeterValue);

        engineSpeedView.setZOrderOnTop(true);
        // createEngineSpeedRenderer returns any renderer already held, so a fresh activity
        // instance gets a new one.
        engineSppedRenderer = createEngineSpeedRenderer();
        // Set rev limit note text.
        engineSppedRenderer.setNoteText(getString(R.string.note_rev_limit));
        engineSpeedView.setRenderer(engineSppedRenderer);
        // With WHEN_DIRTY a frame is drawn only after requestRender, so every value change below
        // is followed by requestRender on the same view.
        engineSpeedView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        throttlePositionView.setZOrderOnTop(true);
        throttlePositionRenderer = createThrottlePositionRenderer();
        throttlePositionView.setRenderer(throttlePositionRenderer);
        throttlePositionView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

    }

    @Override
    public void onResume() {
        super.onResume();
        // This Timer is cancelled and replaced as soon as scheduleToReadDeviceStatus runs.
        timer = new Timer();

        {
            // The row follows showTemperature, but the default case below hides it again for any
            // temperature kind that has no caption.
            LinearLayout temperatureLayout = findViewById(R.id.waterTemperatureLayout);
            temperatureLayout.setVisibility(showTemperature()? View.VISIBLE: View.GONE);
            TextView caption = findViewById(R.id.waterTemperatureCaption);
            switch (whichTemperature()) {
            case TemperatureConstant.WATER_TEMPERATURE:
            case TemperatureConstant.DIRECT_WATER_TEMPERATURE:
                caption.setText(getString(R.string.name_water_temperature));
                break;
            case TemperatureConstant.OIL_TEMPERATURE:
            case TemperatureConstant.DIRECT_OIL_TEMPERATURE:
                caption.setText(getString(R.string.name_oil_temperature));
                break;
            case TemperatureConstant.ENGINE_TEMPERATURE:
            case TemperatureConstant.DIRECT_ENGINE_TEMPERATURE:
                caption.setText(getString(R.string.name_engine_temperature));
                break;
            default:
                temperatureLayout.setVisibility(View.GONE);
                break;
            }
            TextView temperatureUnit = findViewById(R.id.waterTemperatureUnit);
            // swTemperature true selects the Fahrenheit unit label; the same test drives the
            // conversion in setWaterTemperatureValue.
            temperatureUnit.setText(getString(swTemperature()? R.string.unit_temperatureF: R.string.unit_temperature));
        }
        {
            LinearLayout l = findViewById(R.id.injectionRateLayout);
            l.setVisibility(showInjectionRate()? View.VISIBLE: View.GONE);
        }

        // Fresh meter params are built from the application on every resume, before any value is
        // drawn.
        engineSppedRenderer.params = new EngineSpeedMeterParams((BaseApplication)getApplication());

        throttlePositionRenderer.params = new ThrottlePositionMeterParams();

        // Blank every indicator so nothing from the last session shows before the first read.
        setRevLimit(false);
        setRevLimitValue(null);
        setWaterTemperatureValue(null, true);
        setInjectionRateValue(null);

        errorCount = 0;

        // No current device: nothing starts. Device and connection: first read after 500 ms and
        // the screen stays on. Device without connection: connectDevice, whose RequestConnection
        // completion starts the first StatusReader.
        if (getCurrentDevice() != null) {
            if (getBluetoothConnection() != null) {
                scheduleToReadDeviceStatus(500);
                getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
            } else {
                connectDevice();
            }
        }

        BaseApplication myApplication = (BaseApplication) getApplication();
        setBarTitle(getString(R.string.title_meter));

        // The first read after a resume starts balanceVold from 0 volts.
        currentVoltForTemperature = 0;

        // Meter may not show the values before reading a data from device.
        resetViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // adjustLayouts reads the height of leftArea, which is only known after layout, and layout
        // has happened once the window has focus.
        if (hasFocus) {
            // Adjust views
            adjustLayouts();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recomputes sizes for the new width and height; the layout resource chosen in onCreate
        // stays in use.
        adjustLayouts();
    }

    @Override
    public void onPause() {
        // The flag is set first so a read that finishes during or after the pause neither updates
        // views nor schedules another read.
        setPaused(true);
        Logger.v(LOG_TAG, "onPause!");

        if (timer != null) {
            // Cancelling stops a read still waiting on the timer; a read already started still
            // reports back, but the paused flag stops the next schedule.
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onConnected(boolean success) {
        super.onConnected(success);
        // The flag is added whatever success is; onErrored and disconnectDevice clear it.
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onComplete!! - paused - " + isPaused());

        super.onCompleted(transmit);
        // Connection ready: wrap the Bluetooth connection in a socket transmit and start the first
        // StatusReader, and show the temperature row only when a temperature kind is set.
        if (transmit instanceof RequestConnection) {
            SocketStringTransmit delegate = new SocketStringTransmit(getBluetoothConnection());
            StatusReader next = new StatusReader(delegate, this, getConnectionSocketNo());
            next.start();
            LinearLayout l = findViewById(R.id.waterTemperatureLayout);
            l.setVisibility(showTemperature() && whichTemperature() != TemperatureConstant.NO_TEMPERATURE? View.VISIBLE: View.GONE);
        } else if (transmit instanceof StatusReader) {
            unfixScreenOrientation();
            onStatusRead((StatusReader)transmit);
            errorCount = 0;
            if (!isPaused())
                scheduleToReadDeviceStatus(false);
        }

        showConnectionStatus();
    }

    @Override
    public void onInCompleted(AbstractDeviceTransmit transmit) {
        Logger.v(LOG_TAG, "onInComplete!! - paused - " + isPaused());

        // Handles the same two transmit kinds as onCompleted and keeps the loop going, but leaves
        // the temperature row's visibility as it is.
        super.onCompleted(transmit);
        if (transmit instanceof RequestConnection) {
            SocketStringTransmit delegate = new SocketStringTransmit(getBluetoothConnection());
            StatusReader next = new StatusReader(delegate, this, getConnectionSocketNo());
            next.start();
        } else if (transmit instanceof StatusReader) {
            unfixScreenOrientation();
            onStatusRead((StatusReader) transmit);
            errorCount = 0;
            if (!isPaused())
                scheduleToReadDeviceStatus(false);
        }

        showConnectionStatus();
    }


    /**
     * Status callbacks need no action on this screen.
     */
    @Override
    public void onStatus(AbstractDeviceTransmit deviceTransmit, int status) {

    }

    @Override
    public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError errorCode) {
        super.onErrored(transmit, errorCode);

        // Only a failed StatusReader tears down: disconnect, clear the connection and the current
        // device, blank all values. No read is scheduled here, so polling stops until a new
        // connection completes.
        if (transmit instanceof StatusReader) {
            StatusReader ex = (StatusReader)transmit;
            errorCount++;
            if (getBluetoothConnection() != null) {
                getBluetoothConnection().disconnect();
                setBluetoothConneciton(null);
            }
            resetViews();
            setRevLimit(false);
            setRevLimitValue(null);
            setWaterTemperatureValue(null, true);
            setInjectionRateValue(null);
            timer = null;
            setCurrentDevice(null);
        }

        // For any transmit error the carried voltage resets and the screen may turn off again.
        currentVoltForTemperature = 0;
        getWindow().clearFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void showDeviceList() {
        // Unlike connectDevice, this clears the current device before starting to connect.
        setCurrentDevice(null);
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void connectDevice() {
        cmdTargetBlutooth = CMD_BLUETOOTH_STATUS;
        startConnectingToDevice();
    }

    @Override
    protected void disconnectDevice() {
        super.disconnectDevice();

        // Cancelling the timer stops the polling loop; the blanked meters need requestRender
        // because of WHEN_DIRTY.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Logger.v(LOG_TAG, "disconnectDevice");
        resetViews();
        engineSpeedView.requestRender();
        throttlePositionView.requestRender();
        getWindow().clearFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void toCelsius() {
        // The unit label changes at once; the value text changes on the next call to
        // setWaterTemperatureValue.
        super.toCelsius();
        TextView temperatureUnit = findViewById(R.id.waterTemperatureUnit);
        temperatureUnit.setText(getString(R.string.unit_temperature));
    }

    @Override
    protected void toFahrenheit() {
        super.toFahrenheit();
        TextView temperatureUnit = findViewById(R.id.waterTemperatureUnit);
        temperatureUnit.setText(getString(R.string.unit_temperatureF));
    }

    @Override
    protected void addOptionMenuItem(SubMenu menu) {
        super.addOptionMenuItem(menu);
        // Order values 11 to 14 place Fahrenheit first and disconnect last among these four; the
        // placeholder titles are replaced with resource strings in the loop below.
        menu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");
        menu.add(Menu.FIRST, R.id.action_connect_device, 13, "connect_device");
        menu.add(Menu.FIRST, R.id.action_to_celsius, 12, "to_celsius");
        menu.add(Menu.FIRST, R.id.action_to_fahrenheit, 11, "to_fahrenheit");

        // The loop walks every item in the submenu, so items added by the superclass also get
        // SHOW_AS_ACTION_ALWAYS, but keep their own titles.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            switch (item.getItemId()) {
                case R.id.action_disconnect_device:
                    item.setTitle(R.string.action_disconnect_device);
                    item.setEnabled(true);
                    break;
                case R.id.action_connect_device:
                    item.setTitle(R.string.action_connect_device);
                    item.setEnabled(true);
                    break;
                case R.id.action_to_celsius:
                    item.setTitle(R.string.action_to_celsius);
                    item.setEnabled(true);
                    break;
                case R.id.action_to_fahrenheit:
                    item.setTitle(R.string.action_to_fahrenheit);
                    item.setEnabled(true);
                    break;
            }
        }
    }


    /** Private methods **/
    private void onStatusRead(StatusReader reader) {

        // Data that arrives after a pause is dropped without touching any view.
        if (isPaused())
            return;

        final RunningStatusAttribute result = reader.getRunningStatusAttribute();
        Logger.v(LOG_TAG, "onStatusRead - value =  " + result.engineSpeed);
        EngineSpeedMeterParams params = (EngineSpeedMeterParams)engineSppedRenderer.params;
        // The red zone follows the rev limit that the device reports on each read.
        params.setRedZoneValue(result.revLimitValue);
        // Clamps to the scale top, e.g. with a maximum of 9000 a reading of 9500 is drawn as 9000;
        // the result object itself is changed.
        if  (result.engineSpeed > params.getMaxValue()) {
            result.engineSpeed = params.getMaxValue();
        }
        engineSppedRenderer.setValue(result.engineSpeed);
        engineSpeedView.requestRender();
        throttlePositionRenderer.setValue(result.throttlePosition);
        throttlePositionView.requestRender();
        throttlePositionValueView.setText("" + result.throttlePosition);

        setRevLimit(result.revLimitSwitch());
        setRevLimitValue(result.revLimitValue);
        float temp;
        // Direct sensors report tenths of a degree, so 853 becomes 85.3. Other kinds derive the
        // temperature from resistance through the carried voltage.
        if (hasDirectTemperature()) {
            temp = result.tempAnalog/10.0f;
        } else {
            float currentRes = result.resAnalog;
            TemperatureConstant c = getTemperatureConstant();
            currentVoltForTemperature = c.balanceVold(currentRes, currentVoltForTemperature);
            temp = c.temperatureWithVolt(currentVoltForTemperature, result.engineRun());
        }

        setWaterTemperatureValue(temp, result.engineRun());
        // The raw value is passed on; setInjectionRateValue divides it by ten for display.
        setInjectionRateValue(result.injiAnalog);
    }

    // Meter may not update the displayed value, just now.
    private void resetViews() {
        // A null value makes each renderer show its none value; for engine speed that is the
        // not-connected text.
        engineSppedRenderer.setValue(null);
        engineSpeedView.requestRender();
        throttlePositionRenderer.setValue(null);
        throttlePositionView.requestRender();
        throttlePositionValueView.setText(getString(R.string.value_none));

        setWaterTemperatureValue(null, true);
        setRevLimit(false);
        setRevLimitValue(null);
        setInjectionRateValue(null);
    }

    /**
     * Every call cancels the old Timer and makes a new one in the field, which onPause or
     * disconnectDevice cancels.
     */
    private void scheduleToReadDeviceStatus(boolean immeditate) {
        if (timer != null) timer.cancel();
        // A non-daemon timer thread runs the task, so readStatusFromDevice is called off the UI
        // thread.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, immeditate ? 0 : TIMER_PERIOD);
    }

    /**
     * Same as the boolean form but with an explicit delay in milliseconds; onResume uses it with
     * 500.
     */
    private void scheduleToReadDeviceStatus(int waitTime) {
        if (timer != null) timer.cancel();
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, waitTime);
    }

    /*
     * Adjust layouts by screen size and orientation.
     */
    private void adjustLayouts() {
        Configuration config = getResources().getConfiguration();

        int width, height;

        // On API 30 and later the size comes from the current window bounds; older versions use
        // the default display size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrix = getWindowManager().getCurrentWindowMetrics();
            Insets insets = metrix.getWindowInsets().getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars());
            width = metrix.getBounds().width();
            height = metrix.getBounds().height();
            int insetTop = insets.top;
            int insetBottom = insets.bottom;
        } else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        int minWH;
        // The throttle meter width in portrait is width * portion / 5: 3.0 gives 60% of the width,
        // 3.5 gives 70%.
        float portion = 3.0f;
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.v(LOG_TAG, "adjustLayouts portrait");

            // The engine meter starts as a square 80% of the width. E.g. width 1080 gives 864;
            // with 600 px of other rows and a 1500 px parent, 864+600+180 = 1644 > 1500, so it
            // shrinks to 756 and portion stays 3.0.
            minWH = (int)(width * 0.8f);
            float width_per_height = 0.6f;
            LinearLayout leftArea = findViewById(R.id.leftArea);
            int parentHeight = leftArea.getHeight();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);

            int totalHeightOfOtherArea;
            {
                //noinspection SuspiciousNameCombination
                totalHeightOfOtherArea = ((LinearLayout.LayoutParams) findViewById(R.id.tachoThrottleBorder).getLayoutParams()).height +
                        (int) (width * width_per_height * 0.4f) +
                        ((LinearLayout.LayoutParams) findViewById(R.id.thtottlePositionMeterBorder).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.thtottlePositionMeterCaption).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.throttleRevLimitBorder).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.revLimit).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.revLimitTemperatureBorder).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.waterTemperatureCaption).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.temperatureInjectionRateBorder).getLayoutParams()).height +
                        ((LinearLayout.LayoutParams) findViewById(R.id.injectionRateCaption).getLayoutParams()).height;
            }
            if (minWH + totalHeightOfOtherArea + 180 > parentHeight) {
                minWH = (int) (width * 0.7f);
                int restPortion = (parentHeight - minWH - totalHeightOfOtherArea) / 4;
            } else {
                portion = 3.5f;
            }
        } else {
            Logger.v(LOG_TAG, "adjustLayouts landscape");

            // Landscape: the engine meter is a square 64% of the height, e.g. height 1080 gives
            // 691.
            minWH = (int)(height * 0.64f);
        }

        Logger.v(LOG_TAG, "adjustLayouts width/ height -" + minWH + "/" + height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(minWH, minWH);
        params.gravity = Gravity.CENTER;
        engineSpeedView.setLayoutParams(params);

        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.v(LOG_TAG, "adjustLayouts portrait");

            minWH = (int)(width * (portion / 5) );
        } else {
            // Landscape throttle width is the width left beside the engine meter minus 20, capped
            // at 80% of the height. E.g. 2340 - 691 - 20 = 1629, capped to 864.
            minWH = width - minWH - 20;
            if (minWH > height * 0.8f) {
                minWH = (int)(height * 0.8f);
            }
        }

        params = new LinearLayout.LayoutParams(minWH, minWH);
        // The throttle meter is 40% as tall as it is wide, e.g. 648 wide gives 259 high.
        params.height = (int)(params.width * 0.4f);

        throttlePositionView.setLayoutParams(params);

        // The rows below the throttle meter take its width, so the column lines up.
        params = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterBorder).getLayoutParams();
        params.width = minWH;
        findViewById(R.id.thtottlePositionMeterBorder).setLayoutParams(params);

        params = (LinearLayout.LayoutParams)findViewById(R.id.thtottlePositionMeterHead).getLayoutParams();
        params.width = minWH;
        findViewById(R.id.thtottlePositionMeterHead).setLayoutParams(params);

        params = (LinearLayout.LayoutParams)findViewById(R.id.revLimitArea).getLayoutParams();
        params.width = minWH;
        findViewById(R.id.revLimitArea).setLayoutParams(params);

        params = (LinearLayout.LayoutParams)findViewById(R.id.waterTemperatureLayout).getLayoutParams();
        params.width = minWH;
        findViewById(R.id.waterTemperatureLayout).setLayoutParams(params);

        params = (LinearLayout.LayoutParams)findViewById(R.id.injectionRateLayout).getLayoutParams();
        params.width = minWH;
        findViewById(R.id.injectionRateLayout).setLayoutParams(params);
    }

    private void setRevLimit(boolean over) {
        TextView view = findViewById(R.id.revLimit);
        view.getLayoutParams();

        if (over) {
            // Bright red when over the limit; dark red otherwise.
            view.setBackgroundColor(Color.RED);
        } else {
            view.setBackgroundColor(Color.argb(255, 0x3f, 0, 0));
        }
    }

    private void setRevLimitValue(Integer revLimit) {
        TextView view = findViewById(R.id.revLimitValue);
        if (revLimit == null) {
            view.setText(R.string.no_content);
        } else {
            view.setText("" + revLimit);
        }
    }

    private void setWaterTemperatureValue(Float temperature, boolean engineRunning) {
        TextView view = findViewById(R.id.waterTemperatureValue);
        if (temperature != null) {
            float temp = temperature;
            // Clamps to -40..180 degrees Celsius before any conversion. Fahrenheit is 1.8C+32,
            // e.g. 85.3 gives 185.54, shown as 186.
            if (temp > 180) temp = 180;
            if (temp < -40) temp = -40;
            view.setText("" + (
                    swTemperature() ? Math.round(1.8f * temp + 32) : Math.round(temp)));
            // Fade the value in and out while the engine is not running.
            if (engineRunning) {
                // While the engine is not running, each call adds 0x32. Past 0x1ff the phase wraps
                // to 0, so a cycle has 11 steps, about 1.1 s at the polling rate. E.g. phase 0x12c
                // is mirrored to 0x1ff-0x12c = 0xd3.
                temperatureAlpha = 0xff;
            } else {
                temperatureAlpha += 0x32;
                if (temperatureAlpha > 0x1ff) {
                    temperatureAlpha = 0;
                }
            }
            int v = temperatureAlpha;
            if (v > 0xff) {
                v = 0x1ff - v;
            }
            view.setTextColor(Color.argb(v, 0, 0, 0));
        } else {
            // A null temperature clears the text and leaves the fade phase as it is.
            view.setText("");
        }

        TextView temperatureUnit = findViewById(R.id.waterTemperatureUnit);
        // The unit label is refreshed on every call, so it follows swTemperature.
        temperatureUnit.setText(getString(swTemperature() ? R.string.unit_temperatureF : R.string.unit_temperature));
    }

    private void setInjectionRateValue(Integer rate) {
        TextView view = findViewById(R.id.injectionRateValue);
        if (rate == null) {
            view.setText(R.string.no_content);
        } else {
            // The value is in tenths, so integer division truncates: 127 shows as 12.
            view.setText("" + (rate / 10));
        }
    }

    private AnalogMeter createEngineSpeedRenderer() {
        // Returning the held renderer keeps a single renderer per view.
        if (engineSppedRenderer != null) {
            return engineSppedRenderer;
        }

        AnalogMeter out = new AnalogMeter();
        out.setScaleFontSize(pxFromDpi(16));
        out.setValueFontSize(pxFromDpi(24));
        out.setNoneValue(getString(R.string.not_connected));

        return out;
    }

    private PeakMeter createThrottlePositionRenderer() {
        if (throttlePositionRenderer != null) {
            return throttlePositionRenderer;
        }

        PeakMeter out = new PeakMeter();
        out.setScaleFontSize(pxFromDpi(16));

        return out;
    }

    /**
     * Converts density-independent units to pixels for the meter font sizes.
     */
    private int pxFromDpi(int dpi) {
        return DeviceUtils.dpiToPx(dpi, this);
    }

    /**
     * Only the three direct kinds read tempAnalog; every other kind goes through the resistance
     * path in onStatusRead.
     */
    private boolean hasDirectTemperature() {
        switch (whichTemperature()) {
        case TemperatureConstant.DIRECT_WATER_TEMPERATURE:
        case TemperatureConstant.DIRECT_OIL_TEMPERATURE:
        case TemperatureConstant.DIRECT_ENGINE_TEMPERATURE:
            return true;
        default:
            return false;
        }
    }
}
