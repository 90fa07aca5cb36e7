/*
 * Shows a device name and address taken from the launching intent's extras and lets the user edit
 * a user name prefilled from the default shared preferences. The OK handler stores the edited name
 * under the same "user_name" key and sends the device address back together with the name as an OK
 * result, so the caller gets both in one reply.
 */
package ru.bellevik.android.hxmreader2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class UserInfoActivity extends Activity {
	private static final String TAG = "UserInfoActivity"; 

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        setContentView(R.layout.user_info);
        
        // Requires the launching intent to carry extras; "device_mac" is read again in the OK
        // handler rather than kept in a field.
        Bundle extras = getIntent().getExtras();
        String device_name = extras.getString("device_name");
        String device_mac = extras.getString("device_mac");
    
        TextView text_device_name = (TextView) findViewById(R.id.device_name);
        text_device_name.setText("Device:    " + device_name);
     
        TextView text_device_mac = (TextView) findViewById(R.id.device_mac);
        text_device_mac.setText("Address: " + device_mac);
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A fixed default name is shown until a name has been saved.
        String user_name = sharedPrefs.getString("user_name", "Ivanov");
        EditText edit_user_name = (EditText) findViewById(R.id.user_name);
        edit_user_name.setText(user_name);
        
    }
    
    /**
     * Takes a View so it fits the signature of a click handler.
     */
    public void butUserInfoOk(View view){

    	Bundle extras = getIntent().getExtras();
        String device_mac = extras.getString("device_mac");

        EditText edit_user_name = (EditText) findViewById(R.id.user_name);
        String user_name = edit_user_name.getText().toString();
        
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor sharedPrefs_editor = sharedPrefs.edit();
        sharedPrefs_editor.putString("user_name", user_name);
        // commit writes synchronously, so the name is stored before the result is set and the
        // activity finishes.
        sharedPrefs_editor.commit();

        Intent intent = new Intent();
        intent.putExtra("device_mac", device_mac);
        intent.putExtra("user_name", user_name);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
