/*
 * Runs a foreground Android service that keeps one worker thread per Bluetooth device address,
 * connects to each device over RFCOMM, and writes decoded sensor packets into per-session
 * tab-separated files under the app's external files directory. Clients bind through LocalBinder
 * and call addDevice or removeDevice. Each DeviceThread connects, starts a ReadThread on the input
 * stream and a WriteThread on the output stream, and waits for both to end. It then closes the
 * socket and retries about five seconds later until it is killed. Status, heart rate and RR values
 * go out as broadcasts with action MSG, and marks from addMark, playMusic or stopMusic are
 * appended to the next RR line each reader writes.
 */
package ru.bellevik.android.hxmreader2;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

public class ReaderService extends Service
{
	/**
	 * Broadcast action. Extras are device_mac, device_name, user_name and status, plus hr, rr and
	 * time from ReadThread, where -1 means a status-only message.
	 */
	public static final String MSG = "ru.bellevik.android.hxmreader2.ReaderService.NEW_DATA";
	private static final String TAG = "ReaderService";
	/**
	 * Read by getSocket on every connection attempt: "MODE_2" creates a socket for a service
	 * record with a fixed UUID, and any other value calls createInsecureRfcommSocket on channel 1
	 * through reflection.
	 */
	public static String BTMode = "MODE_1";

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Keyed by device MAC. addDevice kills and replaces an existing entry, so one address maps to
	 * one thread.
	 */
	private Hashtable<String, DeviceThread> deviceThreads = new Hashtable<String, DeviceThread>();
	/**
	 * At most one player exists; playMusic replaces it, and completion, stopMusic or onDestroy
	 * release it and set it to null.
	 */
	private MediaPlayer mMediaPlayer = null;

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	/**
	 * Each byte becomes two uppercase hex digits and a space, e.g. {0x0A, (byte) 0xFF} gives "0A
	 * FF ". Null input returns null.
	 */
	public static String getHex(byte[] raw)
	{
		if (raw == null) return null;
		final String HEXES = "0123456789ABCDEF";
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw)
		{
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F))).append(' ');
		}
		return hex.toString();
	}

	/**
	 * Null is ignored and an IOException is printed, not rethrown, so callers can close several
	 * resources in a row in finally blocks.
	 */
	private static synchronized void close(Closeable c)
	{
		if (c != null)
		{
			try
			{
				c.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a signed byte to 0..255, e.g. (byte) 0xF0, which is -16, gives 240.
	 */
	private int b2ui(byte b)
	{
		return (b < 0) ? b + 256 : b;
	}

	/**
	 * Combines a high and a low byte into 0..65535, e.g. 0x01 and 0x2C give 256 + 44 = 300.
	 * Callers pass buffer[n + 1] first, so packet fields are read low byte first.
	 */
	private long bb2ul(byte bh, byte bl)
	{
		return b2ui(bh) * 256L + b2ui(bl);
	}

	/*
	 *	Service part
	 */

	@Override
	public void onCreate()
	{
		Log.d(TAG, "ReaderService.onCreate()");
		super.onCreate();

		int icon = android.R.drawable.sym_def_app_icon;
		CharSequence tickerText = "HxM Reader started";
		long when = System.currentTimeMillis();
		CharSequence contentTitle = "HxM Reader";
		CharSequence contentText = "Running";
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);


		Notification notification = new Notification(icon, tickerText, when);
		notification.setLatestEventInfo(ReaderService.this, contentTitle, contentText, contentIntent);
		// Runs as a foreground service with a notification that opens MainActivity.
		startForeground(1230, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, "ReaderService.onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * If the address already has a thread, kill blocks this call until that thread has fully
	 * ended, so its socket is closed before the new thread connects.
	 */
	public void addDevice(String device_mac, String user_name)
	{
		Log.d(TAG, "addDevice()");
		Log.d(TAG, "device_mac = " + device_mac);
		Log.d(TAG, "user_name = " + user_name);

		if (deviceThreads.containsKey(device_mac))
		{
			deviceThreads.get(device_mac).kill();
			deviceThreads.remove(device_mac);
		}

		DeviceThread dt = new DeviceThread(device_mac, user_name);
		deviceThreads.put(device_mac, dt);
		dt.start();
	}

	public void removeDevice(String device_mac)
	{
		Log.d(TAG, "removeDevice()");
		Log.d(TAG, "device_mac = " + device_mac);
		// "all" is a reserved value meaning every device.
		if ("all".equals(device_mac))
		{
			// A Hashtable key Enumeration does not fail fast, so removing entries while walking it
			// throws no ConcurrentModificationException.
			Enumeration<String> e = deviceThreads.keys();
			while (e.hasMoreElements())
			{
				String d_mac = e.nextElement();
				deviceThreads.get(d_mac).kill();
				deviceThreads.remove(d_mac);
			}
		}
		else
		{
			if (deviceThreads.containsKey(device_mac))
			{
				deviceThreads.get(device_mac).kill();
				deviceThreads.remove(device_mac);
			}
		}
	}

	/**
	 * device_mac is not used and every device gets the mark. The stored text is mark, a tab and
	 * the local time, e.g. "start\t14:03:07".
	 */
	public void addMark(String device_mac, String mark)
	{
		Log.d(TAG, "addMark()");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
		String time = sdf.format(new Date());
		String s = mark + "\t" + time;
		for (DeviceThread dt : deviceThreads.values()) dt.mark(s);
	}

	@Override
	public void onDestroy()
	{
		Log.d(TAG, "ReaderService::onDestroy()");
		super.onDestroy();
		// Releases the player, then kills every device thread. Each kill waits for its thread to
		// end, so this returns only after all connections are closed.
		stopForeground(true);

		// stop media player
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		// stop all connections
		Enumeration<String> e = deviceThreads.keys();
		while (e.hasMoreElements())
		{
			String device_mac = e.nextElement();
			deviceThreads.get(device_mac).kill();
			deviceThreads.remove(device_mac);
		}
	}

	/**
	 * The start mark is recorded after playback begins, and the end mark is recorded when playback
	 * completes on its own.
	 */
	public void playMusic(int resId, final String startMark, final String endMark)
	{
		Log.d(TAG, "playMusic()");
		// release mMediaPlayer if it is not null
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mMediaPlayer = MediaPlayer.create(this.getBaseContext(), resId);
		mMediaPlayer.start();
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Releases the field mMediaPlayer, not the mp argument; for this listener both
				// refer to the player created above.
				ReaderService.this.addMark("all", endMark);
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		});

		this.addMark("all", startMark);
	}

	/**
	 * Releases the player without an end mark, so a stopped track records only stopMark.
	 */
	public void stopMusic(String stopMark)
	{
		Log.d(TAG, "stopMusic()");
		// release mMediaPlayer if it is not null
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		this.addMark("all", stopMark);
	}

	/*
	 * 	Inner classes
	 */

	private class DeviceThread extends Thread
	{
		/**
		 * device_name is filled in by run on each attempt, not by the constructor.
		 */
		private String device_mac;
		private String device_name;
		private String user_name;
		/**
		 * Replaced on each connection attempt. kill closes the current socket to break a blocking
		 * connect or read.
		 */
		private BluetoothSocket socket = null;
		private ReadThread readThread;
		private WriteThread writeThread;
		/**
		 * Volatile so a value set by kill on another thread is seen by the run loop and the retry
		 * wait.
		 */
		private volatile Boolean stop_it;

		public DeviceThread(String device_mac, String user_name)
		{
			this.device_mac = device_mac;
			this.user_name = user_name;
			this.stop_it = false;
		}

		/**
		 * Status-only broadcast; it carries no hr, rr or time extras.
		 */
		private void msg(String status)
		{
			Intent intent = new Intent(MSG);
			intent.putExtra("device_mac", this.device_mac);
			intent.putExtra("device_name", this.device_name);
			intent.putExtra("user_name", this.user_name);
			intent.putExtra("status", status);
			ReaderService.this.sendBroadcast(intent);
		}

		/**
		 * The reflection exceptions are declared here and caught in run, where they are printed
		 * and the attempt is retried.
		 */
		private BluetoothSocket getSocket(final BluetoothDevice device) throws IOException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException
		{
			BluetoothSocket s;
			if (BTMode.equals("MODE_2"))
			{
				s = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
			}
			else
			{
				Method m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
				s = (BluetoothSocket) m.invoke(device, 1);

			}
			return s;
		}

		@Override
		public void run()
		{
			Log.d(TAG, "DeviceThread.run()");

			// Each pass is one connection attempt followed by an optional five-second wait.
			while (!stop_it)
			{
				Log.d(TAG, "DeviceThread.run() while");

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// With Bluetooth off, this thread ends and stopSelf stops the service; onDestroy
				// then kills the remaining device threads.
				if (!mBluetoothAdapter.isEnabled())
				{
					stop_it = true;
					stopSelf();
					break;
				}

				final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(device_mac);
				// Spaces become underscores because the name is used as a directory name. A device
				// whose name is not known yet goes by its address.
				device_name = (device.getName() != null ? device.getName() : device_mac).replace(' ', '_');

				InputStream is = null;
				OutputStream os = null;

				try
				{
					Log.d(TAG, "Connecting " + device_name + " (" + device_mac + ")");
					msg("Connecting...");
					socket = getSocket(device);

					// Blocks until connected. A socket closed by kill makes it throw IOException,
					// which is reported as "Connection failed".
					socket.connect();
					is = socket.getInputStream();
					os = socket.getOutputStream();
					Log.d(TAG, "Connected");

					readThread = new ReadThread(is);
					writeThread = new WriteThread(os);
					// The identity fields must be set before start, because ReadThread.run uses
					// them at once for the directory and file names.
					readThread.device_mac = device_mac;
					readThread.device_name = device_name;
					readThread.user_name = user_name;

					readThread.start();
					writeThread.start();

					// Polls every 100 ms. ReadThread ends when a read fails, and WriteThread ends
					// only when a write fails, so in practice the link must drop or be closed.
					while (!(readThread.getState() == Thread.State.TERMINATED && writeThread.getState() == Thread.State.TERMINATED))
					{
						SystemClock.sleep(100);
					}

					Log.d(TAG, "Disconnected");
					msg("Disconnected");
				}
				catch (IOException e)
				{
					e.printStackTrace();
					Log.d(TAG, "Connection failed");
					msg("Connection failed");
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (NoSuchMethodException e)
				{
					e.printStackTrace();
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (IllegalAccessException e)
				{
					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Runs after both success and failure; close skips nulls, so a failed connect
					// closes only what was created.
					close(is);
					close(os);
					close(socket);
				}

				// if this thread not stopped
				// wait 5 sec & reconnect
				if (!stop_it)
				{
					// 50 steps of 100 ms give the five-second pause, and stop_it is checked each
					// step so kill does not wait the full pause.
					for (int i = 0; i < 50; i++)
					{
						SystemClock.sleep(100);
						if (stop_it)
						{
							break;
						}
					}
				}
			}

			Log.d(TAG, "DeviceThread exit");
		}

		/**
		 * Blocks the caller until run has returned. Calling it from this thread itself would never
		 * return.
		 */
		public void kill()
		{
			Log.d(TAG, "DeviceThread.kill()");
			stop_it = true;
			close(socket);
			while (getState() != Thread.State.TERMINATED) SystemClock.sleep(100);
		}

		public void mark(String markText)
		{
			// Before the first connection readThread is null and the mark is dropped. Afterwards
			// it goes to the most recent reader.
			if (readThread != null) readThread.mark(markText);
		}
	}

	private class ReadThread extends Thread
	{
		private String device_mac;
		private String device_name;
		private String user_name;
		private InputStream is = null;
		/**
		 * One writer per packet kind, all opened at the start of run.
		 */
		private BufferedWriter rrFile = null;
		private BufferedWriter tFile = null;
		private BufferedWriter ecgFile = null;
		private BufferedWriter bwFile = null;
		private BufferedWriter gFile = null;
		private BufferedWriter g2File = null;
		/**
		 * A pending mark, guarded by this object's lock, written once with the next RR line and
		 * then cleared.
		 */
		private String mark_str = "";

		public ReadThread(InputStream is)
		{
			this.is = is;
		}

		/**
		 * Status-only messages pass -1 for the numbers, and data-only messages pass an empty
		 * status.
		 */
		private void msg(String status, long hr, long rr, long time)
		{
			Intent intent = new Intent(ReaderService.MSG);
			intent.putExtra("device_mac", device_mac);
			intent.putExtra("device_name", device_name);
			intent.putExtra("user_name", user_name);
			intent.putExtra("status", status);
			intent.putExtra("hr", hr);
			intent.putExtra("rr", rr);
			intent.putExtra("time", time);
			ReaderService.this.sendBroadcast(intent);
		}

		private void msg(String status)
		{
			msg(status, -1, -1, -1);
		}

		/**
		 * Returns parent/name only when its canonical parent is exactly the canonical parent
		 * directory, so a name containing a path separator or ".." throws IOException. A null
		 * parent is compared with the canonical current directory.
		 */
		private File childOf(File parent, String name) throws IOException
		{
			File child = new File(parent, name);
			File canonicalParent = (parent != null ? parent : new File("")).getCanonicalFile();
			if (!canonicalParent.equals(child.getCanonicalFile().getParentFile()))
			{
				throw new IOException("Invalid file name: " + name);
			}
			return child;
		}

		private void msg(long hr, long rr, long time)
		{
			msg("", hr, rr, time);
		}

		@Override
		public void run()
		{
			Log.d(TAG, "ReadThread.run()");

			try
			{
				// sdf1 gives a 14-digit stamp for file names, and sdf2 gives a readable stamp for
				// the #time_begin header.
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
				SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				String currentDateTimeString = sdf1.format(new Date());
				String currentDateTimeString2 = sdf2.format(new Date());

				// Files go to <external files>/<device_name>/<user_name>_<stamp>_<kind>.dat. Each
				// file starts with five # header lines, the last naming the tab-separated columns.
				File dir = childOf(getExternalFilesDir(null), this.device_name);
				dir.mkdirs();
				File file = childOf(dir, this.user_name + "_" + currentDateTimeString + "_RR.dat");
				// FileWriter truncates an existing file of the same name.
				rrFile = new BufferedWriter(new FileWriter(file));
				rrFile.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				rrFile.write("#user_name" + "\t" + this.user_name + "\n");
				rrFile.write("#device_name" + "\t" + this.device_name + "\n");
				rrFile.write("#device_mac" + "\t" + this.device_mac + "\n");
				rrFile.write("#data" + "\t" + "tms rr hr" + "\n");
				rrFile.flush();
				// new file => create new ...
				File file1 = childOf(dir, this.user_name + "_" + currentDateTimeString + "_T.dat");
				tFile = new BufferedWriter(new FileWriter(file1));
				tFile.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				tFile.write("#user_name" + "\t" + this.user_name + "\n");
				tFile.write("#device_name" + "\t" + this.device_name + "\n");
				tFile.write("#device_mac" + "\t" + this.device_mac + "\n");
				tFile.write("#data" + "\t" + "tms t" + "\n");
				tFile.flush();
				// new file => create new ...
				File file2 = childOf(dir, this.user_name + "_" + currentDateTimeString + "_ECG.dat");
				ecgFile = new BufferedWriter(new FileWriter(file2));
				ecgFile.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				ecgFile.write("#user_name" + "\t" + this.user_name + "\n");
				ecgFile.write("#device_name" + "\t" + this.device_name + "\n");
				ecgFile.write("#device_mac" + "\t" + this.device_mac + "\n");
				ecgFile.write("#data" + "\t" + "tms ecg" + "\n");
				ecgFile.flush();
				// new file => create new ...
				File file3 = childOf(dir, this.user_name + "_" + currentDateTimeString + "_BW.dat");
				bwFile = new BufferedWriter(new FileWriter(file3));
				bwFile.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				bwFile.write("#user_name" + "\t" + this.user_name + "\n");
				bwFile.write("#device_name" + "\t" + this.device_name + "\n");
				bwFile.write("#device_mac" + "\t" + this.device_mac + "\n");
				bwFile.write("#data" + "\t" + "tms bw" + "\n");
				bwFile.flush();
				// новый файл => создаем и пишем заголовок...
				File file4 = childOf(dir, this.user_name + "_" + currentDateTimeString + "_G.dat");
				gFile = new BufferedWriter(new FileWriter(file4));
				gFile.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				gFile.write("#user_name" + "\t" + this.user_name + "\n");
				gFile.write("#device_name" + "\t" + this.device_name + "\n");
				gFile.write("#device_mac" + "\t" + this.device_mac + "\n");
				gFile.write("#data" + "\t" + "tms g g g" + "\n");
				gFile.flush();
				// новый файл => создаем и пишем заголовок...
				File file5 = childOf(dir, this.user_name + "_" + currentDateTimeString + "_G2.dat");
				g2File = new BufferedWriter(new FileWriter(file5));
				g2File.write("#time_begin" + "\t" + currentDateTimeString2 + "\n");
				g2File.write("#user_name" + "\t" + this.user_name + "\n");
				g2File.write("#device_name" + "\t" + this.device_name + "\n");
				g2File.write("#device_mac" + "\t" + this.device_mac + "\n");
				g2File.write("#data" + "\t" + "tms g2 g2 g2" + "\n");
				g2File.flush();

				msg("Connected");

				// HXM_* variables track the HXM packet stream, and BH_* variables track the other
				// kinds. BH_hr comes from general data packets and is reused on RR lines.
				int HXM_hbn_old = 0;
				long HXM_time = 0;
				boolean HXM_first_packet = true;
				long BH_prev_rr = 0;
				long BH_hr = 0;
				long BH_time = 0;

				while (true)
				{
					// Blocks for the next packet; buffer[1] holds the message type. The loop has
					// no normal exit and ends only through an exception.
					byte[] buffer = ZyphyrPacket.ReadPacket(is);

					if (buffer[1] == ZyphyrPacket.MSG_HXM_PACKET)
					{
						Log.d(TAG, "Bat=" + b2ui(buffer[11]));
						Log.d(TAG, "HR =" + b2ui(buffer[12]));
						Log.d(TAG, "hbN=" + b2ui(buffer[13]));

						int bat = b2ui(buffer[11]);
						int hr = b2ui(buffer[12]);
						int hbn = b2ui(buffer[13]);

						// The first packet only records the beat counter, because without an
						// earlier count no interval can be computed.
						if (HXM_first_packet)
						{
							Log.d(TAG, "HXM first packet");
							Log.d(TAG, "TX " + bb2ul(buffer[15], buffer[14]));
							HXM_hbn_old = hbn;
							HXM_first_packet = false;
							continue;
						}

						// The beat counter is 8-bit and wraps. For example, old 250 and new 3 give
						// 3 - 250 + 256 = 9 new beats.
						int hbn_off = (hbn - HXM_hbn_old < 0) ? hbn - HXM_hbn_old + 256 : hbn - HXM_hbn_old;
						HXM_hbn_old = hbn;

						// More than 14 new beats is treated as a lost link; the baseline is reset
						// and the next packet starts over.
						if (hbn_off > 14)
						{
							Log.d(TAG, "HXM too many packets lost, restart");
							HXM_first_packet = true;
							msg("Bad RF link");
							continue;
						}

						// A zero heart rate or battery value also resets the baseline.
						if (hr == 0 || bat == 0)
						{
							Log.d(TAG, "HXM bad skin contact, restart");
							HXM_first_packet = true;
							msg("Bad skin contact");
							continue;
						}

						for (int i = 0; i < hbn_off; i++)
						{
							// Timestamps are 16-bit, low byte first, from offset 14, newest first.
							// With hbn_off = 2, i = 0 gives ts@16 - ts@18 and i = 1 gives ts@14 -
							// ts@16, so beats go oldest to newest. A wrapped difference gains
							// 65536, e.g. 100 - 65000 = -64900 becomes 636.
							long rr = bb2ul(buffer[15 + (hbn_off - i - 1) * 2], buffer[14 + (hbn_off - i - 1) * 2]) - bb2ul(buffer[15 + (hbn_off - i) * 2], buffer[14 + (hbn_off - i) * 2]);
							Log.d(TAG, "To " + bb2ul(buffer[15], buffer[14]));
							if (rr < 0) rr += 65536;
							msg(hr, rr, HXM_time);
							Log.d(TAG, "T=" + HXM_time + " HR=" + hr + " RR=" + rr);
							// Synchronized with mark() so a mark is written exactly once and then
							// cleared.
							synchronized (this)
							{
								rrFile.write(HXM_time + "\t" + rr + "\t" + hr + ((mark_str != "") ? "\t" + mark_str : "") + "\n");
								mark_str = "";
							}
							// The time column is the running sum of intervals since this reader
							// started, and it is not reset when the baseline is reset.
							HXM_time += rr;
						}

						// Warns only when the beat counter is a multiple of 10, which limits how
						// often the warning repeats.
						if (bat < 20 && hbn % 10 == 0) msg("Sensor battery low");
						rrFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_GENERAL_DATA_PACKET)
					{
						// Four timestamp bytes at offsets 8..11, low byte first: ts = b11·2^24 +
						// b10·2^16 + b9·2^8 + b8.
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						BH_hr = bb2ul(buffer[13], buffer[12]);
						long BH_t = bb2ul(buffer[17], buffer[16]);
						tFile.write(ts + "\t" + BH_t + "\n");
						tFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_RR_PACKET)
					{
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						// Eighteen 16-bit values at offsets 12..47 are read as signed, e.g. 0xFC18
						// = 64536 becomes -1000. A value equal to the previous one, sign included,
						// is skipped, and the magnitude is written.
						for (int i = 0; i < 18; i++)
						{
							long rr = bb2ul(buffer[12 + i * 2 + 1], buffer[12 + i * 2]);
							if (rr > 32767) rr -= 65536;
							if (rr != BH_prev_rr)
							{
								BH_prev_rr = rr;
								rr = Math.abs(rr);
								synchronized (this)
								{
									// i * 56 + ts is added numerically before string concatenation
									// because both operands are numbers and + groups left to
									// right, e.g. i = 2 and ts = 1000 give 1112.
									rrFile.write(i * 56 + ts + "\t" + rr + "\t" + BH_hr + ((mark_str != "") ? "\t" + mark_str : "") + "\n");
									mark_str = "";
								}
								msg(BH_hr, rr, BH_time);
								BH_time += rr;
							}
						}
						rrFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_BREATHING_WAVEFORM_PACKET)
					{
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						// Each 5 bytes unpack into four 10-bit values, low bits first, so 25 bytes
						// give 20 values. For example, bytes 0xFF and 0x03 make the first value
						// 255 + (3 << 8) = 1023.
						int rbw[] = new int[25];
						int bw[] = new int[20];

						for (int i = 0; i < 25; i++)
							rbw[i] = b2ui(buffer[i + 12]);
						for (int i = 0; i < 5; i++)
						{
							bw[i * 4 + 0] = rbw[i * 5 + 0] + ((rbw[i * 5 + 1] & 3) << 8);
							bw[i * 4 + 1] = (rbw[i * 5 + 1] >> 2) + ((rbw[i * 5 + 2] & 15) << 6);
							bw[i * 4 + 2] = (rbw[i * 5 + 2] >> 4) + ((rbw[i * 5 + 3] & 63) << 4);
							bw[i * 4 + 3] = (rbw[i * 5 + 3] >> 6) + (rbw[i * 5 + 4] << 2);
						}

						// Writes 18 of the 20 values, inverted as 1023 - v, 56 time units apart.
						for (int i = 0; i < 18; i++)
						{
							int e = 1023 - bw[i];
							bwFile.write(i * 56 + ts + "\t" + e + "\n");
						}

						bwFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_ECG_WAVEFORM_PACKET)
					{
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						// 80 bytes unpack into 64 values, of which 63 are written, 4 time units
						// apart and inverted like the breathing values.
						int recg[] = new int[80];
						int ecg[] = new int[64];

						for (int i = 0; i < 80; i++)
							recg[i] = b2ui(buffer[i + 12]);
						for (int i = 0; i < 16; i++)
						{
							ecg[i * 4 + 0] = recg[i * 5 + 0] + ((recg[i * 5 + 1] & 3) << 8);
							ecg[i * 4 + 1] = (recg[i * 5 + 1] >> 2) + ((recg[i * 5 + 2] & 15) << 6);
							ecg[i * 4 + 2] = (recg[i * 5 + 2] >> 4) + ((recg[i * 5 + 3] & 63) << 4);
							ecg[i * 4 + 3] = (recg[i * 5 + 3] >> 6) + (recg[i * 5 + 4] << 2);
						}

						for (int i = 0; i < 63; i++)
						{
							int e = 1023 - ecg[i];
							ecgFile.write(i * 4 + ts + "\t" + e + "\n");
						}
						ecgFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_G_PACKET)
					{
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						// 75 bytes unpack into 60 values, written as 20 triples 20 time units
						// apart, unsigned.
						int rg[] = new int[75];
						int g[] = new int[60];

						for (int i = 0; i < 75; i++)
							rg[i] = b2ui(buffer[i + 12]);
						for (int i = 0; i < 15; i++)
						{
							g[i * 4 + 0] = rg[i * 5 + 0] + ((rg[i * 5 + 1] & 3) << 8);
							g[i * 4 + 1] = (rg[i * 5 + 1] >> 2) + ((rg[i * 5 + 2] & 15) << 6);
							g[i * 4 + 2] = (rg[i * 5 + 2] >> 4) + ((rg[i * 5 + 3] & 63) << 4);
							g[i * 4 + 3] = (rg[i * 5 + 3] >> 6) + (rg[i * 5 + 4] << 2);
						}

						for (int i = 0; i < 20; i++)
						{
							int e = g[i * 3];
							gFile.write(i * 20 + ts + "\t" + e);
							e = g[i * 3 + 1];
							gFile.write("\t" + e);
							e = g[i * 3 + 2];
							gFile.write("\t" + e + "\n");
						}

						gFile.flush();
					}
					else if (buffer[1] == ZyphyrPacket.MSG_G2_PACKET)
					{
						long ts = b2ui(buffer[11]);
						ts = 256 * ts + b2ui(buffer[10]);
						ts = 256 * ts + b2ui(buffer[9]);
						ts = 256 * ts + b2ui(buffer[8]);
						int rg2[] = new int[75];
						int g2[] = new int[60];

						for (int i = 0; i < 75; i++)
							rg2[i] = b2ui(buffer[i + 12]);
						for (int i = 0; i < 15; i++)
						{
							g2[i * 4 + 0] = rg2[i * 5 + 0] + ((rg2[i * 5 + 1] & 3) << 8);
							g2[i * 4 + 1] = (rg2[i * 5 + 1] >> 2) + ((rg2[i * 5 + 2] & 15) << 6);
							g2[i * 4 + 2] = (rg2[i * 5 + 2] >> 4) + ((rg2[i * 5 + 3] & 63) << 4);
							g2[i * 4 + 3] = (rg2[i * 5 + 3] >> 6) + (rg2[i * 5 + 4] << 2);
						}

						for (int i = 0; i < 20; i++)
						{
							int e;
							// Reads each 10-bit value as signed, e.g. 1000 becomes 1000 - 1024 =
							// -24 and 511 stays 511.
							e = (g2[i * 3] > 511) ? g2[i * 3] - 1024 : g2[i * 3];
							g2File.write(i * 20 + ts + "\t" + e);
							e = (g2[i * 3 + 1] > 511) ? g2[i * 3 + 1] - 1024 : g2[i * 3 + 1];
							g2File.write("\t" + e);
							e = (g2[i * 3 + 2] > 511) ? g2[i * 3 + 2] - 1024 : g2[i * 3 + 2];
							g2File.write("\t" + e + "\n");
						}

						g2File.flush();
					}
					else
					{
						// Unknown types are logged and skipped. A negative type byte is
						// sign-extended, so -1 prints as ffffffff.
						Log.d(TAG, "Unknown packet type MSG:0x" + Integer.toHexString(buffer[1]));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the input and every writer; writers never opened are null and skipped.
				close(is);
				close(rrFile);
				close(ecgFile);
				close(bwFile);
				close(gFile);
				close(g2File);
				close(tFile);
			}

			Log.d(TAG, "ReadThread exit");
		}

		/**
		 * A newer mark replaces one not yet written.
		 */
		public synchronized void mark(String markText)
		{
			mark_str = markText;
		}
	}

	private class WriteThread extends Thread
	{
		private OutputStream os;

		public WriteThread(OutputStream os)
		{
			this.os = os;
		}

		@Override
		public void run()
		{
			Log.d(TAG, "WriteThread.run()");

			try
			{
				// Waits one second after connecting, then sends the clock reset followed by each
				// enable command, flushing after each.
				SystemClock.sleep(1000);
				os.write(ZyphyrPacket.SetZeroRTC());
				os.flush();
				os.write(ZyphyrPacket.EnableGeneralData());
				os.flush();
				os.write(ZyphyrPacket.EnableBreathingWaveform());
				os.flush();
				os.write(ZyphyrPacket.EnableECGWaveform());
				os.flush();
				os.write(ZyphyrPacket.EnableRRData());
				os.flush();
				os.write(ZyphyrPacket.EnableGData());
				os.flush();
				os.write(ZyphyrPacket.EnableG2Data());
				os.flush();

				// Sends a lifesign every second until a write fails, which is the only way out of
				// this loop.
				while (true)
				{
					os.write(ZyphyrPacket.Lifesign());
					os.flush();
					SystemClock.sleep(1000);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				close(os);
			}

			Log.d(TAG, "WriteThread exit");
		}
	}

	public class LocalBinder extends Binder
	{
		/**
		 * Gives clients in the same process a direct reference to the service so they can call its
		 * public methods.
		 */
		ReaderService getService()
		{
			return ReaderService.this;
		}
	}
}
