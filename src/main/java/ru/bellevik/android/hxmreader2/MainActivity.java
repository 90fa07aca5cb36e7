/*
 * Shows live heart-rate data from Bluetooth monitors and sends user commands to ReaderService. The
 * service broadcasts readings with the action ReaderService.MSG. br_service adds each RR interval
 * to an interleaved x/y list that backs the plot, and keeps one status row per device MAC.
 * Commands go the other way through mService, which is set only once the bind made in onStart
 * connects. Adding a sensor is a chain of activity results: device list, then user info, then
 * mService.addDevice. Uploads run in FTPUploadTask, which walks the per-device folders under the
 * external files dir and moves each sent file into "uploaded".
 */
package ru.bellevik.android.hxmreader2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";

	/**
	 * Request codes tell onActivityResult which launched activity is returning, so each value must
	 * be distinct.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_X_TEST = 3;
	private static final int REQUEST_USER_INFO = 4;

	/**
	 * Menu ids are used both when building the menu in onCreateOptionsMenu and in the
	 * onOptionsItemSelected switch.
	 */
	private static final int MENU_FIND = 1;
	private static final int MENU_STOP = 2;
	private static final int MENU_OPTIONS = 3;
	private static final int MENU_UPLOAD = 4;
	private static final int MENU_VIEW = 5;

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_UPLOAD_CONFIRM = 0;
	private static final int DIALOG_UPLOADING = 1;
	private static final int DIALOG_DEVICE_MENU = 2;

	/**
	 * Assigned when DIALOG_UPLOADING is first created; FTPUploadTask.onProgressUpdate writes to
	 * it, so the dialog must be shown in onPreExecute before any progress is published.
	 */
	ProgressDialog progressDialog;

	/**
	 * Set in onServiceConnected and not cleared on disconnect; every mark, music and device call
	 * goes through it and needs the bind to have completed.
	 */
	ReaderService mService;

	/**
	 * Guards onStop so unbindService is called only after a successful connection.
	 */
	boolean mBound = false;

	private void popup(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	}

	private ArrayAdapter<String> mStatusListArrayAdapter;
	/**
	 * Maps a device MAC to the exact text now shown in the adapter, so that device's row can be
	 * found with getPosition and replaced in place.
	 */
	private Hashtable<String, String> statusListText = new Hashtable<String, String>();

	// receives the data broadcast by ReaderService
	BroadcastReceiver br_service = new BroadcastReceiver() {
		// Remembers the last status so the asystole sound plays only on the change into "Bad skin
		// contact", not on every repeated broadcast.
		private String prev_status = "";
		// One player shared by the heartbeat and alarm sounds; the old one is released before a
		// new one is created, so at most one plays.
		private MediaPlayer mMediaPlayer = null;

		public void onReceive(Context context, Intent intent) {
			// TODO: receiver as named class

			String device_mac = intent.getExtras().getString(
					"device_mac");
			String device_name = intent.getExtras().getString(
					"device_name");
			String user_name = intent.getExtras().getString(
					"user_name");

			String status = intent.getExtras().getString("status");
			// -1 marks a missing value; an rr of -1 means there is no beat to plot.
			long hr = intent.getExtras().getLong("hr", -1);
			long rr = intent.getExtras().getLong("rr", -1);
			long time = intent.getExtras().getLong("time", -1);

			// The list interleaves x and y, so two removals drop the oldest point. Sizes grow 0,
			// 2, ..., 1000, 1002 and then stay at most 1002 entries (501 points). Broadcasts
			// without rr also trim.
			if (series1Numbers.size() > 1000) {
				series1Numbers.removeFirst();
				series1Numbers.removeFirst();
			}

			if (rr != -1) {
				// x is time/1000 as a float and y is the RR value; for example, time 65000 and rr
				// 820 add the point (65.0, 820).
				series1Numbers.addLast(((float) time) / 1000);
				series1Numbers.addLast(rr);

				// The model is set again so the series picks up the changed list before the
				// redraw.
				series1.setModel(series1Numbers,
						SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

				SharedPreferences pref = PreferenceManager
						.getDefaultSharedPreferences(context);
				// The preference is stored as a string; a non-numeric value makes parseLong throw.
				long plot_width = Long.parseLong(pref
						.getString("plot_width", "300"));
				// Shows the last plot_width seconds up to now, using long division. For example,
				// time 65500 and width 300 give 65500/1000 = 65, so the domain is -235..65.
				mySimpleXYPlot.setDomainBoundaries(
						(time / 1000) - plot_width, (time / 1000),
						BoundaryMode.FIXED);

				mySimpleXYPlot.redraw();

				// Any mode other than "none" plays the pulse sound once per received beat.
				if (!pref.getString("sound_hb_mode", "none").equals("none")) {
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
					}
					mMediaPlayer = MediaPlayer.create(context, R.raw.pulse);

					mMediaPlayer.start();
				}
				if (pref.getBoolean("sound_hb_vibrate", false)) {
					Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					// In the vibrate pattern the first value is the delay before starting, then on
					// and off times alternate: wait 60 ms, buzz 50, pause 100, buzz 30. A repeat
					// index of -1 plays it once.
					long[] pattern = { 60, 50, 100, 30 };
					vibrator.vibrate(pattern, -1);
				}

			}

			// TODO: rewrite, use setText
			
			String text = "" + user_name + " (" + device_name + ")"  ;

			// An empty status means a normal reading and the row shows hr; a non-empty status is
			// shown instead of hr.
			if (!status.equals("")) {
				text = text + " " + status;
				if (status.equals("Bad skin contact")
						&& !prev_status.equals("Bad skin contact")) {
					SharedPreferences pref = PreferenceManager
							.getDefaultSharedPreferences(context);
					if (pref.getBoolean("sound_hb_asystole", false)) {
						if (mMediaPlayer != null) {
							mMediaPlayer.release();
						}
						mMediaPlayer = MediaPlayer.create(context,
								R.raw.asystole);

						mMediaPlayer.start();
					}
				}
				// prev_status is updated on both branches, so leaving and then re-entering the
				// bad-contact state plays the alarm again.
				prev_status = status;
			} else {
				text = text + " чсс " + hr;
				prev_status = status;
			}

			// An existing row is replaced at its old index: find the old text's position, remove
			// it, then insert the new text at that index. This keeps each device's row in place.
			if (statusListText.containsKey(device_mac)) {
				int index = mStatusListArrayAdapter.getPosition(statusListText
						.get(device_mac));
				mStatusListArrayAdapter.remove(statusListText.get(device_mac));
				mStatusListArrayAdapter.insert(text, index);
				statusListText.put(device_mac, text);
			} else {
				// The first broadcast from a MAC adds a new row at the end of the list.
				mStatusListArrayAdapter.add(text);
				statusListText.put(device_mac, text);
			}
		}
	};

	
	// Автоматический ввод PIN при запросе сопряжения с пульсометром
	BroadcastReceiver br_bt_pairing = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();

			// The device is resolved from the string form of EXTRA_DEVICE; for a BluetoothDevice
			// that string is its address.
			BluetoothDevice device = mBluetoothAdapter
					.getRemoteDevice(extras.get(BluetoothDevice.EXTRA_DEVICE)
							.toString());
			// Only monitors whose name starts with "HXM" or "BH" are answered; the null check
			// comes first because unnamed devices have no name.
			if (device.getName() != null && (device.getName().startsWith("HXM")
					|| device.getName().startsWith("BH"))) {
				try {
					// convertPinToBytes and setPin are looked up by reflection and called on the
					// device. A fixed PIN is converted to bytes and set, so the pairing request is
					// answered without user input. Any reflection error is printed and otherwise
					// ignored.
					Method m = device.getClass().getMethod(
							"convertPinToBytes", String.class);
					byte[] pin = (byte[]) m.invoke(device, "1234");
					m = device.getClass().getMethod("setPin", pin.getClass());
					m.invoke(device, pin);
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		// The clicked position is not used. The bundle reaches onCreateDialog as args, and Android
		// calls onCreateDialog only once per id, so the listener there keeps the args from the
		// first showing.
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

			Bundle args = new Bundle();
			args.putString("device_mac", "TODOdevice_mac");

			showDialog(DIALOG_DEVICE_MENU, args);
		}
	};

	/**
	 * Created in onCreate only when a Bluetooth adapter exists; it is the backing model of series1
	 * and is appended to by br_service.
	 */
	private LinkedList<Number> series1Numbers = null;
	private SimpleXYSeries series1 = null;

	private XYPlot mySimpleXYPlot;

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "MainActivity::onCreate()");
		super.onCreate(savedInstanceState);

		// With readAgain false, defaults from R.xml.options are written only if they were never
		// applied, so later getString calls find stored values.
		PreferenceManager.setDefaultValues(this, R.xml.options, false);

		// разметка контекта приложения
		setContentView(R.layout.main);

		mStatusListArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		// настраиваем список пульсометров
		ListView statusListView = (ListView) findViewById(R.id.status_list);
		statusListView.setAdapter(mStatusListArrayAdapter);
		statusListView.setOnItemClickListener(mDeviceClickListener);

		// register broadcast intent receiver
		IntentFilter filter = new IntentFilter(ReaderService.MSG);
		// Both receivers registered here are unregistered in onDestroy; the two calls must stay
		// paired across the lifecycle.
		registerReceiver(br_service, filter);

		registerReceiver(br_bt_pairing, new IntentFilter(
				BluetoothDevice.ACTION_PAIRING_REQUEST));

		//
		// Регистрация телефона на BT - начало
		//

		// get the local Bluetooth adapter
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		// если не поддерживается BT - закрываем приложение с предупреждением
		if (mBluetoothAdapter == null) {
			// Without an adapter the activity shows a toast and finishes; stopAndExit also stops
			// the service.
			popup("Bluetooth not supported");
			stopAndExit();
		} else {

			// The enable request is asynchronous and setup goes on regardless; if the user
			// declines, REQUEST_ENABLE_BT in onActivityResult exits.
			if (!mBluetoothAdapter.isEnabled()) {
				// если BT не доступен включаем его при помощи системной формы
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			}

			// ответ системной формы будет обработан в
			// MainActivity::onActivityResult()

			//
			// Регистрация телефона на BT - конец
			//

			// setup the simple plot:
			mySimpleXYPlot = (XYPlot) findViewById(R.id.mysimplexyplot);

			// Starts empty; entries are always added in x, y pairs.
			series1Numbers = new LinkedList<Number>();

			series1 = new SimpleXYSeries("");

			series1.setModel(series1Numbers,
					SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);

			// Create a formatter to use for drawing a series using
			// LineAndPointRenderer

			LineAndPointFormatter series1Format = new LineAndPointFormatter(
					Color.rgb(200, 200, 200), Color.rgb(255, 255, 255), null, null);

			// add a new series' to the xyplot:
			mySimpleXYPlot.addSeries(series1, series1Format);

			mySimpleXYPlot.setTicksPerRangeLabel(2);
			mySimpleXYPlot.setTicksPerDomainLabel(4);

			// The y axis is fixed at 0..1800 for RR values.
			mySimpleXYPlot
					.setRangeBoundaries(0, 1800, BoundaryMode.FIXED);

			mySimpleXYPlot.setDomainLabel("");
			mySimpleXYPlot.setRangeLabel("");

			mySimpleXYPlot.getTitleWidget().setVisible(false);
			mySimpleXYPlot.getLegendWidget().setVisible(false);

			mySimpleXYPlot.getGraphWidget().setMargins(5, 5, 5, 5);
			mySimpleXYPlot.getGraphWidget().setPadding(0, 0, 0, 0);

			mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint()
					.setColor(Color.BLACK);
			mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint()
					.setColor(Color.rgb(50, 50, 100));
			mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint()
					.setColor(Color.rgb(50, 50, 100));
			mySimpleXYPlot.getGraphWidget().getBackgroundPaint()
					.setColor(Color.BLACK);

			mySimpleXYPlot.getGraphWidget().setWidth(0,
					SizeLayoutType.FILL);
			mySimpleXYPlot.getGraphWidget().setHeight(0,
					SizeLayoutType.FILL);

			mySimpleXYPlot.setPlotMargins(0, 0, 0, 0);
			mySimpleXYPlot.setPlotPadding(0, 0, 0, 0);
			mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
			mySimpleXYPlot.setMarkupEnabled(false);

			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			long plot_width = Long.parseLong(pref.getString("plot_width", "300"));
			
			// The initial window is -plot_width..0, for example -300..0, until the first beat
			// moves it.
			mySimpleXYPlot.setDomainBoundaries(-1 * plot_width, 0,
				    	BoundaryMode.FIXED);
		

			//
			// Запуск обслуживающего BT сервиса
			//

			Intent serviceIntent = new Intent(this, ReaderService.class);
			// startService keeps the service running apart from the bind made in onStart, which
			// only provides the mService reference.
			startService(serviceIntent);
		}
	}

	// меню приложения
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// TODO: save with parameters for menutext
		menu.add(0, MENU_FIND, 0, "Add sensor");
		menu.add(0, MENU_UPLOAD, 0, "Upload to FTP");
		menu.add(0, MENU_VIEW, 0, "View data");
		menu.add(0, MENU_OPTIONS, 0, "Options");
		menu.add(0, MENU_STOP, 0, "Stop & Exit");
		return true;
	}

	// срабатывание пунктов меню
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok;
		// Handled items return true; unknown ids fall through to the superclass.
		switch (item.getItemId()) {
		case MENU_FIND:
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			// The chosen device returns as REQUEST_CONNECT_DEVICE_SECURE and leads to
			// UserInfoActivity.
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
			ok = true;
			break;
		case MENU_STOP:
			stopAndExit();
			ok = true;
			break;
		case MENU_OPTIONS:
			startActivity(new Intent(this, OptionsActivity.class));
			ok = true;
			break;

		case MENU_UPLOAD:
			// Upload starts only from the confirm dialog's "Yes" button.
			showDialog(DIALOG_UPLOAD_CONFIRM);
			ok = true;
			break;

		case MENU_VIEW:
			startActivity(new Intent(this, DataListActivity.class));
			ok = true;
			break;

		default:
			ok = super.onOptionsItemSelected(item);
		}
		return ok;
	}

	/**
	 * Stops ReaderService before finishing, so readings stop along with the UI.
	 */
	private void stopAndExit() {
		Intent serviceIntent = new Intent(this, ReaderService.class);
		stopService(serviceIntent);
		finish();

	}

	/**
	 * возврат из вызываемых форм
	 * 
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult requestCode = " + requestCode);
		Log.d(TAG, "onActivityResult resultCode  = " + resultCode);

		// Each case reads extras from data only on RESULT_OK.
		switch (requestCode) {
		// форма запроса доступных пульсометров
		case REQUEST_CONNECT_DEVICE_SECURE:
			if (resultCode == Activity.RESULT_OK) {
				// The MAC and name are passed on to UserInfoActivity, which sends device_mac back
				// with user_name for REQUEST_USER_INFO.
				String device_mac = data.getExtras().getString("device_mac");
				String device_name = data.getExtras().getString("device_name");

				// запрос у пользователя доп. данных
				Intent intent = new Intent(this, UserInfoActivity.class);
				intent.putExtra("device_mac", device_mac);
				intent.putExtra("device_name", device_name);
				startActivityForResult(intent, REQUEST_USER_INFO);

			}
			break;

		// форма запроса на включение BT
		case REQUEST_ENABLE_BT:
			if (resultCode != Activity.RESULT_OK) {
				// если BT не удалось включить пользователем закрываем
				// приложение с соответствующим сообщением
				Log.d(TAG, "BT not enabled");
				popup("Bluetooth was not enabled. Exiting.");
				stopAndExit();
			}
			break;

		// форма тестирования X
		case REQUEST_X_TEST:
			if (resultCode == Activity.RESULT_OK) {
				// The end mark carries the test results and the device MAC returned in the result
				// data; XTEST START was added when the test was chosen in the device menu.
				String testResults = data.getExtras().getString("X_TEST_RESULTS");
							
				String device_mac = data.getExtras().getString("device_mac");
				mService.addMark(device_mac,"XTEST END "+testResults);
				
				popup(testResults);
			}
			break;

		case REQUEST_USER_INFO:
			if (resultCode == Activity.RESULT_OK) {

				String device_mac = data.getExtras().getString("device_mac");
				String user_name = data.getExtras().getString("user_name");

				Log.d(TAG, "onActivityResult device_mac = " + device_mac);
				Log.d(TAG, "onActivityResult user_name  = " + user_name);
				Log.d(TAG, "onActivityResult mService  = " + mService);

				// Registers the monitor with the service under the given user name; this needs
				// mService bound.
				mService.addDevice(device_mac, user_name);
			}
			break;
		}
	}

	// dialog management
	protected Dialog onCreateDialog(int id, final Bundle args) {
		Log.d(TAG, "onCreateDialog()");

		Dialog dialog;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		switch (id) {
		case DIALOG_UPLOADING:
			// Kept in the field so onProgressUpdate can reach it. It is not cancelable, so it
			// stays until onPostExecute dismisses it. Progress 50 is replaced by the first
			// publishProgress(0).
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Uploading...");
			progressDialog.setCancelable(false);
			progressDialog.setProgress(50);
			progressDialog.setMax(100);
			dialog = progressDialog;
			break;

		case DIALOG_DEVICE_MENU:

			// Item order matches the indexes in the click switch below: 0 is the X test, 1..6 are
			// music choices and 7 stops music.
			final CharSequence[] items = { "X тест",
					"Музыка - низкая симпатотония",
					"Музыка - низкая ваготония",
					"Музыка низкая - нормотония",

					"Музыка - нормальная симпатотония",
					"Музыка - нормальная ваготония",
					"Музыка - нормальная нормотония",
					"Музыка - СТОП" };

			builder.setTitle("Select test");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {

					switch (item) {
					case 0:
						// The start mark is added before XTestActivity launches; its result comes
						// back as REQUEST_X_TEST.
						mService.addMark(args.getString("device_mac"), "XTEST START");
						startActivityForResult(new Intent(getBaseContext(),
								XTestActivity.class), REQUEST_X_TEST);
						break;

					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6: {

						// Index 0 is padding so a menu index maps straight into both arrays; for
						// example, item 4 gives R.raw.nor_simp and the label "NORM SIMP".
						final int raws[] = {0, R.raw.low_simp,
								R.raw.low_vago, R.raw.low_norm,
								R.raw.nor_simp, R.raw.nor_vago,
								R.raw.nor_norm };

						final String labels[] = {"", "LOW SIMP", "LOW VAGO", "LOW NORM",
							"NORM SIMP", "NORM VAGO", "NORM NORM"};
						
						popup (labels[item]);
						
						// The service gets the track plus its start and end mark texts.
						mService.playMusic(raws[item],"MUSIC START "+labels[item],"MUSIC END");
						break;
					}

					case 7:
						mService.stopMusic("MUSIC BREAK");
						break;

					}
				}
			});
			dialog = builder.create();
			break;

		case DIALOG_UPLOAD_CONFIRM:
			builder.setTitle("Upload data to FTP?");
			builder.setCancelable(true);
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// All devices are removed from the service before the upload task
							// starts.
							mService.removeDevice("all");
							new FTPUploadTask().execute();
						}
					});
			builder.setNegativeButton("No",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;

		default:
			// Unknown ids go to the superclass.
			dialog = super.onCreateDialog(id, args);
			break;
		}

		return dialog;
	}

	// методы контекста
	protected void onRestart() {
		Log.d(TAG, "onRestart()");
		super.onRestart();
	}

	protected void onStart() {
		Log.d(TAG, "MainActivity::onStart()");
		super.onStart();

		// Bind to ReaderService
		Intent intent = new Intent(this, ReaderService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; mConnection later
		// fills mService.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	protected void onStop() {
		Log.d(TAG, "MainActivity::onStop()");
		super.onStop();

		// Unbind from the service
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	protected void onPause() {
		Log.d(TAG, "MainActivity::onPause()");
		super.onPause();
	}

	protected void onResume() {
		Log.d(TAG, "MainActivity::onResume()");
		super.onResume();

		// also on return from Options: the next connection uses the mode set there
		ReaderService.BTMode = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getString("bt_mode", "MODE_1");
	}

	protected void onDestroy() {
		Log.d(TAG, "MainActivity::onDestroy()");
		super.onDestroy();

		// Matches the two registerReceiver calls in onCreate.
		unregisterReceiver(br_service);
		unregisterReceiver(br_bt_pairing);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "MainActivity::onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
	}

	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "MainActivity::onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each mark button adds a labeled mark through mService and shows a toast; it needs the
	 * service bound.
	 */
	public void butMusic_Click(View v) {	
		mService.addMark("TODO","MARK A");
		popup ("Mark A");
	}
	
	public void butSpeech_Click(View v) {
		mService.addMark("TODO","MARK B");
		popup ("Mark B");
	}
	
	public void butOther_Click(View v) {
		mService.addMark("TODO","MARK C");
		popup ("Mark C");
	}
	
	public void butD_Click(View v) {
		mService.addMark("TODO","MARK D");
		popup ("Mark D");
	}
	public void butE_Click(View v) {
		mService.addMark("TODO","MARK E");
		popup ("Mark E");
	}
	public void butF_Click(View v) {
		mService.addMark("TODO","MARK F");
		popup ("Mark F");
	}	
	
	//////////////////
	// FTP upload
	//////////////////

	private class FTPUploadTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Result text for onPostExecute. Specific failures set it before throwing, and the catch
		 * fills in a generic message only when it is still empty.
		 */
		private String msg = "";

		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so progressDialog exists before any
			// progress update.
			showDialog(DIALOG_UPLOADING);		
		}

		protected Void doInBackground(Void... params) {
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			String server = pref.getString("ftp_server", "ftp.example");
			int port = Integer.parseInt(pref.getString("ftp_port", "21"));
			String login = pref.getString("ftp_login", "YOUR_FTP_LOGIN");
			String password = pref.getString("ftp_password", "YOUR_FTP_PASSWORD");

			// Progress goes 0 before connecting, 1 after connecting, then per file and per folder,
			// and ends at 100 on success.
			publishProgress(0);

			FTPClient ftp = new FTPClient();

			ftp.setAutodetectUTF8(true);

			// The control channel uses UTF-8 so non-ASCII folder and file names survive, and
			// connect gives up after 10 seconds.
			ftp.setControlEncoding("UTF-8");

			ftp.setConnectTimeout(10000);

			try {
				ftp.connect(server, port);
				int reply = ftp.getReplyCode();
				// Any reply other than a positive completion counts as a failed connection.
				if (!FTPReply.isPositiveCompletion(reply)) {
					throw new IOException();
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Disconnects after a partial connect and ignores errors while closing.
				if (ftp.isConnected()) {
					try {
						ftp.disconnect();
					} catch (IOException enull) {
					}
				}
				msg = "FTP connection failed";
				return null;
			}

			publishProgress(1);

			try {

				// msg is set before the throw so the catch keeps this specific message.
				if (!ftp.login(login, password)) {
					msg = "FTP bad login/password?";
					throw new IOException();
				}

				// Binary mode sends the data files byte for byte.
				if (!ftp.setFileType(FTP.BINARY_FILE_TYPE))
					throw new IOException();

				// Passive mode has the client open the data connections.
				ftp.enterLocalPassiveMode();

				// если что было загружено - не грузим повторно
				File root = getExternalFilesDir(null);
				// Uploaded files are moved under "uploaded", so skipping that folder keeps sent
				// files from being sent again.
				File[] dev_dirs = root.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						return (pathname.isDirectory()
								&& !pathname.getName().equals("uploaded"));
					}
				});

				int count = 0;

				// по списку всех директорий (устройства)
				for (File dev_dir : dev_dirs) {
					count++;
					File uploadedDir = new File(getExternalFilesDir(null),
							"uploaded/" + dev_dir.getName());

					// переходим/создаем на ftp соответствующюю директорию
					if (!ftp.changeWorkingDirectory(dev_dir.getName())) {
						if (!ftp.makeDirectory(dev_dir.getName())) {
							msg = "FTP unable to create directory";
							throw new IOException();
						}
						if (!ftp.changeWorkingDirectory(dev_dir.getName())) {
							throw new IOException();
						}
					}

					// по списку файлов
					File[] files = dev_dir.listFiles(new FileFilter() {
						public boolean accept(File pathname) {
							return (pathname.isFile());
						}
					});

					int fileCount = 0;

					for (File file : files) {
						fileCount++;

						// The stream is closed in finally even when storeFile fails.
						InputStream input = new FileInputStream(file);

						try {
							if (!ftp.storeFile(file.getName(), input)) {
								msg = "FTP unable to upload file";
								throw new IOException();
							}
						} finally {
							input.close();
						}

						// переносим загруженный файл и отмечаем прогресс загрузки
						FileUtils.moveFileToDirectory(file, uploadedDir, true);
						// Progress is 1 plus the share of finished folders plus the share of this
						// folder's files. With 2 folders, count 1, 3 files and fileCount 2: 0 +
						// 100*2/3/2 = 33.3, so the value is 1 + 33 = 34.
						publishProgress(1 + (int) (((100.0 * (count - 1) / dev_dirs.length) + (100.0
								* fileCount / files.length / dev_dirs.length))));
					}

					// delete succeeds only when the folder is empty, meaning every file was moved;
					// its result is ignored.
					dev_dir.delete();

					if (!ftp.changeWorkingDirectory("..")) {
						throw new IOException();
					}

					// After each folder, for example the first of two, progress is 1 + 50 = 51.
					publishProgress(1 + (int) (100.0 * count / dev_dirs.length));
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Keeps a specific message set earlier and otherwise uses the generic one.
				if (msg == "")
					msg = "FTP connection problem";
				return null;
			} finally {
				// Disconnects on success and failure alike after the connection phase.
				if (ftp.isConnected()) {
					try {
						ftp.disconnect();
					} catch (IOException enull) {
					}
				}
			}

			publishProgress(100);

			msg = "FTP done";
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread with values from publishProgress.
			progressDialog.setProgress(progress[0]);
		}

		protected void onPostExecute(Void res) {
			Log.d(TAG, "onPostExecute()");
			// Closes the progress dialog and then shows the result message, if any.
			dismissDialog(DIALOG_UPLOADING);

			if (msg != "") {
				popup(msg);
			}
		}

	}

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, 
                IBinder service) {
            // The cast to ReaderService.LocalBinder assumes the service runs in this process and
            // returns that binder.
            ReaderService.LocalBinder binder = (ReaderService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its old reference.
            mBound = false;
        }
    };
}
