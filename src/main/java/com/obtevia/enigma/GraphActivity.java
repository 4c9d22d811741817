/*
 * Shows a 3D chart of one of three data models, chosen by the "datatype" intent extra and drawn by
 * Chart3D on a GLSurfaceView that redraws only on request. Dragging rotates the chart, and a menu
 * action flips its Z axis. onResume loads the current data through a DataManager whose class comes
 * from the intent, and onPause saves it. While a device and a Bluetooth connection exist, status
 * reads are chained: each finished StatusReader schedules the next read five seconds later unless
 * the activity is paused, and an error drops the connection and device.
 */
package com.obtevia.enigma;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.Menu;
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
import com.obtevia.enigma.model.IgnitionFullDataModel;
import com.obtevia.enigma.model.IgnitionSubDataModel;
import com.obtevia.enigma.model.InjectionSubDataModel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class GraphActivity extends AbstractActivity implements GestureDetector.OnGestureListener {

	private final static String LOG_TAG = "GraphActivity";
	Handler mHandler;
	GLSurfaceView view;

	public final static String SRC_ACTIVITY = "SrcActivity";
	public final static String DATA_MODEL = "DataModel";
	public final static String DATA_MANAGER = "DataManager";

	private InOutData inoutData;
	private Set<Chart3DModelListener> chart3DModelListeners = new HashSet<Chart3DModelListener>();
	/**
	 * Delay in milliseconds between a finished status read and the next one.
	 */
	private static final int TIMER_PERIOD = 5 * 1000;
	/**
	 * Holds the pending status-read timer so onPause can cancel it; a new Timer is created for
	 * every scheduled read.
	 */
	Timer timer;

	GestureDetector gestureDetector;
	/**
	 * Last touch position in view pixels; onScroll measures from it and then moves it forward, so
	 * each scroll event adds only the step since the previous event.
	 */
	float touchedX = 0, touchedY = 0;
	Chart3D renderer;
	/**
	 * "IGNITION ADJUST", "IGNITION" or anything else (injection); selects the model, the return
	 * menu item and the fallback bar title.
	 */
	String datatype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chart);
		
		Intent intent = getIntent();
		
		if (intent != null) {
			datatype = intent.getStringExtra("datatype");
		}
		
		
		view = findViewById(R.id.chartView);
		// Draws above other surfaces; the config asks for 8 bits per RGBA channel, a 16-bit depth
		// buffer and no stencil.
		view.setZOrderOnTop(true);
		view.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		
		if (datatype.equals("IGNITION ADJUST")) {
			dataModel = new IgnitionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
		} else if (datatype.equals("IGNITION")) {
			dataModel = new IgnitionFullDataModel(getApplicationContext(), (BaseApplication) getApplication());
		} else {
			dataModel = new InjectionSubDataModel(getApplicationContext(), (BaseApplication) getApplication());
		}
		
		dataModel.setModelName(getModel());


		// The same model object fills both of Chart3D's model parameters.
		renderer = new Chart3D(view, dataModel, dataModel);
		renderer.setAxisTitleFontSize(pxFromDpi(18));
		renderer.setScaleFontSize(pxFromDpi(18));

		view.setRenderer(renderer);
		// Frames are drawn only on requestRender, so rotation and axis changes must each request
		// one.
		view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

		gestureDetector = new GestureDetector(this, this);
		mHandler = new Handler(Looper.getMainLooper());
		// Touches go to gestureDetector, which calls back into this activity's OnGestureListener
		// methods.
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Status polling starts only when both a device and a connection are present.
		if (getCurrentDevice() != null && getBluetoothConnection() != null) {
			readStatusFromDevice();
		}
		BaseApplication application = (BaseApplication) getApplication();

		setBarTitle(getString(R.string.title_chart));

		// Reads the current data into the model, then notifies it so the chart reflects the loaded
		// values.
		loadData();
		dataModel.noticeChanged();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onPause() {
		// Cancels the pending status read so polling stops while paused.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		saveData();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// Every other listed action finishes this activity; super is still called for all items.
		case R.id.action_reverse_chart:
			reverseAxis();
			break;
		case R.id.action_chart:
		case R.id.action_sheet:
		case R.id.action_tps_setting:
		case R.id.action_pump:
		case R.id.action_mode_setting:
		case R.id.action_meter:
		case R.id.action_limiter_setting:
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected DataManager getDataManager() {
		try {
			// The DATA_MANAGER extra carries a Class, instantiated by its no-argument constructor;
			// if that fails an error is shown and null is returned.
			Class<DataManager> clazz = (Class<DataManager>) getIntent()
					.getExtras().getSerializable(DATA_MANAGER);
			DataManager dataManager = clazz.newInstance();
			dataManager.setContext(this);
			dataManager.setApplication((BaseApplication) getApplication());
			return dataManager;
		} catch (InstantiationException e) {
			error(getString(R.string.message_error));
		} catch (IllegalAccessException e) {
			error(getString(R.string.message_error));
		}
		return null;
	}

	@Override
	protected InOutData getInOutData() {
		return dataModel;
	}

	@Override
	protected void addOptionMenuItem(SubMenu menu) {
		// Ignition types add action_chart and injection adds action_sheet; either way the loop
		// retitles it as return, and selecting it finishes.
		if (datatype.equals("IGNITION ADJUST")) {
			menu.add(Menu.FIRST, R.id.action_chart, 1, "return");
		} else if (datatype.equals("IGNITION")) {
			menu.add(Menu.FIRST, R.id.action_chart, 1, "return");
		} else {
			menu.add(Menu.FIRST, R.id.action_sheet, 1, "return");
		}
		menu.add(Menu.FIRST, R.id.action_reverse_chart, 2, R.string.action_reverse_chart);

		// Applies to every item in the submenu, including ones added elsewhere: all are shown as
		// actions.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			

			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			int id = item.getItemId();
			if (id == R.id.action_chart || id == R.id.action_sheet) {
				item.setTitle(R.string.action_return);
				item.setEnabled(true);
			}
		}


	}

	@Override
	protected void loadData() {
		DataManager dataManager = getDataManager();
		try {
			dataManager.readCurrentData(getInOutData());
			DataFile dataFile = dataManager.getCurrentDataFile();
			
			// Prefers the data file's non-empty display name; otherwise the title follows
			// datatype.
			if (dataFile.getDisplayName() != null
					&& dataFile.getDisplayName().length() > 0)
				setBarTitle(dataFile.getDisplayName());
			else
				if (datatype.equals("IGNITION ADJUST")) {
					setBarTitle(getString(R.string.title_graph_ignitionSub));
				} else if (datatype.equals("IGNITION")) {
					setBarTitle(getString(R.string.title_graph_ignitionFull));
				} else {
					setBarTitle(getString(R.string.title_graph_injectionSub));
				}

		} catch (Exception e) {
			Logger.e("Activity", "failed in reading current data", e);
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		Logger.v("ChartActivity", "onDown");
		touchedX = e.getX();
		touchedY = e.getY();
		// Returning true here is what lets the detector deliver later scroll events.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Logger.v("ChartActivity", "onSingleTapUp");
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent currentEvent,
			final float distanceX, final float distanceY) {
		Logger.v("ChartActivity", "onScroll");
		float changeX = currentEvent.getX() - touchedX;
		float changeY = currentEvent.getY() - touchedY;

		// A drag across half the view equals 90 degrees: with width 800, moving 40 px right gives
		// 40 / 400 * 90 = 9 degrees about Y.
		renderer.addRotateByAngleY((int) ((changeX / (view.getWidth() / 2)) * 90.0F));
		renderer.addRotateByAngleX((int) ((changeY / (view.getHeight() / 2)) * 90.0F));

		touchedX = currentEvent.getX();
		touchedY = currentEvent.getY();

		// The redraw request is posted to the main looper's handler.
		new Thread(new Runnable() {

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

	@Override
	public void onLongPress(MotionEvent e) {
		Logger.v("ChartActivity", "onLongPress");

	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		Logger.v("ChartActivity", "onFling");
		return false;
	}

	@Override
	public void onCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		// Releases the orientation lock after a status read and chains the next read after
		// TIMER_PERIOD while not paused.
		if (transmit instanceof StatusReader) {
			StatusReader s = (StatusReader) transmit;

			unfixScreenOrientation();

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}

	@Override
	public void onInCompleted(AbstractDeviceTransmit transmit) {
		super.onCompleted(transmit);
		if (transmit instanceof StatusReader) {
			StatusReader s = (StatusReader) transmit;
			
			unfixScreenOrientation();

			if (!isPaused()) {
				scheduleToReadDeviceStatus(false);
			}
		}
		showConnectionStatus();
	}
	
	@Override
	public void onErrored(AbstractDeviceTransmit transmit,
			DeviceTransmitError error) {
		super.onErrored(transmit, error);
		// Drops the connection and device, so onResume will not restart polling until a device is
		// set again.
		if (transmit instanceof StatusReader) {
			StatusReader s = (StatusReader) transmit;
			
			if (getBluetoothConnection() != null) {
				getBluetoothConnection().disconnect();
				setBluetoothConneciton(null);
			}
			timer = null;

			setCurrentDevice(null);
		}
	}

	@Override
	public void onStatus(AbstractDeviceTransmit transmit, int gotLength) {
	}
	private void scheduleToReadDeviceStatus(boolean immediate) {
		Logger.v("GraphActivity", "scheduleToReadDeviceStatus");
		// A non-daemon Timer thread runs readStatusFromDevice, not the main thread.
		if (timer != null) timer.cancel();
		timer = new Timer(false);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				readStatusFromDevice();
			}
		}, immediate ? 0L : TIMER_PERIOD);
	}

	private void reverseAxis() {
		// Toggles Z-axis reversal and redraws, since rendering happens only on request.
		renderer.setReversedZAxis(! renderer.isReversedZAxis());	
		view.requestRender();
	}
	
	private int pxFromDpi(int dp) {
		// Converts dp to pixels for the chart's font sizes.
		return DeviceUtils.dpiToPx(dp, this);
	}
}
