/*
 * Checks the settings list. The rows with codes 1 to 3 change display order, auto-on-top and list
 * style, and the home screen follows them when it comes back. The other rows start their pages,
 * share the app, show a dialog or a toast, and spacer rows do nothing. The row helper finds each
 * row by the code its adapter item holds rather than by its position.
 */
package com.calvotro.daysmatter.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.activity.SettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

    /** The (first) row of the settings list with the given code. */
    static View row(ListView list, int code) {
        // Walks the positions until the item equals code. The int is boxed to an Integer, so
        // equals compares values. A code that is not in the list runs past the end and throws.
        int i = 0;
        while (!list.getAdapter().getItem(i).equals(code)) i++;
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void orderTopAndGridRowsChangeTheirPreferenceAndHomeFollows() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        // Discards whatever activity the setup started, so the next read is the one the tab opens.
        shadowOf(main).getNextStartedActivity();

        ((ViewGroup) main.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        // Tab 3 opens settings for a result. The main activity is then paused and stopped, as it
        // would be while behind settings.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        mc.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        ListView list = (ListView) settings.findViewById(R.id.list_setting);
        row(list, 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picking item 1 of the order dialog chooses creation date, which the row's summary then
        // shows.
        assertEquals(settings.getString(R.string.display_order_creation_date), text(row(list, 1), R.id.more_item_summary));
        // These taps turn auto-on-top off (code 2) and switch the style to grid (code 3).
        row(list, 2).performClick();
        row(list, 3).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("CreationDate|false|StyleGrid", prefs.getString("PreferenceDisplayOrder", null) + "|"
                + prefs.getBoolean("PreferenceAutoOnTop", true) + "|" + prefs.getString("PreferenceListStyle", null));

        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        // Returning with RESULT_CANCELED and restarting makes home read the preferences again.
        mc.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(main.findViewById(R.id.date_card_big), R.id.date_big_title));
        assertEquals(View.GONE, main.findViewById(R.id.date_card_small_list).getVisibility());
        GridView grid = (GridView) main.findViewById(R.id.date_card_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        List<String> titles = new ArrayList<>();
        // substring(11) drops the 11 characters of "Days until " or "Days since " to leave the
        // event name. The preset events come back in creation order.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            titles.add(text(grid.getAdapter().getView(i, null, grid), R.id.title).substring(11));
        assertEquals(Arrays.asList("Weekend", "Company founded", "New Year"), titles);
    }

    @Test
    public void theOtherRowsOpenTheirPagesAndSpacersAreBlank() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), SettingActivity.class).putExtra("ARG_PAGE_TYPE", 0))
                .setup().get();
        ListView list = (ListView) settings.findViewById(R.id.list_setting);
        // code, the page it starts, and its extras
        String[] expected = {"4 EditActivity EditPage=1 EditMode=0", "5 EditActivity EditPage=3",
                "12 SettingActivity ARG_PAGE_TYPE=1", "13 WelcomeActivity"};
        for (String e : expected) {
            // Each expected line holds a code, a short class name and key=value extras. The
            // started intent is rebuilt in the same form and compared with it.
            String[] parts = e.split(" ");
            row(list, Integer.parseInt(parts[0])).performClick();
            Intent intent = shadowOf(settings).getNextStartedActivity();
            // substring(13) removes the leading ".ui.activity." of the short class name, leaving
            // for example "EditActivity".
            String seen = intent.getComponent().getShortClassName().substring(13);
            for (int i = 2; i < parts.length; i++)
                seen += " " + parts[i].split("=")[0] + "=" + intent.getExtras().get(parts[i].split("=")[0]);
            assertEquals(e.substring(e.indexOf(' ') + 1), seen);
        }
        row(list, 8).performClick();
        // Code 8 opens the feedback URL from DatePresenter, and code 9 opens the store page.
        assertEquals(DatePresenter.getFeedBackUrl(settings), shadowOf(settings).getNextStartedActivity().getDataString());
        row(list, 9).performClick();
        assertEquals("market://details?id=com.calvotro.daysmatter", shadowOf(settings).getNextStartedActivity().getDataString());
        row(list, 14).performClick();
        Intent share = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.calvotro.daysmatter"));
        // Sharing the app through code 14 also sets PreferenceShared.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("PreferenceShared", false));
        row(list, 10).performClick();
        assertEquals("Version 2.7", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        row(list, 7).performClick();
        // Code 7's answer arrives later as a toast, so the test polls until it appears.
        waitFor(() -> settings.getString(R.string.already_updated).equals(ShadowToast.getTextOfLatestToast()));

        // Code 11 is a spacer: it has no title view and opens nothing when tapped.
        View blank = row(list, 11);
        assertNull(blank.findViewById(R.id.more_item_title));
        blank.performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
    }
}
