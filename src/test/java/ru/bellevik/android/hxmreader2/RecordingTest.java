/*
 * Drives the app end to end under Robolectric. Each test starts the main activity or a single
 * activity, adds a sensor or sends Bluetooth broadcasts, and feeds framed bytes to a sensor
 * connection by index through the statically imported Host helpers. It then checks the commands
 * sent, the lines written to per-sensor data files, the status line, sound, vibration and
 * reconnection. Results are polled with await until they appear rather than read at once.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevik.android.hxmreader2.Host.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.androidplot.xy.XYPlot;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	@After
	public void stopApp() {
		// Runs after every test, including failing ones, so the started app does not carry into
		// the next test.
		stop();
	}

	@Test
	public void addedSensorIsRecordedAndShown() {
		MainActivity main = start();
		addSensor(main, "HXM 012345", "Petrov");
		// The default mode connects by channel 1.
		assertEquals("channel 1", connections.get(0));
		assertEquals("Petrov", PreferenceManager.getDefaultSharedPreferences(app()).getString("user_name", null));
		byte[] one = { 1 };
		// The setup commands are compared byte for byte, and in this order, against what was
		// written to connection 0.
		byte[][] commands = { frame(0x07, new byte[] { 1, 1, (byte) 0xD0, 7, 0, 0, 0 }), frame(0x14, one),
				frame(0x15, one), frame(0x16, one), frame(0x19, one), frame(0x1E, one), frame(0xBC, one),
				frame(0x23, new byte[0]) };
		for (byte[] command : commands) assertArrayEquals(command, sent(0, command.length));

		// The expected RR lines below are differences of the values given here: 1200 - 400 = 800
		// and 2100 - 1200 = 900, written at times 0 and 800.
		feed(0, hxm(80, 72, 10, 400), hxm(80, 72, 12, 2100, 1200, 400));
		// Waits until both lines exist before comparing the whole file.
		await(() -> data("HXM_012345", "RR").size() == 2);
		assertEquals(Arrays.asList("0\t800\t72", "800\t900\t72"), data("HXM_012345", "RR"));
		await(() -> statusLine(main).equals("Petrov (HXM_012345) чсс 72"));
		XYPlot plot = (XYPlot) main.findViewById(R.id.mysimplexyplot);
		// The plot's first series is expected to hold two points, as many as the RR lines.
		assertEquals(2, plot.getSeriesSet().iterator().next().size());
	}

	/** A BioHarness packet: timestamp 10000 in bytes 8..11, then the given bytes from byte 12. */
	static byte[] bh(int id, int length, int... from12) {
		// p is the payload, and frame puts three header bytes (start, id, length) before it. So
		// p[5] and p[6] land at bytes 8 and 9, giving 0x10 + 0x27 * 256 = 10000 little-endian, and
		// p[9 + i] lands at byte 12 + i.
		byte[] p = new byte[length];
		p[5] = 0x10;
		p[6] = 0x27;
		for (int i = 0; i < from12.length; i++) p[9 + i] = (byte) from12[i];
		return frame(id, p);
	}

	@Test
	public void bioHarnessPacketsLandInTheirFiles() {
		setPref("bt_mode", "MODE_2");
		MainActivity main = start();
		addSensor(main, "BH BHT001", "Ivanov");
		// MODE_2 connects by the standard Serial Port Profile UUID instead of a channel.
		assertEquals("00001101-0000-1000-8000-00805F9B34FB", connections.get(0));
		int[] rr = new int[36];
		for (int i = 0; i < 18; i++) {
			// The first five intervals are 800. The other thirteen are 65536 - 810, which is -810
			// read as a signed 16-bit value, split into low and high bytes.
			int v = i < 5 ? 800 : 65536 - 810;
			rr[2 * i] = v & 0xFF;
			rr[2 * i + 1] = v >> 8;
		}
		// In the 0x20 packet, 75 sits at byte 12, and 0x6D, 0x01 give 0x016D = 365, the value the
		// T file must hold. The 0x2A packet is fed last.
		feed(0, bh(0x20, 53, 75, 0, 0, 0, 0x6D, 0x01), bh(0x24, 45, rr), bh(0x21, 45, 0xFF, 0x03),
				bh(0x22, 88, 0x00, 0x04), bh(0x25, 84, 1, 0x08, 0x30), bh(0x2A, 84, 0xFF, 0x03, 0x08, 0x01));
		// Waits on the G2 file, from the last packet fed, before reading every other file.
		await(() -> data("BH_BHT001", "G2").size() == 20);
		assertEquals(Arrays.asList("10000\t365"), data("BH_BHT001", "T"));
		assertEquals(Arrays.asList("10000\t800\t75", "10280\t810\t75"), data("BH_BHT001", "RR"));
		List<String> bw = data("BH_BHT001", "BW");
		assertEquals(Arrays.asList(18, "10000\t0", "10056\t1023"), Arrays.asList(bw.size(), bw.get(0), bw.get(1)));
		List<String> ecg = data("BH_BHT001", "ECG");
		assertEquals(Arrays.asList(63, "10000\t1023", "10004\t1022"), Arrays.asList(ecg.size(), ecg.get(0), ecg.get(1)));
		List<String> g = data("BH_BHT001", "G");
		assertEquals(Arrays.asList(20, "10000\t1\t2\t3", "10020\t0\t0\t0"), Arrays.asList(g.size(), g.get(0), g.get(1)));
		assertEquals("10000\t-1\t-512\t16", data("BH_BHT001", "G2").get(0));
	}

	@Test
	public void sensorTroubleShowsInStatusAndAsystoleSounds() {
		setPref("sound_hb_asystole", true);
		List<ShadowMediaPlayer> players = players();
		MainActivity main = start();
		addSensor(main, "HXM1", "U");
		// A jump from 10 to 30 in the third argument is expected to show Bad RF link.
		feed(0, hxm(80, 72, 10, 0), hxm(80, 72, 30, 0));
		await(() -> statusLine(main).equals("U (HXM1) Bad RF link"));
		// A 0 second argument is expected to show Bad skin contact and, with sound_hb_asystole on,
		// play the asystole sound.
		feed(0, hxm(80, 72, 31, 0), hxm(80, 0, 32, 0));
		await(() -> statusLine(main).equals("U (HXM1) Bad skin contact"));
		assertTrue(played(players, R.raw.asystole));
		// A first argument of 10 is expected to show Sensor battery low.
		feed(0, hxm(10, 72, 39, 0), hxm(10, 72, 40, 1000, 200));
		await(() -> statusLine(main).equals("U (HXM1) Sensor battery low"));
		// The RR file still holds only one line, so none of the later packets add an interval.
		assertEquals(Arrays.asList("0\t800\t72"), data("HXM1", "RR"));
	}

	@Test
	public void heartbeatPlaysPulseAndVibratesPerOptions() {
		List<ShadowMediaPlayer> players = players();
		MainActivity main = start();
		addSensor(main, "HXM1", "U");
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		feed(0, hxm(80, 60, 10, 0), hxm(80, 60, 11, 1000, 0));
		await(() -> statusLine(main).equals("U (HXM1) чсс 60"));
		// With default options a heartbeat plays no sound and does not vibrate.
		assertTrue(players.isEmpty());
		assertFalse(shadowOf(vibrator).isVibrating());

		// The options change while the app runs, and the next packet must already follow them.
		setPref("sound_hb_mode", "pulse");
		setPref("sound_hb_vibrate", true);
		feed(0, hxm(80, 61, 12, 2000, 1000));
		await(() -> statusLine(main).equals("U (HXM1) чсс 61"));
		assertTrue(played(players, R.raw.pulse));
		assertArrayEquals(new long[] { 60, 50, 100, 30 }, shadowOf(vibrator).getPattern());
	}

	@Test
	public void scanListsFoundDevicesAndBackCancels() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setBondedDevices(Collections.singleton(device("HXM1")));
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		assertTrue(adapter.isDiscovering());
		BluetoothDevice found = adapter.getRemoteDevice("00:07:80:00:00:09");
		shadowOf(found).setName("BH BHT001");
		app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Lets both broadcasts be handled before the title and list are checked.
		idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		ListView devices = (ListView) list.findViewById(R.id.bt_devices);
		// The bonded device comes first, then the found one, each shown as name, newline, address.
		assertEquals(Arrays.asList("HXM1\n" + MAC, "BH BHT001\n00:07:80:00:00:09"),
				Arrays.asList(devices.getItemAtPosition(0), devices.getItemAtPosition(1)));
		list.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
	}

	@Test
	public void pairingRequestGetsPin1234ForHxmAndBhOnly() {
		// As the platform does for an app that targets SDK 22: BluetoothDevice.toString() gives
		// the address unredacted (compat change CHANGE_TO_STRING_REDACTED is off).
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long> emptySet(), Collections.singleton(265103382L)));
		start();
		String[] names = { "HXM012345", "BH BHT001", "Phone" };
		// HXM and BH names must get 1234, and "Phone" no PIN at all.
		byte[][] pins = { "1234".getBytes(), "1234".getBytes(), null };
		for (int i = 0; i < names.length; i++) {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:80:00:00:0" + i);
			shadowOf(device).setName(names[i]);
			app().sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
			idle();
			assertArrayEquals(names[i], pins[i], shadowOf(device).getPin());
		}
		Compatibility.clearOverrides();
	}

	@Test
	public void sensorWithoutCachedNameRecordsUnderItsAddressAndBluetoothOffEndsReconnecting() throws Exception {
		MainActivity main = start();
		// With no cached name, the recordings go under the address MAC.
		addSensor(main, null, "U");
		feed(0, hxm(80, 72, 10, 0), hxm(80, 72, 11, 800, 0));
		await(() -> data(MAC, "RR").size() == 1);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// Closing the socket while Bluetooth is off must stop the service instead of reconnecting.
		sockets.get(0).close();
		await(() -> shadowOf(service.get()).isStoppedBySelf());
		// Leaves time for a late reconnect to appear, so that one socket proves none was opened.
		Thread.sleep(200);
		assertEquals(1, sockets.size());
	}

	@Test
	public void reconnectsAfterADrop() throws IOException {
		MainActivity main = start();
		addSensor(main, "HXM1", "U");
		feed(0, hxm(80, 72, 10, 0));
		// Dropping the first socket must open a second, connected one.
		sockets.get(0).close();
		await(() -> sockets.size() == 2 && sockets.get(1).isConnected());
		feed(1, hxm(80, 72, 5, 100), hxm(80, 72, 6, 1000, 100));
		// 1000 - 100 = 900 is the interval expected from the new connection.
		await(() -> data("HXM1", "RR").contains("0\t900\t72"));
		// Both connections use channel 1.
		assertEquals(Arrays.asList("channel 1", "channel 1"), connections);
	}
}
