/*
 * Robolectric tests of MainActivity together with ReaderService. Host.start launches with
 * Bluetooth on, launch keeps whatever Bluetooth state the test set, and stopApp destroys the
 * service afterwards. The tests cover the main layout and the foreground service, both Bluetooth
 * exits, and the options screen with its values reaching a connection and the live plot. Stop and
 * exit is covered too. Sensors are added through Host.addSensor and fed HxM packets over the
 * shadow sockets.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevik.android.hxmreader2.Host.*;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.ListView;

import com.androidplot.xy.XYPlot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@After
	public void stopApp() {
		stop();
	}

	@Test
	public void startShowsMainScreenAndRunsServiceInForeground() {
		MainActivity main = start();
		assertTrue(main.findViewById(R.id.status_list) instanceof ListView);
		assertTrue(main.findViewById(R.id.mysimplexyplot) instanceof XYPlot);
		for (int i = 0; i < MARK_BUTTONS.length; i++) {
			assertEquals("" + (char) ('A' + i), ((Button) main.findViewById(MARK_BUTTONS[i])).getText().toString());
		}
		assertEquals(ReaderService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		// The bound service is the very object Host created and registered for bindService.
		assertSame(Host.service.get(), main.mService);
		assertEquals(1230, shadowOf(Host.service.get()).getLastForegroundNotificationId());
	}

	@Test
	public void bluetoothOffAsksToEnableItAndARefusalExits() {
		// The adapter exists but is off; launch is used because start would turn it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		MainActivity main = launch();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		// The user's refusal comes back as RESULT_CANCELED with no data.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Bluetooth was not enabled. Exiting.", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutBluetoothSaysNotSupportedAndExits() {
		// Robolectric reports to the app that the device has no Bluetooth.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		MainActivity main = launch();
		assertEquals("Bluetooth not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
	}

	@Test
	public void optionsShowTheVersionAndEveryPreferenceAndTheirValuesAreUsed() {
		MainActivity main = start();
		shadowOf(main).clickMenuItem(3);
		OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		PreferenceScreen screen = options.getPreferenceScreen();
		// Preference 0 is the version title, so keys are collected from index 1.
		assertEquals("v 1.0", screen.getPreference(0).getTitle());
		List<String> keys = new ArrayList<String>();
		for (int i = 1; i < screen.getPreferenceCount(); i++) keys.add(screen.getPreference(i).getKey());
		assertEquals(Arrays.asList("plot_width", "sound_hb_mode", "sound_hb_vibrate", "sound_hb_asystole", "bt_mode",
				"ftp_server", "ftp_port", "ftp_login", "ftp_password"), keys);

		((EditTextPreference) options.findPreference("plot_width")).setText("120");
		((ListPreference) options.findPreference("bt_mode")).setValue("MODE_2");
		// The values changed in the options screen take effect after a pause and resume, as when
		// returning from that screen.
		Host.main.pause().resume();
		addSensor(main, "HXM1", "U");
		// With bt_mode MODE_2 the socket is opened by service UUID, which Host records uppercase,
		// instead of a "channel N" socket.
		assertEquals("00001101-0000-1000-8000-00805F9B34FB", connections.get(0));
		// Heartbeat numbers 10 then 11; the second packet lists beat times 800 and 0, newest
		// first, giving one beat 800 ms after the first.
		feed(0, hxm(80, 72, 10, 0), hxm(80, 72, 11, 800, 0));
		await(() -> statusLine(main).endsWith("чсс 72"));
		XYPlot plot = (XYPlot) main.findViewById(R.id.mysimplexyplot);
		plot.calculateMinMaxVals();
		// With plot_width 120 the live plot shows the last 120 units up to 0.
		assertEquals(Arrays.asList(-120, 0), Arrays.asList(plot.getCalculatedMinX().intValue(), plot.getCalculatedMaxX().intValue()));
	}

	@Test
	public void stopAndExitStopsTheServiceAndItsRecordingsAndCloses() {
		MainActivity main = start();
		addSensor(main, "HXM1", "U");
		ReaderService service = Host.service.get();
		// Menu item 2 is Stop and exit.
		shadowOf(main).clickMenuItem(2);
		assertTrue(main.isFinishing());
		assertEquals(ReaderService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// Destroying the service, as the system does once it is stopped and unbound, must close
		// the sensor's socket and leave the foreground.
		stop();
		assertFalse(sockets.get(0).isConnected());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
