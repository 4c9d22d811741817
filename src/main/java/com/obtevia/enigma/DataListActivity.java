/*
 * Lists saved data files from a DataManager whose class comes in the starting Intent, and lets the
 * user open one or delete one. onCreate builds the manager by reflection, fills an ArrayAdapter
 * with its dataList and adds a header row, so each ListView position is one more than its index in
 * dataList. A tap makes the chosen file the current data and starts the Activity class passed
 * under SRC_ACTIVITY, or SheetActivity if none is given. A long press records the index in
 * selectedIndex. The context menu's delete item then goes from delete to confirmDelete to
 * doDelete, and problems are shown in an OK dialog.
 */
package com.obtevia.enigma;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * 保存されたデータの一覧を表示するActivity
 * 
 */
public class DataListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	static final int CONTEXT_MENU_ITEM_CANCEL = 3;
	static final int CONTEXT_MENU_ITEM_COPY = 1;
	static final int CONTEXT_MENU_ITEM_DELETE = 2;

	/** log用 tag */
	private static final String TAG_LOG = "DataListActivity";

	/** データ一覧を表示するListView */
	private ListView listView;
	/** 長押しで選択された項目の位置 */
	private Integer selectedIndex = null;
	/**
	 * Intentで受け渡される{@link DataManager}クラスのキー
	 */
	public static final String DATA_MANAGER = "DataManager";

	/** Intentで受け渡される遷移元Activityクラスのキー */
	public static final String SRC_ACTIVITY = "SrcActivity";


	/**
	 * 一覧に表示するデータとそのアダプタ
	 * 
	 * @see #adapter
	 * 
	 */
	private List<DataFile> dataList;
	/**
	 * Built over dataList itself, so removing an item through the adapter also removes it from
	 * dataList and keeps the indices the same.
	 */
	ArrayAdapter<DataFile> adapter;

	/**
	 * {@inheritDoc}
	 * <p>
	 * データ一覧を読み込み、ListViewに設定する
	 * </p>
	 * 
	 * 
	 * @param savedInstanceState
	 *            以前保存されていたら、その値を使う
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_list);
		listView = findViewById(R.id.listview);
		try {
			// If the manager class cannot be instantiated, no adapter or listeners are set and
			// only the error dialog appears.
			DataManager dataManager = getDataManager();
			dataList = dataManager.dataList();
			adapter = new ArrayAdapter<DataFile>(this, R.layout.row, R.id.row_textview1, dataList);
			// The header takes position 0, which is why onItemClick and onItemLongClick subtract 1
			// before indexing dataList.
			listView.addHeaderView(makeHeaderView());
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			// Registering the list makes a long press open onCreateContextMenu once
			// onItemLongClick returns false.
			registerForContextMenu(this.listView);

		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * 削除、キャンセルのコンテキストメニューを生成する
	 * 
	 * @param menu
	 * @param v
	 * @param menuInfo
	 * 
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Logger.v(TAG_LOG, "onCreateContextMenu...selected index = " + selectedIndex);
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.menu_header_edit);
		menu.setHeaderIcon(ContextCompat.getDrawable(getApplicationContext(),R.mipmap.ic_launcher_pro));

		// Only the delete item gets a click listener; choosing cancel just closes the menu.
		MenuItem item = menu.add(0, R.id.action_delete, 1, getResources()
				.getString(R.string.action_delete));
		menu.add(0, R.id.action_cancel, 2, getResources()
				.getString(R.string.action_cancel));

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Logger.v("tableView", "pasteitem clicked");
				delete();
				return true;
			}
		});
	}

	/**
	 * ListViewのアイテムをクリックする場合、実行
	 * 
	 * @param adapter
	 * @param v
	 * @param position
	 * @param id
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		// Position 0 is the header row, so it opens nothing.
		if (position <= 0)
			return;
		position = position - 1;
		Logger.d("onItemClick", "position: " + String.valueOf(position));
		try {
			DataManager dataManager = getDataManager();
			// If setting the current name fails, the error dialog is shown, but the code still
			// goes on to start the next Activity.
			dataManager.setCurrentDataName(dataList.get(position).getName());
		} catch (IOException | IllegalAccessException | InstantiationException e) {
			error(getString(R.string.message_error_read));
		}

		// getExtras() must be non-null here. The Intent always needs extras anyway, for the
		// DATA_MANAGER class.
		Intent srcIntent = this.getIntent();
		// 遷移元のActivityが指定されていなければSheetActivityへ遷移する
		Class<?> srcActivity = (srcIntent.getExtras().getSerializable(
				SRC_ACTIVITY) != null) ? (Class<?>) srcIntent.getExtras()
				.getSerializable(SRC_ACTIVITY) : SheetActivity.class;
		Intent intent = new Intent(this, srcActivity);
		startActivity(intent);
	}

    /**
     * ListViewのアイテムを長押しした場合、選択された位置を記録する
	 * 
	 * @param adapter
	 * @param v
	 * @param position
	 * @param id
	 * @return false
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View v,
			int position, long id) {
		// The header clears the selection, so its context menu deletes nothing.
		this.selectedIndex = null;
		if (position == 0)
			return false;
		position = position - 1;
		Logger.d("onItemLongClick", "position: " + String.valueOf(position));
		this.selectedIndex = position;
		// Returning false lets the same long press go on to open the context menu that reads
		// selectedIndex.
		return false;
	}

	/**
	 * [削除]が選択された場合、実行
	 * 
	 * @see #selectedIndex
	 * @see #onItemLongClick(AdapterView, View, int, long)
	 * 
	 * 
	 */
	private void delete() {
		Logger.v(TAG_LOG, "delete...");
		if (this.selectedIndex == null)
			return; // nothing selected
		// Files that report canDelete() false are refused with a dialog before any confirmation is
		// shown.
		DataFile data = dataList.get(this.selectedIndex);
		if (!data.canDelete()) {
			error(getString(R.string.message_alert_unable_to_delete));
			return;
		}
		confirmDelete();
	}

	/**
	 * 選択されたデータを削除する<br />
	 * {@link DataManager#deleteData(String)}をコール
	 * 
	 * @see #selectedIndex
	 * @see #onItemLongClick(AdapterView, View, int, long)
	 * @see #confirmDelete()
	 * 
	 * 
	 */
	private void doDelete() {
		Logger.v(TAG_LOG, "delete...");
		// Runs after the user confirms and reads selectedIndex again. For example, a long press on
		// list position 3 stored index 2, so dataList.get(2) is deleted.
		if (this.selectedIndex == null)
			return; // nothing selected
		DataManager dataManager = null;
		try {
			dataManager = getDataManager();
		} catch (Exception e) {

		}
		DataFile data = dataList.get(this.selectedIndex);
		// The file is deleted through the manager first; the list row is removed only after that
		// call returns.
		dataManager.deleteData(data.getName());
		// Because the adapter shares dataList, this removes the entry from both, and
		// notifyDataSetChanged redraws the rows.
		adapter.remove(data);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 削除の確認ダイアログを表示する
	 * 
	 * @see #doDelete()
	 * 
	 */
	private void confirmDelete() {
		// Only the positive button calls doDelete; the negative button closes the dialog without
		// changes.
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_confirm_delete)
				.setMessage(R.string.message_confirm_delete_data)
				.setPositiveButton(getResources().getString(R.string.action_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								doDelete();// dataを削除のためのメソッド
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.action_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();

	}

	/**
	 * エラーが発生した場合には「ok」ボタンとエラーメッセージを表示<br />
	 * 
	 * @param msg
	 *            表示するメッセージ
	 * 
	 */
	private void error(String msg) {
		// Every message shown here uses the delete-confirmation title.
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
	 * infoメッセージを表示<br />
	 * 
	 * @param msg
	 *            表示するメッセージ
	 * 
	 */
	private void alert(String msg) {
		// Builds the same dialog as error, with the same title and OK button.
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
	 * リストのヘッダービューを生成する
	 * 
	 * @return View ヘッダービュー
	 * 
	 */
	private View makeHeaderView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View headerView = inflater.inflate(R.layout.list_header, null);
		((TextView) headerView.findViewById(R.id.listview_header_text))
				.setText(getString(R.string.title_data_list));
		return headerView;
	}

	/**
	 * Intentで指定された{@link DataManager}を生成する
	 * 
	 * @return DataManager 生成した{@link DataManager}
	 */
	private DataManager getDataManager() throws IllegalAccessException,
			InstantiationException {
		// The class is read from the extras under DATA_MANAGER. newInstance needs an accessible
		// no-argument constructor, and the two exceptions it throws are passed to the caller.
		@SuppressWarnings("unchecked")
		// DataManagerの生成
		Class<DataManager> dataManagerClass = (Class<DataManager>) getIntent()
				.getExtras().getSerializable(DATA_MANAGER);
		DataManager dataManager = dataManagerClass.newInstance();
		try {
			// If a (Context, BaseApplication) constructor exists, its instance replaces the
			// no-argument one. If it is missing or throws, the stack trace is printed and the
			// first instance is kept.
			Constructor<DataManager> constructor = dataManagerClass
					.getConstructor(Context.class, BaseApplication.class);

			dataManager = constructor.newInstance(this,
					(BaseApplication) getApplication());
		} catch (InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
		}
		// setContext is called on whichever instance is kept, and each call returns a new manager.
		dataManager.setContext(this);

		return dataManager;
	}
}
