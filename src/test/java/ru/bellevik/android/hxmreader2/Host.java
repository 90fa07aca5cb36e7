package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's part in the tests: Bluetooth on, ReaderService created and bound as the system does,
 * the sensor's RFCOMM sockets, and a sensor stand-in that writes Zephyr frames into them.
 */
public class Host {
	static final String MAC = "00:07:80:12:34:56";
	/** How each connection was opened: "channel N" or the service UUID. */
	static final List<String> connections = new CopyOnWriteArrayList<String>();
	static final List<BluetoothSocket> sockets = new CopyOnWriteArrayList<BluetoothSocket>();
	static ServiceController<ReaderService> service;
	static ActivityController<MainActivity> main;

	@Implements(BluetoothDevice.class)
	public static class SensorDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createInsecureRfcommSocket(int channel) {
			return open("channel " + channel);
		}

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return open(uuid.toString().toUpperCase());
		}

		private BluetoothSocket open(String how) {
			connections.add(how);
			BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
			sockets.add(socket);
			return socket;
		}
	}

	/** As on a phone: closing the socket ends both its streams. */
	@Implements(BluetoothSocket.class)
	public static class SensorSocket extends ShadowBluetoothSocket {
		@Implementation
		protected void close() throws IOException {
			super.close();
			getInputStreamFeeder().close();
			getOutputStreamSink().close();
		}
	}

	/**
	 * As the platform does: Activity.showDialog creates the dialog through onCreateDialog(int,
	 * Bundle), which Robolectric's ShadowActivity skips.
	 */
	@Implements(Activity.class)
	public static class PlatformDialogs extends ShadowActivity {
		@RealObject
		private Activity activity;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(ActivityDialogs.class, activity).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(ActivityDialogs.class, activity).dismissDialog(id);
		}
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's threads; a condition that needs their broadcasts calls idle(). */
	static void await(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Starts the app as the launcher does, with Bluetooth on. */
	static MainActivity start() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return launch();
	}

	/** Starts the app as the launcher does; the system creates ReaderService when it is bound. */
	static MainActivity launch() {
		connections.clear();
		sockets.clear();
		service = Robolectric.buildService(ReaderService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ReaderService.class),
				service.get().onBind(null));
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup();
		idle();
		return main.get();
	}

	/** Stops what start() started: the system destroys the service once nothing holds it. */
	static void stop() {
		if (service != null) service.destroy();
		service = null;
	}

	static BluetoothDevice device(String name) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
		shadowOf(device).setName(name);
		return device;
	}

	/** Menu "Add sensor": picks the paired device, enters the user name and confirms. */
	static void addSensor(MainActivity main, String name, String user) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device(name)));
		shadowOf(main).clickMenuItem(1);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		shadowOf((ListView) list.findViewById(R.id.bt_devices)).performItemClick(0);
		shadowOf(main).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		Intent info = shadowOf(main).getNextStartedActivityForResult().intent;
		UserInfoActivity form = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
		((EditText) form.findViewById(R.id.user_name)).setText(user);
		form.findViewById(R.id.buttonOk).performClick();
		shadowOf(main).receiveResult(info, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		await(() -> sockets.size() > 0);
	}

	static SensorSocket socket(int i) {
		return Shadow.extract(sockets.get(i));
	}

	/** The sensor sends these frames on connection i. */
	static void feed(int i, byte[]... frames) {
		try {
			for (byte[] frame : frames) socket(i).getInputStreamFeeder().write(frame);
			socket(i).getInputStreamFeeder().flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The sensor reads n bytes of what the app sent on connection i. */
	static byte[] sent(int i, int n) {
		byte[] b = new byte[n];
		try {
			new DataInputStream(socket(i).getOutputStreamSink()).readFully(b);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return b;
	}

	static final int[] MARK_BUTTONS = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
			R.id.button6 };

	static void write(String name, String text) {
		File file = new File(app().getExternalFilesDir(null), name);
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), text.getBytes());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Data lines of the recording of the given kind (RR, T, ECG...) in the device's folder. */
	static List<String> data(String device, String kind) {
		List<String> lines = new ArrayList<String>();
		File[] files = new File(app().getExternalFilesDir(null), device).listFiles();
		if (files == null) return lines;
		try {
			for (File file : files) {
				if (!file.getName().endsWith("_" + kind + ".dat")) continue;
				for (String line : Files.readAllLines(file.toPath())) {
					if (!line.startsWith("#")) lines.add(line);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return lines;
	}

	static String statusLine(MainActivity main) {
		idle();
		return (String) ((ListView) main.findViewById(R.id.status_list)).getAdapter().getItem(0);
	}

	static void setPref(String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
		else editor.putString(key, (String) value);
		editor.commit();
	}

	/** Media players the app creates; any sound source plays for 100 ms. */
	static List<ShadowMediaPlayer> players() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return players;
	}

	/** Whether a player of this sound was started; the sensor's threads run the clock on, so it may have ended. */
	static boolean played(List<ShadowMediaPlayer> players, int resId) {
		for (ShadowMediaPlayer p : players) {
			if (p.getSourceResId() == resId && EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(p.getState())) return true;
		}
		return false;
	}

	/** A Zephyr frame: STX, id, length, payload, CRC-8 (polynomial 0x8C, low bit first), ETX. */
	static byte[] frame(int id, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x02);
		out.write(id);
		out.write(payload.length);
		out.write(payload, 0, payload.length);
		int crc = 0;
		for (byte b : payload) {
			crc ^= b & 0xFF;
			for (int k = 0; k < 8; k++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
		}
		out.write(crc);
		out.write(0x03);
		return out.toByteArray();
	}

	/** An HxM packet (0x26): battery, heart rate, heartbeat number, beat times newest first. */
	static byte[] hxm(int bat, int hr, int hbn, int... beatTimes) {
		byte[] p = new byte[55];
		p[8] = (byte) bat;
		p[9] = (byte) hr;
		p[10] = (byte) hbn;
		for (int i = 0; i < beatTimes.length; i++) {
			p[11 + 2 * i] = (byte) beatTimes[i];
			p[12 + 2 * i] = (byte) (beatTimes[i] >> 8);
		}
		return frame(0x26, p);
	}
}
