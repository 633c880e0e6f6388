/*
 * Renders home-screen widgets that each show one event's day count. The layout is small, middle,
 * big or huge depending on the widget's reported minimum size, and the other possible outcomes are
 * a locked layout and a blank layout. Each widget's event id is kept in the
 * "PreferenceWidgetSingle" preferences file under the widget id; a stored 0, or an event that no
 * longer loads, produces the blank layout, which opens SingleEventConfigureActivity.
 * updateAppWidget and onAppWidgetOptionsChanged both read the widget's size options and pass them
 * to buildWidgetViews. buildWidgetViews chooses the layout, looks up the card, adds an optional
 * rounded, center-cropped background image and sets the click handler. A date-change broadcast
 * re-renders every instance of the runtime subclass so that the day counts advance.
 */
package com.calvotro.daysmatter.ui.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.SingleEventConfigureActivity;
import com.calvotro.daysmatter.ui.receiver.DateChangeReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.sql.SQLException;

/**
 * Implementation of App Widget functionality.
 */
public abstract class SingleEventWidget extends AppWidgetProvider {
    /**
     * Used by the static builders; onUpdate replaces it on each pass, and buildWidgetViews creates
     * it if a size change arrives before any update.
     */
    private static DatePresenter datePresenter;

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts first, and the date change is handled
        // after it.
        super.onReceive(context, intent);

        if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // getClass() returns the concrete subclass, so only widgets registered under that
            // provider are refreshed.
            ComponentName thisWidget = new ComponentName(context, getClass());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        datePresenter = new DatePresenter(context);
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // When the user deletes the widget, delete the preference associated with it.
        super.onDeleted(context, appWidgetIds);

