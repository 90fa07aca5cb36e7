/*
 * Loads a tab-separated data file from the app's external files directory, plots it, and lets the
 * user jump between marked records. onCreate reads the file once and fills three interleaved x/y
 * series plus the parallel marksX and marksText lists. It then hands the series to the
 * MultitouchPlot. The mark dialog and the prev/next handlers later read those same lists and the
 * shared currentMark index to set fixed domain boundaries. The zoom buttons delegate to the plot's
 * zoomBy, and zoom-fit switches the domain back to automatic bounds.
 */
package ru.bellevik.android.hxmreader2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.ui.SizeLayoutType;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.PointLabeler;
import com.androidplot.xy.SimpleXYSeries;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DataViewActivity extends Activity {

	private final static String TAG = "DataViewActivity";
	/**
	 * Id passed to showDialog in onClickMarkList and matched in onCreateDialog.
	 */
	private static final int DIALOG_MARKS = 1;

	private MultitouchPlot mySimpleXYPlot;
	/**
	 * Raw first-field values, before the division by 1000, kept index-aligned with marksText.
	 * Every consumer divides by 1000 to get the plot x.
	 */
	private List<Number> marksX = new LinkedList<Number>();
	private List<String> marksText = new LinkedList<String>();
	/**
	 * Holds an index into marksX and marksText, -1 until a mark is reached. It stays null when the
	 * file has no marks, and the prev/next handlers then refuse to move.
	 */
	private Integer currentMark = null;
	/**
	 * Width in plot x units used to centre a mark picked from the dialog, and also passed to the
	 * plot as its scroll and zoom slack. The preference is stored as a string, so it is parsed
	 * here.
	 */
	private long plot_width;
	
	private void popup(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.data_view);
		Bundle extras = getIntent().getExtras();
		String fileName = extras.getString("FILE_NAME");
		
		Log.d(TAG, "view file: " + fileName);

		TextView tv = (TextView)findViewById(R.id.data_view_file_name);
		tv.setText(fileName);
		
		Context context = getBaseContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        plot_width = Long.parseLong(pref.getString("plot_width", "300"));
		
        // initialize our MultitouchPlot members:
        mySimpleXYPlot = (MultitouchPlot) findViewById(R.id.data_view_simplexyplot);
        mySimpleXYPlot.setTicksPerRangeLabel(2);
        mySimpleXYPlot.setTicksPerDomainLabel(4);
        // The range is fixed so the mark bars at height 1800 span the full height and the
        // staggered labels at 0 to 1600 stay inside it.
        mySimpleXYPlot.setRangeBoundaries(0, 1800, BoundaryMode.FIXED);
        mySimpleXYPlot.setDomainLabel("");
        mySimpleXYPlot.setRangeLabel("");
        mySimpleXYPlot.getTitleWidget().setVisible(false);
        mySimpleXYPlot.getLegendWidget().setVisible(false);
        mySimpleXYPlot.getGraphWidget().setMargins(5, 0, 0, 5);
        mySimpleXYPlot.getGraphWidget().setPadding(0, 0, 0, 0);
        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.rgb(50, 50, 100));
        mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.rgb(50, 50, 100));
        mySimpleXYPlot.getGraphWidget().getBackgroundPaint().setColor(Color.BLACK);
        mySimpleXYPlot.getGraphWidget().setWidth(0, SizeLayoutType.FILL);
        mySimpleXYPlot.getGraphWidget().setHeight(0, SizeLayoutType.FILL);
        mySimpleXYPlot.setPlotMargins(0, 0, 0, 0);
        mySimpleXYPlot.setPlotPadding(0, 0, 0, 0);
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mySimpleXYPlot.setMarkupEnabled(false);
        // AUTO makes the first draw fit all loaded data.
        mySimpleXYPlot.setDomainBoundaries(null, null, BoundaryMode.AUTO);
        
        LinkedList<Number> series1Numbers = new LinkedList<Number>();
        LinkedList<Number> series2Numbers = new LinkedList<Number>();
        LinkedList<Number> series3Numbers = new LinkedList<Number>();

        // load raw
        BufferedReader br = null;
        try {
            
        	FileReader fr = new FileReader(getExternalFilesDir(null) + "/" + fileName);
            br = new BufferedReader(fr);
            
        	while (true) {
        		String currentRecord = br.readLine();
        		if (currentRecord == null)
        			break;
        		// Lines starting with # are skipped.
        		if (currentRecord.startsWith("#"))
        			continue;
        		// Field 0 is the x value, divided by 1000 for plotting, and field 1 is y; field 2
        		// is not read. Any fields from index 3 on, joined with " - ", make the mark text.
        		// For example, "5000\t120\tx\tstart\tlap" gives the point (5.0, 120) and the mark
        		// "start - lap" at x 5.0.
        		String fields[] = currentRecord.split("\t");
        		series1Numbers.add(Long.parseLong(fields[0]) / 1000f);
        		series1Numbers.add(Long.parseLong(fields[1]));
        		if (fields.length > 3) {
            		String mark =  StringUtils.join(fields, " - ", 3, fields.length);
        			marksX.add(Long.parseLong(fields[0]));
        			marksText.add(mark);
            		series2Numbers.add(Long.parseLong(fields[0]) / 1000f);
            		series2Numbers.add(1800);
            		series3Numbers.add(Long.parseLong(fields[0]) / 1000f);
            		// After the add, the size is 1, 2, 3 and so on, so label heights cycle 400,
            		// 800, 1200, 1600, 0 and consecutive labels sit at different heights.
            		series3Numbers.add((marksX.size() % 5) * 400);
        		}
        	}
        	
        } catch (FileNotFoundException e) {
			e.printStackTrace();
			popup("Error while reading file");
			finish();
		} catch (IOException e) {
			e.printStackTrace();
			popup("Error while reading file");
			finish();
		} catch (NumberFormatException e) {
			e.printStackTrace();
			popup("Error while reading file");
			finish();
		} finally {
			// br is still null if opening the file failed, which closeQuietly ignores.
			IOUtils.closeQuietly(br);
		}

        if (series1Numbers.size() == 0) {
			popup("No data in file");
			finish();
        }

        // Starting at -1 makes the first Next go to index 0, while Prev refuses.
        if (marksX.size() > 0) {
        	currentMark = -1;
        }
        
        SimpleXYSeries series1 = new SimpleXYSeries("");
        // Interleaved format reads the list as x0, y0, x1, y1 and so on, matching the add order
        // above.
        series1.setModel(series1Numbers, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        mySimpleXYPlot.addSeries(series1, new LineAndPointFormatter(Color.rgb(200, 200, 200), Color.rgb(255, 255, 255), null, null));

        SimpleXYSeries series2 = new SimpleXYSeries("");
        series2.setModel(series2Numbers, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        // Each mark becomes a translucent green bar of full range height at its x, drawn 3 wide.
        mySimpleXYPlot.addSeries(series2, new BarFormatter(Color.argb(100, 0, 200, 0), Color.argb(0, 0, 0, 0)));
        BarRenderer barRenderer = (BarRenderer)mySimpleXYPlot.getRenderer(BarRenderer.class);
        barRenderer.setBarWidth(3f);

        SimpleXYSeries series3 = new SimpleXYSeries("");
        series3.setModel(series3Numbers, SimpleXYSeries.ArrayFormat.XY_VALS_INTERLEAVED);
        PointLabelFormatter plf3 = new PointLabelFormatter(Color.argb(150, 0, 200, 0));
        // The line and point colours are null, so only the labels of this series are drawn.
        LineAndPointFormatter lpf3 = new LineAndPointFormatter(null, null, null, plf3);
        mySimpleXYPlot.addSeries(series3, lpf3);
        // Only series3's formatter holds the labeler, so the index is always a mark index.
        lpf3.setPointLabeler(new PointLabeler(){
            @Override
            public String getLabel(XYSeries series, int index) {
            	return marksText.get(index);
            }});
        
        // fix plot width
        mySimpleXYPlot.setDefaultPlotWidth(plot_width);
        
        mySimpleXYPlot.redraw();
	}

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;
        AlertDialog.Builder builder;
    	Log.d(TAG, "onCreateDialog()");

   		builder = new AlertDialog.Builder(this);    	
    	
        // Activity-managed dialogs are built on the first showDialog and then reused. The item
        // list is taken from marksText at that moment, which is fine since marks only change in
        // onCreate.
        switch(id) {
    	case DIALOG_MARKS:
    		builder.setTitle("Select mark");
    		builder.setItems(marksText.toArray(new String[marksText.size()]), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Storing the choice lets Prev/Next continue from the picked mark.
    				currentMark = which;
    				// Long division truncates, e.g. 5999 gives 5. With plot_width 300 the window
    				// becomes -145 to 155.
    				long targetX = marksX.get(which).longValue() / 1000;
    				mySimpleXYPlot.setDomainBoundaries(targetX - plot_width / 2, targetX + plot_width / 2, BoundaryMode.FIXED);
    				mySimpleXYPlot.redraw();
    			}
    		});
    		dialog = builder.create();    		
    		break;
    	default:
    		dialog = super.onCreateDialog(id, args);
    	}
    	return dialog;
    }

    // handlers
    
    public void onClickMarkList(View view) {
	 	Log.d(TAG, "onClickMarkList");
		// Without marks the dialog would have no items, so the user is told instead.
		if (marksX.size() > 0) {
			showDialog(DIALOG_MARKS);
		} else {
			popup("No marks found");
		}
    }
    
	/**
	 * Recentres on targetX while keeping the current visible width rather than plot_width.
	 * calculateMinMaxVals refreshes the calculated bounds before they are read.
	 */
	private void scrollTo(long targetX) {
		mySimpleXYPlot.calculateMinMaxVals();
		long width = mySimpleXYPlot.getCalculatedMaxX().longValue() - mySimpleXYPlot.getCalculatedMinX().longValue();
		mySimpleXYPlot.setDomainBoundaries(targetX - width / 2, targetX + width / 2, BoundaryMode.FIXED);
		mySimpleXYPlot.redraw();
	}

	// scroll view to the previous mark
	public void onClickPrevMark(View view) {
	 	Log.d(TAG, "onClickPrevMark");
	 	// null means the file had no marks; -1 or 0 means there is nothing before the current
	 	// mark.
	 	if (currentMark == null || currentMark <= 0) {
			popup("This is first mark");
			return;
		}
		currentMark--;
		scrollTo(marksX.get(currentMark).longValue() / 1000);
	}
	
	// scroll view to the next mark
	public void onClickNextMark(View view) {
	 	Log.d(TAG, "onClickNextMark");
	 	// null means no marks; the last index has no successor.
	 	if (currentMark == null || currentMark >= marksX.size() - 1) {
	 		popup("This is last mark");
	 		return;
	 	}
	 	currentMark++;
		scrollTo(marksX.get(currentMark).longValue() / 1000);
	}
	
	public void onClickZoomIn(View view) {
	 	Log.d(TAG, "onClickZoomIn");
	 	// 0.5 halves the visible span around its centre; 2 in zoom-out doubles it.
	 	mySimpleXYPlot.zoomBy(0.5f);
	}
	
	public void onClickZoomOut(View view) {
	 	Log.d(TAG, "onClickZoomOut");
	 	mySimpleXYPlot.zoomBy(2f);
	}

	// fit the whole data into the view
	public void onClickZoomFit(View view) {
	 	Log.d(TAG, "onClickZoomFit");
	 	// Returns to automatic bounds so all data fits again.
	 	mySimpleXYPlot.setDomainBoundaries(null, null, BoundaryMode.AUTO);
	 	mySimpleXYPlot.redraw();
	}
	 	
}
