/*
 * Runs a screen for adjusting the low and high TPS thresholds of a device connected over
 * Bluetooth, and shows the live analog TPS reading against those thresholds. On resume it reads
 * the device parameters, or connects first and then reads through the RequestConnection
 * completion. A finished parameter read starts an immediate status read, and each finished status
 * read schedules the next one 100 ms later. The step buttons move tpsHigh and tpsLow inside the
 * getTPS_* bounds and redraw the GL chart. Saving stops polling, writes the parameters and then
 * verifies them; polling starts again once the verify finishes.
 */
package com.obtevia.enigma;

import android.content.DialogInterface;
import android.graphics.Color;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;
import com.obtevia.enigma.opengl.TpsChartRenderer;

import java.util.Timer;
import java.util.TimerTask;

public class TpsSettingActivity extends AbstractActivity {

	/**
	 * Delay in milliseconds between one finished status read and the next; Timer.schedule takes
	 * milliseconds.
	 */
	final static private int TIMER_PERIOD = 100;

	/**
	 * null以外: 最後の実行
	 */
	Timer timer;

	Handler mHandler = new Handler(Looper.getMainLooper());

	final static private String LOG_TAG = "TpsSettingActivity";

	/**
	 * Reset to 0 after each status read that reaches a completion handler.
	 */
	private int errorCount = 0;
	private static final int MAX_ERROR_COUNT = 3;

	private TpsChartRenderer tpsChartRenderer;

	private GLSurfaceView tpsChartView;

	/**
	 * Working value of the high threshold. Resume, pause and the write path clamp it into
	 * getTPS_HiUnder..getTPS_HiUpper, and pause and the write path copy it into the shared
	 * DeviceParameters.
	 */
	private int tpsHigh;

