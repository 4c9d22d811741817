/*
 * Shows the phone's paired Bluetooth devices in a list dialog and hands the tapped device to a
 * listener. getDialog builds the dialog. onCreate then opens a BluetoothConnection with this
 * dialog as its callback, fills bluetoothDeviceAdapter with the paired devices and puts a title
 * header above the list. Discovery reports append devices not yet listed, and a tap dismisses the
 * dialog before passing the device to the Callback given to setCallback. The adapter is shared by
 * onCreate, onDiscovered and onItemClick, so it must be built before either of the other two runs.
 */
package com.obtevia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.android.bluetooth.BluetoothCallback;
import com.obtevia.android.bluetooth.BluetoothConnection;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.R;

import java.util.ArrayList;

public class BluetoothListDialog extends Dialog implements BluetoothCallback,
		AdapterView.OnItemClickListener {
	
	/**
	 * Receives the device picked in the list; it is called only after the dialog has been
	 * dismissed.
	 */
	public interface Callback {
		public void onDeviceSelected(BluetoothDevice device);
	}

	private static final String LOG_TAG = "BluetoothListDialog";

	private Activity activity;
	
	/**
	 * Holds the paired devices plus any discovered ones; list positions are one higher than its
	 * indexes because of the header row.
	 */
	BluetoothDeviceAdapter bluetoothDeviceAdapter;

	BluetoothConnection bluetoothConnection;

	public static final int REQUEST_SELECT = 1;

	public static final int RESULT_SELECTED = 1;

	public static final String BUNDLE_ADDRESS = "address";
	
	private Callback callback;

	/**
	 * The constructors are private, so this factory is the way to get an instance, with layout and
	 * title already applied.
	 */
	public static BluetoothListDialog getDialog(Activity activity) {
		BluetoothListDialog dialog = new BluetoothListDialog(activity);
		dialog.setContentView(R.layout.bluetooth_list);
		dialog.setTitle(R.string.title_bluetooth_list);
		return dialog;
	}

	private BluetoothListDialog(Activity activity) {
		super(activity);
		this.activity = activity;
	}

	private BluetoothListDialog(Activity activity, int theme) {
		super(activity, theme);
		this.activity = activity;
	}

	private BluetoothListDialog(Activity activity, boolean cancelable,
			OnCancelListener cancelListener) {
		super(activity, cancelable, cancelListener);
		this.activity = activity;
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_list);

		ListView listView = this.findViewById(R.id.bluetooth_list_view);

		bluetoothConnection = new BluetoothConnection(activity);
		bluetoothConnection.setCallback(this);

		// When the device cannot be enabled, an alert is shown and the list is left without an
		// adapter or a click listener.
		if (!bluetoothConnection.enableDevice()) {
			alert(getContext().getString(R.string.message_alert_bluetooth_not_available));
			return;
		}

		bluetoothDeviceAdapter = new BluetoothDeviceAdapter(getContext(),
				new ArrayList<BluetoothDevice>(bluetoothConnection
						.getPairedDevices()));

		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(bluetoothDeviceAdapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back dismisses the dialog and reports the key as handled; any other key returns false
		// without calling super.
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.dismiss();
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/*
	 * BluetoothCallbacks
	 */

	@Override
	public void onCheckAvailability(boolean available) {
		// Logs only; the availability, state and discovery-start callbacks leave the list
		// unchanged.
		Logger.v(LOG_TAG, "onCheckAvailability");
	}

	@Override
	public void onChangeBluetoothState(boolean enabled) {
		Logger.v(LOG_TAG, "onChangeBluetoothState enabled?=" + enabled);
	}

	@Override
	public void onDiscoveryStarting() {
		Logger.v(LOG_TAG, "onDiscoveryStarting");
	}

	@Override
	public void onDiscovered(BluetoothDevice device) {
		Logger.v(LOG_TAG, "onDiscovered");
		// A negative position is taken to mean the device is not listed yet, so a device reported
		// more than once is added once.
		if (bluetoothDeviceAdapter.getPosition(device) < 0) {
			bluetoothDeviceAdapter.add(device);
		}
	}
	
	/*
	 * OnItemClickListener
	 */

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position 0 is the header view
		if (position == 0) {
			return;
		}
		// Tapping the first device gives position 1, which becomes adapter index 0.
		position--;
		Logger.d("onItemLongClick", "position: " + String.valueOf(position));
		BluetoothDevice selectedDevice = bluetoothDeviceAdapter
				.getItem(position);
		// The dialog is dismissed before the listener is called; with no callback set, a tap only
		// closes it.
		this.dismiss();
		Logger.v(LOG_TAG, "dismiss");
		if (callback != null) {
			Logger.v(LOG_TAG, "callbak.onDeviceSelected");
			callback.onDeviceSelected(selectedDevice);
		}
	}

	/**
	 * Shows a one-button information alert whose OK handler itself does nothing.
	 */
	protected void alert(String message) {
		new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_alert).setMessage(message)
				.setPositiveButton(
						getContext().getResources().getString(
								R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; its text is the same string as the dialog title.
		View view = inflater.inflate(R.layout.list_header, null);

		TextView headerView = view.findViewById(R.id.listview_header_text);
		headerView.setText(getContext().getString(R.string.title_bluetooth_list));

		return view;
	}
}
