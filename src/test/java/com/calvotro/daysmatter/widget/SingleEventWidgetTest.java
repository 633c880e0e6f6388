/*
 * Drives single-event widgets through the AppWidgetManager shadow. A widget is bound to an event
 * either by writing the preference directly (configured) or through SingleEventConfigureActivity.
 * It is then redrawn at a chosen size through updateAppWidgetOptions (resize), and the resulting
 * view's layout and texts are read with text(). Other tests edit and delete the event through
 * EditActivity and check the redraw, and draw the event's background picture in native graphics
 * mode.
 */
package com.calvotro.daysmatter.widget;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.EventStyleSheetModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.activity.SingleEventConfigureActivity;
import com.calvotro.daysmatter.ui.widget.SingleEventBigWidget;
import com.calvotro.daysmatter.ui.widget.SingleEventWidget;
import com.calvotro.daysmatter.utils.IOHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SingleEventWidgetTest extends AppTestBase {
    Application app = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(app);
    ShadowAppWidgetManager host = shadowOf(manager);

    @Test
    public void newWidgetIsConfiguredWithAnEventAndOpensItsDetail() {
        // An unbound widget shows the blank layout, and clicking it asks for configuration with
        // its own widget id.
        int id = host.createWidget(SingleEventBigWidget.class, R.layout.single_event_widget_blank);
        View blank = host.getViewFor(id);
        assertEquals(R.layout.single_event_widget_blank, blank.getSourceLayoutResId());
        blank.findViewById(R.id.widget_content).performClick();
        Intent configure = shadowOf(app).getNextStartedActivity();
        assertEquals(SingleEventConfigureActivity.class.getName(), configure.getComponent().getClassName());
        assertEquals(id, configure.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        SingleEventConfigureActivity activity = Robolectric.buildActivity(SingleEventConfigureActivity.class, configure).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.item_list);
        // Position 1 with id 1 picks the list's second event, which must be normal card 1 below.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        DatePresenter presenter = new DatePresenter(app);
        DateCardItem card = presenter.getNormalDateCards().get(1);
        // At 300x250 the huge layout is used, which shows the title, day count and due date.
        View shown = resize(id, 300, 250);
        assertEquals(R.layout.single_event_widget_huge, shown.getSourceLayoutResId());
        assertTrue(text(shown, R.id.title).contains(card.getTitle()));
        assertEquals(String.valueOf(card.getDays()), text(shown, R.id.date));
        assertEquals(presenter.getDueDateStringByCard(card), text(shown, R.id.due_date));

        shown.findViewById(R.id.widget_content).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(card.getId(), open.getIntExtra("EventId", 0));
        // The detail intent carries the card id and an IntentFrom of 1.
        assertEquals(1, open.getIntExtra("IntentFrom", 0));

        // A delete broadcast for the id must remove its preference key, so no binding remains for
        // a later widget with the same id.
        host.getAppWidgetProviderFor(id).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertFalse(SingleEventWidget.getSharedPreference(app).contains(String.valueOf(id)));
    }

    @Test
    public void sizeChoosesSmallMiddleBigOrHugeLayout() {
        int id = configured(3);
        int s = R.layout.single_event_widget_small, m = R.layout.single_event_widget_middle;
        int b = R.layout.single_event_widget_big, h = R.layout.single_event_widget_huge;
        // Each case is {min width, min height, layout}. The cases sit at the boundaries: 300x110
        // is still small, width 260 stays middle even at height 250, and at width 300 height 185
        // is the last big before huge at 186.
        int[][] cases = {{0, 0, s}, {300, 110, s}, {180, 180, m}, {260, 180, m}, {260, 250, m}, {300, 180, b}, {300, 185, b}, {300, 186, h}};
        for (int[] c : cases) {
            // The message names the size so that a failure shows which case broke.
            assertEquals(c[0] + "x" + c[1], c[2], resize(id, c[0], c[1]).getSourceLayoutResId());
        }
    }

    @Test
    public void savingAndDeletingTheEventRedrawsItsWidget() {
        DateCardItem card = new DatePresenter(app).getNormalDateCards().get(0);
        int id = configured(card.getId());
        // A 40x40 size gives the small layout, whose title is the plain card title.
        assertEquals(card.getTitle(), text(resize(id, 40, 40), R.id.title));

        EditActivity edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("DateCard", card)).setup().get();
        ((TextView) edit.findViewById(R.id.text_title)).setText("Trip");
        edit.findViewById(R.id.button_save).performClick();
        // This is checked before idling, so saving must redraw the widget right away.
        assertEquals("Trip", text(host.getViewFor(id), R.id.title));

        shadowOf(Looper.getMainLooper()).idle();
        // The card is re-read after the save so the delete works on its stored state.
        card = new DatePresenter(app).getNormalDateCards().get(0);
        edit = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("DateCard", card)).setup().get();
        edit.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.layout.single_event_widget_blank, host.getViewFor(id).getSourceLayoutResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bigAndHugeWidgetsDrawTheEventBackgroundInItsTextColourAndMiddleDoesNot() {
        Bitmap picture = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // A 60x40 all-red picture saved as event 2's background; the red centre is checked after
        // drawing.
        IOHelper.saveBackGround(picture, "2", app);
        EventStyleSheetModel style = new EventStyleSheetModel();
        // The date text checked at each size below must come out black under this style setting.
        style.setTextColor(1);
        new DatePresenter(app).saveBackGroundImage(new BackgroundImageModel(
                IOHelper.getBackGroundFile("2", app).getPath(), 2, style));
        int id = configured(2);

        for (int[] size : new int[][]{{300, 180}, {300, 250}}) {
            View shown = resize(id, size[0], size[1]);
            ImageView image = (ImageView) shown.findViewById(R.id.background_image);
            assertEquals(View.VISIBLE, image.getVisibility());
            Bitmap drawn = ((BitmapDrawable) image.getDrawable()).getBitmap();
            // A red centre shows the picture was drawn, and a fully transparent pixel at (0,0)
            // shows it does not fill the widget's corner.
            int middle = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
            assertTrue(Color.red(middle) > 200 && Color.green(middle) < 40);
            assertEquals(0, Color.alpha(drawn.getPixel(0, 0)));
            assertEquals(Color.BLACK, ((TextView) shown.findViewById(R.id.date)).getCurrentTextColor());
        }
        // At 180x180 (middle layout) the background image is GONE.
        assertEquals(View.GONE, resize(id, 180, 180).findViewById(R.id.background_image).getVisibility());
    }

    /**
     * Binds a fresh widget to an event by preference alone; createWidget has already drawn it
     * blank, so nothing shows the event until a redraw such as resize().
     */
    private int configured(int eventId) {
        int id = host.createWidget(SingleEventBigWidget.class, R.layout.single_event_widget_blank);
        SingleEventWidget.getSharedPreference(app).edit().putInt(String.valueOf(id), eventId).commit();
        return id;
    }

    /**
     * Sets the min width and height options in dp; updating the options makes the provider redraw
     * for that size, and the host view is returned.
     */
    private View resize(int id, int width, int height) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        manager.updateAppWidgetOptions(id, options);
        return host.getViewFor(id);
    }

    /**
     * findViewById returning null, or a view that is not a TextView, makes this throw rather than
     * return a value.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
