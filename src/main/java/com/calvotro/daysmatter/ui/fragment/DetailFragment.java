/*
 * Shows one date card in detail: its title, its day count and its due date, with an optional
 * background image stored as a file and recorded through DatePresenter. newInstance packs the
 * card's fields into arguments. onCreate unpacks them, rolls the due date forward with
 * getRepeatedDueDate, and looks up the background image. onCreateView then builds the views from
 * that state. Tapping the due date switches between lunar and solar text on lunar cards, and
 * tapping the card switches the day count to a years, months and days breakdown and back.
 * getShareBitmap renders the card view, so it needs onCreateView to have run first.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.EventStyleSheetModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.views.RoundedFadeInBitmapDisplayer;
import com.calvotro.daysmatter.utils.FormatHelper;
import com.calvotro.daysmatter.utils.IOHelper;
import com.calvotro.daysmatter.utils.ShareHelper;
import com.calvotro.daysmatter.utils.ViewHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.sql.SQLException;
import java.util.Calendar;

public class DetailFragment extends Fragment {
    private TextView titleView;
    private TextView dateView;
    private TextView dueDateView;
    private CardView cardView;
    private ImageView backgroundImageView;
    private ImageView dividerView;
    private String titleText;
    private String dateText;
    private Calendar dueDate;
    private Calendar endDate;
    /**
     * The outOfDate, outOfEndDate and lunarCalendar flags come from the arguments. showingElapsed
     * and showingDueDate record the current state of the two tap toggles.
     */
    private boolean outOfDate = false;
    private boolean outOfEndDate = false;
    private boolean lunarCalendar = false;
    private boolean showingElapsed = false;
    private boolean showingDueDate = true;
    private DatePresenter presenter;
    /**
     * Key used for every presenter lookup and delete of this card's background image.
     */
    private int dateId;
    private boolean hasBackgroundImage;
    private EventStyleSheetModel styleSheet;
    private int repeatType;
    BackgroundImageModel backgroundImage;

    public static DetailFragment newInstance(DateCardItem dateCard, int position) {
        DetailFragment detailFragment = new DetailFragment();
        Bundle args = new Bundle();
        args.putInt("dateId", dateCard.getId());
        // The day count is stored as a string. onCreate parses it back to test whether it is zero.
        args.putString("date", String.valueOf(dateCard.getDays()));
        args.putString("dateTitle", dateCard.getTitle());
        args.putLong("dueDate", dateCard.getDueDate().getTime());
        // The endDate argument is written only when the card has an end date.
        if (dateCard.getHasEndDate()) {
            args.putLong("endDate", dateCard.getEndDate().getTime());
        }
        args.putBoolean("isOutOfDate", dateCard.getIsOutOfDate());
        args.putBoolean("isOutOfEndDate", dateCard.getIsOutOfEndDate());
        args.putBoolean("isLunarCalendar", dateCard.isLunarCalendar());
        args.putInt("repeatType", dateCard.getRepeatType());
        args.putInt("index", position);
        detailFragment.setArguments(args);
        return detailFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.title);
        dateView = (TextView) rootView.findViewById(R.id.date);
        dueDateView = (TextView) rootView.findViewById(R.id.due_date);
        cardView = (CardView) rootView.findViewById(R.id.date_card_detail);
        backgroundImageView = (ImageView) rootView.findViewById(R.id.background_image);
        dividerView = (ImageView) rootView.findViewById(R.id.divider);
        // Posting waits for layout so the card's height is known. The background image is then
        // stretched to exactly that height.
        cardView.post(new Runnable() {
            @Override
            public void run() {
                if (backgroundImageView != null) {
                    FrameLayout.LayoutParams laParams = (FrameLayout.LayoutParams) backgroundImageView.getLayoutParams();
                    laParams.height = cardView.getHeight();
                    backgroundImageView.setLayoutParams(laParams);
                }
            }
        });
        titleView.setText(titleText);
        dateView.setText(dateText);
        dueDateView.setText(formatDueDate(lunarCalendar));
        //set passed days style
        if (outOfDate) {
            titleView.setBackgroundResource(R.drawable.bg_detail_date_title_passed);
        }
        dueDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //toggle solar and lunar
                if (lunarCalendar && showingDueDate) {
                    dueDateView.setText(formatDueDate(false));
                    showingDueDate = false;
                } else {
                    dueDateView.setText(formatDueDate(lunarCalendar));
                    showingDueDate = true;
                }
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year;
                int month;
                int date;
                // Each field is subtracted from now separately, and the branches below borrow
                // between days, months and years.
                Calendar now = Calendar.getInstance();
                year = dueDate.get(Calendar.YEAR) - now.get(Calendar.YEAR);
                month = dueDate.get(Calendar.MONTH) - now.get(Calendar.MONTH);
                date = dueDate.get(Calendar.DATE) - now.get(Calendar.DATE);
                // Future branch. For example, due month 2 day 5 of next year, with today month 10
                // day 20: the raw values are year 1, month -8, day -15. Borrowing gives month -9
                // and day -15 plus 31 (the month before the due month) = 16. Month -9 becomes 3
                // and year becomes 0.
                if (dueDate.compareTo(now) > 0) {
                    if (date < 0) {
                        month--;
                        Calendar temp = (Calendar) dueDate.clone();
                        temp.add(Calendar.MONTH, -1);
                        date += temp.getActualMaximum(Calendar.DAY_OF_MONTH);
                    }
                    if (month <= -1) {
                        month = (month + 12) % 12;
                        year--;
                    }
                    if (year <= -1) {
                        year = -year;
                    }
                } else {
                    // Past branch. For example, due month 10 day 20 of last year, with today month
                    // 2 day 5: the raw values are year -1, month 8, day 15. Then month becomes 9
                    // and day becomes 15 minus 31 = -16. Then year becomes 0 and month becomes (9
                    // - 12) % 12 = -3. Negating gives 3 months and 16 days.
                    if (date > 0) {
                        month++;
                        Calendar temp = (Calendar) now.clone();
                        temp.add(Calendar.MONTH, -1);
                        date = date - temp.getActualMaximum(Calendar.DAY_OF_MONTH);
                    }
                    if (month > 0) {
                        year++;
                        month = (month - 12) % 12;
                    }
                    if (year > 0) {
                        year = -year;
                    }
                    date = -date;
                    month = -month;
                    year = -year;
                }
                // The breakdown appears only when at least a year or a month has passed. Otherwise
                // each tap shows the plain day count again.
                if (!showingElapsed && (year > 0 || month > 0)) {
                    StringBuilder builder = new StringBuilder();
                    if (year > 0) {
                        builder.append(year).append(getResources().getQuantityString(R.plurals.number_of_year, year));
                    }
                    if (month > 0 || year > 0) {
                        // When there are whole years but zero months, the one_month string is used
                        // with the count 0.
                        if (month == 0) {
                            builder.append(month).append(getResources().getString(R.string.one_month));
                        } else {
                            builder.append(month).append(getResources().getQuantityString(R.plurals.number_of_month, month));
                        }
                    }
                    // A zero day count uses the one_day string, and other day counts use the day
                    // plurals.
                    if (date == 0) {
                        builder.append(date).append(getResources().getString(R.string.one_day));
                    } else {
                        builder.append(date).append(getResources().getQuantityString(R.plurals.number_of_day, date));
                    }
                    dateView.setText(builder);
                    showingElapsed = true;
                } else {
                    dateView.setText(dateText);
                    showingElapsed = false;
                }
            }
        });
        cardView.setClickable(true);

        if (hasBackgroundImage) {
            // The image loader is initialised with a default configuration for this activity
            // before its singleton is used.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity()).build();
            ImageLoader.getInstance().init(config);
            // Waits 200 ms before loading, then shows the image with 8 dp rounded corners and a
            // 500 ms fade-in.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .delayBeforeLoading(200)
                    .displayer(new RoundedFadeInBitmapDisplayer(ViewHelper.dp2px(8),500))
                    .build();
            final ImageLoader imageLoader = ImageLoader.getInstance();
            File imageFile = new File(backgroundImage.getPath());
            // When the recorded file no longer exists, the image view is hidden and the record is
            // deleted through the presenter. A failed delete is only printed.
            if (!imageFile.exists()) {
                backgroundImageView.setVisibility(View.GONE);
                try {
                    presenter.deleteBackGroundImage(dateId, backgroundImage.getPath());
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                //读取图片
                final Uri imageUri = Uri.fromFile(imageFile);
                backgroundImageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(imageUri.toString(), backgroundImageView, options,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String s, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                DisplayImageOptions options = new DisplayImageOptions.Builder()
                                        .delayBeforeLoading(1500)
                                        .displayer(new RoundedFadeInBitmapDisplayer(ViewHelper.dp2px(8),500))
                                        .build();
                                imageLoader.displayImage(imageUri, (ImageView) view, options);
                            }

                            @Override
                            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            }

                            @Override
                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
                //设置字体样式
                dividerView.setVisibility(View.GONE);
                titleView.setBackgroundColor(Color.TRANSPARENT);
                dueDateView.setBackgroundColor(Color.TRANSPARENT);
                styleSheet = backgroundImage.getStyleSheet();
                // Style 0 uses white text with a gray shadow, and style 1 uses black text. Any
                // other value keeps the layout's colours.
                switch (styleSheet.getTextColor()) {
                    case 0:
                        titleView.setTextColor(Color.WHITE);
                        dateView.setTextColor(Color.WHITE);
                        dueDateView.setTextColor(Color.WHITE);
                        dateView.setShadowLayer(12, 4, 4, Color.GRAY);
                        titleView.setShadowLayer(12, 4, 4, Color.GRAY);
                        dueDateView.setShadowLayer(12, 4, 4, Color.GRAY);
                        break;
                    case 1:
                        titleView.setTextColor(Color.BLACK);
                        dateView.setTextColor(Color.BLACK);
                        dueDateView.setTextColor(Color.BLACK);
                        break;
                }
            }
        } else {
            backgroundImageView.setVisibility(View.GONE);
        }
    }

    private String formatDueDate(boolean lunarCalendar) {
        // Every due date text is built from the same fields. Only the lunar flag varies, which is
        // how the toggle switches between the two forms.
        return FormatHelper.getDateCardDueDateText(dueDate, endDate, outOfDate, outOfEndDate, lunarCalendar, getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created first because computing the repeated due date needs it.
        presenter = new DatePresenter(getActivity());
        if (getArguments() != null) {
            dateId = getArguments().getInt("dateId");
            dateText = getArguments().getString("date");
            outOfDate = getArguments().getBoolean("isOutOfDate");
            outOfEndDate = getArguments().getBoolean("isOutOfEndDate");
            lunarCalendar = getArguments().getBoolean("isLunarCalendar");
            repeatType = getArguments().getInt("repeatType");
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(getArguments().getLong("dueDate"));
            dueDate = presenter.getRepeatedDueDate(calendar, repeatType, lunarCalendar);
            // When newInstance stored no endDate, getLong returns 0, so endDate holds the instant
            // at epoch 0.
            calendar.setTimeInMillis(getArguments().getLong("endDate"));
            endDate = (Calendar) calendar.clone();
            // The title wording depends on whether the day count is zero and on the two
            // out-of-date flags.
            titleText = FormatHelper.getDateCardTitle(getArguments().getString("dateTitle"), Integer.valueOf(dateText) == 0, outOfDate, outOfEndDate, getActivity());
        }
        try {
            // A lookup failure is printed and the fragment carries on. When isBackGroundImageExist
            // itself fails, hasBackgroundImage stays false and no image is shown.
            hasBackgroundImage = presenter.isBackGroundImageExist(dateId);
            if (hasBackgroundImage) {
                backgroundImage = presenter.getBackGroundImage(dateId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Bitmap getShareBitmap() {
        // The card view is drawn into a bitmap, which ShareHelper turns into the final share
        // image.
        Bitmap cardBitmap = IOHelper.viewToBitmap(cardView);
        return ShareHelper.getShareImage(getActivity(), cardBitmap);
    }
}