        final int N = appWidgetIds.length;
        SharedPreferences sharedPref = getSharedPreference(context);
        final SharedPreferences.Editor editor = sharedPref.edit();
        for (int i = 0; i < N; i++) {
            editor.remove(String.valueOf(appWidgetIds[i]));
        }
        editor.apply();
    }

    /**
     * Schedules the date-change alarm when the first widget of this provider is placed.
     */
    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        DateChangeReceiver.setDateChangeAlarm(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Rebuilds the widget when the launcher resizes it. The current size is read back from the
     * manager, so the layout choice follows the new cell span.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        RemoteViews views = buildWidgetViews(context, appWidgetId, minWidth, minHeight);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns the locked layout when the lock preference is on. Otherwise it picks a layout by
     * size and fills it from the widget's stored event, or falls back to buildBlankViews.
     */
    private static RemoteViews buildWidgetViews(Context context, int appWidgetId, int minWidth, int minHeight) {
        if (datePresenter == null) {
            datePresenter = new DatePresenter(context);
        }

        // Example: minWidth 300 and minHeight 200 give spans of 4 and 3, and because minWidth is
        // at least 280 and minHeight is over 185, the huge layout is chosen. With minWidth 250 and
        // minHeight 110, the height span is 1, so the small layout is chosen.
        int cellHeight = calculateCellSpan(minHeight);
        int cellWidth = calculateCellSpan(minWidth);
        RemoteViews views = null;
        int widgetSize = 0;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = preferences.getBoolean("PreferenceLockWidgetEnabled", false);

        if (enabled) {
            views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_locked);
        } else {
            // Each span is at least 1, so these branches cover every combination of spans and a
            // layout is always picked when the lock is off.
            if (cellHeight == 1 || cellWidth == 1) {
                // small widget
                widgetSize = 1; // small
                views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_small);
            } else if ((cellHeight >= 2) && (cellWidth == 2 || cellWidth == 3)) {
                // middle widget
                widgetSize = 2; // middle
                views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_middle);
            } else if (cellHeight == 2 && cellWidth >= 4) {
                // Four or more cells that measure under 280 wide still get the middle layout.
                if (minWidth < 280) {
                    widgetSize = 2;
                    views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_middle);
                } else {
                    widgetSize = 3; // big
                    views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_big);
                }
            } else if (cellHeight > 2 && cellWidth >= 4) {
                if (minWidth < 280) {
                    widgetSize = 2;
                    views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_middle);
                } else if (minHeight <= 185) {
                    widgetSize = 3; // big
                    views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_big);
                } else {
                    widgetSize = 4; // huge
                    views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_huge);
                }
            }

            SharedPreferences sharedPref = getSharedPreference(context);
            // 0 means no event has been chosen yet, which leads to the blank layout below.
            int eventId = sharedPref.getInt(String.valueOf(appWidgetId), 0);

            BackgroundImageModel mBackgroundImageModel = null;
            boolean mIsHasBackground = false;
            try {
                // The background lookup runs before the event check; a database error leaves the
                // widget without a background.
                mIsHasBackground = datePresenter.isBackGroundImageExist(eventId);
                if (mIsHasBackground) {
                    mBackgroundImageModel = datePresenter.getBackGroundImage(eventId);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            DateCardItem dateCard = null;
            if (eventId != 0) {
                // get card info
                try {
                    dateCard = datePresenter.getDateCardById(eventId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // A card that fails to load, for example because the event was deleted, also ends
                // in the blank layout.
                if (dateCard != null && views != null) {
                    switch (widgetSize) {
                        case 1:
                            // The length counts a minus sign, so both 12345 and -1000 shrink the
                            // day count to 20 sp.
                            if (String.valueOf(dateCard.getDays()).length() > 4) {
                                views.setFloat(R.id.date, "setTextSize", 20);
                            }
                            views.setTextViewText(R.id.title, dateCard.getTitle());
                            if (dateCard.isOutOfDate()) {
                                views.setInt(R.id.title, "setBackgroundResource", R.drawable.bg_widget_small_title_passed);
                            } else {
                                views.setInt(R.id.title, "setBackgroundResource", R.drawable.bg_widget_small_title);
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            views.setTextViewText(R.id.title, datePresenter.getTitleStringByCard(dateCard));
                            views.setTextViewText(R.id.due_date, datePresenter.getDueDateStringByCard(dateCard));
                            if (dateCard.isOutOfDate()) {
                                views.setInt(R.id.title, "setBackgroundResource", R.drawable.bg_detail_date_title_passed);
                            } else {
                                views.setInt(R.id.title, "setBackgroundResource", R.drawable.bg_detail_date_title);
                            }
                            // The middle size always takes the plain branch below, even when the
                            // event has an image.
                            if (mIsHasBackground && (widgetSize != 2)) {
                                ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
                                ImageLoader.getInstance().init(config);
                                ImageLoader mImageLoader = ImageLoader.getInstance();

                                if (mBackgroundImageModel != null) {
                                    File file = new File(mBackgroundImageModel.getPath());
                                    // If the stored image file is gone, the views keep their
                                    // layout defaults and no image is shown.
                                    if (file.exists()) {
                                        Uri uri = Uri.fromFile(file);
                                        views.setViewVisibility(R.id.background_image, View.VISIBLE);
                                        float width = 0;
                                        float height = 0;
                                        if (widgetSize == 3) {
                                            // getDimension returns pixels, and these values set
                                            // the size of the target bitmap below.
                                            width = context.getResources().getDimension(R.dimen.widget_big_width);
                                            height = context.getResources().getDimension(R.dimen.widget_big_height);
                                        } else {
                                            width = context.getResources().getDimension(R.dimen.widget_huge_width);
                                            height = context.getResources().getDimension(R.dimen.widget_huge_height);
                                        }
                                        Bitmap bitmapOrg = mImageLoader.loadImageSync(uri.toString());
                                        Bitmap mutableBitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
                                        Canvas canvas = new Canvas(mutableBitmap);
                                        RectF outerRect = new RectF(0, 0, mutableBitmap.getWidth(), mutableBitmap.getHeight());

                                        // the image may fail to decode; drawing below is skipped then
                                        int bitmapWidth = bitmapOrg != null ? bitmapOrg.getWidth() : 0;
                                        int bitmapHeight = bitmapOrg != null ? bitmapOrg.getHeight() : 0;

                                        // With no bitmap both sizes are 0 and the ratio is NaN.
                                        // The comparison then fails, the else branch yields an
                                        // empty rectangle, and the null check below skips the
                                        // drawing.
                                        float bitmapXYRatio = (float) bitmapWidth / (float) bitmapHeight;
                                        float bitmapOrgXYRatio = width / height;
                                        int startX, startY, endX, endY;
                                        // Center-crops the image to the target's aspect ratio.
                                        // Example: a 1000×500 image (ratio 2.0) drawn into a
                                        // 400×300 target (about 1.33) keeps the full height and a
                                        // width of 666, from x 167 to 833.
                                        if (bitmapXYRatio >= bitmapOrgXYRatio) {
                                            int realWidth = (int) (bitmapHeight * bitmapOrgXYRatio);
                                            startX = (bitmapWidth - realWidth) / 2;
                                            endX = startX + realWidth;
                                            startY = 0;
                                            endY = bitmapHeight;
                                        } else {
                                            int realHeight = (int) (bitmapWidth / bitmapOrgXYRatio);
                                            startX = 0;
                                            endX = bitmapWidth;
                                            startY = (bitmapHeight - realHeight) / 2;
                                            endY = startY + realHeight;
                                        }
                                        Rect srcRect = new Rect(startX, startY, endX, endY);

                                        Paint paint = new Paint();
                                        paint.setColor(Color.WHITE);
                                        // The white rounded rectangle with a 30 px radius acts as
                                        // a mask: with SRC_IN the image is drawn only where that
                                        // rectangle already has pixels, which rounds the image's
                                        // corners.
                                        canvas.drawRoundRect(outerRect, 30, 30, paint);
                                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                                        if (bitmapOrg != null) {
                                            canvas.drawBitmap(bitmapOrg, srcRect, outerRect, paint);
                                            // Only the decoded original is recycled; mutableBitmap
                                            // is the bitmap handed to the views.
                                            bitmapOrg.recycle();
                                            views.setImageViewBitmap(R.id.background_image, mutableBitmap);
                                            // Clearing these backgrounds and hiding the divider
                                            // lets the image show behind the text.
                                            views.setInt(R.id.widget_content, "setBackgroundColor", Color.TRANSPARENT);
                                            views.setInt(R.id.title, "setBackgroundColor", Color.TRANSPARENT);
                                            views.setInt(R.id.due_date, "setBackgroundColor", Color.TRANSPARENT);
                                            views.setViewVisibility(R.id.divider, View.INVISIBLE);
                                            // A text color of 0 means white text and 1 means
                                            // black; any other value keeps the layout's colors.
                                            switch (mBackgroundImageModel.getStyleSheet().getTextColor()) {
                                                case 0:
                                                    views.setInt(R.id.date, "setTextColor", Color.WHITE);
                                                    views.setInt(R.id.title, "setTextColor", Color.WHITE);
                                                    views.setInt(R.id.due_date, "setTextColor", Color.WHITE);
                                                    break;
                                                case 1:
                                                    views.setInt(R.id.date, "setTextColor", Color.BLACK);
                                                    views.setInt(R.id.title, "setTextColor", Color.BLACK);
                                                    views.setInt(R.id.due_date, "setTextColor", Color.BLACK);
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Without an image, this explicitly sets the plain card
                                // background, the visible divider and the theme text colors.
                                views.setViewVisibility(R.id.background_image, View.GONE);
                                views.setViewVisibility(R.id.divider, View.VISIBLE);
                                views.setInt(R.id.widget_content, "setBackgroundResource", R.drawable.bg_date_card_small);
                                views.setInt(R.id.date, "setTextColor", context.getResources().getColor(R.color.primary_text));
                                views.setInt(R.id.title, "setTextColor", context.getResources().getColor(R.color.primary_text_color));
                                views.setInt(R.id.due_date, "setTextColor", context.getResources().getColor(R.color.secondary_text));
                            }
                            break;
                    }
                    // The day count is set for every size; for the middle size the short due-date
                    // string then overwrites the due date set in the size switch above.
                    views.setTextViewText(R.id.date, String.valueOf(dateCard.getDays()));
                    if (widgetSize == 2) {
                        views.setTextViewText(R.id.due_date, datePresenter.getDueDateShortStringByCard(dateCard));
                    }

                    Intent detailIntent = new Intent(context, DetailActivity.class);
                    detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    final Bundle bundle = new Bundle();
                    bundle.putInt("EventPosition", 0);
                    // The extras carry the event id, together with fixed position and origin
                    // values, to DetailActivity.
                    bundle.putInt("EventId", dateCard.getId());
                    bundle.putInt("IntentFrom", 1);
                    detailIntent.putExtras(bundle);
                    // Extras are not part of PendingIntent identity, so the widget id as request
                    // code keeps each widget opening its own event. FLAG_CANCEL_CURRENT replaces
                    // any older intent for that widget.
                    PendingIntent detailPending = PendingIntent.getActivity(context, appWidgetId, detailIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                    views.setOnClickPendingIntent(R.id.widget_content, detailPending);
                } else {
                    views = buildBlankViews(context, appWidgetId);
                }
            } else {
                views = buildBlankViews(context, appWidgetId);
            } // end if
        } // end if
        return views;
    }

    /**
     * Builds the placeholder that opens SingleEventConfigureActivity for this widget id.
     * FLAG_UPDATE_CURRENT, with the widget id as request code, keeps the id extra current.
     */
    private static RemoteViews buildBlankViews(Context context, int appWidgetId) {
        // show blank
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.single_event_widget_blank);
        Intent i = new Intent(context, SingleEventConfigureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        i.putExtras(bundle);
        PendingIntent pendingInit = PendingIntent.getActivity(context, appWidgetId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_content, pendingInit);
        return views;
    }

    /**
     * Converts a dp size into a cell count by returning the smallest n of at least 1 for which the
     * size is no more than 70n + 40. Examples: 110 gives 1, 111 and 180 give 2, 250 gives 3, and 0
     * (also the value of a missing option) gives 1.
     */
    private static int calculateCellSpan(int size) {
        int iteration = 2;

        while (((70 * iteration) - 30) < size) {
            iteration++;
        }
        return iteration - 1;
    }

    /**
     * Reads the widget's current size options, which need API 16, and pushes the built views;
     * onUpdate calls it for every instance.
     */
    @TargetApi(16)
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {
        Bundle mOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
        int minWidth = mOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = mOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        RemoteViews views = buildWidgetViews(context, appWidgetId, minWidth, minHeight);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Keys are widget ids as strings and values are event ids; onDeleted removes a widget's key.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        return context.getApplicationContext().getSharedPreferences("PreferenceWidgetSingle", Context.MODE_PRIVATE);
    }
}