	private int tpsLow;

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.obtevia.enigma.AbstractActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tps_setting);
		getSupportActionBar().setTitle(R.string.title_tps_setting);
		tpsChartView = findViewById(R.id.tpsSettingChartView);
		// 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no stencil buffer.
		tpsChartView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		tpsChartRenderer = new TpsChartRenderer();
		tpsChartView.setRenderer(tpsChartRenderer);
		tpsChartView.setZOrderOnTop(true);
		// In WHEN_DIRTY mode a frame is drawn only on requestRender, so every renderer change
		// below is followed by requestRender.
		tpsChartView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		Button button;
		button = findViewById(R.id.decLowTpsButton);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each press moves the threshold by one incrementTpsUnit (20), negative for the
				// decrease buttons.
				onTpsLowIncremented(-incrementTpsUnit());
			}
		});
		button = findViewById(R.id.incLowTpsButton);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsLowIncremented(+incrementTpsUnit());
			}
		});
		button = findViewById(R.id.decHighTpsButton);
		button.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onTpsHighIncremented(-incrementTpsUnit());
			}
		});
		button = findViewById(R.id.incHighTpsButton);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTpsHighIncremented(+incrementTpsUnit());
			}
		});
		button = findViewById(R.id.saveTpsButton);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeParameters();
			}
		});
		// Hidden until executeDeviceCmd starts a parameter read; onParametersRead hides it again.
		findViewById(R.id.tpsReadingAlertView).setVisibility(View.INVISIBLE);

	}

	@Override
	protected void onResume() {
		Logger.v(LOG_TAG, "onResume!");
		// The timer is created before anything else so the StatusReader completion branch, which
		// needs a non-null timer, keeps polling.
		timer = new Timer();
		super.onResume();
		// Cached parameters are clamped into range; without them the thresholds fall back to
		// 0..4095 and the screen shows the disconnected state.
		if (getDeviceParameters() != null) {
			tpsHigh = getDeviceParameters().getTpsHigh();
			tpsLow = getDeviceParameters().getTpsLow();
			if (tpsHigh > getTPS_HiUpper()) {
				tpsHigh = getTPS_HiUpper();
			}
			if (tpsHigh < getTPS_HiUnder()) {
				tpsHigh = getTPS_HiUnder();
			}
			if (tpsLow > getTPS_LowUpper()) {
				tpsLow = getTPS_LowUpper();
			}
			if (tpsLow < getTPS_LowUnder()) {
				tpsLow = getTPS_LowUnder();
			}
		} else {
			tpsHigh = 4095;
			tpsLow = 0;
			updateToDiscounetedStatus();
		}
		// Must follow the threshold setup, because initRenderer copies tpsHigh and tpsLow into the
		// renderer.
		tpsChartRenderer = initRenderer(tpsChartRenderer);
		updateTpsAnalogPercent(null);
		updateTpsAnalogVolt(null);
		// A zero step clamps again, pushes the value to the renderer and sets the enabled state of
		// that pair of step buttons.
		onTpsHighIncremented(0);
		onTpsLowIncremented(0);

		BaseApplication app = (BaseApplication) getApplication();
		setBarTitle(getString(R.string.title_tps_setting));

		// Without an open connection, connectDevice queues a parameter read that runs when
		// RequestConnection completes; otherwise the read starts at once.
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			connectDevice();
		} else {
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			executeDeviceCmd();
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}

	@Override
	public void onPause() {
		// Paused is set first so that transmits finishing after this point see isPaused() and do
		// not reschedule status reads.
		setPaused(true);
		Logger.v(LOG_TAG, "onPause!");
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// Clamped thresholds are written back to the shared parameters so the next onResume starts
		// from them.
		if (getDeviceParameters() != null) {
			if (tpsHigh > getTPS_HiUpper()) {
				tpsHigh = getTPS_HiUpper();
			}
			if (tpsHigh < getTPS_HiUnder()) {
				tpsHigh = getTPS_HiUnder();
			}
			if (tpsLow > getTPS_LowUpper()) {
				tpsLow = getTPS_LowUpper();
			}
			if (tpsLow < getTPS_LowUnder()) {
				tpsLow = getTPS_LowUnder();
			}
			getDeviceParameters().setTpsHigh(tpsHigh);
			getDeviceParameters().setTpsLow(tpsLow);
		}
		// The connection stays open while isReadingStatus() is true.
		if (!isReadingStatus() && getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
			setBluetoothConneciton(null);
		}
		super.onPause();
	}

	/**
	 * Puts every settings item in the action bar and disables only the TPS entry, which opens this
	 * screen.
	 */
	@Override
	protected void addSettingMenuItem(SubMenu subMenu) {
		super.addSettingMenuItem(subMenu);
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
			case R.id.action_limiter_setting:
				item.setTitle(R.string.action_limiter_setting);
				item.setEnabled(true);
				break;
			case R.id.action_pump:
				item.setTitle(R.string.action_pump);
				item.setEnabled(true);
				break;
			case R.id.action_tps_setting:
				item.setTitle(R.string.action_tps_setting);
				item.setEnabled(false);
			}
		}
	}

	/**
	 * Runs the command pending in cmdTargetBlutooth and then resets it to 0, so a later completion
	 * does not run it again. Without an open connection nothing happens and the command stays
	 * pending.
	 */
	@Override
	protected void executeDeviceCmd() {
		if (getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				findViewById(R.id.tpsReadingAlertView).setVisibility(
						View.VISIBLE);
				SocketStringTransmit transmit = new SocketStringTransmit(
						getBluetoothConnection());
				ParameterReader reader = new ParameterReader(transmit, this,
						getConnectionSocketNo());
				// The reader fills a fresh DeviceParameters, which onParametersRead then stores as
				// the shared parameters.
				reader.setParameters(new DeviceParameters());
				Logger.v(LOG_TAG, "onComplete - ParameterReader start");
				showHorizontalProgress(getString(R.string.message_progress_read_from_device));
				reader.start();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
				onPreparedWritingParameter();
				cmdTargetBlutooth = 0;
			} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
				verifyParameters();
				cmdTargetBlutooth = 0;
			}
		}
	}

	/**
	 * Drops the current device and connection, then reconnects with a parameter read queued.
	 */
	@Override
	protected void showDeviceList() {
		if (getBluetoothConnection() != null) {
			getBluetoothConnection().disconnect();
		}
		setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.obtevia.enigma.AbstractActivity#connectDevice()
	 */
	protected void connectDevice() {
		// Screen orientation stays fixed while connecting and reading; onParametersRead and the
		// verify dialog's dismissal release it.
		fixScreenOrientation();
		disconnectDevice();
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu subMenu) {
		super.addOptionMenuItem(subMenu);
		// Both entries are added with order FIRST+12 and FIRST+13; the loop below replaces their
		// literal titles with string resources.
		subMenu.add(Menu.FIRST, R.id.action_connect_device,
				Menu.FIRST + 12, "device_list");
		subMenu.add(Menu.FIRST, R.id.action_disconnect_device,
				Menu.FIRST + 13, "disconnect_device");
		for (int i = 0; i < subMenu.size(); i++) {
			MenuItem item = subMenu.getItem(i);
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

			}
		}
	}

	@Override
	protected void showConnectionStatus() {
		super.showConnectionStatus();
		// With no open connection the alert is shown and all four step buttons are disabled.
		findViewById(R.id.tpsSettingAlertView)
				.setVisibility(
						getBluetoothConnection() != null
								&& getBluetoothConnection().isOpened() ? View.INVISIBLE
								: View.VISIBLE);
		findViewById(R.id.decLowTpsButton).setEnabled(
				getBluetoothConnection() != null
						&& getBluetoothConnection().isOpened());
		findViewById(R.id.incLowTpsButton).setEnabled(
				getBluetoothConnection() != null
						&& getBluetoothConnection().isOpened());
		findViewById(R.id.decHighTpsButton).setEnabled(
				getBluetoothConnection() != null
						&& getBluetoothConnection().isOpened());
		findViewById(R.id.incHighTpsButton).setEnabled(
				getBluetoothConnection() != null
						&& getBluetoothConnection().isOpened());
		if (getBluetoothConnection() == null
				|| !getBluetoothConnection().isOpened()) {
			updateToDiscounetedStatus();
		}
	}

	@Override
	public void onConnected(boolean connected) {
		super.onConnected(connected);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Routes a finished transmit by type. A status read with no parameters yet also starts a
	 * parameter read, and polling continues only while not paused and the timer is non-null;
	 * writeParameters, verifyParameters, onErrored and onPause null the timer, so polling stops
	 * during a save. A parameter read starts an immediate status read. A write goes on to verify,
	 * and a verify resumes polling after TIMER_PERIOD. super.onCompleted runs first and runs again
	 * for every type except writer and verifier.
	 */
	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {

		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		findViewById(R.id.tpsSettingAlertView).setVisibility(View.INVISIBLE);
		if (transmit instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				executeDeviceCmd();
			}
		} else if (transmit instanceof StatusReader) {
			if (getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				executeDeviceCmd();
			}
			onStatusRead(((StatusReader) transmit).getRunningStatusAttribute());
			errorCount = 0;
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		}
		if (transmit instanceof ParameterReader) {
			onParametersRead((ParameterReader) transmit);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(true);
			}
		}
		if (transmit instanceof ParameterWriter) {
			onParameterWrite((ParameterWriter) transmit);
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVeirfy((ParameterVerifyer) transmit, true);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	/**
	 * Same routing as onCompleted, except that a verify is reported as failed (false), so the
	 * error notice is shown.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {

		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		findViewById(R.id.tpsSettingAlertView).setVisibility(View.INVISIBLE);
		if (transmit instanceof RequestConnection) {
			if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
				executeDeviceCmd();
			}
		} else if (transmit instanceof StatusReader) {
			if (getDeviceParameters() == null) {
				cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
				executeDeviceCmd();
			}
			onStatusRead(((StatusReader) transmit).getRunningStatusAttribute());
			errorCount = 0;
			if (!isPaused() && timer != null) {
				scheduleToReadDeviceStatus(false);
			}
		}
		if (transmit instanceof ParameterReader) {
			onParametersRead((ParameterReader) transmit);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(true);
			}
		}
		if (transmit instanceof ParameterWriter) {
			onParameterWrite((ParameterWriter) transmit);
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVeirfy((ParameterVerifyer) transmit, false);
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		} else {
			super.onCompleted(transmit);
		}
		showConnectionStatus();
	}

	/**
	 * When a status read fails, the connection is closed and dropped, polling stops, the current
	 * device is cleared and both readouts are blanked. Any other failed transmit only shows the
	 * disconnected state and clears the keep-screen-on flag.
	 */
	@Override
	public void onErrored(AbstractDeviceTransmit aTransmit,
			DeviceTransmitError error) {
		Logger.v(LOG_TAG, "onErrored!!");
		supportInvalidateOptionsMenu();
		super.onErrored(aTransmit, error);
		updateToDiscounetedStatus();
		if (aTransmit instanceof StatusReader) {
			StatusReader reader = (StatusReader) aTransmit;
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			setCurrentDevice(null);
			updateTpsAnalogPercent(null);
			updateTpsAnalogVolt(null);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Forwards the transmit progress value to the progress display.
	 */
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int progress) {

		valueProgress(progress);
	}

	@Override
	public void onFailedToOpenConnection() {
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The step is applied only when the result stays at or below the upper bound. For example,
	 * with an upper bound of 4095, a value of 4080 and +20, the sum is 4100, so the else branch
	 * sets 4095 directly without redrawing or updating the buttons. Each button stays enabled only
	 * while one more 20 step in its direction stays within the bounds.
	 */
	private void onTpsHighIncremented(int steps) {
		if (tpsHigh + steps <= getTPS_HiUpper()) {
			tpsHigh += steps;
			if (tpsHigh > getTPS_HiUpper()) {
				tpsHigh = getTPS_HiUpper();
			}
			if (tpsHigh < getTPS_HiUnder()) {
				tpsHigh = getTPS_HiUnder();
			}
			Logger.v(LOG_TAG, "onTpsHighIncremented, inc=" + steps
					+ ",result=" + tpsHigh);
			tpsChartRenderer.setTpsHigh(tpsHigh);
			tpsChartView.requestRender();
			findViewById(R.id.incHighTpsButton).setEnabled(
					tpsHigh + incrementTpsUnit() <= getTPS_HiUpper());
			findViewById(R.id.decHighTpsButton).setEnabled(
					tpsHigh - incrementTpsUnit() >= getTPS_HiUnder());
		} else {
			this.tpsHigh = getTPS_HiUpper();
		}
	}

	/**
	 * Mirror of the high handler, checked against the lower bound. For example, with a lower bound
	 * of 0, a value of 10 and -20, the sum is -10, so the else branch sets 0 directly with no
	 * redraw.
	 */
	private void onTpsLowIncremented(int steps) {
		if (tpsLow + steps >= getTPS_LowUnder()) {
			tpsLow += steps;
			if (tpsLow < getTPS_LowUnder()) {
				tpsLow = getTPS_LowUnder();
			}
			if (tpsLow > getTPS_LowUpper()) {
				tpsLow = getTPS_LowUpper();
			}
			Logger.v(LOG_TAG, "onTpsLowIncremented, inc=" + steps
					+ ",result=" + tpsLow);
			tpsChartRenderer.setTpsLow(tpsLow);
			tpsChartView.requestRender();
			findViewById(R.id.incLowTpsButton).setEnabled(
					tpsLow + incrementTpsUnit() <= getTPS_LowUpper());
			findViewById(R.id.decLowTpsButton).setEnabled(
					tpsLow - incrementTpsUnit() >= getTPS_LowUnder());
		} else {
			this.tpsLow = getTPS_LowUnder();
		}
	}

	/**
	 * Updates the volt and percent readouts and the chart marker from one status sample. The
	 * percent uses the current tpsLow..tpsHigh, and the two zero steps refresh the button states.
	 */
	private void onStatusRead(RunningStatusAttribute attr) {
		hideProgress();
		Logger.v(LOG_TAG, "tps analog = " + attr.tpsAnalog);
		updateTpsAnalogVolt(attr.tpsAnalog);
		updateTpsAnalogPercent(attr.tpsAnalog);
		tpsChartRenderer.setTpsAnalog(attr.tpsAnalog);
		tpsChartView.requestRender();
		onTpsHighIncremented(0);
		onTpsLowIncremented(0);
		setIgnitionSing(attr);
		setInjectionSing(attr);
		showConnectionStatus();
	}

	/**
	 * Unlike the clamping done elsewhere, an out-of-range threshold read from the device is
	 * replaced by its getTPS_*Default value. The save button is enabled only after a read
	 * succeeds.
	 */
	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		setDeviceParameters(reader.getParameters());
		tpsHigh = reader.getParameters().getTpsHigh();
		tpsLow = reader.getParameters().getTpsLow();
		if (tpsHigh > getTPS_HiUpper()) {
			tpsHigh = getTPS_HiDefault();
		}
		if (tpsHigh < getTPS_HiUnder()) {
			tpsHigh = getTPS_HiDefault();
		}
		if (tpsLow > getTPS_LowUpper()) {
			tpsLow = getTPS_LowDefault();
		}
		if (tpsLow < getTPS_LowUnder()) {
			tpsLow = getTPS_LowDefault();
		}
		Logger.v(LOG_TAG, "tps low = " + tpsLow + ",tps high = " + tpsHigh);
		tpsChartRenderer.setTpsHigh(tpsHigh);
		tpsChartRenderer.setTpsLow(tpsLow);
		tpsChartView.requestRender();
		showConnectionStatus();
		unfixScreenOrientation();
		findViewById(R.id.tpsReadingAlertView).setVisibility(View.INVISIBLE);
		findViewById(R.id.saveTpsButton).setEnabled(true);
	}

	/**
	 * A completed write always goes straight on to verifying the same parameters.
	 */
	private void onParameterWrite(ParameterWriter writer) {
		hideProgress();
		showConnectionStatus();
		verifyParameters();
	}

	/**
	 * The thresholds are clamped before sending, and three other fields are refreshed from the
	 * activity's getters. The save button stays disabled until onParameterVeirfy runs.
	 */
	private void onPreparedWritingParameter() {
		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterWriter writer = new ParameterWriter(transmit, this,
				getConnectionSocketNo());
		if (tpsHigh > getTPS_HiUpper()) {
			tpsHigh = getTPS_HiUpper();
		}
		if (tpsHigh < getTPS_HiUnder()) {
			tpsHigh = getTPS_HiUnder();
		}
		if (tpsLow > getTPS_LowUpper()) {
			tpsLow = getTPS_LowUpper();
		}
		if (tpsLow < getTPS_LowUnder()) {
			tpsLow = getTPS_LowUnder();
		}
		// 保存前にTPS設定のみを補正してオブジェクトに格納
		getDeviceParameters().setTpsHigh(tpsHigh);
		getDeviceParameters().setTpsLow(tpsLow);
		// These values come from the activity's getters, not from this screen's controls.
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());

		findViewById(R.id.saveTpsButton).setEnabled(false);
		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		writer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		writer.start();
	}

	/**
	 * Both outcomes show a notice and release the orientation lock when it is dismissed; the save
	 * button is enabled again in either case.
	 */
	private void onParameterVeirfy(ParameterVerifyer verifyer,
			boolean isSuccessed) {
		hideProgress();
		showConnectionStatus();
		if (isSuccessed) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			notice(getString(R.string.message_notice_write_tps_low_hight),
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							unfixScreenOrientation();
						}
					});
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
		findViewById(R.id.saveTpsButton).setEnabled(true);
	}

	/**
	 * The chart axis runs from -409 to 4504, which extends the 0..4095 value range by 409 on each
	 * side.
	 */
	private TpsChartRenderer initRenderer(TpsChartRenderer renderer) {
		renderer.setMaxChartValue(4504);
		renderer.setMinChartValue(-409);
		renderer.setMaxValue(4095);
		renderer.setMinValue(0);
		renderer.setTpsHigh(tpsHigh);
		renderer.setTpsLow(tpsLow);
		renderer.setFontSize(DeviceUtils.dpiToPx(18, this));
		return renderer;
	}

	/**
	 * validate() returns null here, so the method goes straight on to the write. Polling stops
	 * first so that no status read shares the connection with the write. Without a connection, the
	 * write is left pending in cmdTargetBlutooth for executeDeviceCmd.
	 */
	private void writeParameters() {
		String message = validate();
		if (message != null) {
			alert(message);
			return;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (getBluetoothConnection() != null
				&& getBluetoothConnection().isOpened()) {
			onPreparedWritingParameter();
		} else {
			cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
			startConnectingToDevice();
		}
	}

	/**
	 * Polling stops here as well, because this also runs from onParameterWrite.
	 */
	private void verifyParameters() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit transmit = new SocketStringTransmit(
				getBluetoothConnection());
		ParameterVerifyer verifyer = new ParameterVerifyer(transmit, this,
				getConnectionSocketNo());
		verifyer.setParameters(getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		verifyer.start();
	}

	private void scheduleToReadDeviceStatus(boolean immediates) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Each call schedules one run and replaces the timer field, cancelling the old timer. The
		// next read is scheduled from the completion callback, so reads never overlap.
		if (timer != null) timer.cancel();
		// A zero delay is used right after a parameter read; otherwise the delay is TIMER_PERIOD.
		// The task runs on the timer's own thread, not on the main thread.
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediates ? 0 : TIMER_PERIOD);
	}

	/**
	 * A null value blanks the field. For example, 2048 gives 2048 / 819 ≈ 2.50, shown as "2.50".
	 * String.format uses the default locale, so the decimal separator can vary.
	 */
	private void updateTpsAnalogVolt(Integer analog) {
		String tpsVale = "";
		if (analog != null) {
			float volt = tpsAnalogVolt(analog);
			tpsVale = String.format("%.2f", volt);
		}
		TextView tpsAnalogView = findViewById(R.id.tpsAnalogVolt);
		tpsAnalogView.setText(tpsVale);
	}

	/**
	 * The percentage is taken relative to the current thresholds; the field is left blank when the
	 * thresholds are equal.
	 */
	private void updateTpsAnalogPercent(Integer analog) {
		String tpsVale = "";
		if (analog != null) {
			Integer percent = tpsAnalogPercent(analog, tpsHigh, tpsLow);
			if (percent != null) {
				tpsVale = String.format("%d", percent);
			}
		}
		TextView tpsAnalogView = findViewById(R.id.tpsAnalogPercent);
		tpsAnalogView.setText(tpsVale);

	}

	/**
	 * Green when the status bit is on, gray otherwise.
	 */
	private void setInjectionSing(RunningStatusAttribute statusAttribute) {
		View view = findViewById(R.id.injectionSignOn);
		if (statusAttribute.injectionSignOn()) {
			view.setBackgroundColor(Color.GREEN);
		} else {
			view.setBackgroundColor(Color.GRAY);
		}

	}

	/**
	 * Green when the status bit is on, gray otherwise.
	 */
	private void setIgnitionSing(RunningStatusAttribute statusAttribute) {
		View view = findViewById(R.id.ignitionSignOn);
		if (statusAttribute.ignitionSignOn()) {
			view.setBackgroundColor(Color.GREEN);
		} else {
			view.setBackgroundColor(Color.GRAY);
		}

	}

	/**
	 * For example, 4095 / 819 = 5.0.
	 */
	private float tpsAnalogVolt(int analog) {
		return analog / 819.0f;
	}

	/**
	 * Linear position of analog between under and upper. For example, with analog 2048, upper 4000
	 * and under 100: 1948 / 3900 × 100 ≈ 49.95, which rounds to 50. Values outside the range give
	 * results below 0 or above 100, and equal bounds return null to avoid dividing by zero.
	 */
	private Integer tpsAnalogPercent(int analog, int upper, int under) {
		float del = upper - under;
		if (del == 0) {
			return null;
		}
		float percent = (analog - under) / del * 100;
		return Math.round(percent);
	}

	private String validate() {
		// 入力値チェック: 妥当な場合はnull、異常な場合はエラーメッセージ文字列を返す（現在は常にnull）
		return null;
	}

	/**
	 * Disables saving, blanks both readouts and moves the chart marker to 0.
	 */
	private void updateToDiscounetedStatus() {
		findViewById(R.id.saveTpsButton).setEnabled(false);
		updateTpsAnalogPercent(null);
		updateTpsAnalogVolt(null);
		tpsChartRenderer.setTpsAnalog(0);
		tpsChartView.requestRender();
	}

	/**
	 * Size of one step-button press, in raw TPS units.
	 */
	private int incrementTpsUnit() {
		return 20;
	}
}
