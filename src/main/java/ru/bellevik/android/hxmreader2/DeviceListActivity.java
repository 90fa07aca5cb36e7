/*
 * Shows Bluetooth devices to choose from. onCreate fills the list with the adapter's bonded
 * devices and registers mReceiver. onClickScan starts a discovery, and its ACTION_FOUND broadcasts
 * add more devices through the same addDevice. mDevices and the array adapter grow in step, so a
 * list position indexes both. The result starts as RESULT_CANCELED; only a tap replaces it with
 * the device's address and name before finishing. onDestroy undoes what onCreate and onClickScan
 * started.
 */
package ru.bellevik.android.hxmreader2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. A tap returns the chosen
 * device's address and name to the caller; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
	private static final String TAG = "DeviceListActivity";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevicesArrayAdapter;
	/**
	 * Position n in the list view is mDevices.get(n), so entries are only ever appended together
	 * with the adapter line, as addDevice does.
	 */
	private List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();

	// adds each device the scan finds and restores the title when the scan ends
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
			} else {
				// The filter admits only ACTION_FOUND and ACTION_DISCOVERY_FINISHED, so any other
				// action here means the scan ended and the scanning title set by onClickScan is
				// replaced.
				setTitle(R.string.select_device);
			}
		}
	};

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			// Stops any scan started by onClickScan before the result is returned.
			mBtAdapter.cancelDiscovery();
			BluetoothDevice device = mDevices.get(position);

			Intent intent = new Intent();
			intent.putExtra("device_mac", device.getAddress());
			intent.putExtra("device_name", device.getName());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.device_list);
		// Set before anything else so that Back, or any finish without a tap, reports
		// RESULT_CANCELED to the caller.
		setResult(Activity.RESULT_CANCELED);

		mDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView devicesListView = (ListView) findViewById(R.id.bt_devices);
		devicesListView.setAdapter(mDevicesArrayAdapter);
		devicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		// The click listener, onClickScan and onDestroy use this adapter.
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
	}

	private void addDevice(BluetoothDevice device) {
		// a paired device that the scan finds again is listed once
		if (mDevices.contains(device)) return;
		mDevices.add(device);
		mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
	}

	public void onClickScan(View view) {
		Log.d(TAG, "onClickScan()");
		setTitle(R.string.scanning);
		// Cancelling first lets a second tap restart a scan already running; the new scan's
		// broadcasts reach mReceiver.
		mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels a scan still running and removes the receiver registered in onCreate.
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}
}
