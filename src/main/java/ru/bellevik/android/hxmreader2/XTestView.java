/*
 * Draws a circle crossed by its diagonals, with a group of labels at each corner and a crosshair
 * that follows the finger. The quadrant of the last touch becomes the result that the activity
 * reads. Geometry, paint and labels are set up in onSizeChanged, which must therefore run before
 * onDraw. setStep chooses which set of twelve labels is shown and resets the crosshair and the
 * result.
 */
package ru.bellevik.android.hxmreader2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class XTestView extends View {
	private static final String TAG = "XTestView";
	private Paint paint;
    private String [] labels;
    private int step = 0;
    private int size, cx, cy;
    private int touchX, touchY;
    /**
     * Quadrant of the last touch, 0 to 3, or -1 when nothing has been chosen for the current step.
     */
    private int result;
    /**
     * True while a finger is down; everything is then drawn fully opaque instead of at alpha 100.
     */
    private boolean moving;
	
	public XTestView(Context context) {
		super(context);
	}
	
	public XTestView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public XTestView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
	
		Log.d(TAG, "onSizeChanged()");
		
		cx = xNew / 2; cy = yNew / 2;
		// Example: a 400x600 view gives cx 200, cy 300 and size 360, so the figure fits inside the
		// shorter side with a margin.
		size = (int) (Math.min(xNew, yNew) * 0.9);
    	touchX = cx; touchY = cy;
    	moving = false;
    	result = -1;

		paint = new Paint();
        labels = getResources().getStringArray(R.array.xtest);
	}
	
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw()");
		
		paint.reset();
		paint.setStrokeWidth(0.0f);
        paint.setStyle(Paint.Style.STROKE);
		paint.setAntiAlias(true);
		
		paint.setColor(Color.BLACK);
		paint.setAlpha(moving ? 255 : 100);
		canvas.drawLine(cx - size/2, cy - size/2, cx + size/2, cy + size/2, paint);
		canvas.drawLine(cx + size/2, cy - size/2, cx - size/2, cy + size/2, paint);

		paint.setStrokeWidth(3.0f);
		canvas.drawCircle(cx, cy, size/2, paint);
		// 0.707 is about cos 45 degrees, so each tick runs from a corner of the bounding square to
		// the point where the diagonal meets the circle, e.g. from (20,120) to (73,173) for size
		// 360.
		canvas.drawLine(cx - size/2, cy - size/2, cx - (int)(size/2*0.707), cy - (int)(size/2*0.707), paint);
		canvas.drawLine(cx + size/2, cy - size/2, cx + (int)(size/2*0.707), cy - (int)(size/2*0.707), paint);
		canvas.drawLine(cx + size/2, cy + size/2, cx + (int)(size/2*0.707), cy + (int)(size/2*0.707), paint);
		canvas.drawLine(cx - size/2, cy + size/2, cx - (int)(size/2*0.707), cy + (int)(size/2*0.707), paint);

		paint.setColor(Color.BLACK);
		paint.setAlpha(moving ? 255 : 100);
        paint.setStrokeWidth(0.0f);
		paint.setTextSize(15);
		
		// labels holds twelve entries per step, three rows per corner: indices 0-2 top left, 3-5
		// top right, 6-8 bottom right, 9-11 bottom left, with rows 20 pixels apart.
		for(int i = 0; i < 3; i++){
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(labels[step*12+i+0], cx - size/2, cy - size/2 + i*20, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(labels[step*12+i+3], cx + size/2, cy - size/2 + i*20, paint);
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(labels[step*12+i+6], cx + size/2, cy + size/2 + i*20 - 40, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(labels[step*12+i+9], cx - size/2, cy + size/2 + i*20 - 40, paint);
		}
		
		paint.setAlpha(moving ? 255 : 100);
		paint.setStrokeWidth(5.0f);		
		canvas.drawLine(touchX, touchY - size/10, touchX, touchY + size/10, paint);
		canvas.drawLine(touchX - size/10, touchY, touchX + size/10, touchY, paint);

	}
	
    public boolean onTouchEvent(MotionEvent event) {
    	int action = event.getAction();
    
        if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
            		|| action == MotionEvent.ACTION_UP){
    			moving = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
    			touchX = (int)event.getX();
    			touchY = (int)event.getY();
           		
    			// Screen y grows downward, so 0 is lower right, 1 upper right, 2 upper left and 3
    			// lower left; a touch exactly on either axis keeps the previous result.
    			if(touchX > cx && touchY > cy) result = 0;
           		else if(touchX > cx && touchY < cy) result = 1;
           		else if(touchX < cx && touchY < cy) result = 2;
           		else if(touchX < cx && touchY > cy) result = 3;
           			
    			this.invalidate();
        }
        // Consuming every event keeps the move and up events of a gesture coming to this view.
        return true;
    }
    
    public int getResult(){ return result; }
    
    public void setStep(int nstep){ 
    	step = nstep;
    	touchX = cx; touchY = cy;
    	result = -1;
    	this.invalidate(); 
    }

}
