/*
 * ECU stand-in for the Robolectric tests: a plain simulated engine control unit that the app
 * reaches through its own BluetoothConnection, over a shadowed RFCOMM socket. It answers the text
 * protocol the app's device classes speak (v q s r i b w m) from its own state: a byte memory
 * written with i/b/w and read back with r, the status fields below, and the spark modes.
 *
 * Usage, in a test run with @Config(shadows = EcuStandIn.ShadowEcuDevice.class):
 *   EcuStandIn ecu = EcuStandIn.pair("HvA1", 310);   // model code and version 03.10 in the V reply;
 *                                                    // enables Bluetooth, pairs it, grants permissions
 *   ((BaseApplication) app).device = ecu.device;     // or pick it in the app's device list
 *   ecu.rpm = 6500; ecu.setWord(0x2002, 12000);      // status fields and memory, before or during
 *   EcuStandIn.runUntil(() -> ecu.socketNo() != null);  // idles the main looper until it holds (30 s)
 *   EcuStandIn.settle();                             // idles 300 ms: a reply under way arrives
 *   ecu.word(0x2002); ecu.commands();                // what the app wrote, what it sent
 *   ecu.failNext('r', EcuStandIn.Fault.CHECKSUM, 1); // the next r reply carries a bad checksum
 *   ecu.slow('s', 250);                              // replies to s come 250 ms late
 * Screens whose onResume calls connectDevice forget the device and show the device list: connect
 * on MeterActivity first, the link is shared (EcuLinkJobsTest.open). Each pair() replaces the
 * previous stand-in, which goes silent.
 */
