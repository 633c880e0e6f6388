/*
 * Shows the user's date cards for one category, either as a large top card over a small list or as
 * a grid. Both views are fed by the same adapter, and only one style is visible at a time.
 * loadCategory is the central step: it fetches the cards through DatePresenter, picks the top
 * card, computes the static pageTitle and toggles the empty view; onResume, setCurrentCategory and
 * changeListStyle all call it. Taps open DetailActivity with the whole card list, the add button
 * opens EditActivity for the current category, and the chosen style is stored in the default
 * SharedPreferences. Preferences and the host activity come from onAttach, which runs before
 * onCreateView reads them.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.adapter.DateCardSmallListAdapter;
import com.calvotro.daysmatter.utils.FormatHelper;
import com.calvotro.daysmatter.utils.ViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomePageFragment extends BaseFragment {

    /**
     * Cards of the current category. The list is replaced on each load and handed to the adapter
     * through setmDateList, so click handling indexes the same list the adapter shows.
     */
    private List<DateCardItem> dateCards;
    private DatePresenter presenter;
    DateCardSmallListAdapter cardAdapter;

    private View bigCardView;
    private TextView bigDateText;
    private TextView bigTitleText;
    private TextView bigSubtitleText;
    private TextView daysText;
    private View shadowView;
    private Button addButton;
    private View emptyView;
    private Activity hostActivity;
    /**
     * Holds "StyleList" or "StyleGrid" as stored in preferences. Any other value leaves the
     * layout's visibilities as inflated and click positions unadjusted.
     */
    private String listStyle;

    private ListView smallListView;
    private GridView gridView;

    /**
     * Both fields are static and so shared by every instance. pageTitle is recomputed by
     * loadCategory and read when the action bar title is set.
     */
    public static String pageTitle;
    public static String appTitle;

    /**
     * Category 1 is the normal card list. Other ids are checked and looked up through the
     * presenter.
     */
    private int currentCategory = 1;
    SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DatePresenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater
                .inflate(R.layout.fragment_home_page, container, false);
        // appTitle must be set before any loadCategory call, because a named category's title is
        // built from it.
        appTitle = getResources().getString(R.string.app_name);
        initViews(rootView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up cards added or changed in the activities this
        // fragment starts.
        loadCategory(currentCategory);
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Init views and set listeners
     *
     * @param rootView
     */
    private void initViews(View rootView) {
        bigDateText = (TextView) rootView.findViewById(R.id.date_big_date);
        bigTitleText = (TextView) rootView.findViewById(R.id.date_big_title);
        bigSubtitleText = (TextView) rootView
                .findViewById(R.id.date_big_subtitle);
        daysText = (TextView) rootView.findViewById(R.id.days);
        emptyView = rootView.findViewById(R.id.empty_view);
        shadowView = rootView.findViewById(R.id.shadow);

        bigCardView = rootView.findViewById(R.id.date_card_big);
        addButton = (Button) rootView.findViewById(R.id.button_add);
        smallListView = (ListView) rootView
                .findViewById(R.id.date_card_small_list);
        gridView = (GridView) rootView.findViewById(R.id.date_card_grid);

        dateCards = new ArrayList<>();

        // make card like padding around the list
        View header = new View(rootView.getContext());
        // The header takes position 0 of smallListView, so card positions there are shifted by
        // one; itemClickListener removes that offset. The grid has no header.
        header.setMinimumHeight(ViewHelper.dp2px(6));
        smallListView.addHeaderView(header);
        View footer = new View(rootView.getContext());
        footer.setMinimumHeight(ViewHelper.dp2px(8));
        smallListView.addFooterView(footer);

        // One adapter instance serves both the grid and the list, so a single notifyDataSetChanged
        // refreshes whichever is visible.
        cardAdapter = new DateCardSmallListAdapter(getActivity(), dateCards);

        gridView.setAdapter(cardAdapter);
        smallListView.setAdapter(cardAdapter);

        smallListView.setOnItemClickListener(itemClickListener);
        gridView.setOnItemClickListener(itemClickListener);

        // preferences is filled in onAttach. The style defaults to "StyleList" when none is
        // stored.
        listStyle = preferences.getString(
                getActivity().getString(
                        R.string.preference_key_list_style), "StyleList");
        switch (listStyle) {
            case "StyleList":
                bigCardView.setVisibility(View.VISIBLE);
                smallListView.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                break;
            case "StyleGrid":
                bigCardView.setVisibility(View.GONE);
                smallListView.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                break;
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditActivity.class);
                // The new card is created in the category currently shown.
                intent.putExtra("CategoryId", currentCategory);
                startActivity(intent);
            }
        });
    }

    /**
     * In grid style, positions map directly to indices in dateCards.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (listStyle) {
                case "StyleList":
                    // In list style, position 0 is the padding header. A header tap is clamped to
                    // the first card, then the offset of one is removed. The padding footer opens
                    // nothing.
                    if (position < 1) {
                        position = 1;
                    }
                    if (position > dateCards.size()) {
                        return;
                    }
                    position--;
                    break;
                case "StyleGrid":
                    break;
            }

            // DetailActivity receives the tapped index, the whole current card list and IntentFrom
            // 0.
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("EventPosition", position);
            bundle.putParcelableArrayList("DateCardList", (ArrayList<? extends Parcelable>) dateCards);
            bundle.putInt("IntentFrom", 0);
            intent.putExtras(bundle);
            getActivity().startActivity(intent);
        }
    };

    private void showTopCard(DateCardItem card) {
        // A null card blanks all three texts. In that case loadCategory also hides the days label.
        if (null == card) {
            bigDateText.setText("");
            bigTitleText.setText("");
            bigSubtitleText.setText("");
        } else {
            bigDateText.setText(String.valueOf(card.getDays()));
            bigTitleText.setText(FormatHelper.getDateCardTitle(card,
                    getActivity()));
            // The subtitle is built from the next due date for the card's repeat type and
            // calendar. Without an end date, the end-date calendar stays at the current time.
            Calendar calDueDate = presenter.getRepeatedDueDate(
                    card.getDueDate(), card.getRepeatType(),
                    card.isLunarCalendar());
            Calendar calEndDate = Calendar.getInstance();
            if(card.getEndDate()!=null){
                calEndDate.setTime(card.getEndDate());
            }
            bigSubtitleText.setText(FormatHelper.getDateCardDueDateText(
                    calDueDate, calEndDate, card.getIsOutOfDate(), card.getIsOutOfEndDate(),
                    card.isLunarCalendar(), getActivity()));
        }
    }

    private void loadCategory(int category) {
        // The presenter is rebuilt only while the fragment is added, preferring the activity saved
        // in onAttach.
        if (null == presenter) {
            if (!isAdded()) {
                return;
            }
            if (hostActivity != null) {
                presenter = new DatePresenter(hostActivity);
            } else if (getActivity() != null) {
                presenter = new DatePresenter(getActivity());
            }
        }

        if (null != presenter) {
            String categoryName = "";
            if (category == 1) {
                dateCards = presenter.getNormalDateCards();
            } else {
                // A category id that no longer exists falls back to category 1 through
                // setCurrentCategory, which reloads category 1 and sets the action bar title
                // before this call continues with the normal cards. A SQLException here leaves the
                // previous card list and an empty category name.
                try {
                    if (!presenter.isCategoryExist(category)) {
                        dateCards = presenter.getNormalDateCards();
                        setCurrentCategory(1);
                    } else {
                        dateCards = presenter.getDateCardsByCategory(category);
                        categoryName = presenter.getCategoryNameById(category);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            cardAdapter.setmDateList(dateCards);

            try {
                daysText.setVisibility(View.VISIBLE);
                // A card from getTopDateCard takes precedence. Otherwise the first card is used
                // when the auto-on-top preference (default true) is on. Otherwise the big card is
                // blanked and the days label is hidden while still keeping its space in the
                // layout.
                DateCardItem tempCard = presenter.getTopDateCard();
                boolean autoTop = preferences
                        .getBoolean(getActivity().getString(
                                R.string.preference_key_auto_on_top), true);
                if (null != tempCard) {
                    showTopCard(tempCard);
                } else if (null != dateCards && dateCards.size() > 0 && autoTop) {
                    showTopCard(dateCards.get(0));
                } else {
                    showTopCard(null);
                    daysText.setVisibility(View.INVISIBLE);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Category 1 and failed lookups keep an empty name and get the first main_page_title
            // entry. A named category gives appTitle, a middle dot and the name.
            if (null != categoryName && !categoryName.equals("")) {
                pageTitle = appTitle + " \u00b7 " + categoryName;
            } else {
                pageTitle = getResources().getStringArray(R.array.main_page_title)[0];
            }

            boolean isEmpty = null == cardAdapter || cardAdapter.isEmpty();

            if (isEmpty) {
                if (null != emptyView) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != emptyView) {
                    emptyView.setVisibility(View.GONE);
                }
            }
        }
    }

    public int getCurrentCategory() {
        return currentCategory;
    }

    /**
     * The action bar title is set only after loadCategory has computed pageTitle for the new
     * category.
     */
    public void setCurrentCategory(int category) {
        this.currentCategory = category;
        loadCategory(category);
        if (null != hostActivity
                && ((AppCompatActivity) hostActivity).getSupportActionBar() != null) {
            ((AppCompatActivity) hostActivity).getSupportActionBar()
                    .setTitle(pageTitle);
        }
        if (null != cardAdapter) {
            cardAdapter.notifyDataSetChanged();
        }
    }

    public void changeListStyle() {
        if (!isAdded()) {
            return;
        }
        // listStyle is still null when initViews has not run. It is then read from preferences,
        // which are first created from the host activity if needed.
        if(listStyle == null){
            if(preferences == null && hostActivity!=null){
                preferences = PreferenceManager.getDefaultSharedPreferences(hostActivity);
            }
            listStyle = preferences.getString(
                    getActivity().getString(R.string.preference_key_list_style),
                    "StyleList");
        }

        // Reloads first so the view about to be shown has current data.
        loadCategory(currentCategory);

        // Flips between the two styles. removeAllViewsInLayout drops the stale child views of the
        // view being shown, so the adapter rebuilds them in the new layout. An unknown style flips
        // nothing and is written back unchanged.
        switch (listStyle) {
            case "StyleList":
                listStyle = "StyleGrid";
                bigCardView.setVisibility(View.GONE);
                smallListView.setVisibility(View.GONE);
                shadowView.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
                gridView.removeAllViewsInLayout();
                break;
            case "StyleGrid":
                listStyle = "StyleList";
                bigCardView.setVisibility(View.VISIBLE);
                smallListView.setVisibility(View.VISIBLE);
                shadowView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);
                smallListView.removeAllViewsInLayout();
                break;
        }

        cardAdapter.notifyDataSetChanged();

        // The new style is saved asynchronously with apply, and initViews restores it the next
        // time the view is created.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(getString(R.string.preference_key_list_style), listStyle);
        editor.apply();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // hostActivity stays set from here until onDetach and is what loadCategory and
        // setCurrentCategory rely on.
        this.hostActivity = activity;
        preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        hostActivity = null;
    }

}
