package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.androidplot.xy.XYPlot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsMainScreenAndRunsServiceInForeground() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ServiceController<ReaderService> service = Robolectric.buildService(ReaderService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ReaderService.class), service.get().onBind(null));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		MainActivity main = (MainActivity) Robolectric.buildActivity(Activity.class.cast(null) == null ? MainActivity.class : null, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(main.findViewById(R.id.status_list));
		assertTrue(main.findViewById(R.id.mysimplexyplot) instanceof XYPlot);
		assertEquals(ReaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertSame(service.get(), main.mService);
		assertEquals(1230, shadowOf(service.get()).getLastForegroundNotificationId());
	}
}
