/*
 * Shows the current injection data as a 3D chart drawn by a Chart3D renderer on a GLSurfaceView,
 * and rotates it as the user drags. onCreate builds the data model and renderer. onResume loads
 * the current data into that same model through a newly built InjectionDataManager, and onPause
 * stops the status timer and saves. While a device and a Bluetooth connection exist, device status
 * is read repeatedly: after each StatusReader finishes, the next read is scheduled on a Timer
 * TIMER_PERIOD later unless the activity is paused, and a reader error disconnects and drops the
 * device. Touches pass through a GestureDetector to this class's gesture callbacks, where onScroll
 * turns drag distance into rotation angles.
 */
package com.obtevia.enigma;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import com.obtevia.android.event.Chart3DModelListener;
import com.obtevia.android.opengl.Chart3D;
import com.obtevia.android.util.DeviceUtils;
import com.obtevia.enigma.device.AbstractDeviceTransmit;
import com.obtevia.enigma.device.DeviceTransmitError;
import com.obtevia.enigma.device.StatusReader;
import com.obtevia.enigma.io.DataFile;
import com.obtevia.enigma.io.DataManager;
import com.obtevia.enigma.io.InOutData;
import com.obtevia.enigma.io.InjectionDataManager;
import com.obtevia.enigma.model.InjectionDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * OpenGLを利用して、データのグラフを描画するActivity
 * 
 * @see AbstractActivity
 * @see Chart3D
 * 
 */
