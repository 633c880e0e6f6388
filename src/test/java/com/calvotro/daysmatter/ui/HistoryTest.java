/*
 * Drives the history tab of the main activity and checks its list against a JSON data file read
 * straight from disk. The tab shows today's entries under one ad header, shares one entry as text
 * and shares the whole page as a PNG. Entries saved earlier in the HistoryModel table show after
 * OtherAnswers.use(null), and a tap on the empty view loads again. Each test opens the tab through
 * startHistory and then polls with waitFor, because the list fills after startHistory returns.
 * startHistory sets the shared fields activity and list, and the helpers rows, dateHeader and
 * sharedIntent read them.
 */
package com.calvotro.daysmatter.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.OtherAnswers;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.HistoryModel;
import com.calvotro.daysmatter.ui.activity.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private ListView list;

    /**
     * Runs after every test, including one that fails midway, so an OtherAnswers.use(null) does
     * not carry over into the next test.
     */
    @After
    public void restoreServer() throws Exception {
        OtherAnswers.restore();
    }

    @Test
    public void theHistoryTabShowsTodaysEntriesUnderAnAdAndSharesAnEntryOrThePage() throws Exception {
        final List<String> expected = todaysEntriesInTheData();
        startHistory();
        // Both conditions must hold together, because the rows alone could appear before the
        // single ad header is added.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows().equals(expected) && list.getHeaderViewsCount() == 1; }
        });
        LocalDate today = LocalDate.now();
        assertEquals(today.format(DateTimeFormatter.ofPattern("yyyyMMdd")), dateHeader());
        assertEquals("Count the days that matter", ((TextView) activity.findViewById(R.id.ad_title)).getText().toString());

        // Position 1 is the first entry because position 0 is the ad header, which is why the
        // shared text matches expected.get(0).
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        Intent send = sharedIntent();
        assertEquals(expected.get(0) + " (shared from Days Matter)", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_share);
        send = sharedIntent();
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.calvotro.daysmatter.fileprovider/shared/share.png", picture.toString());
        assertEquals("image/png", send.getType());
        Bitmap bitmap = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "share.png").getPath());
        // The saved picture must be taller than half the list's width, which shows that the
        // captured page has real height.
        assertTrue(bitmap.getHeight() > list.getWidth() / 2);
    }

    @Test
    public void storedEntriesShowWhileTheServiceDoesNotAnswer() throws Exception {
        DateTimeFormatter key = DateTimeFormatter.ofPattern("MM-dd");
        // Two entries are keyed by MM-dd, one for today and one for tomorrow. Only today's may
        // show, so the lookup must use the current day's key.
        HistoryModel.getHistoryDao(app).createOrUpdate(new HistoryModel(LocalDate.now().format(key), "1492", "A stored entry"));
        HistoryModel.getHistoryDao(app).createOrUpdate(new HistoryModel(LocalDate.now().plusDays(1).format(key), "1066", "Tomorrow's entry"));
        OtherAnswers.use(null);
        startHistory();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !rows().isEmpty(); }
        });
        // Exactly one row is expected, which shows that tomorrow's stored entry is left out.
        assertEquals(Arrays.asList("1492 A stored entry"), rows());
    }

    @Test
    public void withTheServerDownThereIsNoAdAndTappingTheEmptyViewLoadsAgain() throws Exception {
        OtherAnswers.use(null);
        final List<String> finished = OtherAnswers.finishedRequests(app);
        startHistory();
        // The test waits until both the ad path and the on-this-day path have finished, so the
        // missing header and the visible empty view are checked only after both loads are over.
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return OtherAnswers.any(finished, "/app_ad/") && OtherAnswers.any(finished, "/on_this_day"); }
        });
        assertEquals(0, list.getHeaderViewsCount());
        View empty = ((View) list.getParent()).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Restoring the answers first means the reload started by the empty-view tap gets data
        // again.
        OtherAnswers.restore();
        empty.performClick();
        final List<String> expected = todaysEntriesInTheData();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return rows().equals(expected); }
        });
        assertEquals(View.GONE, empty.getVisibility());
    }

    private void startHistory() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        // Running the main looper lets the work queued by the tap on tab child 1 happen before the
        // history list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = (ListView) activity.findViewById(R.id.history_list);
    }

    /** The entries the stand-in's data file has for today, as "year content". */
    private static List<String> todaysEntriesInTheData() throws Exception {
        JSONObject history = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), "UTF-8"))
                .getJSONObject("history");
        String key = LocalDate.now().format(DateTimeFormatter.ofPattern("MM-dd"));
        // When the file has no key for today's MM-dd, the entries under "*" are used instead. For
        // example, a missing 03-15 falls back to "*".
        JSONArray entries = history.has(key) ? history.getJSONArray(key) : history.getJSONArray("*");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            texts.add(entries.getJSONObject(i).getString("year") + " " + entries.getJSONObject(i).getString("content"));
        }
        return texts;
    }

    /** The shown rows (the ad left out), as "year content". */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Starts after the header views so the ad is skipped. The adapter's count includes those
        // headers, so the loop still reaches the last entry.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(R.id.history_year)).getText() + " "
                    + ((TextView) row.findViewById(R.id.history_title)).getText());
        }
        return texts;
    }

    /**
     * Joins the eight one-digit views, year then month then day, into a yyyyMMdd string for
     * comparison.
     */
    private String dateHeader() {
        StringBuilder digits = new StringBuilder();
        for (int id : new int[]{R.id.today_date_year_1, R.id.today_date_year_2, R.id.today_date_year_3,
                R.id.today_date_year_4, R.id.today_date_month_1, R.id.today_date_month_2,
                R.id.today_date_day_1, R.id.today_date_day_2}) {
            digits.append(((TextView) activity.findViewById(id)).getText());
        }
        return digits.toString();
    }

    /** The intent of the next share chooser the app opened. */
    private Intent sharedIntent() {
        Intent intent;
        // Skips any other activity that was started earlier until a chooser appears. If none is
        // queued, intent becomes null and the loop throws.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!Intent.ACTION_CHOOSER.equals(intent.getAction()));
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }
}
