/*
 * Drives the lock widget and its enabler activity under Robolectric, checking that the system
 * autolock setting, two stored preference flags and the widget image stay in step. Each test first
 * writes the setting or the flags. It then places a widget through the shadow widget host, taps
 * it, runs the enabler or sends a broadcast. Finally it reads back the setting, the flags, any
 * started activities and the drawable the widget shows. The shadow below forwards updates
 * addressed to the provider's component to each widget the host tracks, so the image checks can
 * see them.
 */
package at.talterio.lockme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.RemoteViews;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockMeTest.LauncherWidgetManager.class)
public class LockMeTest {

	/** Plays the launcher's part: applies updates made by ComponentName to each of its widgets. */
	@Implements(AppWidgetManager.class)
	public static class LauncherWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Forwards to the per-ID overload with every ID bound to the provider, so each tracked
			// widget receives the same views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Extracts the configured shadow for the app's widget manager; tests create widgets and read
	 * their views through it.
	 */
	private final ShadowAppWidgetManager host = Shadow.extract(AppWidgetManager.getInstance(app));

	private void setAutolock(int value) {
		Settings.System.putInt(app.getContentResolver(), "lock_pattern_autolock", value);
	}

	private int autolock() {
		// Returns -1 when the setting was never written or holds null, so tests can tell a missing
		// value apart from 0.
		return Settings.System.getInt(app.getContentResolver(), "lock_pattern_autolock", -1);
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private int image(int widgetId) {
		// Yields the drawable resource ID that the widget's ImageView was built from, e.g.
		// R.drawable.door once autolock is on.
		return shadowOf(((ImageView) host.getViewFor(widgetId)).getDrawable()).getCreatedFromResId();
	}

	private int placeWidget() {
		int id = host.createWidget(LockMeProvider.class, R.layout.widget_layout);
		// Placing a widget starts the enabler, as the first test shows; clearing that intent keeps
		// later getNextStartedActivity checks from seeing it.
		shadowOf(app).clearNextStartedActivities();
		return id;
	}

	/** Clicks the widget and lets the main looper deliver the broadcast that its PendingIntent sends. */
	private void tap(int widgetId) {
		host.getViewFor(widgetId).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void placingTheWidgetStartsTheEnablerAndShowsTheOpenDoor() {
		setAutolock(0);
		int id = host.createWidget(LockMeProvider.class, R.layout.widget_layout);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(LockMeEnabler.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(R.drawable.door_open, image(id));
	}

	@Test
	public void enablerOpensTheTutorialOnFirstRunOrWithoutPattern() {
		prefs().edit().putBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, false)
				.putBoolean(LockMeEnabler.SETTING_PATTERN_SET_KEY, true).commit();
		Activity enabler = Robolectric.buildActivity(LockMeEnabler.class).create().get();
		assertNull(shadowOf(enabler).getNextStartedActivity());
		assertTrue(enabler.isFinishing());

		// Covers first run with a pattern and no first run without a pattern; each of these pairs
		// must send the user to the tutorial.
		boolean[][] firstTimeAndPattern = { { true, true }, { false, false } };
		for (boolean[] c : firstTimeAndPattern) {
			prefs().edit().putBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, c[0])
					.putBoolean(LockMeEnabler.SETTING_PATTERN_SET_KEY, c[1]).commit();
			enabler = Robolectric.buildActivity(LockMeEnabler.class).create().get();
			IntentForResult tutorial = shadowOf(enabler).getNextStartedActivityForResult();
			// The enabler must ask for the tutorial result under request code 5.
			assertEquals(5, tutorial.requestCode);
			assertEquals(Intent.ACTION_VIEW, tutorial.intent.getAction());
			assertEquals(new ComponentName("com.android.settings", "com.android.settings.ChooseLockPatternTutorial"),
					tutorial.intent.getComponent());
			assertFalse(enabler.isFinishing());
		}
	}

	@Test
	public void tutorialResultRecordsPatternExactlyWhenAutolockIsNotZero() {
		int id = placeWidget();
		// A negative value writes null rather than a number, so autolock() falls back to its
		// default of -1.
		for (int value : new int[] { 1, 0, -1 }) {
			if (value < 0) {
				Settings.System.putString(app.getContentResolver(), "lock_pattern_autolock", null);
			} else {
				setAutolock(value);
			}
			// Forces first run so the enabler starts the tutorial and there is a result to
			// deliver.
			prefs().edit().putBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, true).commit();
			Activity enabler = Robolectric.buildActivity(LockMeEnabler.class).create().get();
			IntentForResult tutorial = shadowOf(enabler).getNextStartedActivityForResult();
			shadowOf(enabler).receiveResult(tutorial.intent, Activity.RESULT_OK, null);
			assertFalse(prefs().getBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, true));
			// Only autolock 1 counts as a pattern being set: value 0 and a null setting both leave
			// the flag false and the widget on the open door.
			assertEquals(value == 1, prefs().getBoolean(LockMeEnabler.SETTING_PATTERN_SET_KEY, false));
			assertEquals(value == 1 ? R.drawable.door : R.drawable.door_open, image(id));
			assertTrue(enabler.isFinishing());
		}
	}

	@Test
	public void tapTogglesAutolockWithPatternAndStartsEnablerWithout() {
		setAutolock(0);
		int id = placeWidget();
		prefs().edit().putBoolean(LockMeEnabler.SETTING_PATTERN_SET_KEY, true).commit();
		tap(id);
		assertEquals(1, autolock());
		assertEquals(R.drawable.door, image(id));
		tap(id);
		assertEquals(0, autolock());
		assertEquals(R.drawable.door_open, image(id));
		// With a pattern stored, toggling never launches the enabler.
		assertNull(shadowOf(app).getNextStartedActivity());

		prefs().edit().putBoolean(LockMeEnabler.SETTING_PATTERN_SET_KEY, false).commit();
		// Without a pattern, a tap opens the enabler instead and leaves autolock at 0.
		tap(id);
		assertEquals(LockMeEnabler.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, autolock());
	}

	@Test
	public void removingTheLastWidgetTurnsAutolockOffAndResetsFirstRun() {
		setAutolock(1);
		int id = placeWidget();
		prefs().edit().putBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, false).commit();
		// Delivers the disabled broadcast straight to the provider, the event sent when the last
		// widget is removed.
		host.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		assertEquals(0, autolock());
		assertTrue(prefs().getBoolean(LockMeEnabler.SETTING_FIRST_TIME_KEY, false));
	}

	@Test
	public void missingLockSettingReadsZeroAndShowsToast() {
		int id = placeWidget();
		// No setAutolock call here, so the raw read gives -1, yet the widget shows the open door
		// and a toast reports the missing setting.
		assertEquals(-1, autolock());
		assertEquals(R.drawable.door_open, image(id));
		assertEquals("No lock pattern setting found on this phone!", ShadowToast.getTextOfLatestToast());
	}
}
