/*
 * Checks the pattern lock from end to end. The tests cover the settings row that opens it, setting
 * a pattern by drawing it twice, the check MainActivity asks for at start, changing and turning
 * off the pattern, and locking a widget. The draw helper enters patterns as touch events over a
 * 3×3 grid. Results are read from the toast, the lock title and the default shared preferences.
 */
package com.calvotro.daysmatter.ui;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.activity.LockActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.activity.SettingActivity;
import com.calvotro.daysmatter.ui.widget.SingleEventSmallWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends AppTestBase {

    /**
     * Uses the app's default preferences, so values the lock screen commits are visible here and
     * values put here reach the app.
     */
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws a pattern through the points 0..8 (row by row) of the lock view with touch events. */
    static void draw(Activity lock, int... points) {
        // Runs the queued main-looper work before the view's size is read.
        idle();
        View view = lock.findViewById(R.id.lock_view);
        // The grid is a square of three cells on the shorter side, centred in the view. For
        // example, a 300×600 view gives 100-pixel cells, with point 0 at (50, 200).
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        float left = view.getWidth() / 2f - cell, top = view.getHeight() / 2f - cell;
        for (int i = 0; i < points.length; i++) {
            // Point p sits in column p % 3 and row p / 3, so point 5 is in row 1, column 2.
            float x = left + cell * (points[i] % 3), y = top + cell * (points[i] / 3);
            // The first point starts the gesture with DOWN and each later one extends it with
            // MOVE. The UP event at (0, 0) after the loop ends the gesture.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    /** Asserts the lock screen's title and the latest toast. */
    static void shows(Activity lock, int title, int toast) {
        assertEquals(lock.getString(title), ((TextView) lock.findViewById(R.id.lock_title)).getText().toString());
        assertEquals(lock.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    static LockActivity lock(Intent intent) {
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void lockRowOpensAfterSharingAPatternDrawnTwiceTheSameGuardsTheAppStart() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("ARG_PAGE_TYPE", 0)).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.list_setting);
        // Position 5 is the lock row on this settings page. A plain tap opens nothing until the
        // share button inside the row has been used.
        View row = list.getAdapter().getView(5, null, list);
        row.performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        row.findViewById(R.id.button_text_preference_widget).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        // Binding the row again after sharing hides its share view, and a tap on it then opens
        // LockActivity in mode 0.
        row = list.getAdapter().getView(5, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.share_lock_view).getVisibility());
        row.performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(0, open.getIntExtra("Mode", -1));

        LockActivity lock = lock(open);
        tap(lock, R.id.item_use);
        // Two different patterns in a row fail to set the lock. The same four-point pattern drawn
        // twice then turns it on.
        draw(lock, 0, 1, 2);
        draw(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.lock_set_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("PreferenceLockEnabled", false));
        draw(lock, 0, 1, 2, 5);
        draw(lock, 0, 1, 2, 5);
        assertEquals(lock.getString(R.string.lock_set_ok), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("PreferenceLockEnabled", false));

        // Later starts ask for the pattern first, and close without it (a wrong one, then back).
        prefs.edit().putBoolean("PreferenceFirstLaunch", false).commit();
        // With the first-launch flag cleared, each pass starts a new MainActivity, which asks for
        // the pattern. The CANCELED pass draws a wrong pattern and the OK pass draws the stored
        // one.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
            LockActivity confirm = lock(ask);
            // The wrong pattern 0, 4, 8 keeps the screen open with a failure toast. Only pressing
            // back then closes it, with RESULT_CANCELED.
            draw(confirm, result == Activity.RESULT_OK ? new int[]{0, 1, 2, 5} : new int[]{0, 4, 8});
            if (result != Activity.RESULT_OK) {
                shows(confirm, R.string.lock_draw_to_unlock, R.string.lock_confirm_failed);
                assertFalse(confirm.isFinishing());
                confirm.onBackPressed();
            }
            assertTrue(confirm.isFinishing());
            assertEquals(result, shadowOf(confirm).getResultCode());
            shadowOf(main).receiveResult(ask, result, null);
            // Feeding the result back shows that MainActivity finishes after a cancelled check and
            // stays open after a passed one.
            assertEquals(result != Activity.RESULT_OK, main.isFinishing());
        }
    }

    @Test
    public void changeAsksTheOldPatternThenANewOneTwiceAndTurningOffAsksThePattern() {
        // "0125" is the stored form of the pattern through points 0, 1, 2, 5, written as the point
        // digits in drawing order. The later check of "246" for 2, 4, 6 confirms this form.
        prefs.edit().putBoolean("PreferenceLockEnabled", true).putString("PreferenceLockPassword", "0125").commit();
        LockActivity lock = lock(new Intent(RuntimeEnvironment.getApplication(), LockActivity.class).putExtra("Mode", 0));
        tap(lock, R.id.item_change);
        draw(lock, 3, 4, 5);
        shows(lock, R.string.lock_draw_old, R.string.lock_confirm_failed);
        draw(lock, 0, 1, 2, 5);
        shows(lock, R.string.lock_draw_new, R.string.lock_confirm_ok);
        draw(lock, 2, 4, 6);
        draw(lock, 2, 4, 6);
        assertEquals(lock.getString(R.string.lock_set_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("246", prefs.getString("PreferenceLockPassword", ""));

        AppWidgetManager widgets = AppWidgetManager.getInstance(lock);
        // A widget is created so that enabling the widget lock has one to update. Its second child
        // then shows the locked text.
        int widget = shadowOf(widgets).createWidget(SingleEventSmallWidget.class, R.layout.single_event_widget_small);
        tap(lock, R.id.item_enable_widget);
        View locked = ((ViewGroup) shadowOf(widgets).getViewFor(widget)).getChildAt(1);
        assertEquals(lock.getString(R.string.widget_locked), ((TextView) locked).getText().toString());

        // Turning the lock off asks for the current pattern, which is now 2, 4, 6. The old 0, 1,
        // 2, 5 fails and leaves the lock on.
        tap(lock, R.id.item_use);
        draw(lock, 0, 1, 2, 5);
        shows(lock, R.string.lock_draw_to_unlock, R.string.lock_confirm_failed);
        draw(lock, 2, 4, 6);
        assertFalse(prefs.getBoolean("PreferenceLockEnabled", true));
        assertTrue(lock.isFinishing());
    }
}
