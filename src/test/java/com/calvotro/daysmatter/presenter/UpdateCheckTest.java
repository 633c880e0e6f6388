/*
 * Checks the version check against the local server behind the proxy. With answers from
 * newer.json, a start of MainActivity shows a dialog titled with the newer version. The dialog's
 * neutral button stores that version under PreferenceIgnoreVersion, and the next start then shows
 * no new dialog. On the settings page, the version row still shows an ignored version and toasts
 * when the app is up to date or the server is down. The feedback row opens a URL carrying
 * language, vendor and app version. Each test puts the shared server back afterwards.
 */
package com.calvotro.daysmatter.presenter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.OtherAnswers;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.activity.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import standin.ServiceStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Puts the shared server and proxy back after each test, because tests here switch to another
     * data file or to no server.
     */
    @After
    public void restoreServer() throws Exception {
        OtherAnswers.restore();
    }

    @Test
    public void aNewerVersionShowsItsDialogAndIgnoreKeepsTheNextStartQuiet() throws Exception {
        // Points the proxy at a server answering from newer.json, which offers version 28.
        OtherAnswers.use("src/test/resources/standin/newer.json");
        // Registered before the start, so every request that start makes is recorded.
        final List<String> finished = OtherAnswers.finishedRequests(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        });
        // The version request must have gone over TLS to that host and path.
        assertEquals(Boolean.TRUE, ServiceStandIn.overTls("cdn.service.example/app/idays_android/version"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 28", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Widgets in new sizes.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The neutral button stores the version as ignored; idling lets its handler finish before
        // the preference is read.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28, PreferenceManager.getDefaultSharedPreferences(app).getInt("PreferenceIgnoreVersion", 0));

        // Cleared so that only the second start's requests count; waiting until the version
        // request has finished shows the check really ran before the test concludes that no dialog
        // came.
        finished.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return OtherAnswers.any(finished, "/version?"); }
        });
        // Still the same dialog object, so the second start showed no new one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void theSettingsRowShowsEvenAnIgnoredVersionAndToastsWhenUpToDateOrTheServerIsDown() throws Exception {
        // With the shared server the installed version is current, so row 7 gives the
        // already-updated toast.
        SettingActivity settings = startSettings();
        clickRow(settings, 7);
        waitForToast(R.string.already_updated);

        // Version 28 is marked as ignored first, to show that the row's check displays it anyway.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PreferenceIgnoreVersion", 28).apply();
        OtherAnswers.use("src/test/resources/standin/newer.json");
        clickRow(settings, 7);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowDialog.getLatestDialog() != null; }
        });
        assertEquals("Version 28", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());

        // With no server at all, the same row must report a failure.
        OtherAnswers.use(null);
        clickRow(settings, 7);
        waitForToast(R.string.update_failed);
    }

    @Test
    public void theFeedbackRowOpensTheFeedbackPage() {
        SettingActivity settings = startSettings();
        clickRow(settings, 8);
        // Read from the settings activity's shadow, since the row starts the page from that
        // activity.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://feedback.service.example/app/idays_android/feedback?style=white&lang=en&vendor=default&app_ver=27",
                intent.getDataString());
    }

    private SettingActivity startSettings() {
        // ARG_PAGE_TYPE 0 selects the main settings page, and setup fills its list.
        Intent intent = new Intent(app, SettingActivity.class).putExtra("ARG_PAGE_TYPE", 0);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Taps the settings row of the code, as the user would. */
    private static void clickRow(SettingActivity settings, int code) {
        ListView list = (ListView) settings.findViewById(R.id.list_setting);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adapter items are the row codes as Integers, and unboxing makes the comparison by
            // value.
            if ((Integer) adapter.getItem(i) == code) {
                adapter.getView(i, null, list).performClick();
                return;
            }
        }
        // Fails the test when the page has no row with that code, instead of silently doing
        // nothing.
        throw new AssertionError("no row " + code);
    }

    /**
     * Polls until a toast with that string has been shown, because the check's answer arrives
     * asynchronously.
     */
    private void waitForToast(final int text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowToast.showedToast(app.getString(text)); }
        });
    }
}
