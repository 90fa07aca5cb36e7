/*
 * An XYPlot that handles its own touch events to pan the x domain with one finger and zoom it with
 * a two-finger pinch. addSeries records the smallest and largest x over every series added; those
 * bounds, widened by half of defaultPlotWidth, limit where the window may move. Dragging, pinching
 * and the public zoomBy each compute a candidate window into newMinX/newMaxX, clamp it, then apply
 * it as fixed domain boundaries and redraw. That compute, clamp, apply order is needed because the
 * clamp reads the fields the compute step wrote. The range is never changed here.
 */
package ru.bellevik.android.hxmreader2;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;

public class MultitouchPlot extends XYPlot implements View.OnTouchListener {

    private static final int
        ONE_FINGER_DRAG = 1,
        TWO_FINGERS_DRAG = 2;

    private int mode = ONE_FINGER_DRAG;
    private int firstFingerId;
    private PointF firstFinger;
    /**
     * Signed x distance between the first two pointers. Keeping the sign lets a sign flip reveal
     * that the fingers crossed.
     */
    private float distBetweenFingers;
    private float lastScrolling;
    /**
     * Scratch window written by scroll or zoom and read by the matching fix method and
     * setDomainBoundaries.
     */
    private Number newMinX;
    private Number newMaxX;
    private Number minXSeriesValue;
    private Number maxXSeriesValue;
    @SuppressWarnings("unused")
	private Number minYSeriesValue;
    @SuppressWarnings("unused")
	private Number maxYSeriesValue;
    
    /**
     * 0 allows no movement beyond the first and last x.
     */
    private float defaultPlotWidth = 0;
    
