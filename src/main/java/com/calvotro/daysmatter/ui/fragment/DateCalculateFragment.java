/*
 * Lets the user pick two dates and see the day offset between them, type a day count to see the
 * date that many days after or before the from date, and shows a randomly chosen ad banner read
 * from Volley's cache. initViews starts both dates at the current moment, attaches text watchers
 * that recompute the after and before results on every edit, and registers a local broadcast
 * receiver that reloads the banners. loadBanners parses the cached response into the banners list,
 * and showRandomBanner reads that list to pick one image and its click target. onDestroyView
 * unregisters the receiver and resets the ButterKnife-injected views to null, so the asynchronous
 * callbacks check mAdImage for null before touching it.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.calvotro.clover_app.models.HonoredModel;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.network.VolleyRequest;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.utils.AnalyticsHelper;
import com.calvotro.daysmatter.utils.DateHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class DateCalculateFragment extends BaseFragment {
    /**
     * toDate and fromDate hold the two picker selections. fromDate is also the base that afterDate
     * and beforeDate are cloned from, so changing fromDate makes both typed results stale.
     */
    private Calendar toDate;
    private Calendar fromDate;
    private Calendar afterDate;
    private Calendar beforeDate;
    /**
     * Created and registered anew in each initViews call and unregistered in onDestroyView.
     */
    LocalBroadcastManager broadcastManager;
    BroadcastReceiver updateReceiver;
    @InjectView(R.id.calculate_date_from)
    TextView mDateFromTextView;
    @InjectView(R.id.calculate_date_to)
    TextView mDateToTextView;
    @InjectView(R.id.after_date_num)
    EditText mAfterDateNumEditText;
    @InjectView(R.id.before_date_num)
    EditText mBeforeDateNumEditText;
    @InjectView(R.id.result_date)
    TextView mResultDateTextView;
    @InjectView(R.id.after_result_date)
    TextView mAfterResultDateTextView;
    @InjectView(R.id.before_result_date)
    TextView mBeforeResultDateTextView;
    @InjectView(R.id.ad_image)
    ImageView mAdImage;
    /**
     * Built once per view with a 500 ms fade-in and disk caching, and used for every banner image.
     */
    DisplayImageOptions displayOptions;
    ImageLoader imageLoader;
    /**
     * Filled by loadBanners. It is read both when showRandomBanner picks an image and later when
     * that banner is clicked.
     */
    List<HonoredModel.Banner_calcEntity> banners;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_date_calculate, container, false);
        ButterKnife.inject(this, rootView);
        displayOptions = new DisplayImageOptions.Builder()
                .displayer(new FadeInBitmapDisplayer(500))
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        initViews(rootView);
        setHasOptionsMenu(false);
        return rootView;
    }

    private void initViews(View view) {
        final String tipString = getString(R.string.calculate_tip);
        fromDate = Calendar.getInstance();
        toDate = Calendar.getInstance();
        mDateFromTextView.setText(DateHelper.getFormatedDate(getActivity(), fromDate, 2, false));
        mDateToTextView.setText(DateHelper.getFormatedDate(getActivity(), toDate, 2, false));
        mBeforeResultDateTextView.setText(tipString);
        mAfterResultDateTextView.setText(tipString);
        // Both dates start at the same moment, so the initial offset is shown as 0.
        mResultDateTextView.setText("0");
        mAfterDateNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text counts as zero, and zero shows the tip text instead of a date equal
                // to fromDate.
                int afterDateNum = 0;
                if (s.length() > 0) {
                    afterDateNum = Integer.parseInt(s.toString());
                }
                if (afterDateNum != 0) {
                    // The clone keeps fromDate unchanged, because fromDate is also used by the
                    // before field and the offset.
                    afterDate = (Calendar) fromDate.clone();
                    // A lenient Calendar rolls an out-of-range day into later months. For example,
                    // day 28 plus 10 in a 30-day month becomes day 8 of the next month.
                    afterDate.set(Calendar.DATE, fromDate.get(Calendar.DATE) + afterDateNum);
                    mAfterResultDateTextView.setText(DateHelper.getFormatedDate(getActivity(), afterDate,
                            1, false));
                } else {
                    mAfterResultDateTextView.setText(tipString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mBeforeDateNumEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int beforeDateNum = 0;
                if (s.length() > 0) {
                    beforeDateNum = Integer.parseInt(s.toString());
                }
                if (beforeDateNum != 0) {
                    beforeDate = (Calendar) fromDate.clone();
                    // Days below 1 roll back into the previous month. For example, day 3 minus 5
                    // gives day -2, which is the 29th of a 31-day previous month.
                    beforeDate.set(Calendar.DATE, fromDate.get(Calendar.DATE) - beforeDateNum);
                    mBeforeResultDateTextView.setText(DateHelper.getFormatedDate(getActivity(), beforeDate,
                            1, false));
                } else {
                    mBeforeResultDateTextView.setText(tipString);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus hides the keyboard. Gaining focus leaves the keyboard as the
                // system shows it.
                if (hasFocus == false) {
                    //If lose focus, close keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        };
        mBeforeDateNumEditText.setOnFocusChangeListener(focusChangeListener);
        mAfterDateNumEditText.setOnFocusChangeListener(focusChangeListener);
        //设置广告
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the update action triggers a reload, so any other intent delivered to this
                // receiver is ignored.
                if (intent != null && intent.getAction() != null && intent.getAction().equals("com.example.android.supportv4.UPDATE")) {
                    loadBanners();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.android.supportv4.UPDATE");
        // This is unregistered in onDestroyView, as each new view registers its own.
        broadcastManager.registerReceiver(updateReceiver, filter);

        // The first load happens here. Later loads happen only when the update broadcast arrives.
        loadBanners();
    }

    private void loadBanners() {
        // The receiver can fire while the fragment is detached, and the request queue needs the
        // activity's context.
        if (getActivity() == null || !isAdded()) {
            return;
        }
        RequestQueue requestQueue = VolleyRequest.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        Cache cache = requestQueue.getCache();
        // Only the cached response is consulted, keyed by the honored URL. This method issues no
        // network request.
        Cache.Entry cacheEntry = cache.get(DatePresenter.getHonoredUrl(getActivity()));
        if (cacheEntry != null) {
            if (cacheEntry.data != null) {
                Gson gson = new Gson();
                HonoredModel result = null;
                try {
                    result = gson.fromJson(new String(cacheEntry.data),
                            new TypeToken<HonoredModel>() {
                            }.getType());
                } catch (Exception e) {
                    // A response that fails to parse leaves the banner exactly as it was.
                    return;
                }
                banners = result.getBanner_calc();
                showRandomBanner();
                if (mAdImage != null) {
                    // Posting waits for layout so the frame's width is non-zero (the banner itself
                    // is 0 px wide while gone). The height is set to a quarter of the width, e.g.
                    // 1080 px wide gives 270 px tall.
                    mAdImage.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mAdImage != null) {
                                FrameLayout.LayoutParams laParams = (FrameLayout.LayoutParams) mAdImage.getLayoutParams();
                                laParams.height = (int) (((View) mAdImage.getParent()).getWidth() * (25 / 100.0));
                                mAdImage.setLayoutParams(laParams);
                                mAdImage.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        } else {
            // With nothing cached for the URL, the banner is hidden.
            if (mAdImage != null) {
                mAdImage.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clearing focus fires the focus listener of the field that has it, which hides the
        // keyboard before the screen goes away.
        mAfterDateNumEditText.clearFocus();
        mBeforeDateNumEditText.clearFocus();
    }

    private void showRandomBanner() {
        // With no banners, or after the view was reset, nothing is shown and no click listener is
        // attached.
        if (banners == null || banners.size() == 0 || mAdImage == null) {
            return;
        }
        Random random = new Random();
        // nextInt returns an index from 0 to size minus 1. The index is final so the click
        // listener opens the same banner that was displayed.
        final int pos = random.nextInt(banners.size());
        imageLoader.displayImage(banners.get(pos).getPic(), mAdImage, displayOptions,
                new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // A failed image load hides the banner instead of leaving an empty frame.
                        if (mAdImage != null) {
                            mAdImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (mAdImage != null) {
                            mAdImage.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
        mAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner's link is opened with ACTION_VIEW, and the same URL is sent as the
                // analytics event label.
                Uri uri = Uri.parse(banners.get(pos).getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                AnalyticsHelper.sendEvent("DateCalcute", "Sections", "Ad", uri.toString());
            }
        });
    }

    @OnClick(R.id.calculate_date_from)
    void openDateFromPicker() {
        //open date picker
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // set(year, month, day) changes only the date fields, so fromDate keeps the time
                // of day it already had.
                fromDate.set(year, monthOfYear, dayOfMonth);
                mDateFromTextView.setText(DateHelper.getFormatedDate(getActivity(), fromDate, 2, false));
                // Clearing the fields fires their text watchers, which reset both results to the
                // tip text, because the old results were based on the previous fromDate.
                mAfterDateNumEditText.setText("");
                mBeforeDateNumEditText.setText("");
                // The offset is recomputed after either picker changes, always passing toDate
                // first and fromDate second.
                long offset = DateHelper.getDateOffset(toDate, fromDate);
                mResultDateTextView.setText(String.valueOf(offset));
            }
        }, fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH), fromDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @OnClick(R.id.calculate_date_to)
    void openDateToPicker() {
        // Unlike the from picker, this picker leaves the typed after and before results in place,
        // because those results depend only on fromDate.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                toDate.set(year, monthOfYear, dayOfMonth);
                mDateToTextView.setText(DateHelper.getFormatedDate(getActivity(), toDate, 2, false));
                long offset = DateHelper.getDateOffset(toDate, fromDate);
                mResultDateTextView.setText(String.valueOf(offset));
            }
        }, toDate.get(Calendar.YEAR), toDate.get(Calendar.MONTH), toDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered before the view goes away. ButterKnife.reset then nulls the
        // injected views, which the null checks in the callbacks rely on.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(updateReceiver);
        }
        super.onDestroyView();
        ButterKnife.reset(this);
    }
}
