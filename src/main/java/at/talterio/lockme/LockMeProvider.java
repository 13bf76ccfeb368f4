/*
 * Handles widget broadcasts. A click sends a custom action: if the stored pattern-set flag is
 * true, the system "lock_pattern_autolock" value flips between 0 and 1; otherwise LockMeEnabler
 * opens. After every broadcast the widget views are rebuilt, with the click broadcast re-attached
 * and the icon chosen from the current setting. Enabling the widget opens LockMeEnabler. Disabling
 * it writes DISABLE to the setting and sets the first-time flag, so the tutorial appears again
 * next time. The static helpers are shared with LockMeEnabler.
 */
package at.talterio.lockme;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * The LockMe Widgetprovider. Updates the widget when it is clicked. Listens to ACTION
 * {@code at.talterio.action.UPDATE_LOCK_ME_WIDGET}
 *
 */
public class LockMeProvider extends AppWidgetProvider {

	protected static final boolean DEBUG			= false;

	private static final String TAG				= "LockMe Widget";

	/**
	 * Setting value meaning autolock is off; any other value is treated as on, both for the icon
	 * and for the enabler's pattern-set flag.
	 */
	protected static final int DISABLE = 0;

	@Override
	public void onDisabled(final Context context) {
		super.onDisabled(context);

		// disable the pattern auto lock
		Settings.System.putInt(context.getContentResolver(), "lock_pattern_autolock", DISABLE);

		// mark the next start as first run again
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY,
				true).commit();
	}

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
		// FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity.
		context.startActivity(new Intent(context, LockMeEnabler.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The superclass routes the standard widget actions to onEnabled, onDisabled and the other
		// callbacks; the view refresh below then runs for those intents too.
		super.onReceive(context, intent);
		final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		setOnClickPendingIntent(context, rv);

		if (intent.getAction().equals("at.talterio.action.UPDATE_LOCK_ME_WIDGET")) {
			boolean isPatternSet = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					LockMeEnabler.SETTING_PATTERN_SET_KEY, false);
			// toggle the auto lock if a pattern is set, otherwise start the tutorial
			if (isPatternSet) {
				final int oldState = getPatternLockState(context);

				// switch between 0 and 1
				Settings.System.putInt(context.getContentResolver(), "lock_pattern_autolock", 1 - oldState);
			} else {
				context.startActivity(new Intent(context, LockMeEnabler.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}

		}
		// The setting is read after the toggle, so the icon shows the new state: door_open for
		// DISABLE, door for anything else.
		updateImageState(context, getPatternLockState(context), rv);
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(new ComponentName(context, LockMeProvider.class), rv);
	}

	protected static void updateImageState(final Context context, final int newState, final RemoteViews rv) {
		if (newState == DISABLE) {
			rv.setImageViewResource(R.id.widget_icon, R.drawable.door_open);
		} else {
			rv.setImageViewResource(R.id.widget_icon, R.drawable.door);
		}
	}

	protected static int getPatternLockState(final Context context) {
		int currentState = DISABLE;
		// If the setting is missing, DISABLE is returned and a toast is shown; each call can show
		// it, including both calls in one onReceive.
		try {
			currentState = Settings.System.getInt(context.getContentResolver(), "lock_pattern_autolock");

		} catch (Settings.SettingNotFoundException e) {
			Toast.makeText(context, "No lock pattern setting found on this phone!", Toast.LENGTH_SHORT).show();
		}
		return currentState;
	}

	protected static void setOnClickPendingIntent(final Context context, final RemoteViews rv) {
		// Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
		// action and creates a new one, so only the latest one is attached.
		rv.setOnClickPendingIntent(R.id.widget_icon, PendingIntent.getBroadcast(context, 0, new Intent(
				"at.talterio.action.UPDATE_LOCK_ME_WIDGET"), PendingIntent.FLAG_CANCEL_CURRENT));
	}

}
