/*
 * Lets the user pick one of four maps for a device and write that choice to the device over a
 * Bluetooth connection. On resume it either reads the parameters at once over an open connection
 * or starts connecting, with the command to run next kept in cmdTargetBlutooth. Each transmission
 * reports back through onCompleted or onInCompleted, which dispatch on the transmission's type. A
 * read checks the device's current map in the list and stores the parameters. OK reconnects with a
 * write pending, a finished write starts a verify, and verify shows a notice. After a read or
 * verify, a one-shot timer schedules a status read every five seconds while the screen is not
 * paused.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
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

public class MapListActivity extends AbstractActivity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
	/*
	 * Constants
	 */

	private static final String	LOG_TAG			= "MapListActivity";
	/**
	 * Delay in milliseconds, as Timer.schedule reads it, between a status or parameter completion
	 * and the next status read; 5000 gives five seconds.
	 */
	private static final int	TIMER_PERIOD	= 5000;

	/*
	 * Members
	 */
	Handler mHandler = new Handler( Looper.getMainLooper() );

	/**
	 * Carries a header row at position 0, so adapter index i appears at list position i + 1.
	 */
	private ListView	listView;

	/** OKButton: action of OK button */
	private Button		okButton;

	ArrayAdapter<String>	adapter;
	/**
	 * Set by onItemLongClick to an adapter index, that is a list position minus one; stays null
	 * until such a long press.
	 */
	private Integer			selectedIndex	= null;

	/**
	 * Non-null only while a status read is pending; onPause and the read, write and verify paths
	 * cancel it and set it to null.
	 */
	Timer	timer;

	/*
	 * Overrides
	 */

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// The choice_list layout must supply the choice_list_view and ok_choice ids looked up
		// next.
		setContentView(R.layout.choice_list);

		listView = findViewById(R.id.choice_list_view);

		okButton = findViewById(R.id.ok_choice);
		// OK does not write at once: prepareWritingParameters queues the write command and
		// connects first.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				prepareWritingParameters();
			}
		});

		((BaseApplication) getApplication()).getMakers();

		// Each row shows a check mark, and single choice mode below allows at most one checked
		// row.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_checked, maps());

		// The header goes in before setAdapter, which older platform versions require, and takes
		// position 0.
		listView.addHeaderView(makeHeaderView());

		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		registerForContextMenu(listView);
	}

	@Override
	public void onResume(){
		super.onResume();

		if (((BaseApplication) getApplication()).isMultiModel()) {
			setBarTitle(getString(R.string.title_map_setting));
		}

		// Clears the stored parameters and disables OK until a read succeeds; with parameters
		// null, the next StatusReader completion triggers a full parameter read.
		this.updateToDiscounetedStatus();

		Logger.v(LOG_TAG, "connect to device");

		// An already open connection is reused and the read runs without reconnecting.
		if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			// read parameters over the open connection
			cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
			this.executeDeviceCmd();
		}
		else {
			this.connectDevice();
		}
	}

	@Override
	public void onPause(){
		// Marks the screen paused so completion handlers stop re-arming the timer, then drops any
		// pending status read.
		this.setPaused(true);
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		super.onPause();
	}

	@Override
	protected void addSettingMenuItem(SubMenu menu)
	{
		super.addSettingMenuItem(menu);
		// Takes the items the base class added, disables the map item and keeps the four other
		// setting items enabled.
		int count = menu.size();
		for (int i = 0; i < count; i++) {
			MenuItem item =
					menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			switch (item.getItemId()) {
				case R.id.action_map:
					item.setTitle(R.string.action_map);
					item.setEnabled(false);
					break;
				case R.id.action_mode_setting:
					item.setTitle(R.string.action_mode_setting);
					item.setEnabled(true);
					break;
				case R.id.action_tps_setting:
					item.setTitle(R.string.action_tps_setting);
					item.setEnabled(true);
					break;
				case R.id.action_limiter_setting:
					item.setTitle(R.string.action_limiter_setting);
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
	protected void showDeviceList()
	{
		//接続をクローズする。
		if (this.getBluetoothConnection() != null) {
			this.getBluetoothConnection().disconnect();
		}
		// Drops the device, then connects with a read pending, so a new connection is followed by
		// a fresh parameter read.
		this.setCurrentDevice(null);
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		this.startConnectingToDevice();
	}

	@Override
	protected void connectDevice()
	{
		//接続をクローズする。
		this.disconnectDevice();
		// Same read-after-connect order as showDeviceList, but closes through disconnectDevice.
		cmdTargetBlutooth = CMD_BLUETOOTH_READ_PARAMETERS;
		this.startConnectingToDevice();
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu)
	{
		super.addOptionMenuItem(menu);
		// Placeholder titles for orders 13 and 14 are replaced with string resources in the loop
		// below.
		menu.add(1,
				R.id.action_connect_device, 13, "device_list");
		menu.add(1,
				R.id.action_disconnect_device, 14, "disconnect_device");
		int count = menu.size();
		for (int i = 0; i < count; i++) {
			MenuItem item =
					menu.getItem(i);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int itemIdResource = item.getItemId();
			switch (itemIdResource) {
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
	protected void showConnectionStatus(){
		super.showConnectionStatus();

		// OK is usable only while the connection is open.
		if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			this.okButton.setEnabled(true);
		}
		else {
			this.okButton.setEnabled(false);
		}
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit)
	{
		Logger.v(LOG_TAG, "onComplete!!");
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection rcTransmit = (RequestConnection) transmit;
			this.onRequestConnectionRecieved();
		}
		else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			// A status reply before any parameters are held, as after resume or an error, starts a
			// parameter read instead of a status update.
			if (this.getDeviceParameters() == null) {
				this.readParameters();
			}
			else {
				this.onStatusRead((StatusReader) transmit);
			}
		}
		else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			this.unfixScreenOrientation();
			this.onParametersRead((ParameterReader) transmit);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else if (transmit instanceof ParameterWriter) {
			this.unfixScreenOrientation();
			this.onParameterWrite((ParameterWriter) transmit);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else if (transmit instanceof ParameterVerifyer) {
			this.unfixScreenOrientation();
			// true tells onParameterVerify the verify succeeded, so it shows the success notice.
			this.onParameterVerify((ParameterVerifyer) transmit, true);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else {
			super.onCompleted(transmit);
		}
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit)
	{
		Logger.v(LOG_TAG, "onComplete!!");
		// Same dispatch as onCompleted; the only difference is that verify passes false, which
		// shows the verify error dialog.
		super.onCompleted(transmit);
		if (transmit instanceof RequestConnection) {
			Logger.v(LOG_TAG, "onComplete 1 !!");
			RequestConnection rcTransmit = (RequestConnection) transmit;
			this.onRequestConnectionRecieved();
		}
		else if (transmit instanceof StatusReader) {
			Logger.v(LOG_TAG, "onComplete StatusReader !!");
			if (this.getDeviceParameters() == null) {
				this.readParameters();
			}
			else {
				this.onStatusRead((StatusReader) transmit);
			}
		}
		else if (transmit instanceof ParameterReader) {
			Logger.v(LOG_TAG, "onComplete 2 !!");
			this.unfixScreenOrientation();
			this.onParametersRead((ParameterReader) transmit);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else if (transmit instanceof ParameterWriter) {
			this.unfixScreenOrientation();
			this.onParameterWrite((ParameterWriter) transmit);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else if (transmit instanceof ParameterVerifyer) {
			this.unfixScreenOrientation();
			this.onParameterVerify((ParameterVerifyer) transmit, false);

			if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
				this.isPaused();
			}
		}
		else {
			super.onCompleted(transmit);
		}
	}

	@Override
	public void onErrored(AbstractDeviceTransmit transmit, DeviceTransmitError reason){
		super.onErrored(transmit, reason);
		// After any error the parameters are cleared and OK disabled, which forces a full read
		// before the next write.
		this.updateToDiscounetedStatus();
		if (transmit instanceof ParameterReader) {
			((CheckBox)findViewById(R.id.limiterCutOnCheckBox)).setChecked(false);
			((EditText)findViewById(R.id.revLimitEditText)).setText("");
		}
	}
	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int status){
		// onStatusRead() が実行され showConnectionStatus() でステータスが表示される。
	}

	@Override
	public void onFailedToOpenConnection(){
		Logger.v(LOG_TAG, "onFailedToOpenConnection");
		this.updateToDiscounetedStatus();
		super.onFailedToOpenConnection();
	}

	@Override
	protected void executeDeviceCmd()
	{
		// Runs the pending command over the open connection, then clears it so a later call does
		// not repeat it.
		if (this.getBluetoothConnection() != null && this.getBluetoothConnection().isOpened()) {
			this.onRequestConnectionRecieved();
			this.cmdTargetBlutooth = 0;
		}
	}

	/*
	 * Action
	 */

	// 5: read, 4: write, 9: verify
	private void onRequestConnectionRecieved(){
		// Exactly one of read, write or verify runs, chosen by the pending command; any other
		// value runs nothing.
		if (this.cmdTargetBlutooth == CMD_BLUETOOTH_READ_PARAMETERS) {
			this.readParameters();
		}
		else if (this.cmdTargetBlutooth == CMD_BLUETOOTH_WRITE_PARAMETERS) {
			this.writeParameters();
		}
		else if (this.cmdTargetBlutooth == CMD_BLUETOOTH_VERIFY_PARAMETERS) {
			this.verifyParameters();
		}
	}

	private void onStatusRead(StatusReader reader){
		Logger.v(LOG_TAG, "onStatusRead");
		this.showConnectionStatus();
		// Re-arms only if a timer exists; read, write preparation and verify clear it, stopping
		// this chain until onParametersRead or onParameterVerify starts it again.
		if (!this.isPaused() && this.timer != null) {
			this.scheduleToReadDeviceStatus(false);
		}
	}

	private void onParametersRead(ParameterReader reader){
		this.hideProgress();

		Logger.v(LOG_TAG, "onComplete - onCompleted reading to device.");
		// The device's map number indexes the maps() rows; map 2, for example, checks list
		// position 3, the value_map_2 row.
		DeviceParameters parameters =
				reader.getParameters();

		// header row shifts list positions by one
		this.listView.setItemChecked(
				parameters.getMap() + 1, true);

		// Stored parameters are the base that writeParameters edits and verifyParameters compares
		// against.
		this.setDeviceParameters(parameters);

		this.showConnectionStatus();
		this.okButton.setEnabled(true);

		this.unfixScreenOrientation();
		if (!this.isPaused()) {
			this.scheduleToReadDeviceStatus(false);
		}
	}

	private void onParameterWrite(ParameterWriter writer){
		this.hideProgress();

		Logger.v(LOG_TAG, "onComplete - onCompleted writing to device.");
		// OK stays disabled through the verify that follows and is enabled again in
		// onParameterVerify.
		this.okButton.setEnabled(false);

		// The values just written are read back and checked before the user sees a result.
		this.verifyParameters();
	}

	private void onParameterVerify(ParameterVerifyer verifyer, boolean isCompleted){
		this.hideProgress();

		this.showConnectionStatus();

		if (isCompleted) {
			Logger.v(LOG_TAG, "onComplete - onCompleted Verifying to device.");
			verifyer.getParameters();
			this.notice(getString(R.string.message_notice_write_map));
		}
		else {
			Logger.v(LOG_TAG, "onInCompleted verifying from device.");
			this.notice(getString(R.string.message_error_verify), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog){
					unfixScreenOrientation();
				}
			});
		}
		// Polling resumes after either outcome unless paused.
		if (!this.isPaused()) {
			this.scheduleToReadDeviceStatus(false);
		}
		this.okButton.setEnabled(true);
	}

	private void readParameters(){
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		this.showHorizontalProgress(getString(R.string.message_progress_read_from_device));

		SocketStringTransmit socketTransmit = new
				SocketStringTransmit(this.getBluetoothConnection());
		ParameterReader reader =
				new ParameterReader(socketTransmit, this, this.getConnectionSocketNo());
		// The reader is given a fresh DeviceParameters to fill, and onParametersRead takes it back
		// through getParameters.
		reader.setParameters(new DeviceParameters());

		Logger.v(LOG_TAG, "onComplete - ParameterReader start");
		reader.start();
	}

	private void prepareWritingParameters(){
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		// writeParameters runs from onRequestConnectionRecieved once the connection is ready.
		cmdTargetBlutooth = CMD_BLUETOOTH_WRITE_PARAMETERS;
		this.startConnectingToDevice();
	}

	private void writeParameters(){
		SocketStringTransmit socketTransmit = new
				SocketStringTransmit(this.getBluetoothConnection());
		ParameterWriter writer =
				new ParameterWriter(socketTransmit, this, this.getConnectionSocketNo());
		// Needs parameters from an earlier read; only the map and three switch and limit fields
		// are overwritten, and all other fields keep their read values.
		this.getDeviceParameters().setMap(getSelectedMap());
		this.getDeviceParameters().setSubFullSWRpm(getSubFullSWRpm());
		this.getDeviceParameters().setSubFullSWHis(getSubFullSWHis());
		this.getDeviceParameters().setNoRevLimitHis(getNoRevLimitHis());
		this.showHorizontalProgress(getString(R.string.message_progress_write_to_device));
		writer.setParameters(this.getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterWriter start");
		//画面回転に対し固定化を開始する。
		this.fixScreenOrientation();
		// The orientation fixed here is released when the write completes, in onCompleted or
		// onInCompleted.
		writer.start();
	}

	private void verifyParameters(){
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
		this.showHorizontalProgress(getString(R.string.message_progress_verify_from_device));
		SocketStringTransmit socketTransmit = new
				SocketStringTransmit(this.getBluetoothConnection());
		ParameterVerifyer verifyer =
				new ParameterVerifyer(socketTransmit, this, this.getConnectionSocketNo());
		verifyer.setParameters(this.getDeviceParameters());
		Logger.v(LOG_TAG, "onComplete - ParameterVerifyer start");
		verifyer.start();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
	        int position, long id) {
		// Position 0 is the header and never becomes a selection.
		if (position == 0) {
			return false;
		}

	    Logger.d("onItemLongClick", "position: " + String.valueOf(position - 1));
	    selectedIndex = position - 1;
	    // false leaves the long press unconsumed.
	    return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
	    // Logs the adapter index, position minus one, to match the header offset.
	    listView.setSelection(position);
	    Logger.d("onItemClick", "position: " + String.valueOf(position - 1));
	}

	private String[] maps(){
		// Row order is the map number: index i is map i for both onParametersRead and
		// getSelectedMap.
		return new String[] {
				getString(R.string.value_map_0),
				getString(R.string.value_map_1),
				getString(R.string.value_map_2),
				getString(R.string.value_map_3)
		};
	}

	private View makeHeaderView()
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent because the ListView attaches the header itself.
		View headerView = inflater.inflate(R.layout.list_header, null);
		TextView headerText = headerView.findViewById(R.id.listview_header_text);
		headerText.setText(getString(R.string.message_select_model));
		return headerView;
	}

	/**
	 * The timer is one-shot: each status read schedules the next, so polling runs as a chain with
	 * TIMER_PERIOD between reads. A new Timer replaces the field after the old one is cancelled.
	 */
	private void scheduleToReadDeviceStatus(boolean immediate){
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Cancelling first keeps a single pending status read; Timer(false) uses a non-daemon
		// thread.
		if (this.timer != null) this.timer.cancel();
		this.timer = new Timer(false);
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread, not the main thread.
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}

	private void updateToDiscounetedStatus()
	{
		// Null parameters mark the disconnected state that showConnectionStatus and onCompleted
		// check.
		this.setDeviceParameters(null);
		this.showConnectionStatus();
		this.okButton.setEnabled(false);
	}
	private int getSelectedMap(){
		// Subtracts the header row: checked position 1 gives map 0 and position 4 gives map 3;
		// with nothing checked, ListView.INVALID_POSITION (-1) gives -2.
		return this.listView.getCheckedItemPosition() - 1;
	}
}
