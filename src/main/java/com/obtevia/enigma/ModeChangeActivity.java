/*
 * Shows whether the connected device is in pro or easy spark mode and lets the user switch it to
 * pro mode over the Bluetooth connection managed by AbstractActivity. On resume it either starts a
 * new connection or, if one is already open, starts a ModeReader at once. Every transmit reports
 * back through onCompleted, onInCompleted, onErrored and onStatus, which branch on the transmit
 * type. A successful mode read fills modeAttribute, updates the screen and arms a one-shot timer
 * that reads device status five seconds later; each status read arms it again while the timer
 * field is still set and the activity is not paused. Pressing the button cancels the timer and
 * runs a ModeWriter, and the device is disconnected afterwards.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.ModeReader;
import com.obtevia.enigma.device.ModeWriter;
import com.obtevia.enigma.device.RequestConnection;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.device.entity.ModeAttribute;

import java.util.Timer;
import java.util.TimerTask;

public class ModeChangeActivity extends AbstractActivity {

    private static final String LOG_TAG = "ModeChangeActivity";
    /**
     * Delay in milliseconds used when scheduleToReadDeviceStatus gets false. The timer fires only
     * once, so polling repeats only because onStatusRead schedules the next read.
     */
    private static final int TIMER_PERIOD = 5000;

    /**
     * Pending status-read timer, or null when no poll is armed. onPause, readMode and
     * prepareWritingMode cancel it and set it to null, and onStatusRead only reschedules while it
     * is non-null, so setting it to null ends the polling chain.
     */
    Timer timer;
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Last mode reported by a ModeReader or ModeWriter. It is null while disconnected and before
     * the first read, and showModeChange may only run once it is set.
     */
    private ModeAttribute modeAttribute;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        modeAttribute = null;
        setContentView(R.layout.mode_change);

        ActionBar ab = getSupportActionBar();
        ab.setTitle(R.string.title_mode_change);

        // The not-loading alert stays hidden until onResume marks the screen as disconnected.
        showAlertNotLoading(false);

        TextView nextDesc = findViewById(R.id.descriptionModeChange);
        nextDesc.setText(R.string.help_changeto_promode);

        Button mBtChangeToProMode = findViewById(R.id.saveChangeModeButton);
        // A tap goes through prepareWritingMode, which does nothing unless a connection is open.
        mBtChangeToProMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareWritingMode();
            }
        });
    }

    @Override
    public void onResume() {

        super.onResume();

        setBarTitle(getString(R.string.title_mode_change));
        // Resets the screen to the unknown-mode state before any read; onModeRead shows the button
        // and description again once the device answers.
        TextView nowSparkMode = findViewById(R.id.nowSparkMode);
        nowSparkMode.setText(R.string.sparkmode_none);

        View button = findViewById(R.id.saveChangeModeButton);

        button.setVisibility(View.INVISIBLE);
        findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);

        // Shows the alert and clears modeAttribute until a read succeeds.
        updateToDiscounetedStatus();

        Logger.v(LOG_TAG, "connect to device");

        // Without an open connection a new connection is started; otherwise the mode is read right
        // away through executeDeviceCmd.
        if (getBluetoothConnection() == null ||
                !getBluetoothConnection().isOpened()) {
            connectDevice();
        } else {

            // already connected.
            cmdTargetBlutooth = 5;
            // With cmdTargetBlutooth set to 5, this starts readMode immediately, and
            // executeDeviceCmd then resets the value to 0.
            executeDeviceCmd();
        }
    }

    @Override
    public void onPause() {
        // Marks the activity as paused before cancelling the timer, so completion handlers that
        // check isPaused no longer schedule status reads.
        setPaused(true);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        super.onPause();
    }
    @Override
    protected void addSettingMenuItem(SubMenu settingsSubMenu) {
        super.addSettingMenuItem(settingsSubMenu);

        // Every settings item is pinned to the action bar. The mode-setting entry is disabled on
        // this screen, while the TPS, limiter and pump entries stay enabled.
        for (int i = 0; i < settingsSubMenu.size(); i++) {
            MenuItem menuItem = settingsSubMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            switch (menuItem.getItemId()) {
                case R.id.action_tps_setting:
                    menuItem.setTitle(R.string.action_tps_setting);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_limiter_setting:
                    menuItem.setTitle(R.string.action_limiter_setting);
                    menuItem.setEnabled(true);
                    break;
                case R.id.action_mode_setting:
                    menuItem.setTitle(R.string.action_mode_setting);
                    menuItem.setEnabled(false);
                    break;
                case R.id.action_pump:
                    menuItem.setTitle(R.string.action_pump);
                    menuItem.setEnabled(true);
                    break;
            }
        }
    }

    @Override
    protected void showDeviceList() {
        // Drops the current connection and the selected device, so startConnectingToDevice begins
        // with no device selected.
        if (getBluetoothConnection() != null)
            getBluetoothConnection().disconnect();
        setCurrentDevice(null);
        startConnectingToDevice();
    }

    @Override
    protected void connectDevice() {
        // Closes any existing connection before starting a new one.
        disconnectDevice();
        startConnectingToDevice();
    }

    @Override
    protected void addOptionMenuItem(SubMenu optionsSubMenu) {
        super.addOptionMenuItem(optionsSubMenu);

        // Adds the connect and disconnect entries at orders 13 and 14 with placeholder titles. The
        // loop below replaces those titles with string resources and pins every item to the action
        // bar.
        optionsSubMenu.add(Menu.FIRST, R.id.action_connect_device, 13, "device_list");
        optionsSubMenu.add(Menu.FIRST, R.id.action_disconnect_device, 14, "disconnect_device");

        for (int i = 0; i < optionsSubMenu.size(); i++) {
            MenuItem menuItem = optionsSubMenu.getItem(i);
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            switch (menuItem.getItemId()) {
                case R.id.action_connect_device:
                    menuItem.setTitle(R.string.action_connect_device);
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
    protected void showConnectionStatus() {
        super.showConnectionStatus();

        // When disconnected, any mode shown from an earlier read is hidden and the label goes back
        // to none.
        if (getBluetoothConnection() == null ||
                !getBluetoothConnection().isOpened()) {
            findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);
            findViewById(R.id.saveChangeModeButton).setVisibility(View.INVISIBLE);
            TextView nowSparkMode = findViewById(R.id.nowSparkMode);
            nowSparkMode.setText(R.string.sparkmode_none);
        }

        // The alert is visible exactly when no connection is open, so the status and mode read
        // handlers that call this hide it again.
        showAlertNotLoading(getBluetoothConnection() == null ||
                !getBluetoothConnection().isOpened());
    }

    @Override
    public void onIgnoreMode(AbstractDeviceTransmit serialTransmit) {

        // A transmit that reports ignore mode is handled the same way as a completed one.
        onCompleted(serialTransmit);
    }

    @Override
    public void onCompleted(AbstractDeviceTransmit serialTransmit) {

        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(serialTransmit);

        // *** The order of comparison is requested connection, status, mode, and others.
        if (serialTransmit instanceof RequestConnection) {

            Logger.v(LOG_TAG, "onComplete 1 !!");

            RequestConnection connectionRequest = (RequestConnection) serialTransmit;
            // A connection-request answer means the link is ready, so the mode is read next.
            onRequestConnectionRecieved();

        } else if ( serialTransmit instanceof StatusReader ) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            // Status replies come from the timer-driven polling that starts after a mode read.
            onStatusRead((StatusReader) serialTransmit);

        } else if ( serialTransmit instanceof ModeReader ) {

            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();

            onModeRead((ModeReader) serialTransmit);
            if (getBluetoothConnection() != null &&
                    getBluetoothConnection().isOpened() &&
                    !isPaused()) {
            }

        } else if (serialTransmit instanceof ModeWriter) {
            unfixScreenOrientation();
            onModeWrite((ModeWriter) serialTransmit);
            if (getBluetoothConnection() != null &&
                    getBluetoothConnection().isOpened() &&
                    !isPaused()) {
            }

        } else {
            super.onCompleted(serialTransmit);
        }
    }

    /**
     * An incomplete transmit is dispatched by type in the same way as in onCompleted.
     */
    @Override
    public void onInCompleted(AbstractDeviceTransmit serialTransmit) {

        Logger.v(LOG_TAG, "onComplete!!");
        super.onCompleted(serialTransmit);

        // *** The order of comparison is requested connection, status, mode, and others.
        if (serialTransmit instanceof RequestConnection) {

            Logger.v(LOG_TAG, "onComplete 1 !!");

            RequestConnection connectionRequest = (RequestConnection) serialTransmit;
            onRequestConnectionRecieved();

        } else if ( serialTransmit instanceof StatusReader ) {
            Logger.v(LOG_TAG, "onComplete StatusReader !!");
            onStatusRead((StatusReader) serialTransmit);

        } else if ( serialTransmit instanceof ModeReader ) {

            Logger.v(LOG_TAG, "onComplete 2 !!");
            unfixScreenOrientation();

            onModeRead((ModeReader) serialTransmit);
            if (getBluetoothConnection() != null &&
                    getBluetoothConnection().isOpened() &&
                    !isPaused()) {
            }

        } else if (serialTransmit instanceof ModeWriter) {
            unfixScreenOrientation();
            onModeWrite((ModeWriter) serialTransmit);
            if (getBluetoothConnection() != null &&
                    getBluetoothConnection().isOpened() &&
                    !isPaused()) {
            }

        } else {
            super.onCompleted(serialTransmit);
        }
    }

    @Override
    public void onErrored(AbstractDeviceTransmit serialTransmit,
                          DeviceTransmitError error) {
        super.onErrored(serialTransmit, error);

        // 関数では、エラー可したときの処理を記述する
        updateToDiscounetedStatus();

        // Only a failed mode read also resets the mode label and hides the button and description;
        // updateToDiscounetedStatus has already cleared modeAttribute for every error type.
        if (serialTransmit instanceof ModeReader) {

            TextView nowSparkMode = findViewById(R.id.nowSparkMode);
            nowSparkMode.setText(R.string.sparkmode_none);

            View button = findViewById(R.id.saveChangeModeButton);
            button.setVisibility(View.INVISIBLE);

            findViewById(R.id.descriptionModeChange).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onStatus(AbstractDeviceTransmit serialTransmit, int progress) {
        // Passes the progress of a running transmit to the progress display opened by readMode or
        // writeMode.
        valueProgress(progress);
    }

    @Override
    public void onFailedToOpenConnection() {
        Logger.v(LOG_TAG, "onFailedToOpenConnection");

        // The screen is marked as disconnected before the base class handles the failure.
        updateToDiscounetedStatus();

        super.onFailedToOpenConnection();
    }

    // -------------------------------------------------------------------
    // Private methods
    // -------------------------------------------------------------------
    @Override
    protected void executeDeviceCmd() {
        // Acts only when a connection is open; otherwise cmdTargetBlutooth keeps its value.
        if (getBluetoothConnection() != null &&
                getBluetoothConnection().isOpened()) {
            // already connected.
            onRequestConnectionRecieved();
            // Cleared after the mode read has been started.
            cmdTargetBlutooth = 0;
        }
    }

    /**
     * Reached both from a RequestConnection reply and from an already open connection, so either
     * path ends in a single mode read.
     */
    private void onRequestConnectionRecieved() {
        readMode();
    }

    private void onStatusRead(StatusReader reader) {
        hideProgress();
        Logger.v(LOG_TAG, "onStatusRead");

        showAlertNotLoading(false);
        showConnectionStatus();

        // Because of the timer check, a status read that finishes after onPause, readMode or
        // prepareWritingMode cleared the timer does not restart polling.
        if (!isPaused() && timer != null) {
            scheduleToReadDeviceStatus(false);
        }
    }

    private void onModeRead(ModeReader reader) {

        hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
        // Replaces any earlier mode; showModeChange below needs it to be non-null.
        modeAttribute = reader.getModeAttribute();

        View btnView = findViewById(R.id.saveChangeModeButton);

        View descView = findViewById(R.id.descriptionModeChange);
        // The description and button appear only when the device reports that it is not in pro
        // mode.
        descView.setVisibility(showModeChange() ? View.VISIBLE : View.INVISIBLE);

        btnView.setVisibility(showModeChange() ? View.VISIBLE : View.INVISIBLE);

        TextView nowSparkModeTextVew = findViewById(R.id.nowSparkMode);
        // The label shows the current mode: pro when isNowProMode is true, easy otherwise.
        nowSparkModeTextVew.setText(modeAttribute.isNowProMode() ? R.string.sparkmode_pro : R.string.sparkmode_easy);

        showAlertNotLoading(false);
        showConnectionStatus();

        unfixScreenOrientation();

        // A paused activity gets no poll; otherwise the first status read runs TIMER_PERIOD, 5000
        // ms, later.
        if (!isPaused()) {
            scheduleToReadDeviceStatus(false);
        }
    }

    private void onModeWrite(ModeWriter writer) {

        hideProgress();
        Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");

        showAlertNotLoading(false);
        // The attribute returned by the writer replaces the one that was read, so visibility and
        // label show the mode after the write.
        modeAttribute = writer.getModeAttribute();

        View descView = findViewById(R.id.descriptionModeChange);
        descView.setVisibility(showModeChange() ? View.VISIBLE : View.INVISIBLE);

        View btnView = findViewById(R.id.saveChangeModeButton);
        btnView.setVisibility(showModeChange() ? View.VISIBLE : View.INVISIBLE);

        TextView sparkModeTextView = findViewById(R.id.nowSparkMode);
        sparkModeTextView.setText(modeAttribute.isNowProMode() ? R.string.sparkmode_pro : R.string.sparkmode_easy);

        // The completion message is chosen from isEepromProMode rather than isNowProMode, and the
        // dialog releases the screen orientation again when it is dismissed.
        notice(getString(modeAttribute.isEepromProMode() ?
                        R.string.message_notice_write_promode_completed : R.string.message_notice_write_easymode_completed),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        unfixScreenOrientation();
                    }
                });

        // The connection is closed after the write, so a new mode read needs onResume or the
        // connect menu item.
        disconnectDevice();
    }

    //
    // Reading to device
    //
    private void readMode() {

        // Cancels any pending status poll before the mode read; onModeRead arms a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        showHorizontalProgress(getString(R.string.message_progress_read_from_device));

        // Each read wraps the current Bluetooth connection in a new SocketStringTransmit, and the
        // reader reports back to this activity as its listener.
        SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
        ModeReader modeReader = new ModeReader(socketTransmit, this, getConnectionSocketNo());
        Logger.v(LOG_TAG, "onComplete - modeReader start");
        modeReader.start();
    }

    //
    // Writing to device
    //
    private void prepareWritingMode() {

        // Status polling stops first, even when the write is then skipped for lack of a
        // connection; polling resumes only after a later mode read.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (getBluetoothConnection() == null ||
                !getBluetoothConnection().isOpened()) {
            return;
        }

        writeMode();
    }

    private void writeMode() {

        showHorizontalProgress(getString(R.string.message_progress_write_to_device));
        SocketStringTransmit socketTransmit = new SocketStringTransmit(getBluetoothConnection());
        ModeWriter modeWriter = new ModeWriter(socketTransmit, this, getConnectionSocketNo());
        // Requests change mode 1, the only value this screen sends.
        modeWriter.setChangeMode(1);
        Logger.v(LOG_TAG, "onComplete - ParameterWriter start");

        // Orientation is fixed before the write starts and is released when the ModeWriter
        // completes.
        fixScreenOrientation();
        modeWriter.start();
    }

    private void scheduleToReadDeviceStatus(boolean isImmidiate) {
        Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
        // Each call makes a new one-shot timer and replaces the field, cancelling the old one.
        if (timer != null) timer.cancel();
        // A non-daemon java.util.Timer runs readStatusFromDevice on its own background thread.
        // With false it fires after 5000 ms, with true at once.
        timer = new Timer(false);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                readStatusFromDevice();
            }
        }, isImmidiate ? 0 : TIMER_PERIOD);
    }

    private void showAlertNotLoading(boolean show) {

        View view = findViewById(R.id.changeModeAlertView);
        view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows an info dialog with the given message; OK reconnects through connectDevice, which
     * closes the old connection first.
     */
    protected void alertAndReload(String errMessage) {
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(R.string.title_alert)
                .setMessage(errMessage)
                .setPositiveButton(getResources().getString(R.string.action_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                connectDevice();
                            }
                        });
        mAlertDialogBuilder.show();
    }

    /**
     * Marks the screen as disconnected: it shows the alert, forgets the mode, then lets
     * showConnectionStatus hide the mode controls if no connection is open.
     */
    private void updateToDiscounetedStatus() {
        showAlertNotLoading(true);
        modeAttribute = null;
        showConnectionStatus();
    }

    private boolean showModeChange() {
        // Dereferences modeAttribute, so callers must set it first; both callers assign it just
        // before calling.
        return !modeAttribute.isNowProMode();
    }
}
