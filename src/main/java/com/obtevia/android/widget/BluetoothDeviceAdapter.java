package com.obtevia.android.widget;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per device in the device list: its name above its address.
 */
@SuppressLint("MissingPermission")
public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice>
{
	public BluetoothDeviceAdapter( Context context, ArrayList<BluetoothDevice> devices )
	{
		super( context, android.R.layout.simple_list_item_2, android.R.id.text1, devices );
	}

	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		View view = super.getView( position, convertView, parent );
		BluetoothDevice device = getItem( position );
		String name = device.getName();
		( (TextView) view.findViewById( android.R.id.text1 ) ).setText( name != null ? name : device.getAddress() );
		( (TextView) view.findViewById( android.R.id.text2 ) ).setText( device.getAddress() );
		return view;
	}
}
