/*
 * Drives the list widget through Robolectric's AppWidgetManager shadow and compares what the host
 * shows with presenter data. The tests create widgets, tap the arrow, title and row views, send
 * update broadcasts and fire the date-change alarm. Rows are read by running
 * WidgetRemoteViewService's factory directly and turning each rendered row into a "title|days"
 * string, the same form expected() builds from DateCardItems. text() is shared with
 * SingleEventWidgetTest.
 */
package com.calvotro.daysmatter.widget;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateCateModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.receiver.DateChangeReceiver;
import com.calvotro.daysmatter.ui.service.WidgetRemoteViewService;
import com.calvotro.daysmatter.ui.widget.ListEventWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventSmallWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventWidget;
import com.calvotro.daysmatter.utils.FormatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static com.calvotro.daysmatter.widget.SingleEventWidgetTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListEventWidgetTest extends AppTestBase {
    /**
     * JUnit makes a new instance per test method, so these fields are rebuilt for each test's
     * application.
     */
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ShadowAppWidgetManager host = shadowOf(manager);
    DatePresenter presenter = new DatePresenter(app);

    @Test
    public void listShowsCategoryCardsArrowsStepAndHideAtEndsTitleAndRowsOpen() throws Exception {
        // createWidget inflates the layout and runs the provider's update; a new widget starts on
        // the All category, which shows the normal date cards.
        int id = host.createWidget(ListEventWidget.class, R.layout.list_event_widget);
        assertEquals(expected(presenter.getNormalDateCards()), rows(id, null));
        // The order in which the next arrow walks the categories, with All first.
        String[] names = {"All", "Life", "Work", "Anniversary"};
        for (int i = 0; i < 4; i++) {
            View shown = host.getViewFor(id);
            assertEquals("Days Matter · " + names[i], text(shown, R.id.title_text));
            // At the ends the arrows become INVISIBLE rather than GONE, so the title keeps its
            // place: previous is hidden on All (i 0) and next is hidden on Anniversary (i 3).
            assertEquals(i == 0 ? View.INVISIBLE : View.VISIBLE, shown.findViewById(R.id.previous_category).getVisibility());
            assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, shown.findViewById(R.id.next_category).getVisibility());
            // On i 1 the widget shows Life, whose rows must equal category id 2's cards.
            if (i == 1) assertEquals(expected(presenter.getDateCardsByCategory(2)), rows(id, null));
            tap(shown.findViewById(R.id.next_category));
        }
        // The loop's last tap hit the hidden next arrow on Anniversary, and the category stayed
        // there, so one step back lands on Work.
        tap(host.getViewFor(id).findViewById(R.id.previous_category));
        assertEquals("Days Matter · Work", text(host.getViewFor(id), R.id.title_text));

        host.getViewFor(id).findViewById(R.id.title_text).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // One step back from Work reaches Life (category 2), whose first card the row tap below
        // must open.
        tap(host.getViewFor(id).findViewById(R.id.previous_category));
        // Adding another list widget before the tap checks that the new widget leaves id's
        // category and row intents alone.
        host.createWidget(ListEventWidget.class, R.layout.list_event_widget); // a second list widget
        // Passing the list makes rows() tap the first row, whose click merges its fill-in intent
        // with the list's template into the started activity.
        rows(id, (ListView) host.getViewFor(id).findViewById(R.id.card_list));
        Intent open = shadowOf(app).getNextStartedActivity();
        DateCardItem first = presenter.getDateCardsByCategory(2).get(0);
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        assertEquals(FormatHelper.getDateCardTitle(first, app), text(detail.findViewById(R.id.view_pager), R.id.title));
    }

    @Test
    public void deletedCategoryFallsBackToAllOnRedrawAndOnEitherArrow() throws Exception {
        // Adds a category with id 5 that the widgets point to and that is deleted below.
        DateCateModel.add(new DateCateModel(5, "Trips", new Date(), new Date()), app);
        int[] ids = host.createWidgets(ListEventWidget.class, R.layout.list_event_widget, 2);
        for (int id : ids) {
            // The widget's category is stored in ListEventWidget's preferences, keyed by the
            // widget id as a string, and the update redraws from it.
            ListEventWidget.getSharedPreference(app).edit().putInt(String.valueOf(id), 5).commit();
            update(id);
        }
        assertEquals("Days Matter · Trips", text(host.getViewFor(ids[0]), R.id.title_text));
        presenter.deleteCategoryById(5);

        // One widget is redrawn by an update broadcast and the other by its previous arrow; both
        // must fall back to All rather than fail on the missing id 5.
        update(ids[0]);
        tap(host.getViewFor(ids[1]).findViewById(R.id.previous_category));
        for (int id : ids) assertEquals("Days Matter · All", text(host.getViewFor(id), R.id.title_text));
        assertEquals(expected(presenter.getNormalDateCards()), rows(ids[0], null));
    }

    @Test
    public void atMidnightWidgetsShowTheNewDayCountsAndWithLockWidgetsOnTheirLockedLayouts() throws Exception {
        int list = host.createWidget(ListEventWidget.class, R.layout.list_event_widget);
        int single = host.createWidget(SingleEventSmallWidget.class, R.layout.single_event_widget_blank);
        // Binds the small single widget to event id 2, the event moved below.
        SingleEventWidget.getSharedPreference(app).edit().putInt(String.valueOf(single), 2).commit();
        ShadowAlarmManager.ScheduledAlarm alarm = dateChangeAlarm();
        // Creating the widgets leaves exactly one DateChangeReceiver alarm, set for the next local
        // midnight.
        assertEquals(nextMidnight(), alarm.getTriggerAtMs());

        // a day passes: the event lies one day further back
        DateContentModel event = presenter.getDateContentById(2);
        int days = presenter.getDateCardById(2).getDays();
        // Moving the due date back 86,400,000 ms (24 hours) stands for one passed day, so the
        // shown count must become days + 1.
        event.setDueDate(new Date(event.getDueDate().getTime() - 86400000L));
        DateContentModel.add(app, event);
        // Sending the alarm's PendingIntent delivers the broadcast, and idling runs the receiver
        // and its widget redraws.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(String.valueOf(days + 1), text(host.getViewFor(single), R.id.date));
        assertEquals(expected(presenter.getNormalDateCards()), rows(list, null));
        // After firing, the receiver must leave one alarm again, still for the next midnight, and
        // not a second copy.
        assertEquals(nextMidnight(), dateChangeAlarm().getTriggerAtMs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PreferenceLockWidgetEnabled", true).commit();
        presenter.refreshAllWidgets(); // as the "lock widgets" switch does
        // With the lock preference on, a refresh must switch each widget kind to its locked
        // layout.
        assertEquals(R.layout.list_event_widget_locked, host.getViewFor(list).getSourceLayoutResId());
        assertEquals(R.layout.single_event_widget_locked, host.getViewFor(single).getSourceLayoutResId());
    }

    /**
     * Selects the scheduled alarms whose saved intent targets DateChangeReceiver; asserting
     * exactly one catches both a missing and a duplicated schedule.
     */
    private ShadowAlarmManager.ScheduledAlarm dateChangeAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(DateChangeReceiver.class.getName())) found.add(alarm);
        }
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Start of tomorrow in the system zone, in epoch milliseconds, matching how the trigger time
     * is compared.
     */
    private static long nextMidnight() {
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private List<String> expected(List<DateCardItem> cards) {
        List<String> rows = new ArrayList<>();
        for (DateCardItem card : cards) rows.add(FormatHelper.getDateCardTitle(card, app) + "|" + card.getDays());
        return rows;
    }

    /**
     * Delivers ACTION_APPWIDGET_UPDATE for this one id straight to the provider, as the system's
     * update broadcast would.
     */
    private void update(int id) {
        host.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
    }

    /**
     * Clicking only sends the view's PendingIntent; idling lets the provider handle the broadcast
     * and redraw before the next getViewFor.
     */
    private static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows the host gets from the service ("title|days"); with the list, put in it and the first one tapped. */
    private List<String> rows(int id, ListView list) {
        // The widget id extra lets the factory pick that widget's stored category.
        Intent bind = new Intent(app, WidgetRemoteViewService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetRemoteViewService.class).onGetViewFactory(bind);
        // onCreate then onDataSetChanged mirror the host's order, so getCount and getViewAt see
        // the loaded cards.
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<>();
        final List<View> views = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews item = factory.getViewAt(i);
            // Marks each row as the host marks collection items, the mode in which its fill-in
            // click intents are attached.
            item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            // The throwaway FrameLayout only gives the inflated row a parent for its layout
            // params.
            View row = item.apply(app, new FrameLayout(app));
            rows.add(text(row, R.id.date_card_small_title) + "|" + text(row, R.id.date_card_small_date));
            views.add(row);
        }
        if (list != null) {
            // The adapter hands back the prebuilt rows, so the clicked row sits inside the host's
            // ListView, which holds the click template.
            list.setAdapter(new ArrayAdapter<View>(app, 0, views) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return views.get(position);
                }
            });
            // Laying the list out with a size makes it add the adapter's rows as children before
            // the click.
            list.layout(0, 0, 400, 800);
            views.get(0).findViewById(R.id.widget_item_content).performClick();
        }
        return rows;
    }
}
