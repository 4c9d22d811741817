/*
 * Lets the user read, edit, write and confirm limiter-related engine settings on a device reached
 * over a Bluetooth connection. Every device exchange goes through the inherited cmdTargetBlutooth
 * field: a caller sets it to read, write or verify, then either opens the link or, if the link is
 * already open, dispatches at once through onRequestConnectionRecieved. Each finished transmit
 * reports to onCompleted or onInCompleted, which route a read to onParametersRead, a write to
 * onParameterWrite and then to a verify, and a verify to a result notice. The last parameters read
 * are kept as the shared DeviceParameters that writes are built on, and a single-shot Timer polls
 * device status between transfers.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ParameterReader;
import com.obtevia.enigma.device.ParameterVerifyer;
import com.obtevia.enigma.device.ParameterWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.DeviceParameters;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Most text fields show engine speeds in hundreds and temperatures in tenths: readings are divided
 * by 100 or 10 for display, and parsed input is multiplied back. So "125" becomes 12500, and "95"
 * in the fan field becomes 950.
 */
public class LimiterSettingActivity extends AbstractActivity {
	private static final String LOG_TAG = "LimiterSettingActivity";
	/**
	 * Delay in milliseconds used by scheduleToReadDeviceStatus when it is not asked to run
	 * immediately.
	 */
	private static final int TIMER_PERIOD = 5000;

    Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Pending single-shot status poll, or null when polling is stopped. readParameters,
	 * prepareWritingParameters, verifyParameters and onPause cancel it and set it to null, so no
	 * status read runs during a transfer. onStatusRead only reschedules while it is non-null.
	 */
	Timer timer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.limiter_setting);

		getSupportActionBar().setTitle(R.string.title_limiter_setting);

		// The On and Off boxes form an either-or pair; both listeners go to onChangeLimiterCut,
		// which keeps exactly one of them checked.
		CheckBox limiterCutOnCheckBox = findViewById(R.id.limiterCutOnCheckBox);
		limiterCutOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangeLimiterCut((CheckBox)buttonView, isChecked);
			}
		});
		
		CheckBox limiterCutOffCheckBox = findViewById(R.id.limiterCutOffCheckBox);
		limiterCutOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				onChangeLimiterCut((CheckBox)buttonView, isChecked);
			}
		});

		Button writeButton = findViewById(R.id.saveLimiterCutButton);
		writeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prepareWritingParameters();
			}
		});

		// Controls start enabled with the not-loaded alert hidden; onResume disables them again
		// until parameters arrive.
		showAlertNotLoading(false);

		findViewById(R.id.pitInLimiterArea).setVisibility(showPitInLimit() ? View.VISIBLE : View.GONE);
		findViewById(R.id.pitInLimitArea).setVisibility(showPitInLimit() ? View.VISIBLE : View.GONE);
		
		// The pit-in pair only gets its exclusivity listeners when the feature is shown, so the
		// hidden boxes are left unlinked.
		if (this.showPitInLimit()) {
			CheckBox pitInLimiterOnCheckBox = findViewById(R.id.pitInLimiterOnCheckBox);
			pitInLimiterOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onChangePitInLimiter((CheckBox)buttonView, isChecked);
				}
			});
			CheckBox pitInLimiterOffCheckBox = findViewById(R.id.pitInLimiterOffCheckBox);
			pitInLimiterOffCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					onChangePitInLimiter((CheckBox)buttonView, isChecked);
				}
			});
		}

		findViewById(R.id.idleAdjustArea).setVisibility(showReplacer() ? View.VISIBLE : View.GONE);
		TextView idleAdjustText = findViewById(R.id.idleAdjustText);
		idleAdjustText.setText(showReplacerSync() ? R.string.name_idle_sync : R.string.name_idle_adjust);

		findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		// The caution text and its live check exist only when a positive warning threshold is set;
		// the watcher ignores text that does not parse, such as an empty field.
		if (getRPMWarning() > 0) {
			TextView limiterValueAlertView = findViewById(R.id.limiterValueAlertView);
			limiterValueAlertView.setText(getString(R.string.message_caution_ecu_error, getRPMWarning()));

			EditText revLimitEditText = findViewById(R.id.revLimitEditText);
			revLimitEditText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					try {
						// The field holds hundreds of rpm, so "130" gives 13000 before it is
						// compared with the threshold.
						int rpmValue = Integer.valueOf(s.toString()) * 100;
						showCoutionECUError(rpmValue);
					} catch (NumberFormatException e) {
					}
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				public void onTextChanged(CharSequence s, int start, int before, int count){}
			});

		}

		findViewById(R.id.loopbackArea).setVisibility(showLoopback() ? View.VISIBLE : View.GONE);
		((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(0);
		// The closed-loop slider stays hidden until the loopback group selects the control option,
		// either through the user or through onParametersRead.
		findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
		findViewById(R.id.vvaArea).setVisibility(showVVA() ? View.VISIBLE : View.GONE);
		((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onChangeLoopbackFunction(group, checkedId);
			}
		});
		
		// The cooling-fan title shows the initial temperature in whole units, which is the stored
		// value divided by 10.
		findViewById(R.id.coolingFanTempArea).setVisibility(showCoolingFanTemp() ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.coolingFanTempTitle)).setText(getString(R.string.name_cooling_fan_temp, getInitCoolingFanTemp() / 10));
	}

	@Override
	public void onResume() {
		super.onResume();

		BaseApplication app = (BaseApplication) getApplication();
	    setBarTitle(getString(R.string.title_limiter_setting));

    	// Save is offered only while a connection object exists; showConnectionStatus narrows this
    	// further once the status is redrawn.
    	findViewById(R.id.saveLimiterCutButton).setVisibility(getBluetoothConnection() != null ? View.VISIBLE : View.INVISIBLE);
		((CheckBox) findViewById(R.id.limiterCutOffCheckBox)).setChecked(true);
		((CheckBox) findViewById(R.id.pitInLimiterOffCheckBox)).setChecked(true);
		// Forcing both Off boxes checked clears the On boxes through the pair listeners. Dropping
		// the stored parameters here then hides Save and disables the inputs until a fresh read
		// completes.
		updateToDiscounetedStatus();

		Logger.v(LOG_TAG, "connect to device");
    	// An already open link is used at once; otherwise the connection is rebuilt, and the
    	// queued read runs when the link reports back.
    	if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
    		executeDeviceCmd();

    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	} else {
    		connectDevice();
    	}
	}

	@Override
	public void onPause() {
		// Marking the activity paused stops onParametersRead, onParameterVerify and onStatusRead
		// from queuing another poll; the pending timer is also cancelled here.
		setPaused(true);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// Unsaved edits to the limiter switch and rev limit are copied into the stored parameters.
		// An empty or non-numeric rev-limit field leaves the stored value unchanged, and nothing
		// is copied when no parameters are held.
		Integer revLimit = null;
		try {
			revLimit = Integer.valueOf(((EditText) findViewById(R.id.revLimitEditText)).getText().toString()) * 100;
		} catch (NumberFormatException e) {
		}

    	if (getDeviceParameters() != null) {
			getDeviceParameters().setLimiterCut(((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).isChecked());

			if (revLimit != null) {
				getDeviceParameters().setRevLimit(revLimit);
			}
    	}

		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu menu) {
		// Every settings entry is forced into the action bar; the limiter-setting entry is
		// disabled, while the TPS and pump entries stay enabled.
		super.addSettingMenuItem(menu);

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {
			case R.id.action_limiter_setting:
				item.setTitle(R.string.action_limiter_setting);
				item.setEnabled(false);
				break;

			case R.id.action_tps_setting:
				item.setTitle(R.string.action_tps_setting);
				item.setEnabled(true);
				break;

			case R.id.action_pump:
				item.setTitle(R.string.action_pump);
				item.setEnabled(true);
				break;
			}
		}
	}

    @Override
    protected void showDeviceList() {
    	// Disconnects and forgets the current device, then starts a new connection with a
    	// parameter read queued.
    	if (getBluetoothConnection() != null) {
    		getBluetoothConnection().disconnect();
    	}
    	setCurrentDevice(null);

    	cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
    	startConnectingToDevice();
    }
    
    @Override
    protected void connectDevice() {
    	// disconnectDevice also clears the keep-screen-on flag. The read command is set before
    	// connecting so that the link's completion triggers a parameter read.
    	disconnectDevice();

    	cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
    	startConnectingToDevice();
    }

    @Override
    protected void addOptionMenuItem(SubMenu menu) {
    	super.addOptionMenuItem(menu);

    	// The placeholder titles are replaced by string resources in the loop below; group 1 with
    	// orders 13 and 14 places both entries after any lower-ordered items.
    	menu.add(1, R.id.action_connect_device, 13, "device_list");
    	menu.add(1, R.id.action_disconnect_device, 14, "disconnect_device");

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			switch (item.getItemId()) {

			case R.id.action_connect_device:
				item.setTitle(R.string.action_connect_device);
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
	protected void showConnectionStatus() {
		super.showConnectionStatus();

		findViewById(R.id.saveLimiterCutButton).setVisibility(View.VISIBLE);
		// Save is offered once parameters have been read on the open link; writeParameters sends
		// them back.
		findViewById(R.id.saveLimiterCutButton).setVisibility(
				getBluetoothConnection() != null && getBluetoothConnection().isOpened() && getDeviceParameters() != null ? View.VISIBLE : View.INVISIBLE);

		// The not-loaded alert and the disabled inputs follow the link state: they are shown
		// whenever there is no connection or the connection is closed.
		showAlertNotLoading(getBluetoothConnection() == null || !getBluetoothConnection().isOpened());
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConnected(boolean enableRetry) {
		super.onConnected(enableRetry);

		// Keeps the display on while the link is up; onErrored and disconnectDevice clear the
		// flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);

		// Dispatches on the kind of finished transmit. A finished connection request runs whatever
		// command is queued. A status result triggers a parameter read instead when no parameters
		// are held, for example after an error or a resume dropped them.
		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection requestConnection = (RequestConnection) transmit;
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) {
				readParameters();
			} else {
				onStatusRead((StatusReader) transmit);
			}
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else if (transmit instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			// true marks a successful verify, which lists the written values; onInCompleted passes
			// false instead, which shows an error notice.
			onParameterVerify((ParameterVerifyer) transmit, true);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else {
			super.onCompleted(transmit);
		}
	}

	/**
	 * Handles a transmit that ended without full success. Routing matches onCompleted, but a
	 * verify that ends here is reported to the user as a verification error.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);

		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection requestConnection = (RequestConnection) transmit;
			onRequestConnectionRecieved();
		} else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (getDeviceParameters() == null) {
				readParameters();
			} else {
				onStatusRead((StatusReader) transmit);
			}
		} else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			unfixScreenOrientation();
			onParametersRead((ParameterReader) transmit);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else if (transmit instanceof ParameterWriter) {
			unfixScreenOrientation();
			onParameterWrite((ParameterWriter) transmit);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else if (transmit instanceof ParameterVerifyer) {
			unfixScreenOrientation();
			onParameterVerify((ParameterVerifyer) transmit, false);

		    if ((getBluetoothConnection() != null && getBluetoothConnection().isOpened()) && !isPaused()) {
		    }
		} else {
			super.onCompleted(transmit);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError error) {
		// Any transmit error drops the stored parameters and disables editing. A failed parameter
		// read also blanks the limiter switch and the rev-limit field.
		super.onErrored(transmit, error);
		updateToDiscounetedStatus();

		if (transmit instanceof ParameterReader) {
			((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
			((EditText) findViewById(R.id.revLimitEditText)).setText("");
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int progress) {
		valueProgress(progress);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onFailedToOpenConnection() {
		Logger.v(LOG_TAG, "onFailedToOpenConnection");

		// Inputs are disabled and parameters dropped before the base class handles the failure.
		updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void disconnectDevice() {
		super.disconnectDevice();

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void executeDeviceCmd() {
		// With an open link, the queued command runs now and is then reset to 0, so a later
		// dispatch matches none of read, write or verify. With no open link, nothing happens and
		// the command stays queued.
		if (getBluetoothConnection() != null && getBluetoothConnection().isOpened()) {
			onRequestConnectionRecieved();

			cmdTargetBlutooth = 0;
		}
	}

	private void onRequestConnectionRecieved() {
		// The idle-adjust area's visibility is refreshed each time a command is dispatched.
		findViewById(R.id.idleAdjustArea).setVisibility(showReplacer() ? View.VISIBLE : View.GONE);

		// 5: read, 4: write, 9: verify
		if (cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
			readParameters();
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
			writeParameters();
		} else if (cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
			verifyParameters();
		}
	}

	private void onStatusRead(StatusReader reader) {
		Logger.v(LOG_TAG, "onStatusRead");

		// A status answer re-enables the inputs. The next poll is queued only while not paused and
		// while a timer exists, so a transfer that set the timer to null ends the chain.
		showAlertNotLoading(false);
		showConnectionStatus();

		if ((!isPaused()) && timer != null) {
			scheduleToReadDeviceStatus(false);
		}
	}

	private void onParametersRead(ParameterReader reader) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");

		// Speeds are shown in hundreds using integer division, and zero or negative values as an
		// empty field; for example, 12500 or 12550 both show "125".
		DeviceParameters parameters = reader.getParameters();
        ((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).setChecked(parameters.isLimiterCut());
        ((EditText) findViewById(R.id.revLimitEditText)).setText(
        		parameters.getRevLimit() > 0 ? String.valueOf(parameters.getRevLimit() / 100) : "");

        ((CheckBox) findViewById(R.id.pitInLimiterOnCheckBox)).setChecked(parameters.isPitInLimitter());
        ((EditText) findViewById(R.id.pitInLimitEditText)).setText(
        		parameters.getPitInLimit() > 0 ? String.valueOf(parameters.getPitInLimit() / 100) : "");
        ((EditText) findViewById(R.id.vvaSwitchEditText)).setText(
        		parameters.getVVASwitch() > 0 ? String.valueOf(parameters.getVVASwitch() / 100) : "");

        // The raw device value, already in rpm, is checked against the warning threshold.
        showCoutionECUError(parameters.getRevLimit());

		// out-of-range values from the device are reset to 0
		Integer idleAdjust = parameters.getIdleAdjust();
		// Slider progress is the value plus 100, so -100..100 maps to 0..200; for example, 150
		// from the device is reset to 0 and shows as progress 100.
		idleAdjust = idleAdjust > 100 ? 0 : idleAdjust;
		idleAdjust = idleAdjust < -100 ? 0 : idleAdjust;
		((SeekBar) findViewById(R.id.idle_adjust)).setProgress(idleAdjust + 100);

		if (showLoopback()) {
	        // Loopback code 1 selects control, 2 selects stop, and any other value selects normal;
	        // only control shows the closed-loop slider.
	        switch (parameters.getLoopbackSwitch()) {
	        case 1:
	        	((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(R.id.radio_control);
	            break;
	        case 2:
	        	((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(R.id.radio_stop);
	            break;
	        default:
	        	((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).check(R.id.radio_normal);
	            break;
	        }
	
	        if (((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).getCheckedRadioButtonId() == R.id.radio_control) {
	        	findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
	        } else {
	        	findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
	        }

	        // Uses the same out-of-range reset and +100 slider offset as idle adjust.
	        Integer closedLoop = parameters.getClosedLoopAdjust();
	        closedLoop = closedLoop > 100 ? 0 : closedLoop;
	        closedLoop = closedLoop < -100 ? 0 : closedLoop;
	        ((SeekBar) findViewById(R.id.closedloop)).setProgress(closedLoop + 100);
		}
	    
	    if (showCoolingFanTemp()) {
	        ((EditText) findViewById(R.id.coolingFanTempEditText)).setText(
	        		parameters.getCoolingFanTemp() > 0 ? String.valueOf(parameters.getCoolingFanTemp() / 10) : "");
	    }
        
    	// The parameters are stored only after the view is filled; showConnectionStatus then sees
    	// non-null parameters and can offer Save.
    	setDeviceParameters(parameters);

    	showAlertNotLoading(false);
    	showConnectionStatus();

    	unfixScreenOrientation();

    	// Status polling resumes after the read, delayed by TIMER_PERIOD.
    	if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
    	}
	}

	private void onParameterWrite(ParameterWriter writer) {
		hideProgress();
		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");

		showAlertNotLoading(false);
    	// A completed write is always followed by a verify of the same stored parameters.
    	verifyParameters();
	}

	private void onParameterVerify(ParameterVerifyer verifyer, boolean verify) {
		hideProgress();
		showAlertNotLoading(false);
    	showConnectionStatus();

		if (verify) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");

			// The notice is built from the values returned by the verify transmit, with one extra
			// line per feature shown; the cooling-fan temperature is divided by 10.
			DeviceParameters parameters = verifyer.getParameters();
	        String message;
			if (parameters.isLimiterCut()) {
		        message = getString(R.string.message_notice_write_limiter_on_completed, parameters.getRevLimit());
	        } else {
		        message = getString(R.string.message_notice_write_limiter_off_completed, parameters.getRevLimit());
	        }
			
			if (showPitInLimit()) {
				if (parameters.isPitInLimitter()) {
					message = message + "\n" + getString(R.string.message_notice_write_pitin_limiter_on_completed, parameters.getPitInLimit());
				} else {
					message = message + "\n" + getString(R.string.message_notice_write_pitin_limiter_off_completed, parameters.getPitInLimit());
				}
			}
			if (showVVA()) {
				message = message + "\n" + getString(R.string.message_notice_write_vva_switch_completed, parameters.getVVASwitch());
			}
			
			if (showCoolingFanTemp()) {
				message = message + "\n" + getString(R.string.message_notice_write_cooling_fan_temp_completed, parameters.getCoolingFanTemp() / 10);
			}
			
	        notice(message,
	        		new DialogInterface.OnDismissListener() {
	    			@Override
	    			public void onDismiss(DialogInterface dialog) {
	    				// The orientation fixed for the write is released only when the user
	    				// dismisses the notice.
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

		if (!isPaused()) {
			scheduleToReadDeviceStatus(false);
		}
	}

	private void readParameters() {
		// Polling stops for the duration of the read, and the reader gets a new empty
		// DeviceParameters, so no earlier reading is carried into it.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterReader parameterReader = new ParameterReader(socketTransmit, this, getConnectionSocketNo());
		parameterReader.setParameters(new DeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		parameterReader.start();
	}

	private void prepareWritingParameters() {
		// A validation failure unchecks the limiter On box, which checks Off through the pair
		// listener, and returns before any transfer starts.
		String error = validate();
		if (error != null) {
			((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
			alert(error);
			return;
		}

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// The write is not sent here: it is queued as the command, and it runs once the connection
		// started by startConnectingToDevice completes.
		cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
    	startConnectingToDevice();
	}

	/**
	 * Builds the write on the stored parameters from the last read, so it depends on a successful
	 * read. Each field that is empty or does not parse keeps its read value rather than being sent
	 * blank.
	 */
	private void writeParameters() {
		SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterWriter parameterWriter = new ParameterWriter(socketTransmit, this, getConnectionSocketNo());

		Integer revLimit = null;
		try {
			revLimit = Integer.valueOf(((EditText) findViewById(R.id.revLimitEditText)).getText().toString()) * 100;
		} catch (NumberFormatException e) {
		}
		// The limiter switch is always taken from the On box, even when the rev-limit field could
		// not be parsed.
		getDeviceParameters().setLimiterCut(((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).isChecked());
		if (revLimit != null) {
			getDeviceParameters().setRevLimit(revLimit);
		}
		
		if (showPitInLimit()) {
			Integer pitInLimit = null;
			try {
				pitInLimit = Integer.valueOf(((EditText) findViewById(R.id.pitInLimitEditText)).getText().toString()) * 100;
			} catch (NumberFormatException e) {
			}
			getDeviceParameters().setPitInLimitter(((CheckBox) findViewById(R.id.pitInLimiterOnCheckBox)).isChecked());
			if (pitInLimit != null) {
				getDeviceParameters().setPitInLimit(pitInLimit);
			}
		}
		
		if (showReplacer()) {
			Integer idleAdjust = null;
			try {
				// Slider progress maps back to -100..100; for example, a progress of 250 would
				// give 150 and be clamped to 100.
				idleAdjust = ((SeekBar) findViewById(R.id.idle_adjust)).getProgress() - 100;
				idleAdjust = idleAdjust > 100 ? 100 : idleAdjust;
				idleAdjust = idleAdjust < -100 ? -100 : idleAdjust;
			} catch (NumberFormatException e) {
			}
			if (idleAdjust != null) {
				getDeviceParameters().setIdleAdjust(idleAdjust);
			}
		}
		
		if (showVVA()) {
			Integer vvaSwitch = null;
			try {
				vvaSwitch = Integer.valueOf(((EditText) findViewById(R.id.vvaSwitchEditText)).getText().toString()) * 100;
			} catch (NumberFormatException e) {
			}
			if (vvaSwitch != null) {
				getDeviceParameters().setVVASwitch(vvaSwitch);
			}
		}
		
		if (showLoopback()) {
	        // The radio choice is written as code 1 for control, 2 for stop and 0 otherwise, the
	        // same mapping onParametersRead reads.
	        switch (((RadioGroup)findViewById(R.id.loopbackFunctionRadioGroup)).getCheckedRadioButtonId()) {
	        case R.id.radio_control:
	    		getDeviceParameters().setLoopbackSwitch(1);
	            break;
	        case R.id.radio_stop:
	    		getDeviceParameters().setLoopbackSwitch(2);
		        break;
	        default:
	    		getDeviceParameters().setLoopbackSwitch(0);
	            break;
	        }
	
			Integer closedLoop = null;
			try {
				closedLoop = ((SeekBar) findViewById(R.id.closedloop)).getProgress() - 100;
				closedLoop = closedLoop > 100 ? 100 : closedLoop;
				closedLoop = closedLoop < -100 ? -100 : closedLoop;
			} catch (NumberFormatException e) {
			}
			if (closedLoop != null) {
				getDeviceParameters().setClosedLoopAdjust(closedLoop);
			}
		}
		
		if (showCoolingFanTemp()) {
			Integer coolingFanTemp = null;
			try {
				coolingFanTemp = Integer.valueOf(((EditText) findViewById(R.id.coolingFanTempEditText)).getText().toString()) * 10;
			} catch (NumberFormatException e) {
			}
			if (coolingFanTemp != null) {
				getDeviceParameters().setCoolingFanTemp(coolingFanTemp);
			}
		}
		
		// These three values come from the base activity's getters, not from this screen's inputs.
		getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());

		showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		parameterWriter.setParameters(getDeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		// Orientation is held fixed while the write runs and is released by the completion
		// handlers.
		fixScreenOrientation();
		parameterWriter.start();
	}

	private void verifyParameters() {
		// Runs after a write: polling is stopped, and the verifier is given the stored parameters
		// that were just written.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		showHorizontalProgress(getString(R.string.message_progress_verify_from_device));

		SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
		ParameterVerifyer parameterVerifyer = new ParameterVerifyer(socketTransmit, this, getConnectionSocketNo());
		parameterVerifyer.setParameters(getDeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		parameterVerifyer.start();
	}

	/**
	 * Keeps the On/Off pair exclusive. Checking On while Off is checked unchecks Off; that fires
	 * Off's listener with false, and since On is checked, nothing more changes, so the chain stops
	 * after one step. Unchecking On while Off is unchecked checks Off.
	 */
	private void onChangeLimiterCut(CheckBox checkBox, boolean isChecked) {
		CheckBox limiterCutOnCheckBox = findViewById(R.id.limiterCutOnCheckBox);
		CheckBox limiterCutOffCheckBox = findViewById(R.id.limiterCutOffCheckBox);

		if (checkBox == limiterCutOnCheckBox) {
			if (limiterCutOffCheckBox.isChecked() == isChecked) {
				limiterCutOffCheckBox.setChecked(!isChecked);
			}
		} else {
			if (limiterCutOnCheckBox.isChecked() == isChecked) {
				limiterCutOnCheckBox.setChecked(!isChecked);
			}
		}
	}
	
	/**
	 * Applies the same either-or rule as onChangeLimiterCut to the pit-in pair.
	 */
	private void onChangePitInLimiter(CheckBox checkBox, boolean isChecked) {
		CheckBox pitInLimiterOnCheckBox = findViewById(R.id.pitInLimiterOnCheckBox);
		CheckBox pitInLimiterOffCheckBox = findViewById(R.id.pitInLimiterOffCheckBox);
		
		if (checkBox == pitInLimiterOnCheckBox) {
			if (pitInLimiterOffCheckBox.isChecked() == isChecked) {
				pitInLimiterOffCheckBox.setChecked(!isChecked);
			}
		} else {
			if (pitInLimiterOnCheckBox.isChecked() == isChecked) {
				pitInLimiterOnCheckBox.setChecked(!isChecked);
			}
		}
	}
	
	private void onChangeLoopbackFunction(RadioGroup group, int checkedId) {
		if (checkedId == R.id.radio_control) {
			findViewById(R.id.closedloopArea).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.closedloopArea).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the first problem found as a user message, or null when every shown field passes. An
	 * empty rev or pit-in field is an error only when that limiter is on; when it is off the field
	 * may be blank, but a filled-in value must still be in range. Shown VVA and cooling-fan fields
	 * must always hold an in-range number.
	 */
	private String validate() {
		boolean isLimiterCut = ((CheckBox) findViewById(R.id.limiterCutOnCheckBox)).isChecked();
		String message = null;

		Integer revLimit = null;
		try {
			revLimit = Integer.valueOf(((EditText) findViewById(R.id.revLimitEditText)).getText().toString()) * 100;
		} catch (NumberFormatException e) {
		}

		int maxRevLimit = getMaxRevLimit();
		int minRevLimit = getMinRevLimit();
		if (isLimiterCut) {
			if (revLimit == null || !DeviceParameters.isValidRevLimit(revLimit, maxRevLimit, minRevLimit)) {
				return getString(R.string.message_alert_outof_rev_limit, minRevLimit, maxRevLimit);
			}
		} else {
			if (revLimit != null && !DeviceParameters.isValidRevLimit(revLimit, maxRevLimit, minRevLimit)) {
				return getString(R.string.message_alert_outof_rev_limit_when_off, minRevLimit, maxRevLimit);
			}
		}
		
		if (showPitInLimit()) {
			boolean isPitInLimit = ((CheckBox) findViewById(R.id.pitInLimiterOnCheckBox)).isChecked();
			
			Integer pitInLimit = null;
			try {
				pitInLimit = Integer.valueOf(((EditText) findViewById(R.id.pitInLimitEditText)).getText().toString()) * 100;
			} catch (NumberFormatException e) {
			}
			
			if (isPitInLimit) {
				if (pitInLimit == null || !DeviceParameters.isValidPitInLimit(pitInLimit, getMaxPitInLimit(), getMinPitInLimit())) {
					return getString(R.string.message_alert_outof_pit_in_limit, getMinPitInLimit(), getMaxPitInLimit());
				}
			} else {
				if (pitInLimit != null && !DeviceParameters.isValidPitInLimit(pitInLimit, getMaxPitInLimit(), getMinPitInLimit())) {
					return getString(R.string.message_alert_outof_pit_in_limit_when_off, getMinPitInLimit(), getMaxPitInLimit());
				}
			}
		}
		
		if (showVVA()) {
			Integer vvaSwitch = null;
			try {
				vvaSwitch = Integer.valueOf(((EditText) findViewById(R.id.vvaSwitchEditText)).getText().toString()) * 100;
			} catch (NumberFormatException e) {
			}
			if (vvaSwitch == null || vvaSwitch > getMaxVVA() || vvaSwitch < getMinVVA()) {
				return getString(R.string.message_alert_outof_vva_switch, getMinVVA(), getMaxVVA());
			}
		}
		
		if (showCoolingFanTemp()) {
			Integer coolingFanTemp = null;
			try {
				coolingFanTemp = Integer.valueOf(((EditText) findViewById(R.id.coolingFanTempEditText)).getText().toString()) * 10;
			} catch (NumberFormatException e) {
			}
			if (coolingFanTemp == null || coolingFanTemp > getMaxCoolingFanTemp() || coolingFanTemp < getMinCoolingFanTemp()) {
				// The bounds are stored in tenths and are shown divided by 10 to match the field's
				// units.
				return getString(R.string.message_alert_outof_cooling_fan_temp, getMinCoolingFanTemp() / 10, getMaxCoolingFanTemp() / 10);
			}
		}

		return message;
	}

	/**
	 * Each call schedules a single run, not a repeating one: the next status read is queued again
	 * from onStatusRead, which gives one read every TIMER_PERIOD ms while the screen is active. A
	 * previous timer is cancelled and replaced.
	 */
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");

		// Timer(false) runs its task on a non-daemon background thread, so readStatusFromDevice is
		// called off the main thread.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
				@Override
				public void run() {
					readStatusFromDevice();
				}
			}, immediate ? 0 : TIMER_PERIOD);
	}

	/**
	 * true shows the not-loaded alert and disables every input, hidden ones included; false hides
	 * the alert and enables them all.
	 */
	private void showAlertNotLoading(boolean notLoading) {
		findViewById(R.id.limiterSettingAlertView).setVisibility(notLoading ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.limiterCutOnCheckBox).setEnabled(!notLoading);
		findViewById(R.id.limiterCutOffCheckBox).setEnabled(!notLoading);
		findViewById(R.id.revLimitEditText).setEnabled(!notLoading);

		findViewById(R.id.pitInLimiterOnCheckBox).setEnabled(!notLoading);
		findViewById(R.id.pitInLimiterOffCheckBox).setEnabled(!notLoading);
		findViewById(R.id.pitInLimitEditText).setEnabled(!notLoading);

		findViewById(R.id.imageViewDown).setEnabled(!notLoading);
		findViewById(R.id.idle_adjust).setEnabled(!notLoading);
		findViewById(R.id.imageViewUp).setEnabled(!notLoading);

		findViewById(R.id.radio_stop).setEnabled(!notLoading);
		findViewById(R.id.radio_normal).setEnabled(!notLoading);
		findViewById(R.id.radio_control).setEnabled(!notLoading);
		findViewById(R.id.closedloop).setEnabled(!notLoading);
		
		findViewById(R.id.vvaSwitchEditText).setEnabled(!notLoading);
		findViewById(R.id.coolingFanTempEditText).setEnabled(!notLoading);
	}

	/**
	 * Shows the caution text once the rev limit reaches the threshold: with a threshold of 13000,
	 * 13000 shows it and 12900 hides it. A threshold of 0 or less keeps it hidden.
	 */
	private void showCoutionECUError(int rpmValue) {
		if (getRPMWarning() > 0) {
			findViewById(R.id.limiterValueAlertView).setVisibility(
					rpmValue >= getRPMWarning() ? View.VISIBLE : View.INVISIBLE);
		} else {
			findViewById(R.id.limiterValueAlertView).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Confirming the alert reconnects, which queues a fresh parameter read.
	 */
	protected void alertAndReload(final String message) {
		new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.title_alert)
			.setMessage(message)
			.setPositiveButton(getResources().getString(R.string.action_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					connectDevice();
				}
			}).show();
	}

	/**
	 * Puts the screen into its unloaded state: inputs are disabled, parameters dropped and the
	 * status redrawn, which hides Save because no parameters remain.
	 */
	private void updateToDiscounetedStatus() {
		showAlertNotLoading(true);
		setDeviceParameters(null);
		showConnectionStatus();
	}
}
