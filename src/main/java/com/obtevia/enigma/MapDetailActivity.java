/*
 * Shows the current data's title, comment, version, saved time and type, and lets the user change
 * the title and comment. The DataManager class comes from the starting Intent under DATA_MANAGER,
 * and getDataManager builds a new manager by reflection on every call, returning null after an
 * error dialog if instantiation fails. onResume reads the current data into one InOutData object,
 * created on first use by the manager's newData, and copies its fields into the views. The update
 * item copies the two EditText values back into that object and writes it as the current data.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * データの詳細を表示、編集するActivity
 * 
 * @see AppCompatActivity
 * 
 */
public class MapDetailActivity extends AppCompatActivity {

	/** log用 tag */
	private static final String TAG_LOG = "DataListActivity";

	/**
	 * {@link Menu}
	 * 保存ボタンを表示するための{@link Menu}オブジェクト
	 */
	protected Menu menu;

	/** Intentで受け渡される{@link DataManager}クラスのキー */
	public static final String DATA_MANAGER = "DataManager";

	/** Intentで受け渡される遷移元Activityクラスのキー */
	public static final String SRC_ACTIVITY = "SrcActivity";

	/**
	 * {@inheritDoc}
	 * <p>
	 * Activityが生成された時、layoutとして"data_detail"リソースを渡す
	 * </p>
	 * 
	 * @param savedInstanceState
	 *            以前保存されていたら、その値を使う
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_detail);

	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * {@link #loadData()}と{@link #setToView(InOutData)}をコールし、読み込んだ値をviewに設定
	 * </p>
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Loading comes first so that the views show freshly read values. inoutData lives as long
		// as the Activity, so each resume reads into the same object and rewrites all five views.
		loadData();
		setToView(getInOutData());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 保存ボタンをメニューに追加
	 * </p>
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// One save item is added; its title is then blanked so that only the save icon shows on
		// the action bar.
		menu.add(0, R.id.action_update, 1, "update");
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem = menu.getItem(i);
			if (menuItem.getItemId() == R.id.action_update) {
				menuItem.setIcon(R.drawable.ic_menu_save);
				menuItem.setTitle("");
				menuItem.setEnabled(true);
			}
		}
		// Returning true makes the menu appear.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 保存ボタンが選択された場合、データを保存して閉じる
	 * </p>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_update) {
			// saveData closes the activity once the data is written; when saving fails it stays
			// open with the error dialog and the edits.
			update(getInOutData());
		}
		return true;
	}

	/**
	 * データのタイトル、コメント、バージョン、保存時刻、データ種別を表示
	 * 
	 * @param data
	 *            表示するデータ
	 */
	private void setToView(InOutData data) {
		((EditText) findViewById(R.id.dataTitle)).setText(data.getTitle());
		((EditText) findViewById(R.id.dataComment)).setText(data.getComment());
		((TextView) findViewById(R.id.dataVersion)).setText(data.getVersion());
		((TextView) findViewById(R.id.dataSavedTime)).setText(data
				.getSavedTime());
		((TextView) findViewById(R.id.dataType)).setText(data.getDataType());
	}

	/**
	 * Error発生の時の処理
	 * 
	 * @param msg
	 *            表示するメッセージ
	 */
	private void error(String msg) {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_delete).setMessage(msg)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	/**
	 * 入力されたタイトルとコメントを設定して保存
	 * 
	 * @see #saveData()
	 * 
	 * @param inoutData
	 *            更新するデータ
	 */
	private void update(InOutData inoutData) {

		// A null manager means getDataManager has already shown an error dialog, so the data is
		// left untouched.
		if (getDataManager() == null)
			return;

		// Only the title and comment can be edited; the version, saved time and type stay as read.
		inoutData.setTitle(((EditText) this.findViewById(R.id.dataTitle))
				.getText().toString());
		inoutData.setComment(((EditText) this.findViewById(R.id.dataComment))
				.getText().toString());
		saveData();
	}

	private DataManager getDataManager() {
		// Builds the manager the same way as DataListActivity.getDataManager, except that
		// instantiation failures are caught here, reported in a dialog and turned into a null
		// return.
		try {
			@SuppressWarnings("unchecked")
			// DataManagerの生成
			Class<DataManager> dataManagerClass = (Class<DataManager>) getIntent()
					.getExtras().getSerializable(DATA_MANAGER);
			DataManager dataManager = dataManagerClass.newInstance();
			try {
				Constructor<DataManager> constructor = dataManagerClass
						.getConstructor(Context.class, BaseApplication.class);

				dataManager = constructor.newInstance(this,
						(BaseApplication) getApplication());
			} catch (InvocationTargetException | NoSuchMethodException e) {
				e.printStackTrace();
			}
			dataManager.setContext(this);

			return dataManager;
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
		}
		return null;
	}

	/** 表示、編集するデータ */
	private InOutData inoutData;

	/**
	 * データを返す
	 * 
	 * @return 表示、編集するデータ
	 * @see #inoutData
	 */
	private InOutData getInOutData() {
		// Created once and then reused, so loadData, setToView and saveData all work on the same
		// object.
		if (inoutData == null) {
			inoutData = getDataManager().newData();
		}
		return inoutData;
	}

	/**
	 * 現在のデータを読み込み、{@link DataFile#getDisplayName()}をbarタイトルに設定
	 */
	protected void loadData() {
		DataManager dataManager = getDataManager();
		if (dataManager == null)
			return;
		try {
			dataManager.readCurrentData(getInOutData());
			DataFile dataFile = dataManager.getCurrentDataFile();

			// Any exception, including one from reading or getting the title, is logged and also
			// shown as an error dialog.
			getSupportActionBar().setTitle(dataFile.getDisplayName());
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
			error(getString(R.string.message_error));
		}
	}

	/**
	 * 現在のデータを保存
	 */
	protected void saveData() {
		DataManager dataManager = getDataManager();
		if (dataManager == null)
			return;
		try {
			// finish() runs only when writeCurrentData returns without throwing.
			dataManager.writeCurrentData(getInOutData());
			finish();
		} catch (Exception e) {
			Logger.e("Activity", "failed in writing current data", e);
			error(getString(R.string.message_error_save));
		}
	}
}