    public MultitouchPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchHandling();
    }

    public MultitouchPlot(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        initTouchHandling();
    }

    public MultitouchPlot(Context context, String title) {
        super(context, title);
        initTouchHandling();
    }

    public void setDefaultPlotWidth(float w) {
        defaultPlotWidth = w;
    }

    private void initTouchHandling() {
        setOnTouchListener(this);
    }

    /**
     * Override to store min/max domain and range values
     */
    @Override
    public boolean addSeries(XYSeries series, XYSeriesFormatter formatter) {
        // Numbers are compared as doubles across all series added so far. An empty series leaves
        // the bounds unchanged.
        for (int i = 0; i < series.size(); i++) {
            if( minXSeriesValue == null || minXSeriesValue.doubleValue() > series.getX(i).doubleValue()) {
                minXSeriesValue = series.getX(i);
            }
            if(maxXSeriesValue == null || maxXSeriesValue.doubleValue() < series.getX(i).doubleValue()) {
                maxXSeriesValue = series.getX(i);
            }
            if( minYSeriesValue == null || minYSeriesValue.doubleValue() > series.getY(i).doubleValue()) {
                minYSeriesValue = series.getY(i);
            }
            if(maxYSeriesValue == null || maxYSeriesValue.doubleValue() < series.getY(i).doubleValue()) {
                maxYSeriesValue = series.getY(i);
            }
        }
        return super.addSeries(series, formatter);
    }

    @Override
    public boolean onTouch(View v, MotionEvent evt) {
        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (evt.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                firstFinger = new PointF(evt.getX(), evt.getY());
                firstFingerId = evt.getPointerId(0);
                mode = ONE_FINGER_DRAG;
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                distBetweenFingers = distance(evt);
                // Pinch mode starts only when the fingers are more than 5 px apart horizontally,
                // in either order.
                if (distBetweenFingers > 5f || distBetweenFingers < -5f) {
                    mode = TWO_FINGERS_DRAG;
                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Re-anchors on the pointer at index 0 so the next move's delta starts from its
                // current position instead of jumping.
                firstFinger = new PointF(evt.getX(), evt.getY());
                mode = ONE_FINGER_DRAG;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mode == ONE_FINGER_DRAG) {
                    // If a different finger is now at index 0, only re-anchor, so its offset from
                    // the old finger is not taken as a drag.
                    if(evt.getPointerId(0) != firstFingerId) {
                        firstFinger = new PointF(evt.getX(), evt.getY());
                        firstFingerId = evt.getPointerId(0);
                    } else {
                        PointF oldFirstFinger = firstFinger;
                        firstFinger = new PointF(evt.getX(), evt.getY());
                        // A move to the right gives a negative pan, shifting the window left so
                        // the content follows the finger.
                        lastScrolling = oldFirstFinger.x - firstFinger.x;
                        scroll(lastScrolling);
                        fixBoundariesForScroll();
                        this.setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
                        this.redraw();
                    }

                } else if (mode == TWO_FINGERS_DRAG) {
                    float oldDist = distBetweenFingers;
                    float newDistance = distance(evt);

                    // Crossing would give a negative scale. The stored distance is left unchanged,
                    // so later moves on this side are also ignored.
                    if ((oldDist > 0 && newDistance < 0) || (oldDist < 0 && newDistance > 0)) { // cross zero..
                        return true;
                    }

                    distBetweenFingers = newDistance;
                    // Old over new distance: spreading from 100 to 200 px gives 0.5, halving the
                    // span (zoom in).
                    zoomBy(oldDist/distBetweenFingers);

                }
                break;
            }
        }
        return true;
    }

    /**
     * Converts a pixel pan into domain units: a span of 300 over a 600 px view is 0.5 per pixel,
     * so a 20 px pan moves both ends by 10.
     */
    private void scroll(float pan) {
        calculateMinMaxVals();
        float minXY = getCalculatedMinX().floatValue();
        float maxXY = getCalculatedMaxX().floatValue();
        float gridWidth = maxXY - minXY;
        float viewWidth = getWidth();
        float scale = gridWidth/viewWidth;
        float offset = pan*scale;
        newMinX = minXY + offset;
        newMaxX = maxXY + offset;
    }

    // keep the visible range width while clamping it to the series bounds
    private void fixBoundariesForScroll() {
        // The width is kept, so clamping shifts the window. If the window is wider than the
        // allowed range, the max-side check runs last and wins. Without series points there is
        // nothing to clamp to.
        if (minXSeriesValue == null) return;
        // Example: series x 0 to 1000 with width 300 allows -150 to 1150. A window of -200 to 100
        // becomes -150 to 150.
        float diff = newMaxX.floatValue() - newMinX.floatValue();
        if(newMinX.floatValue() < minXSeriesValue.floatValue() - this.defaultPlotWidth / 2) {
            newMinX = minXSeriesValue.floatValue() - this.defaultPlotWidth / 2;
            newMaxX = newMinX.floatValue() + diff;
        }
        if(newMaxX.floatValue() > maxXSeriesValue.floatValue() + this.defaultPlotWidth / 2) {
            newMaxX = maxXSeriesValue.floatValue() + this.defaultPlotWidth / 2;
            newMinX = newMaxX.floatValue() - diff;
        }
    }

    // signed horizontal distance between the first two pointers
    private float distance(MotionEvent event){
        // Requires at least two pointers in the event.
        return event.getX(0) - event.getX(1);
    }

    /**
     * Scales the visible domain around its centre within the same bounds as a pinch: 0.5 halves
     * it, 2 doubles it.
     */
    public void zoomBy(float scale) {
        zoom(scale);
        fixBoundariesForZoom();
        this.setDomainBoundaries(newMinX, newMaxX, BoundaryMode.FIXED);
        this.redraw();
    }

    private void zoom(float scale) {
        // A zero finger distance makes the ratio infinite or NaN, which would corrupt the window.
        if(Float.isInfinite(scale) || Float.isNaN(scale)) {
            return;
        }
        // A scale this close to zero would collapse the window to a point.
        if (scale > -0.001 && scale < 0.001) {
            return;
        }
        calculateMinMaxVals();

        float minX = getCalculatedMinX().floatValue();
        float maxX = getCalculatedMaxX().floatValue();
        float span = maxX - minX;
        // maxX now holds the centre. Example: 0 to 100 at scale 0.5 gives centre 50 and a new
        // window of 25 to 75.
        maxX -= (span/2.0f);
        newMinX = maxX - ((span*scale)/2);
        newMaxX = maxX + ((span*scale)/2);
    }

    /**
     * Unlike the scroll clamp, each side is trimmed on its own, so the width may shrink. Zooming
     * out past the bounds yields exactly the allowed range.
     */
    private void fixBoundariesForZoom() {
        if (minXSeriesValue == null) return;
        if(newMinX.floatValue() < minXSeriesValue.floatValue() - this.defaultPlotWidth / 2) {
            newMinX = minXSeriesValue.floatValue() - this.defaultPlotWidth / 2;
        }
        if(newMaxX.floatValue() > maxXSeriesValue.floatValue() + this.defaultPlotWidth / 2) {
            newMaxX = maxXSeriesValue.floatValue() + this.defaultPlotWidth / 2;
        }
    }

}
