/*
 * Configures one SingleEventWidget instance. It reads the widget id from the launching intent and
 * lists the normal date cards from DatePresenter. When the user taps a card, it stores the card id
 * in the widget's SharedPreferences under that widget id. It then redraws the widget and returns
 * RESULT_OK with the id. The result is set to RESULT_CANCELED at start, so leaving by home or
 * back, which only finish(), reports cancellation to the widget host.
 */
package com.calvotro.daysmatter.ui.activity;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.adapter.DateCardSmallListAdapter;
import com.calvotro.daysmatter.ui.widget.SingleEventWidget;

import java.util.List;

/**
 * The configuration screen for the {@link SingleEventWidget SingleEventWidget} AppWidget.
 */
public class SingleEventConfigureActivity extends BaseActivity {
    @InjectView(R.id.item_list)
    ListView mItemList;

    /**
     * Stays INVALID_APPWIDGET_ID when the intent has no extras or no widget-id extra.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    DateCardSmallListAdapter cardAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_event_configure);
        initToolbar();

        ButterKnife.inject(this);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Set before any user action so every exit path except a card tap reports cancellation,
        // which makes the host discard the new widget.
        setResult(RESULT_CANCELED,null);
        initViews();
    }

    private DatePresenter presenter;
    private List<DateCardItem> dateCards;
    private int selectedId;
    private void initViews(){
        presenter = new DatePresenter(this);
        dateCards = presenter.getNormalDateCards();
        cardAdapter = new DateCardSmallListAdapter(this, dateCards, "StyleSelect");
        mItemList.setAdapter(cardAdapter);
        mItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dateCards is the same list given to the adapter, so the clicked position maps
                // directly to its card.
                selectedId = dateCards.get(position).getId();
                SharedPreferences sharedPref = SingleEventWidget.getSharedPreference(SingleEventConfigureActivity.this);
                SharedPreferences.Editor editor = sharedPref.edit();
                // The key is the widget id as a decimal string. For example, widget 42 stores the
                // card id under "42", letting several widgets each keep their own card.
                editor.putInt(String.valueOf(appWidgetId),selectedId);
                // apply() writes asynchronously but updates the in-memory preferences at once, so
                // the update call that follows reads the new card id.
                editor.apply();

                finishWithWidgetUpdate();
            }
        });
    }

    private void finishWithWidgetUpdate() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        // The widget is redrawn before the result is returned, so it shows the chosen card without
        // waiting for the next scheduled update.
        SingleEventWidget.updateAppWidget(this, appWidgetManager, appWidgetId);
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = false;
        if (item.getItemId()== android.R.id.home){
            handle=true;
            finish();
        }
        // Home is consumed here. Other items go to the superclass.
        return handle?true:super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishing directly skips any fragment back-stack handling and leaves the RESULT_CANCELED
        // set in onCreate.
        finish();
    }
}
