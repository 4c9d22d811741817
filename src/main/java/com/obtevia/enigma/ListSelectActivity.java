package com.obtevia.enigma;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.entity.modelList;

/**
 * Model selection: lists the application's listModel() (the free trial first, then the model
 * files) and stores the tapped entry's model with setModel. The result is RESULT_OK, which the
 * calling screen's onActivityResult passes on untouched.
 */
public class ListSelectActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	private static final String LOG_TAG = "ListSelectActivity";

	private modelList[] models;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);

		models = ((BaseApplication)getApplication()).listModel();
		String[] names = new String[models.length];
		for (int i = 0; i < models.length; i++) {
			names[i] = models[i].modelName;
		}

		ListView listView = findViewById(R.id.listview);
		// The header takes list position 0, so onItemClick subtracts one.
		listView.addHeaderView(makeHeaderView());
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.row, R.id.row_textview1, names));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (position <= 0) return;
		modelList item = models[position - 1];
		Logger.v(LOG_TAG, "selected model = " + item.model);

		((BaseApplication)getApplication()).setModel(item.model);
		setResult(RESULT_OK);
		finish();
	}

	/*
	 * No device exchange runs from this screen.
	 */
	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int percent) {
	}

	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.list_header, null);
		TextView textView = view.findViewById(R.id.listview_header_text);
		textView.setText(getString(R.string.action_select_model));
		return view;
	}
}
