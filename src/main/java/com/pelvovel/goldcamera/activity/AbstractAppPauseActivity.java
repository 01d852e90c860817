package com.pelvovel.goldcamera.activity;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

abstract public class AbstractAppPauseActivity extends AppCompatActivity {

	private AbstractAppPauseApplication application;
	/** If true, then activity changes are so minor we will not consider them an "entrance to app" */  
	private boolean suppressAppPause;
	private boolean treatRotationAsAppPause = false;
	private static final String KEY_SUPPRESS_APP_PAUSE = "suppressAppPause";

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(KEY_SUPPRESS_APP_PAUSE, !treatRotationAsAppPause && isConfigChangeOnly());
	}
		
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean isConfigChangeOnly() {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isChangingConfigurations()) {
			return false;
		}
		return (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) == ActivityInfo.CONFIG_ORIENTATION;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application class must extend AbstractAppPauseApplication, or this cast throws.
		application = (AbstractAppPauseApplication) getApplication();
		//not visible yet; a rotation carries over the previous instance's suppression
		suppressAppPause = savedInstanceState != null && savedInstanceState.getBoolean(KEY_SUPPRESS_APP_PAUSE, false);
		
		application.onActivityCreated();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Every destroy is reported, rotations included, so it pairs with onActivityCreated in
		// onCreate.
		application.onDestroy();
	}
	@Override
	protected void onStart() {
		super.onStart();
		if (!suppressAppPause) application.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		suppressAppPause = false;  //turn off...
		
		// With this set, every stop is reported, so a rotation can pause the whole app.
		if (treatRotationAsAppPause) {
			application.onStop();
		}
		else {
			//have to see if activity is going away or if just a rotation event
			suppressAppPause = isConfigChangeOnly();
			if (!suppressAppPause) application.onStop();
		}		

	}
	
	/** By default a rotation event doesn't trigger whole app to go into "paused mode".
	 * If you want every change to activity's orientation to be "change pause state of whole app" then call this! */
	protected void setTreatRotationAsAppPause(boolean state) {
		treatRotationAsAppPause = state;
	}

	


}
