/*
 * Runs the connect handshake with the device: start() sends a connect command with a freshly
 * generated socket number, and onDataArrived() parses the V: reply into the public fields, checks
 * the model and version limits, and reports completed, ignore-mode or an error code to the
 * callback, if one was given.
 */
package com.obtevia.enigma.device;

import com.obtevia.android.net.SocketStringTransmit;
import com.obtevia.android.util.RandomUtil;
import com.obtevia.enigma.Logger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class RequestConnection extends AbstractDeviceTransmit {
	static final String LOG_TAG = "RequestConnection";

	public int version;
	public int minorVersion;
	public String model;
	public String sparkMode;
	public String programDate;
	public boolean modelChanged;
	public boolean canChangeModel;

	private String[] models;
	private int maxVersion;

	/**
	 * Without a callback the result is left in the public fields only.
	 */
	public RequestConnection(SocketStringTransmit transmit,
			String connectSocketNo, String[] models, int maxVersion) {
		super(transmit, connectSocketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}

	public RequestConnection(SocketStringTransmit transmit,
			DeviceTransmitCallback callback, String connectSocketNo,
			String[] models, int maxVersion) {
		super(transmit, callback, connectSocketNo);
		this.models = models;
		this.maxVersion = maxVersion;
	}

	public String getConnectionSocketNo() {
		return connectionSocketNo;
	}

	@Override
	public boolean start() {
		// An earlier socket number is released first with the q command, then the code waits 100
		// ms before writing the new connect command.
		if (connectionSocketNo != null) {
			write(getDisconnectCmd());
			sleep(100);
		}
		return write(getCmd());
	}

	/**
	 * Synchronized because wait needs the object's monitor; any exception just ends the wait
	 * early.
	 */
	public synchronized void sleep(long time) {
		try {
			Logger.v("getConnectionSocketNo", "Wait");
			wait(time);
		} catch (Exception e) {
			return;
		}
	}

	@Override
	public void onDataArrived(String val) {
		Logger.v(LOG_TAG, "onDataArrived = " + val);
		if (val.startsWith("E2")) {
			if (callback != null) callback.onErrored(this, new DeviceTransmitError(3));
			return;
		}

		if (val.startsWith("E1")) {
			if (callback != null) callback.onErrored(this, new DeviceTransmitError(4));
			return;
		}
		if (val.startsWith("V")) {

			if (!parseResult(val)) {
				if (callback != null) callback.onErrored(this, new DeviceTransmitError(2));
				return;
			}
			// An unknown model is error 5 unless canChangeModel is set; then modelChanged is
			// flagged and the checks go on.
			if (!isAvailableModel(this.model)) {
				if (!canChangeModel) {
					if (callback != null) callback.onErrored(this, new DeviceTransmitError(5));
					return;
				} else {
					modelChanged = true;
				}
			}
			// Combined as version*100+minor: reply 01.05 gives 105, which exceeds a maxVersion of
			// 104 and yields error 6.
			if (((this.version * 100) + this.minorVersion) > this.maxVersion) {
				if (callback != null) callback.onErrored(this, new DeviceTransmitError(6));
			} else {
				// Spark mode is checked only when an explicit model list was given.
				if (isModeCheck() && this.sparkMode.equals("E")) {
					if (callback != null) callback.onIgnoreMode(this);
				} else {
					if (callback != null) callback.onCompleted(this);
				}
			}
		} else {
			if (callback != null) callback.onErrored(this, new DeviceTransmitError(2));
		}
	}

	private boolean parseResult(String val) {
		Matcher m = resultPattern().matcher(val);

		if (m.find()) {
			try {
				this.version = Integer.valueOf(m.group(1));
				this.minorVersion = Integer.valueOf(m.group(2));
				this.model = m.group(3);
				this.sparkMode = m.group(5);
				this.programDate = m.group(6);
			} catch (NumberFormatException e) {
				return false;
			}
		} else {
			return false;
		}

		return true;
	}

	private boolean isAvailableModel(String model) {

		// models needs at least one element; a null first entry means any model whose second
		// character is v is accepted, otherwise an exact match with a list entry is required.
		if (this.models[0] == null) {
			if (model.matches(".[v]..")) {
				return true;
			}
		} else {
			for (String m : this.models) {
				if (m.equals(model)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isModeCheck() {
		return (this.models[0] != null);
	}

	/**
	 * Groups: 1 and 2 are two-digit versions, 3 is a four-character model, 4 is one letter that is
	 * not kept, 5 is the spark mode (whitespace, E or P), 6 is an eight-digit date.
	 */
	private Pattern resultPattern() {
		return Pattern
				.compile("^V:([0-9]{2})\\.([0-9]{2})([A-Za-z0-9]{4})([A-Za-z]{1})([\\sEP])([0-9]{8})");
	}

	private String getCmd() {
		StringBuffer cmd = new StringBuffer("v");
		// Stored before the command is built so that later disconnects and getConnectionSocketNo
		// use the same number.
		connectionSocketNo = RandomUtil.stringValue(99, 2);
		cmd.append(connectionSocketNo);
		cmd.append(" En0 ");
		cmd.append(StringUtils.repeat(' ', 16));
		Logger.v(LOG_TAG, cmd.toString());
		return cmd.toString();
	}

	private String getDisconnectCmd() {
		return "q" + connectionSocketNo;
	}
}
