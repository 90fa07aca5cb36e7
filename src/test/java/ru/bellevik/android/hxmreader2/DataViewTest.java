/*
 * Robolectric tests of the recording list and DataViewActivity's plot. They write .dat files with
 * Host.write and open them either through the main menu and DataListActivity, or directly with an
 * intent carrying FILE_NAME. domain recomputes the MultitouchPlot's bounds and rounds them, so
 * every assertion compares whole-second min and max pairs. Marks are stepped through with buttons
 * and a dialog. Zoom buttons and one- and two-finger touches are checked against the limit of the
 * data widened by 150 s on each side.
 */
package ru.bellevik.android.hxmreader2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.bellevik.android.hxmreader2.Host.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataViewTest {
	/** Seven RR lines 100 s apart, with marks at 100, 300 and 500 s. */
	static final String RECORDING = "#time_begin\t2026-01-01 10:00:00\n#data\ttms rr hr\n0\t800\t72\n"
			+ "100000\t810\t72\tMARK A\t10:01:40\n200000\t820\t72\n300000\t830\t72\tMUSIC START LOW SIMP\t10:05:00\n"
			+ "400000\t840\t72\n500000\t850\t72\tMARK B\t10:08:20\n600000\t860\t72\n";

	/**
	 * Destroys the service that start created, so the next test builds a fresh one.
	 */
	@After
	public void stopApp() {
		stop();
	}

	/**
	 * Builds DataViewActivity as a tap in DataListActivity would, with the relative path in
	 * FILE_NAME; setup runs onCreate, so the file is already read and plotted when this returns.
	 */
	static DataViewActivity open(String name) {
		Intent intent = new Intent(app(), DataViewActivity.class).putExtra("FILE_NAME", name);
		return Robolectric.buildActivity(DataViewActivity.class, intent).setup().get();
	}

	static MultitouchPlot plot(DataViewActivity view) {
		return (MultitouchPlot) view.findViewById(R.id.data_view_simplexyplot);
	}

	static List<Integer> domain(DataViewActivity view) {
		// Bounds are recomputed before they are read, so each call reflects the latest button or
		// touch.
		plot(view).calculateMinMaxVals();
		return range(Math.round(plot(view).getCalculatedMinX().floatValue()), Math.round(plot(view).getCalculatedMaxX().floatValue()));
	}

	static List<Integer> range(int min, int max) {
		return Arrays.asList(min, max);
	}

	@Test
	public void viewDataListsRecordingsAndPlotsOneWithItsMarks() {
		write("HXM1/u_RR.dat", RECORDING);
		write("uploaded/BH2/v_T.dat", "#data\ttms t\n0\t365\n");
		// notes.txt checks that only .dat files are listed, and the uploaded/ file checks that
		// subfolders are searched; together they give the count of 2.
		write("HXM1/notes.txt", "not a recording");
		MainActivity main = start();
		// Menu item 5 opens the list; Robolectric only records the started intent, so the activity
		// is built from it by hand.
		shadowOf(main).clickMenuItem(5);
		DataListActivity list = Robolectric.buildActivity(DataListActivity.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		ListView items = list.getListView();
		assertEquals(2, items.getCount());
		assertEquals(Arrays.asList("HXM1/u_RR.dat", "uploaded/BH2/v_T.dat"), Arrays.asList(items.getItemAtPosition(0), items.getItemAtPosition(1)));

		shadowOf(items).performItemClick(0);
		Intent show = shadowOf(list).getNextStartedActivity();
		DataViewActivity view = Robolectric.buildActivity(DataViewActivity.class, show).setup().get();
		assertEquals("HXM1/u_RR.dat", ((TextView) view.findViewById(R.id.data_view_file_name)).getText().toString());
		List<Integer> sizes = new ArrayList<Integer>();
		for (XYSeries series : plot(view).getSeriesSet()) sizes.add(series.size());
		// 7 points for the RR lines and 3 for the marks; containsAll ignores order and any other
		// series.
		assertTrue(sizes.containsAll(Arrays.asList(7, 3)));
		// On open the whole recording fits: times 0 to 600000 ms plot as 0..600 s.
		assertEquals(range(0, 600), domain(view));
	}

	@Test
	public void markListJumpsAndPrevNextStepThroughMarksToTheEnds() {
		write("HXM1/u_RR.dat", RECORDING);
		DataViewActivity view = open("HXM1/u_RR.dat");
		view.findViewById(R.id.btMarkList).performClick();
		ShadowAlertDialog marks = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 is the second mark, shown as its label, " - " and its clock time.
		assertEquals("MUSIC START LOW SIMP - 10:05:00", marks.getItems()[1].toString());
		marks.clickOnItem(1);
		// The mark at 300 s is centred in a 300 s window: 300 ± 150 gives 150..450.
		assertEquals(range(150, 450), domain(view));

		view.findViewById(R.id.btNextMark).performClick();
		// The next mark is at 500 s: 500 ± 150 gives 350..650, past the data end at 600.
		assertEquals(range(350, 650), domain(view));
		view.findViewById(R.id.btNextMark).performClick();
		assertEquals("This is last mark", ShadowToast.getTextOfLatestToast());
		view.findViewById(R.id.btPrevMark).performClick();
		view.findViewById(R.id.btPrevMark).performClick();
		// Two steps back go 500 → 300 → 100 s; 100 ± 150 gives -50..250.
		assertEquals(range(-50, 250), domain(view));
		view.findViewById(R.id.btPrevMark).performClick();
		assertEquals("This is first mark", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void zoomButtonsHalveDoubleAndFitTheDomain() {
		write("HXM1/u_RR.dat", RECORDING);
		DataViewActivity view = open("HXM1/u_RR.dat");
		view.findViewById(R.id.btZoomIn).performClick();
		// Zoom in halves the 600 s width around the centre 300: 150..450.
		assertEquals(range(150, 450), domain(view));
		view.findViewById(R.id.btZoomOut).performClick();
		assertEquals(range(0, 600), domain(view));
		view.findViewById(R.id.btZoomOut).performClick();
		// Doubling 600 s again would give -300..900; the domain is held to the data 0..600 widened
		// by 150 s on each side, so it stops at -150..750.
		assertEquals("within the data and half the plot width", range(-150, 750), domain(view));
		view.findViewById(R.id.btZoomFit).performClick();
		assertEquals(range(0, 600), domain(view));
	}

	@Test
	public void fileWithoutDataOrMissingFileCloses() {
		// A header and no data line.
		write("HXM1/empty_RR.dat", "#time_begin\t2026-01-01 10:00:00\n");
		DataViewActivity view = open("HXM1/empty_RR.dat");
		assertEquals("No data in file", ShadowToast.getTextOfLatestToast());
		assertTrue(view.isFinishing());

		// No file is written at this path, so reading fails; showedToast checks every toast, not
		// only the latest.
		view = open("HXM1/missing_RR.dat");
		assertTrue(ShadowToast.showedToast("Error while reading file"));
		assertTrue(view.isFinishing());
	}

	/**
	 * One pointer per x value, with ids 0, 1, … and all at y 100, since only x moves the domain.
	 */
	static MotionEvent touch(int action, float... xs) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		for (int i = 0; i < xs.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 100;
		}
		return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void panAndPinchKeepTheDomainWithinTheDataPlusHalfThePlotWidth() {
		write("HXM1/u_RR.dat", RECORDING);
		DataViewActivity view = open("HXM1/u_RR.dat");
		MultitouchPlot plot = plot(view);
		assertTrue(plot.getWidth() > 0);
		plot.onTouch(plot, touch(MotionEvent.ACTION_DOWN, 300));
		// The plot's pixel width spans 600 s, so dragging left by a sixth of it moves the domain
		// by 100 s: 0..600 becomes 100..700.
		plot.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 300 - plot.getWidth() / 6f));
		assertEquals(range(100, 700), domain(view));
		// A drag far to the left stops at the right limit 600 + 150 = 750 and keeps the 600 s
		// width: 150..750.
		plot.onTouch(plot, touch(MotionEvent.ACTION_MOVE, -100000));
		assertEquals(range(150, 750), domain(view));
		plot.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 100000));
		assertEquals(range(-150, 450), domain(view));

		// A second pointer goes down at index 1, packed into the action bits; the pointers sit at
		// x 100 and 300.
		plot.onTouch(plot, touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300));
		// The pointers spread from 200 px to 400 px apart around the same midpoint, so the width
		// halves from 600 to 300 s around the centre 150: 0..300.
		plot.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 0, 400));
		assertEquals(range(0, 300), domain(view));
		// Pinching to 2 px apart would widen the domain far beyond the data; it stops at the same
		// -150..750 limit as zoom out.
		plot.onTouch(plot, touch(MotionEvent.ACTION_MOVE, 199, 201));
		assertEquals(range(-150, 750), domain(view));

		// A plot with no series: the test passes if the touches and zoomBy below return without
		// throwing.
		MultitouchPlot empty = new MultitouchPlot(app(), "");
		empty.onTouch(empty, touch(MotionEvent.ACTION_DOWN, 300));
		empty.onTouch(empty, touch(MotionEvent.ACTION_MOVE, 200));
		empty.zoomBy(0.5f);
	}
}