public class ChartActivity extends AbstractActivity implements
		GestureDetector.OnGestureListener {

	private static final String LOG_TAG = "ChartActivity";

	/** グラフモデルのリスナー */
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();

	/** グラフを表示するGLSurfaceView */
	GLSurfaceView view;

	/** グラフのレンダラ */
	Chart3D renderer;

	/** デバイスのステータスを読み込む間隔(ミリ秒) */
	private static final int TIMER_PERIOD = 5000;

	/** 描画更新要求用 */
	Handler mHandler;

	/** Gestureの検出用 */
	GestureDetector gestureDetector;

	/**
	 * デバイスのステータス読み込み用タイマー
	 * 
	 * @see #TIMER_PERIOD
	 */
	Timer timer;

	/** 直前にタッチされた位置のX座標 */
	float touchedX = 0;

	/** 直前にタッチされた位置のY座標 */
	float touchedY = 0;

	/**
	 * {@inheritDoc}
	 * <p>
	 * Activityが生成されたときの処理
	 * </p>
	 * 
	 * @see #view
	 * @see #renderer
	 * 
	 * @param savedInstanceState
	 *            以前保存されていたら、その値を使う
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart);
		view = this.findViewById(R.id.chartView);
		view.setZOrderOnTop(true);
		// Asks for a config with 8 bits each of red, green, blue and alpha, a 16-bit depth buffer
		// and no stencil buffer.
		view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		// The model must exist before the renderer, which takes it as two constructor arguments.
		// getInOutData returns this same object, so data read in loadData is what the chart is
		// built from.
		dataModel = new InjectionDataModel(getApplicationContext(),
				(BaseApplication) getApplication());
		dataModel.setModelName(getModel());

		// OpenGLのレンダラを生成, 設定
		renderer = new Chart3D(view, dataModel, dataModel);
		renderer.setAxisTitleFontSize(pxFromDpi(18));
		renderer.setScaleFontSize(pxFromDpi(18));
		// GLSurfaceView starts its render thread in setRenderer, so the renderer must be set
		// before the render mode. With RENDERMODE_WHEN_DIRTY a frame is drawn only on request,
		// which is why onScroll and reverseAxis both call requestRender.
		view.setRenderer(renderer);
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		gestureDetector = new GestureDetector(this, this);
		// Bound to the main looper so that onScroll can post its redraw request to the UI thread.
		mHandler = new Handler(Looper.getMainLooper());

		// タッチされた時の処理
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// onDown returns true, so the detector keeps receiving the moves that follow and
				// can report them as scrolls.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * デバイスからのステータス読み込みを開始し、データを読み込む
	 * </p>
	 * 
	 * @see #loadData()
	 * @see #dataModel
	 * 
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Status polling starts only when both a device and a connection are set; otherwise no
		// timer is created.
		if (getCurrentDevice() != null && getBluetoothConnection() != null) {
			readStatusFromDevice();
		}
		BaseApplication app = (BaseApplication) getApplication();
		setBarTitle(getString(R.string.title_chart));
		// The bar title is first set to the generic chart title, and loadData may replace it with
		// the data's display name.
		loadData();
		dataModel.noticeChanged();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * タイマーを停止して、データを保存する
	 * </p>
	 */
	@Override
	protected void onPause() {
		// Cancelling before saving keeps a pending status read from starting while paused; the
		// null lets scheduleToReadDeviceStatus create a fresh Timer later.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		saveData();// 保存
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 軸の反転が選択された場合、グラフの軸を反転する
	 * </p>
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including those the superclass handles.
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.action_reverse_chart) {
			reverseAxis();
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * このActivityに合った{@link InjectionDataManager}を生成
	 * </p>
	 * 
	 * @return DataManager 現在のAndroidアプリと合った{@link DataManager}を返す
	 */
	@Override
	protected DataManager getDataManager() {
		// Builds a new manager on each call, so every loadData works with its own instance.
		return new InjectionDataManager(this, (BaseApplication) getApplication());
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see #dataModel
	 * 
	 * @return InOutData {@link InjectionDataModel}のデータを返す
	 */
	@Override
	protected InOutData getInOutData() {
		return dataModel;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 「datalist」の追加
	 * </p>
	 * 
	 * @param menu
	 *            設定メニュー
	 */
	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		// Both items are in group 1, ordered 1 and 2, and each is forced onto the action bar; the
		// datalist item's literal title is then replaced by its string resource.
		menu.add(1, R.id.action_datalist, 1, "datalist");
		menu.add(1, R.id.action_reverse_chart, 2, R.string.action_reverse_chart);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if (menuItem.getItemId() == R.id.action_datalist) {
				menuItem.setTitle(R.string.action_datalist);
				menuItem.setEnabled(true);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * 現在のデータを読み込み、その表示名をタイトルバーに設定
	 * </p>
	 * 
	 * @see #getDataManager
	 * @see #getInOutData()
	 */
	@Override
	protected void loadData() {
		DataManager dataManager = getDataManager();
		try {
			// readCurrentData fills the model in place. Any exception is logged and leaves the
			// title set by onResume.
			dataManager.readCurrentData(getInOutData());
			DataFile dataFile = dataManager.getCurrentDataFile();
			// A null or empty display name falls back to the generic chart title.
			if (dataFile.getDisplayName() != null
					&& dataFile.getDisplayName().length() > 0) {
				setBarTitle(dataFile.getDisplayName());
			} else {
				setBarTitle(getString(R.string.title_chart));
			}
		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	/**
	 * {@inheritDoc}
	 * タッチ
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		Logger.v(LOG_TAG, "onDown");
		// Start point for the first onScroll, which measures from the last recorded point and not
		// from fromEvent.
		touchedX = event.getX();
		touchedY = event.getY();
		return true;
	}

	/**
	 * {@inheritDoc}
	 * タッチ
	 */
	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
			float velocityY) {
		Logger.v(LOG_TAG, "onFling");
		return false;
	}

	/**
	 * {@inheritDoc}
	 * タッチ
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		Logger.v(LOG_TAG, "onLongPress");
	}

	/**
	 * {@inheritDoc}
	 * スクロール量に応じてグラフを回転する
	 */
	@Override
	public boolean onScroll(MotionEvent fromEvent, MotionEvent toEvent,
			float distanceX, float distanceY) {
		Logger.v(LOG_TAG, "onScroll");
		float offsetX = toEvent.getX() - touchedX;
		float offsetY = toEvent.getY() - touchedY;

		// Half the view width maps to 90 degrees: with a width of 800, a 40 px drag gives 40 / 400
		// * 90 = 9 degrees about Y. The half width uses integer division, and the cast truncates,
		// so a 30 px move gives 6.75 and adds 6.
		renderer.addRotateByAngleY((int) (offsetX / (view.getWidth() / 2) * 90));
		// Vertical drags rotate about the X axis, with half the view height as the 90-degree span.
		renderer.addRotateByAngleX((int) (offsetY / (view.getHeight() / 2) * 90));
		// Moving the reference point here makes the next scroll add only the new movement, not the
		// whole drag again.
		touchedX = toEvent.getX();
		touchedY = toEvent.getY();
		// The redraw goes through the main-thread Handler; under RENDERMODE_WHEN_DIRTY the new
		// angles are not drawn until requestRender is called.
		new Thread(new Runnable() { // メインスレッドで再描画を要求する
			@Override
			public void run() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						view.requestRender();
					}
				});
			}
		}).start();

		return true;
	}

	/**
	 * {@inheritDoc}
	 * タッチ
	 */
	@Override
	public void onShowPress(MotionEvent event) {
	}

	/**
	 * {@inheritDoc}
	 * タッチ
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		Logger.v(LOG_TAG, "onSingleTapUp");
		return false;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit caller) {
		// Only a StatusReader's completion releases the orientation lock and queues the next read;
		// showConnectionStatus runs for any caller.
		super.onCompleted(caller);
		if (caller instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader reader = (StatusReader) caller;
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit caller) {
		// Handled just like onCompleted, and it passes the caller to super.onCompleted.
		super.onCompleted(caller);
		if (caller instanceof StatusReader) {
			unfixScreenOrientation();
			StatusReader reader = (StatusReader) caller;
			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();

	}

	@Override
	public void onErrored(AbstractDeviceTransmit caller, DeviceTransmitError error) {

		super.onErrored(caller, error);
		// After a status read error, the connection and device are cleared, so onResume's check
		// fails and polling does not restart until a device is set again.
		if (caller instanceof StatusReader) {
			StatusReader reader = (StatusReader) caller;
			if (this.getBluetoothConnection() != null) {
				this.getBluetoothConnection().disconnect();
				this.setBluetoothConneciton(null);
			}
			timer = null;
			setCurrentDevice(null);
		}
	}

	// 一定時間後にデバイスのステータスを読み込む
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v(LOG_TAG, "scheduleToReadDeviceStatus");
		// Cancelling any earlier timer keeps at most one pending read. The task runs
		// readStatusFromDevice on the Timer's own thread, not the UI thread, after 0 ms or
		// TIMER_PERIOD.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0 : TIMER_PERIOD);
	}

	@Override
	public void onStatus(AbstractDeviceTransmit abstractDeviceTransmit, int status) {
	}

	private void reverseAxis() {
		// Toggles the Z-axis reversal; the explicit requestRender is needed under
		// RENDERMODE_WHEN_DIRTY.
		renderer.setReversedZAxis(!renderer.isReversedZAxis());
		view.requestRender();
	}

	/**
	 * Dpiをピクセルに変換
	 * 
	 * @param dpi
	 *            変換するdpi値
	 * @return ピクセル値
	 */
	private int pxFromDpi(int dpi) {
		// Used for the 18 dp axis-title and scale font sizes set in onCreate.
		return DeviceUtils.dpiToPx(dpi, this);
	}

}
