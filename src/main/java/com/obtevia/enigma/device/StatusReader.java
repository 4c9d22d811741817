/*
 * Polls the device for its running status: start() clears the canceled flag and sends s plus the
 * socket number, and onDataArrived() turns a valid reply into a new RunningStatusAttribute, read
 * back with getRunningStatusAttribute. E2 and E1 replies become errors 3 and 4, parse failures
 * become error 2, and nothing is reported while canceled.
 */
package com.obtevia.enigma.device;

import au.com.bytecode.opencsv.CSVParser;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.RunningStatusAttribute;

import java.io.IOException;

public class StatusReader extends AbstractDeviceTransmit {

	static final int RESULT_READ_COUNT = 70;

	static final String REQUEST_READ = "s";
	static final String RESULT_READ = "S";

	private RunningStatusAttribute runningStatusAttribute;

	static final int IDX_RUNNING_STATUS = 0;
	static final int IDX_ENGINE_SPEED = 1;
	static final int IDX_THROTTLE_POSOTION = 2;
	static final int IDX_TPS_ANALOG = 3;
	static final int IDX_RES_ANALOG = 5;
	static final int IDX_INJI_ANALOG = 6;
	static final int IDX_REV_LIMIT = 7;
	static final int IDX_TEMP_ANALOG = 13;
	static Boolean isDebug = false;
	static int counterForDebug = 0;

	public StatusReader(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectionSocketNo) {
		super(transmit, callback, connectionSocketNo);
	}

	@Override
	public boolean start() {
		setCanceled(false);
		return write(REQUEST_READ + connectionSocketNo);
	}

	public RunningStatusAttribute getRunningStatusAttribute() {
		return runningStatusAttribute;
	}

	@Override
	public void onDataArrived(String val) {

		if (isCanceled()) {
			return;
		}
		if (val.startsWith("E2")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(3));
			}
			return;
		}
		if (val.startsWith("E1")) {
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(4));
			}
			return;
		}

		Logger.v("StatusReader", "onDataArrived, val = " + val);
		// Frames that are not exactly 70 characters long, or that do not start with S or s, are
		// dropped without any callback.
		if (val.length() != RESULT_READ_COUNT) {
			return;
		}
		if (!val.substring(0, 1).equalsIgnoreCase(RESULT_READ)) {
			return;
		}

		// The status letter is stripped; the rest is comma-separated hex fields, of which indices
		// 0 to 3, 5 to 7 and 13 are read.
		String value = val.substring(1);

		CSVParser csvParser = new CSVParser();

		String[] items = null;
		try {
			items = csvParser.parseLine(value);
			// The new object replaces the old one before parsing, so a number error leaves a
			// partly filled object in this field.
			runningStatusAttribute = new RunningStatusAttribute();
			runningStatusAttribute.runningStatus = Integer.valueOf(
					items[IDX_RUNNING_STATUS], 16);
			runningStatusAttribute.engineSpeed = Integer
					.valueOf(items[IDX_ENGINE_SPEED], 16);
			// Integer division: hex 3E8 is 1000 and gives 100.
			runningStatusAttribute.throttlePosition = Integer.valueOf(
					items[IDX_THROTTLE_POSOTION], 16) / 10;
			runningStatusAttribute.tpsAnalog = Integer.valueOf(
					items[IDX_TPS_ANALOG], 16);
			runningStatusAttribute.resAnalog = Integer.valueOf(
					items[IDX_RES_ANALOG], 16);
			runningStatusAttribute.injiAnalog = Integer.valueOf(
					items[IDX_INJI_ANALOG], 16);
			runningStatusAttribute.revLimitValue = Integer.valueOf(
					items[IDX_REV_LIMIT], 16);
			// temp analog
			int tempAnalog = Integer.valueOf(items[IDX_TEMP_ANALOG], 16);
			// Treats the reading as signed 16-bit: FFFF is 65535 and becomes -1.
			if (tempAnalog > 32768) {
				tempAnalog = tempAnalog - 65536;
			}
			runningStatusAttribute.tempAnalog = tempAnalog;

			if (callback != null && !isCanceled()) {
				// Debug
				if (isDebug) {
					if (counterForDebug >= 30) {
						counterForDebug = 0;
					}
					counterForDebug++;
					runningStatusAttribute.resAnalog = 1000 + counterForDebug
							* 10;
				}

				callback.onCompleted(this);
			}
		} catch (IOException e) {
			Logger.e("StatusReader", "error in receiving result.", e);
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
		} catch (NumberFormatException e) {
			Logger.e("StatusReader", "number format error in receiving result.",
					e);
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}

		} catch (IllegalArgumentException e) {
			// NumberFormatException is a subclass handled above, so this catch sees only other
			// IllegalArgumentExceptions.
			Logger.e("StatusReader",
					"unknown running status - " + items[IDX_RUNNING_STATUS], e);
			if (callback != null && !isCanceled()) {
				callback.onErrored(this, new DeviceTransmitError(2));
			}
		}
	}

	@Override
	public void onErrorOccured() {
		// Transport errors are passed to the base handling only while a callback exists and the
		// reader is not canceled.
		if (callback != null && !isCanceled()) {
			super.onErrorOccured();
		}
	}
}
