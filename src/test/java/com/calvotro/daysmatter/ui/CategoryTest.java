/*
 * Robolectric tests of the category drawer on Home and of the category editor, run over the events
 * that HomeTest.addEvents stores before each test. Each test drives real activities through their
 * controllers, clicks views, and then reads the drawer back as "name|count" strings with
 * drawerRows, so every assertion compares whole lists in drawer order. The editor's rows are read
 * through the adapter wrapped by the list's HeaderViewListAdapter. Queued main-looper work is run
 * with idle before results are checked.
 */
package com.calvotro.daysmatter.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.CategoryItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.calvotro.daysmatter.ui.HomeTest.app;
import static com.calvotro.daysmatter.ui.HomeTest.home;
import static com.calvotro.daysmatter.ui.HomeTest.idle;
import static com.calvotro.daysmatter.ui.HomeTest.rows;
import static com.calvotro.daysmatter.ui.HomeTest.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        // Seeds the events behind the expected counts: All|4 is Life's 2, Work's 1 and
        // Anniversary's 1 added together.
        HomeTest.addEvents();
    }

    @Test
    public void drawerListsCategoriesWithCountsAndChoosingOneShowsOnlyItsEventsOrTheEmptyView() {
        // Travel gets no events, so its row shows 0 and choosing it exercises the empty view.
        new DatePresenter(app()).saveCategorys(asList(new CategoryItem(-1, "Travel", 0, 0)));
        MainActivity activity = home();
        assertEquals(asList("All|4", "Life|2", "Work|1", "Anniversary|1", "Travel|0"), drawerRows(activity));
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);

        // Drawer positions follow the asserted order: 2 is Work and 4 is Travel. Position 0 is
        // All, which lifts the filter, hides the empty view and restores the plain title.
        shadowOf(drawer).performItemClick(2);
        assertEquals(asList("Days since Exam|3"), rows(activity));
        assertEquals("Days Matter \u00b7 Work", activity.getSupportActionBar().getTitle());
        shadowOf(drawer).performItemClick(4);
        assertEquals(0, rows(activity).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        shadowOf(drawer).performItemClick(0);
        assertEquals(4, rows(activity).size());
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals("Days Matter", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void editModeAddsRenamesAndDeletesCategoriesAndTheDrawerShowsThemOnItsNextOpening() {
        // Home keeps its own controller so the test can replay the pause, stop, restart and resume
        // steps of going to the editor and coming back.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        shadowOf(main).clickMenuItem(R.id.action_edit_category);
        home.pause();
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        home.stop();
        ListView list = (ListView) controller.get().findViewById(R.id.dynamiclistview);

        // After the add, the new row sits at adapter position 3, after the three seeded
        // categories, with a default name that is then replaced and confirmed with the Done
        // action.
        list.findViewById(R.id.button_add).performClick();
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        EditText name = (EditText) adapter.getView(3, null, list).findViewById(R.id.list_item_title_edit);
        assertEquals("New category", name.getText().toString());
        name.setText("Travel");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Work holds the event Exam: deleting it asks first, and Exam moves to Life.
        adapter.getView(1, null, list).findViewById(R.id.icon_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work so the deletion has reached the adapter. Three rows remain: Life,
        // Anniversary and the added Travel.
        idle();
        assertEquals(3, adapter.getCount());

        // Back, in the order Android runs it: Home resumes before the editor is destroyed.
        controller.get().onBackPressed();
        controller.pause();
        home.restart().start().resume();
        controller.stop().destroy();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idle();
        // Life rises from 2 to 3 because Exam moved there, Work is gone and Travel shows with no
        // events, all on the same Home instance rather than a new one.
        assertEquals(asList("All|4", "Life|3", "Anniversary|1", "Travel|0"), drawerRows(main));
    }

    @Test
    public void aClearedNameIsSavedAsANewCategoryWithoutAnAddFirst() {
        // Travel is stored ahead, so it occupies editor row 3, the position an added row would
        // take.
        new DatePresenter(app()).saveCategorys(asList(new CategoryItem(-1, "Travel", 0, 0)));
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                new Intent(app(), EditActivity.class).putExtra("EditPage", 1)).setup();
        ListView list = (ListView) controller.get().findViewById(R.id.dynamiclistview);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        EditText name = (EditText) adapter.getView(3, null, list).findViewById(R.id.list_item_title_edit);
        // Clearing the name and confirming still saves the row, under the default name; the drawer
        // shows "New category|0" where Travel was.
        name.setText("");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Destroying the editor before building a fresh Home means the drawer reads only what the
        // editor stored.
        controller.pause().stop().destroy();
        assertEquals(asList("All|4", "Life|2", "Work|1", "Anniversary|1", "New category|0"), drawerRows(home()));
    }

    /** Each row of the category drawer, as "name|count". */
    static List<String> drawerRows(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        List<String> shown = new ArrayList<>();
        // Asks the adapter for a fresh view of every position instead of reading the ListView's
        // children, so rows that are not laid out still count.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            shown.add(text(row, R.id.drawer_item_name) + "|" + text(row, R.id.drawer_item_num));
        }
        return shown;
    }
}
