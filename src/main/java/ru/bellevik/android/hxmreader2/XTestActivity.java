/*
 * Runs a five-step test on an XTestView, storing the view's answer for each step and moving the
 * view to the next step on each press. After the fifth press it finishes with a space-separated
 * string of the five answers and their mean. Pressing back instead finishes with "BREAK". Both
 * outcomes return an OK result under "X_TEST_RESULTS".
 */
package ru.bellevik.android.hxmreader2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

public class XTestActivity extends Activity {
    private static final String TAG = "XTestActivity";
    private int step = 0;
    /**
     * One slot per step; -1 marks a step left unanswered.
     */
    private int [] results = {-1, -1, -1, -1, -1};
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.xtest);
	   	
    	// Restores progress after the activity is recreated, from the values written in
    	// onSaveInstanceState.
    	if(savedInstanceState != null){
    		step = savedInstanceState.getInt("step");
    		results = savedInstanceState.getIntArray("results");
    	}
    	
    	XTestView xt = (XTestView) findViewById(R.id.x_test_view);
    	xt.setStep(step);
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "XTestActivity::onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
        outState.putIntArray("results", results);
    }
	
	public void butXTestNext(View view){
		XTestView xt = (XTestView) findViewById(R.id.x_test_view);
		results[step] = xt.getResult();
		if(step < 4){
			++step;
			xt.setStep(step);	
		}else{
			// The mean counts only answered steps: answers 0, 1, -1, 3, 2 give sum 6 over 4, so
			// res is "0 1 -1 3 2 1.5"; with none answered the last field is -1.
			int sum = 0; int nvalid = 0;
			for(int i = 0; i < 5; i++){
				if(results[i] != -1){
					sum += results[i];
					nvalid++;
				}
			}
			String res = results[0] + " " + 
			results[1] + " " +
			results[2] + " " +
			results[3] + " " +
			results[4] + " " +
			(nvalid > 0 ? (float)sum/nvalid : -1);
			Intent intent = new Intent();
		    intent.putExtra("X_TEST_RESULTS", res);
		    setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("X_TEST_RESULTS", "BREAK");
        setResult(Activity.RESULT_OK, intent);
		finish();    		
	}
	
}