package com.obtevia.enigma.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public class EcuStandIn {

	public static final String ADDRESS = "00:11:22:33:44:55";

	/** Ways to spoil a reply: a wrong checksum (r and b replies), or one character short. */
	public enum Fault { CHECKSUM, LENGTH }

	private static EcuStandIn current;

	public final BluetoothDevice device;

	/** The V reply: model code (4 chars), version as major*100+minor, spark mode ' ', 'E' or 'P'. */
	public String model;
	public int version;
	public char sparkMode = 'P';
	public String programDate = "20240401";

	/** Status fields of the S reply. */
	public int statusBits;
	public int rpm;
	public int throttleX10;
	public int tpsAnalog;
	public int thermistorAnalog;
	public int injectionRateX10;
	public int revLimit;
	public int temperatureX10;

	/** Spark modes of the M reply, 0 easy, 1 pro; m with a value sets the EEPROM one. */
	public int nowMode = 1;
	public int eepromMode = 1;

	private final byte[] memory = new byte[0x10000];
	private final Map<Integer, Byte> pending = new HashMap<>();
	private int base;
	private String socketNo;
	private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	private volatile char slowCommand;
	private volatile int slowMillis;
	private char faultCommand;
	private Fault fault;
	private int faultCount;
	private volatile boolean unplugged;

	private EcuStandIn(String model, int version) {
		this.model = model;
		this.version = version;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		((ShadowBluetoothDevice) Shadow.extract(device)).setName("ECU");
		shadowAdapter.setBondedDevices(Collections.singleton(device));
	}

	/**
	 * A new stand-in, paired and in range, with Bluetooth on and its permissions granted.
	 */
	public static synchronized EcuStandIn pair(String model, int version) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		if (current != null) current.unplugged = true;
		current = new EcuStandIn(model, version);
		return current;
	}

	/**
	 * Idles the main looper, letting the app's threads run, until the condition holds; fails
	 * after thirty seconds, ample on a slow machine for the longest transfers.
	 */
	public static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 30 s");
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Idles the main looper for 300 ms, so that a reply already under way arrives.
	 */
	public static void settle() {
		long settled = System.currentTimeMillis() + 300;
		runUntil(() -> System.currentTimeMillis() > settled);
	}

	public synchronized int word(int address) {
		return (short) (((memory[address] & 0xFF) << 8) | (memory[address + 1] & 0xFF));
	}

	public synchronized void setWord(int address, int value) {
		memory[address] = (byte) (value >> 8);
		memory[address + 1] = (byte) value;
	}

	/** The commands received so far, oldest first. */
	public List<String> commands() {
		synchronized (commands) {
			return new ArrayList<>(commands);
		}
	}

	/** The socket number of the open session, null when none. */
	public synchronized String socketNo() {
		return socketNo;
	}

	/** Spoils the replies to the next times commands starting with the letter. */
	public synchronized void failNext(char command, Fault fault, int times) {
		this.faultCommand = command;
		this.fault = fault;
		this.faultCount = times;
	}

	/**
	 * Delays the replies to commands starting with the letter, as over a slow link; later replies
	 * wait behind them. 0 ms ends it.
	 */
	public void slow(char command, int millis) {
		slowCommand = command;
		slowMillis = millis;
	}

	/**
	 * The reply to one command, without its "\n"; null when none is due.
	 */
	synchronized String answer(String cmd) {
		commands.add(cmd);
		if (unplugged || cmd.length() < 3) return null;
		char letter = cmd.charAt(0);
		String no = cmd.substring(1, 3);
		String[] args = cmd.length() > 4 ? cmd.substring(4).split(":") : new String[0];
		String reply;
		if (letter == 'v') {
			socketNo = no;
			reply = String.format("V:%02d.%02d%-4.4sA%c%s", version / 100, version % 100, model, sparkMode, programDate);
		} else if (letter == 'q') {
			if (no.equals(socketNo)) socketNo = null;
			return null;
		} else if (!no.equals(socketNo)) {
			reply = "E1" + no;
		} else if (letter == 's') {
			int[] f = {statusBits, rpm, throttleX10, tpsAnalog, 0, thermistorAnalog, injectionRateX10, revLimit, 0, 0, 0, 0, 0, temperatureX10};
			StringBuilder b = new StringBuilder("S");
			for (int i = 0; i < f.length; i++) b.append(i == 0 ? "" : ",").append(hex4(f[i]));
			reply = b.toString();
		} else if (letter == 'r') {
			int address = Integer.parseInt(args[0], 16);
			StringBuilder b = new StringBuilder("R").append(args[0]).append(':');
			for (int i = 0; i < 32; i++) b.append(String.format("%02X", memory[(address + i) & 0xFFFF]));
			reply = b.append(hex4(sum(b))).toString();
		} else if (letter == 'i') {
			base = Integer.parseInt(args[0], 16);
			pending.clear();
			reply = "I" + args[0];
		} else if (letter == 'b') {
			// b NN:rel:length:data, or b NN:rel:data; data is two hex digits a byte.
			String data = args[args.length - 1];
			int rel = Integer.parseInt(args[0], 16);
			for (int i = 0; i + 1 < data.length(); i += 2) {
				pending.put((base + rel + i / 2) & 0xFFFF, (byte) Integer.parseInt(data.substring(i, i + 2), 16));
			}
			reply = "B" + args[0] + ":" + hex4(sum(cmd));
		} else if (letter == 'w') {
			for (Map.Entry<Integer, Byte> e : pending.entrySet()) memory[e.getKey()] = e.getValue();
			pending.clear();
			reply = "W" + args[0];
		} else if (letter == 'm') {
			if (args.length > 0) eepromMode = Integer.parseInt(args[0], 16);
			reply = "M" + hex4(nowMode) + "," + hex4(eepromMode);
		} else {
			return null;
		}
		if (faultCount > 0 && letter == faultCommand) {
			faultCount--;
			if (fault == Fault.LENGTH) {
				reply = reply.substring(0, reply.length() - 1);
			} else {
				int end = reply.length() - 4;
				reply = reply.substring(0, end) + hex4(Integer.parseInt(reply.substring(end), 16) + 1);
			}
		}
		return reply;
	}

	private static String hex4(int value) {
		return String.format("%04X", value & 0xFFFF);
	}

	private static int sum(CharSequence s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) sum += s.charAt(i);
		return sum % 0x10000;
	}

	/**
	 * A socket whose output goes to this stand-in, one write a command, and whose input carries
	 * the replies, written from the stand-in's own thread.
	 */
	BluetoothSocket plug() {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final PipedOutputStream toApp = shadow.getInputStreamFeeder();
		final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "EcuStandIn");
			t.setDaemon(true);
			return t;
		});
		shadow.setOutputStream(new PipedOutputStream() {
			@Override
			public void write(int b) {
				write(new byte[]{(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				final String reply = answer(new String(b, off, len, StandardCharsets.US_ASCII));
				if (reply == null) return;
				final int wait = b[off] == slowCommand ? slowMillis : 0;
				sender.execute(() -> {
					try {
						Thread.sleep(wait);
						toApp.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
						toApp.flush();
					} catch (IOException | InterruptedException e) {
						// the app has closed the link, or the stand-in stops
					}
				});
			}
		});
		return socket;
	}

	/**
	 * Hands the app a socket wired to the current stand-in when it opens a link to its address.
	 */
	@Implements(BluetoothDevice.class)
	public static class ShadowEcuDevice extends ShadowBluetoothDevice {
		@RealObject
		private BluetoothDevice realDevice;

		@Implementation
		@Override
		protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws IOException {
			EcuStandIn ecu = current;
			if (ecu == null || ecu.unplugged || !ADDRESS.equals(realDevice.getAddress())) {
				throw new IOException("no device in range at " + realDevice.getAddress());
			}
			return ecu.plug();
		}
	}
}
