/*
 * Keeps the home-screen widget clickable and, when the first-run flag is true or the pattern-set
 * flag is false, opens the settings app's lock pattern tutorial; otherwise it finishes with no UI.
 * When the tutorial returns, the widget icon is redrawn from the current system autolock value and
 * both flags are stored. LockMeProvider reads the pattern-set flag to decide whether a click
 * toggles autolock or reopens this activity.
 */
package at.talterio.lockme;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

/**
 * Activity which is used to enable the {@code ChooseLockPatternTutorial} Activity of android. 
 *
 */

public class LockMeEnabler extends Activity {
	/**
	 * Request code that onActivityResult matches to tell that the tutorial has returned.
	 */
	private static final int LOCKME_RESULT = 5;
	/**
	 * Defaults to true when absent, so a fresh install shows the tutorial;
	 * LockMeProvider.onDisabled sets it back to true.
	 */
	protected static final String SETTING_FIRST_TIME_KEY = "at.talterio.lockme.firsttime";
	protected static final String SETTING_PATTERN_SET_KEY = "at.talterio.lockme.patternset";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// update the widget when clicked
		RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
		// The update replaces the widget's views, so the click broadcast is re-attached or the
		// icon would stop responding.
		LockMeProvider.setOnClickPendingIntent(this, rv);
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		manager.updateAppWidget(new ComponentName(this, LockMeProvider.class), rv);

		// check if this is the first run or no pattern has been set yet
		boolean firstTime = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SETTING_FIRST_TIME_KEY, true);
		boolean isPatternSet = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SETTING_PATTERN_SET_KEY,
				false);

		// For example, on first launch both flags are unset and read as true and false, so the
		// tutorial opens; once first-run is false and pattern-set is true, the activity just
		// closes.
		if (firstTime || !isPatternSet) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setComponent(new ComponentName("com.android.settings", "com.android.settings.ChooseLockPatternTutorial"));
			startActivityForResult(i, LOCKME_RESULT);
		} else {
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == LOCKME_RESULT) {
			// change the widget
			RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.widget_layout);
			LockMeProvider.setOnClickPendingIntent(this, rv);
			LockMeProvider.updateImageState(this, LockMeProvider.getPatternLockState(this), rv);
			AppWidgetManager manager = AppWidgetManager.getInstance(this);
			manager.updateAppWidget(new ComponentName(this, LockMeProvider.class), rv);

		}

		// Runs after every result, whatever the request or result code, so first-run is cleared
		// even if the tutorial was cancelled.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean(SETTING_FIRST_TIME_KEY, false);
		// Pattern-set is inferred from the autolock value, not from the result code; a missing
		// setting reads as DISABLE, so the flag becomes false.
		if (LockMeProvider.getPatternLockState(this) == LockMeProvider.DISABLE) {
			editor.putBoolean(SETTING_PATTERN_SET_KEY, false);
		} else {
			editor.putBoolean(SETTING_PATTERN_SET_KEY, true);
		}
		editor.commit();
		// close the activity
		finish();
	}
}
