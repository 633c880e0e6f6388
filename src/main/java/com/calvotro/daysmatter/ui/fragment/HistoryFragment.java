/*
 * Shows history entries for today's date in a list, with today's year, month and day split into
 * single-character boxes above it and an optional ad row as the list header. The entries arrive
 * asynchronously: loadHistory starts a LoadHistoryListTask, and onEventMainThread, which can be
 * called while the fragment is registered on the default EventBus between onCreate and onDestroy,
 * copies each EventBusMessageHistory into the historyItems list behind the SimpleAdapter. The ad
 * list is fetched with Volley in parallel, and its outcome decides whether the header row is
 * shown. getShareBitmap composes the date boxes and the rendered list into one image for sharing.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.AdModel;
import com.calvotro.daysmatter.models.EventBusMessageHistory;
import com.calvotro.daysmatter.models.HistoryModel;
import com.calvotro.daysmatter.network.VolleyRequest;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.presenter.LoadHistoryListTask;
import com.calvotro.daysmatter.utils.AnalyticsHelper;
import com.calvotro.daysmatter.utils.DateHelper;
import com.calvotro.daysmatter.utils.IOHelper;
import com.calvotro.daysmatter.utils.ShareHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;

public class HistoryFragment extends BaseFragment {

    /**
     * Root view kept across onCreateView calls, so injection, the adapter and the ad request are
     * set up once per fragment instance.
     */
    View contentView;
    /**
     * Ad row inflated with the list as parent only for its layout params. It becomes the list's
     * non-selectable header when the ad request succeeds.
     */
    View adView;

    ImageView adImage;
    TextView adTitle;

    /**
     * Ads parsed from the last successful response. The field is null until then, and loadAd
     * treats null like an empty array.
     */
    AdModel[] ads;

    @InjectView(R.id.history_list)
    ListView mHistoryList;
    @InjectView(R.id.empty_view)
    View mEmptyView;

    /**
     * Backing list shared by reference with the adapter and LoadHistoryListTask. Each entry maps
     * "year" and "content" to the two text views of a row.
     */
    private List<Map<String, ?>> historyItems;
    SimpleAdapter historyAdapter;

    @InjectView(R.id.today_date_year_1)
    TextView mDateYear1;
    @InjectView(R.id.today_date_year_2)
    TextView mDateYear2;
    @InjectView(R.id.today_date_year_3)
    TextView mDateYear3;
    @InjectView(R.id.today_date_year_4)
    TextView mDateYear4;

    @InjectView(R.id.today_date_month_1)
    TextView mDateMonth1;
    @InjectView(R.id.today_date_month_2)
    TextView mDateMonth2;

    @InjectView(R.id.today_date_day_1)
    TextView mDateDay1;
    @InjectView(R.id.today_date_day_2)
    TextView mDateDay2;

    @InjectView(R.id.today_date)
    ViewGroup mTodayDate;

    boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a later onCreateView the cached root is detached from its old parent before it is
        // returned, because a view can have only one parent. Injection and initViews are not
        // repeated.
        if (null == contentView) {
            contentView = inflater.inflate(R.layout.fragment_history, container, false);
            ButterKnife.inject(this, contentView);
            adView = inflater.inflate(R.layout.history_ad_item, mHistoryList, false);
            initViews(contentView);
            setHasOptionsMenu(true);
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
                parent.removeView(contentView);
        }
        return contentView;
    }

    private void initViews(View rootView) {

        adImage = (ImageView) adView.findViewById(R.id.ad_image);
        adTitle = (TextView) adView.findViewById(R.id.ad_title);

        // On success the JSON array is parsed into AdModel[] with Gson, the row is filled, and it
        // is added as a header with null data that is not selectable. On failure the row is hidden
        // and removed from the list.
        RequestQueue requestQueue = VolleyRequest.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        JsonArrayRequest request = new JsonArrayRequest(DatePresenter.getAdUrl(getActivity()),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Gson gson = new Gson();
                        ads = gson.fromJson(response.toString(), new TypeToken<AdModel[]>() {}.getType());
                        loadAd();
                        adView.setVisibility(View.VISIBLE);
                        mHistoryList.addHeaderView(adView, null, false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        adView.setVisibility(View.GONE);
                        mHistoryList.removeHeaderView(adView);
                    }
                }
        );

        requestQueue.add(request);

        // The list starts empty, so the empty view shows until entries arrive. "year" binds to
        // history_year and "content" binds to history_title.
        historyItems = new ArrayList<>();
        historyAdapter = new SimpleAdapter(getActivity(),
                historyItems,
                R.layout.history_list_item,
                new String[]{"year", "content"},
                new int[]{R.id.history_year, R.id.history_title});
        mHistoryList.setAdapter(historyAdapter);
        mHistoryList.setEmptyView(mEmptyView);
        mHistoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsHelper.sendEvent("HistoryFragment", "Sections", "share", "share history");
                // SimpleAdapter reports each row's index in historyItems as its id, while header
                // rows such as the ad report a negative id, so only history entries are shared.
                // The analytics event is sent for every tap, including header taps.
                if (id >= 0) {
                    String text = historyItems.get((int) id).get("year").toString() +
                            " " + historyItems.get((int) id).get("content") + getString(R.string.share_from_text);
                    ShareHelper.shareText(getActivity(), getString(R.string.share), text, getActivity().getTitle().toString());
                }
            }
        });


        // Each formatted part is spread one character per box. The year string therefore needs at
        // least four characters and the month and day strings at least two, or charAt throws.
        Calendar calendar = Calendar.getInstance();
        String sYear = DateHelper.getFormatedDate(getActivity(), calendar, 3, false);
        String sMonth = DateHelper.getFormatedDate(getActivity(), calendar, 4, false);
        String sDay = DateHelper.getFormatedDate(getActivity(), calendar, 5, false);
        mDateYear1.setText(String.valueOf(sYear.charAt(0)));
        mDateYear2.setText(String.valueOf(sYear.charAt(1)));
        mDateYear3.setText(String.valueOf(sYear.charAt(2)));
        mDateYear4.setText(String.valueOf(sYear.charAt(3)));
        mDateMonth1.setText(String.valueOf(sMonth.charAt(0)));
        mDateMonth2.setText(String.valueOf(sMonth.charAt(1)));
        mDateDay1.setText(String.valueOf(sDay.charAt(0)));
        mDateDay2.setText(String.valueOf(sDay.charAt(1)));

        loadHistory();
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(EventBusMessageHistory message) {
        List<HistoryModel> history = message.getHistoryModel();
        // A null or empty message leaves the current entries in place. The adapter is refreshed in
        // both cases.
        if (null != history && history.size() > 0) {
            historyItems.clear();
            for (int i = 0; i < history.size(); i++) {
                Map<String, Object> item = new HashMap<>();
                item.put("year", history.get(i).getYear());
                item.put("content", history.get(i).getContent());
                historyItems.add(item);
            }
        } 
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * The empty view is visible only while the list has no entries, so tapping it retries the
     * load.
     */
    @OnClick(R.id.empty_view)
    void onEmptyViewClick() {
        loadHistory();
    }

    private void loadHistory() {
        // The task receives the shared list and adapter together with the current time.
        LoadHistoryListTask loadHistoryListTask = new LoadHistoryListTask(getActivity(), historyItems, historyAdapter);
        loadHistoryListTask.execute(Calendar.getInstance());
    }

    private void loadAd() {
        if (null==ads || ads.length==0) return;
        Random random = new Random();
        // pos is final and captured by the click listener, so a tap opens the same ad whose image
        // and title are shown.
        final int pos = random.nextInt(ads.length);

        // The image waits 200 ms before loading, is cached on disk and fades in over 500 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .delayBeforeLoading(200)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(ads[pos].getPic_2x(), adImage, options);
        adTitle.setText(ads[pos].getDesc());
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(ads[pos].getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                AnalyticsHelper.sendEvent("History", "Sections", "Ad", uri.toString());
            }
        });
    }

    /**
     * Returns null when nothing is loaded. Otherwise, for example, a 1080x2000 list and a 600x200
     * date block give a 1080x2280 canvas. The date block is drawn at x=240, y=40 and the list at
     * y=280, leaving the date block 40 pixels of margin above and 40 below within the 80-pixel
     * gap.
     */
    public Bitmap getShareBitmap() {
        if (null != historyAdapter && historyAdapter.getCount() > 0) {
            final int margin = 40;
            final int shadow = 80;
            final int corner = 30;
            Bitmap listBitmap = IOHelper.createBitmap(mHistoryList, getActivity());
            final int listHeight = listBitmap.getHeight();
            final int listWidth = listBitmap.getWidth();
            mTodayDate.buildDrawingCache();
            Bitmap dateBitmap = mTodayDate.getDrawingCache();
            int dateHeight = dateBitmap.getHeight();
            int dateWidth = dateBitmap.getWidth();
            Bitmap drawBitmap = Bitmap.createBitmap(listBitmap.getWidth(), listHeight + dateHeight + shadow,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(drawBitmap);
            RectF rectF = new RectF(0, 0, drawBitmap.getWidth(),
                    drawBitmap.getHeight());
            Paint paint = new Paint();
            paint.setColor(getResources().getColor(R.color.back_ground_color));
            canvas.drawRoundRect(rectF, corner, corner, paint);
            // The rounded background is drawn first. This SRC_IN mode on the list's paint then
            // keeps list pixels only where the background already is, which trims the list to the
            // rounded corners. The date block is drawn with no paint and is not trimmed.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(dateBitmap, listWidth / 2 - dateWidth / 2,
                    margin, null);
            canvas.drawBitmap(listBitmap, 0, dateHeight + shadow, paint);
            // The drawing cache was built only for this copy, so it is released once the copy is
            // drawn.
            mTodayDate.destroyDrawingCache();
            return ShareHelper.getShareImage(getActivity(), drawBitmap);
        }
        return null;
    }

}
