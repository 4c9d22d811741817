/*
 * Lets the user pick a model in two steps within one ListView: first from the makers held by
 * BaseApplication, then from that maker's models. The models field marks the level, null for
 * makers and non-null for models, and the back key returns from models to makers. Picking a model
 * stores it in BaseApplication and finishes with RESULT_SELECT_MODEL.
 */
package com.obtevia.enigma;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ModelListActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Result code passed to setResult once a model has been chosen.
     */
    public static int RESULT_SELECT_MODEL = 2;

    private static final String TAG_LOG = "ModelListActivity";
    private ListView listView;
    private String maker;
    private String[] models;
    /**
     * Index, with the header already subtracted, of the last long-pressed row, or null if no row
     * has been long-pressed.
     */
    private Integer selectedIndex = null;
    ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.data_list);

        listView = findViewById(R.id.listview);

        final String[] makers = ((BaseApplication)getApplication()).getMakers();

        adapter = new ArrayAdapter<String>(
                this, R.layout.parent_row,R.id.row_textview1, makers);

        // The header row takes list position 0, so the click handlers subtract one to index the
        // data arrays.
        listView.addHeaderView(makeHeaderView());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        registerForContextMenu(listView);
    }

    /* imprement OnItemClickListener */
    @Override
    public void onItemClick(AdapterView<?> parent, View view,
        int position, long id) {

        // Ignores taps on the header; tapping the first data row gives position 1, which becomes
        // index 0.
        if (position <= 0) return;

        position--;

        Logger.d("onItemClick", "position: " + String.valueOf(position));

        // Get entity
        BaseApplication app = (BaseApplication)getApplication();

        // At maker level the tapped maker's models are loaded and shown by display name, while
        // models keeps the raw identifiers that a later tap passes to setModel.
        if ( null == models ) {
            maker = app.getMakers()[position];

            models = app.getModels(maker);

            String modelNames[] = new String[models.length];
            for (int i = 0; i < models.length; i++) {
                modelNames[i] = app.modelToModelName(models[i]);
            }

            adapter = new ArrayAdapter<String>(
                    this, R.layout.row, R.id.row_textview1, modelNames);
            listView.setAdapter(adapter);
        } else {
            // set target model
            app.setModel(models[position]);
            Intent completeIntent = new Intent();
            setResult(RESULT_SELECT_MODEL, completeIntent);
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // back from the model list to the maker list
        if (keyCode == KeyEvent.KEYCODE_BACK && null != models ) {

            // reset
            final String[] makers = ((BaseApplication)getApplication()).getMakers();
            // Rebuilds the maker adapter and clears models, so the next tap counts as a maker
            // choice again; the key is not passed on to the default handler.
            adapter = new ArrayAdapter<String>(
                    this, R.layout.parent_row, R.id.row_textview1, makers);
            listView.setAdapter(adapter);
            models = null;

            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /* imprement OnItemLongClickListener */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Long-pressing the header records nothing.
        if( position == 0 ) {
            return false;
        }

        position--;

        Logger.d("onItemLongClick", "position: " + String.valueOf(position));
        selectedIndex = position;
        // Returning false leaves the long press unconsumed, so the context menu registered in
        // onCreate can still open.
        return false;
    }

    private View makeHeaderView() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is added once, so it shows the select-model prompt at both levels.
        View view = inflater.inflate(R.layout.list_header, null);
        TextView textView = view.findViewById(R.id.listview_header_text);
        textView.setText(getString(R.string.action_select_model));
        return view;
    }
}
