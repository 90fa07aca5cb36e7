/*
 * Each test starts the app, adds an HXM1 sensor and sends a first packet. It then drives the mark
 * buttons, the device menu, the X test and music, with beat() sending one more beat after each
 * action. beat() returns the mark field of the next RR line written, so each assertion shows which
 * mark the app attached to the line after an action. hbn and beatTime carry the sensor's heartbeat
 * counter and clock from one packet to the next.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevik.android.hxmreader2.Host.*;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

/** Marks, device menu, X test and music on a running recording. */
@RunWith(RobolectricTestRunner.class)
public class MarksTest {
	private MainActivity main;
	/**
	 * Each beat adds 1 to hbn and 800 ms to beatTime, so every recorded RR is 800.
	 */
	private int hbn = 10;
	private int beatTime = 0;

	@Before
	public void record() {
		main = start();
		addSensor(main, "HXM1", "U");
		feed(0, hxm(80, 72, hbn, beatTime));
	}

	@After
	public void stopApp() {
		stop();
	}

	/** The sensor reports one more beat, 800 ms after the last; returns its RR line's mark. */
	String beat() {
		// Counted before sending, so the new line can be picked out by index once the file grows.
		int lines = data("HXM1", "RR").size();
		beatTime += 800;
		// The packet lists the new beat time and then the previous one, newest first, giving one
		// RR of 800 ms.
		feed(0, hxm(80, 72, ++hbn, beatTime, beatTime - 800));
		await(() -> data("HXM1", "RR").size() > lines);
		String line = data("HXM1", "RR").get(lines);
		// An RR line is time, 800 and 72, optionally followed by a mark and an HH:MM:SS time; a
		// line of any other form fails, with the line as the message.
		assertTrue(line, line.matches("\\d+\t800\t72(\t.*\t\\d\\d:\\d\\d:\\d\\d)?"));
		String[] fields = line.split("\t");
		// An empty string means the line has no mark.
		return fields.length > 3 ? fields[3] : "";
	}

	/** Taps the status line and picks an item of the device menu. */
	void deviceMenu(int item) {
		shadowOf((ListView) main.findViewById(R.id.status_list)).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void markButtonsMarkTheNextRrLine() {
		for (int i = 0; i < MARK_BUTTONS.length; i++) {
			String letter = "" + (char) ('A' + i);
			main.findViewById(MARK_BUTTONS[i]).performClick();
			assertEquals("Mark " + letter, ShadowToast.getTextOfLatestToast());
			assertEquals("MARK " + letter, beat());
		}
		// A mark applies to one line only: the beat after the last button carries none.
		assertEquals("", beat());
	}

	@Test
	public void xTestFromTheDeviceMenuIsMarkedWithItsResults() {
		deviceMenu(0);
		assertEquals("XTEST START", beat());
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		XTestActivity x = Robolectric.buildActivity(XTestActivity.class, request).setup().get();
		// XTestActivityTest.answer fills the form; its result is then handed back to MainActivity
		// as the system would.
		XTestActivityTest.answer(x, 0, 1, -1, 3, 2);
		shadowOf(main).receiveResult(request, shadowOf(x).getResultCode(), shadowOf(x).getResultIntent());
		assertEquals("0 1 -1 3 2 1.5", ShadowToast.getTextOfLatestToast());
		assertEquals("XTEST END 0 1 -1 3 2 1.5", beat());
	}

	@Test
	public void musicIsMarkedAtItsStartEndAndBreak() {
		List<ShadowMediaPlayer> players = players();
		deviceMenu(4);
		assertEquals("NORM SIMP", ShadowToast.getTextOfLatestToast());
		assertTrue(played(players, R.raw.nor_simp));
		assertEquals("MUSIC START NORM SIMP", beat());
		// Moves the main looper's clock 1 s on, past the 100 ms length that players() gives every
		// sound, so playback ends and the end is marked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("MUSIC END", beat());

		deviceMenu(1);
		assertEquals("MUSIC START LOW SIMP", beat());
		// Item 7 interrupts the music: the line is marked MUSIC BREAK and the last player reaches
		// State.END.
		deviceMenu(7);
		assertEquals("MUSIC BREAK", beat());
		assertEquals(State.END, players.get(players.size() - 1).getState());
	}
}
