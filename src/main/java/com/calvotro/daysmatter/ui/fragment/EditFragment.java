/*
 * Presents a form for creating or editing a dated event and writes it back through DatePresenter.
 * A factory method packs either an existing DateCardItem or just a category id into the arguments
 * Bundle. onCreate unpacks that Bundle into fields (title, due and end Calendars, category, repeat
 * type, flags), and initViews copies those fields into the views once ButterKnife has bound them.
 * Click and checked-change handlers keep the fields and views in step, opening date pickers, a
 * repeat-mode dialog or EditActivity for the category. onSaveClick and onDeleteClick persist the
 * change, set or cancel the event's alarm, refresh its widget and finish the host activity with
 * result 2 or 3.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.SwitchCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.BaseActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.receiver.AlarmReceiver;
import com.calvotro.daysmatter.utils.DateHelper;
import com.calvotro.daysmatter.utils.PackageHelper;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditFragment extends BaseFragment {

    /**
     * Category names shown in the summary, built from categoryList after its first entry is
     * removed; categoryIndex indexes into this array.
     */
    private String[] categoryItems;
    /**
     * Labels from R.array.repeat_type; repeatType is an index into this array, and index 0 is the
     * only one that allows an end date.
     */
    private String[] repeatTypes;
    List<String> categoryList;

    @InjectView(R.id.text_title)
    EditText mTextTitle;
    @InjectView(R.id.switch_is_lunar_calendar)
    Switch mSwitchIsLunarCalendar;
    @InjectView(R.id.text_due_date)
    TextView mTextDueDate;
    @InjectView(R.id.text_end_date)
    TextView mTextEndDate;
    @InjectView(R.id.summary_category)
    TextView mSummaryCategory;
    @InjectView(R.id.summary_repeat)
    TextView mSummaryRepeat;
    @InjectView(R.id.switch_top)
    SwitchCompat mSwitchTop;
    @InjectView(R.id.switch_end_date_switch)
    SwitchCompat mSwitchEndDate;
    @InjectView(R.id.item_end_date_switch)
    ViewGroup mItemEndDateSwitch;
    @InjectView(R.id.button_save)
    Button mButtonSave;
    @InjectView(R.id.button_delete)
    Button mButtonDelete;
    @InjectView(R.id.item_end_date)
    ViewGroup mItemEndDate;
    @InjectView(R.id.item_repeat)
    ViewGroup mItemRepeat;
    @InjectView(R.id.item_category)
    ViewGroup mItemCategory;

    /**
     * Created in onCreate and used for every category lookup, save, delete and widget refresh, so
     * no handler may run before onCreate.
     */
    private DatePresenter presenter;

    private String title;
    /**
     * dueDate and endDate are changed in place by the Gregorian pickers and replaced by clones
     * when the lunar picker confirms.
     */
    private Calendar dueDate;
    private Calendar endDate;

    private int categoryId;
    /**
     * Position of the category in categoryItems, used only to pick the initial summary text; it
     * falls back to 0 whenever the id cannot be matched.
     */
    private int categoryIndex;
    private boolean lunarCalendar = false;

    private boolean onTop = false;
    private int repeatType = 0;

    /**
     * Set from the IsEdit argument; true shows the edit title and keeps the delete button, false
     * hides delete.
     */
    private boolean editMode = false;
    private boolean hasEndDate = false;
    /**
     * Id of the edited event; it stays 0 for new events because neither new-event factory stores
     * EventId.
     */
    private int eventId;

    public EditFragment() {
        super();
    }

    // For Edit
    public static EditFragment newInstance(DateCardItem dateCardItem) {
       // Stores each field of the card under string keys that onCreate reads back, so the keys,
       // including the spelling HasEnddate, must match there. EndDate is written only when the
       // card has one; otherwise onCreate reads 0 and starts the end date at the current time.
       EditFragment fragment = new EditFragment();
       Bundle args = new Bundle();
       args.putString("Title", dateCardItem.getTitle());
       args.putLong("DueDate", dateCardItem.getDueDate().getTime());
       if (dateCardItem.getHasEndDate()) {
           args.putLong("EndDate", dateCardItem.getEndDate().getTime());
       }
       args.putInt("CategoryId", dateCardItem.getCategoryId());
       args.putInt("EventId", dateCardItem.getId());
       args.putInt("RepeatType", dateCardItem.getRepeatType());
       args.putBoolean("OnTop", dateCardItem.getOnTop());
       args.putBoolean("HasEnddate", dateCardItem.getHasEndDate());
       args.putBoolean("IsLunarCalendar", dateCardItem.isLunarCalendar());
       args.putBoolean("IsEdit", true);
       fragment.setArguments(args);
       return fragment;
    }

    // For New
    public static EditFragment newInstance() {
        // No arguments are set, so onCreate takes its defaults branch: current date, empty title,
        // category 2, repeat type 0.
        return new EditFragment();
    }

    /**
     * Starts a new event in a given category; with no DueDate or EndDate argument both dates start
     * at the current time in onCreate, and ids 0 and 1 are turned into 2 there.
     */
    public static EditFragment newInstance(int categoryId) {
        EditFragment fragment = new EditFragment();
        Bundle args = new Bundle();
        args.putInt("CategoryId", categoryId);
        args.putBoolean("IsEdit", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = new DatePresenter(getActivity());

        categoryList = presenter.getAllDateCategoryString();
        // The first entry returned by the presenter is removed before building categoryItems, so
        // indexes found by findCategoryIndex refer to the shortened list.
        categoryList.remove(0);
        int size = categoryList.size();
        categoryItems = categoryList.toArray(new String[size]);

        repeatTypes = getActivity().getResources().getStringArray(R.array.repeat_type);

        if (getArguments() != null) {
            editMode = getArguments().getBoolean("IsEdit", false);
            Calendar calendar = Calendar.getInstance();
            // A missing DueDate argument defaults to the current time, so the category-only
            // factory still gets a valid due date.
            calendar.setTimeInMillis(getArguments().getLong("DueDate",
                    calendar.getTimeInMillis()));
            dueDate = (Calendar)calendar.clone();
            Calendar endCalendar = Calendar.getInstance();
            // getLong yields 0 when EndDate is absent, leaving endCalendar at the current time.
            if (getArguments().getLong("EndDate") != 0) {
                endCalendar.setTimeInMillis(getArguments().getLong("EndDate"));
            }
            this.endDate = endCalendar;
            title = getArguments().getString("Title");
            categoryId = getArguments().getInt("CategoryId");
            // Category ids 0 and 1 are not kept; both become 2, the same id used for new events
            // and for categories that no longer exist.
            if (categoryId == 1 || categoryId == 0) {
                categoryId = 2;
            }
            boolean isExist = false;
            // A failed lookup keeps the event's own category; a missing one falls back to
            // category 2 at index 0.
            try {
                isExist = presenter.isCategoryExist(categoryId);
            } catch (SQLException e) {
                e.printStackTrace();
                isExist = true;
            }
            if (!isExist) {
                categoryId = 2;
                categoryIndex = 0;
            } else {
                // For example, if the category's name sits at position 3 of the shortened list,
                // categoryIndex becomes 3.
                categoryIndex = findCategoryIndex(categoryId);
            }
            repeatType = getArguments().getInt("RepeatType");
            eventId = getArguments().getInt("EventId");
            onTop  = getArguments().getBoolean("OnTop");
            hasEndDate  = getArguments().getBoolean("HasEnddate");
            lunarCalendar = getArguments().getBoolean("IsLunarCalendar");
        } else {
            // Without arguments both dates start at the current time, and categoryIndex 0 is
            // paired with category 2, the same pairing used when an id is not found.
            dueDate = Calendar.getInstance();
            endDate = Calendar.getInstance();
            title = "";
            editMode = false;
            categoryId = 2;
            categoryIndex = 0;
            repeatType = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        // Views must be injected before initViews, which reads and writes the bound fields.
        ButterKnife.inject(this, view);

        initViews(view);

        return view;
    }

    private void initViews(View v) {

        // In edit mode the stored values are copied into the widgets and the soft keyboard starts
        // hidden; in new mode only the delete button is hidden and the bar title differs.
        if (editMode) {
            ((BaseActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.edit_title_edit));
            mTextTitle.setText(title);
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            mSwitchTop.setChecked(onTop);
            mSwitchIsLunarCalendar.setChecked(lunarCalendar);

            // A repeating event cannot have an end date, so both end-date rows are hidden;
            // onRepeatTypeClick applies the same rule when the choice changes.
            if (repeatType != 0) {
                mItemEndDateSwitch.setVisibility(View.GONE);
                mItemEndDate.setVisibility(View.GONE);
            }

            mSummaryRepeat.setText(repeatTypes[repeatType]);
        } else {
            mButtonDelete.setVisibility(View.GONE);
            ((BaseActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.edit_title_new));
        }

        // Both dates go through DateHelper with the same style argument used by every date label
        // in this class and with the current lunar flag.
        mTextDueDate.setText(DateHelper.getFormatedDate(
                getActivity(), dueDate, 2, lunarCalendar));
        mTextEndDate.setText(DateHelper.getFormatedDate(
                getActivity(), endDate, 2, lunarCalendar));

        // categoryItems[categoryIndex] needs categoryIndex inside the shortened list, which
        // findCategoryIndex keeps true by mapping a miss to 0.
        mSummaryCategory.setText(categoryItems[categoryIndex]);
        mSummaryRepeat.setText(repeatTypes[repeatType]);
        // When this changes the switch state it fires onIsEndDateSwitchClick, which shows or hides
        // the end-date row to match hasEndDate.
        mSwitchEndDate.setChecked(hasEndDate);

        // Draw the solar/lunar labels onto the switch track once the view is laid out
        mSwitchIsLunarCalendar.post(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the fragment has been detached, when getActivity()
                // would be null, so drawing is skipped then.
                if (isAdded() ) {
                    // Bitmaps decoded from resources are immutable; the mutable ARGB_8888 copy is
                    // what lets a Canvas draw on it.
                    Bitmap b = BitmapFactory.decodeResource(
                            getActivity().getResources(), R.drawable.tracker)
                            .copy(Bitmap.Config.ARGB_8888, true);

                    int w = b.getWidth();
                    int h = b.getHeight();
                    Canvas c = new Canvas(b);
                    Paint paint = new Paint();

                    // 14sp is converted to pixels for the current display, so the label size
                    // follows the user's font scale.
                    float textSize = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP, 14,
                            getResources().getDisplayMetrics());
                    paint.setTextSize(textSize);
                    paint.setColor(getResources().getColor(R.color.secondary_text));
                    paint.setAntiAlias(true);

                    // Both labels share a baseline at 70% of the height; with integer division a
                    // 160x40 track puts the solar label at x=20 and the lunar label at x=88, with
                    // the baseline at y=28.
                    c.drawText(getString(R.string.solar), w/8, h*7/10, paint);
                    c.drawText(getString(R.string.lunar), w*5/9, h*7/10, paint);
                    c.save();

                    mSwitchIsLunarCalendar.setTrackDrawable(
                            new BitmapDrawable(getResources(), b));
                }
            }
        });
    }

    @OnClick(R.id.item_due_date)
    void onDueDateClick() {
        // Gregorian dates use the platform DatePickerDialog; lunar dates use
        // LunarPickerDialogFragment, which returns a Calendar.
        if (!lunarCalendar) {
            Context context = getActivity();
            // On devices flagged by PackageHelper the picker is built with a Holo light dialog
            // theme instead of the activity's theme.
            if (PackageHelper.isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            }

            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // set() changes only the year, month and day, so the time of day in dueDate is
                    // kept.
                    dueDate.set(year, monthOfYear, dayOfMonth);
                    mTextDueDate.setText(DateHelper.getFormatedDate(
                            getActivity(), dueDate, 2, lunarCalendar));
                }
            }, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DATE));

            DatePicker datePicker = dialog.getDatePicker();
            // Calendar months are zero-based, so the picker is limited to the range from 1 January
            // of year 0 to 31 December 9999.
            Calendar calMin = Calendar.getInstance();
            Calendar calMax = Calendar.getInstance();
            calMin.set(0, 0, 1);
            calMax.set(9999, 11, 31);
            datePicker.setMinDate(calMin.getTime().getTime());
            datePicker.setMaxDate(calMax.getTime().getTime());
            dialog.show();
            // The stored due date is applied again after show(), once the limits are in place.
            dialog.updateDate(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH), dueDate.get(Calendar.DATE));
        } else {
            FragmentManager fm = getFragmentManager();
            LunarPickerDialogFragment calFrag = LunarPickerDialogFragment.newInstance(dueDate);
            calFrag.setOnConfirmClickListener(new LunarPickerDialogFragment.OnConfirmClickListener() {
                @Override
                public void onConfirmClick(Calendar calendar) {
                    // The confirmed Calendar is cloned so that dueDate is not shared with the
                    // picker's instance.
                    dueDate = (Calendar)calendar.clone();
                    mTextDueDate.setText(DateHelper.getFormatedDate(
                            getActivity(), dueDate, 2, lunarCalendar));
                }
            });
            calFrag.show(fm, "edit");
        }
    }

    @OnClick(R.id.item_category)
    void onCategoryClick() {
        // EditActivity is opened with request code 0; the chosen id comes back in onActivityResult
        // as ResultCategoryId.
        Intent i = new Intent(getActivity(), EditActivity.class);
        i.putExtra("EditPage", 1);
        i.putExtra("EditMode", 1);
        i.putExtra("CategoryId", categoryId);
        startActivityForResult(i, 0);
    }

    @OnClick(R.id.item_repeat)
    void onRepeatTypeClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.repeat_mode_select))
                .setSingleChoiceItems(repeatTypes,repeatType,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is the chosen row and indexes repeatTypes directly;
                                // choosing 0 brings back the end-date switch, and also the
                                // end-date row if hasEndDate is set.
                                repeatType = which;
                                mSummaryRepeat.setText(repeatTypes[which]);
                                if (which != 0) {
                                    mItemEndDateSwitch.setVisibility(View.GONE);
                                    mItemEndDate.setVisibility(View.GONE);
                                } else {
                                    mItemEndDateSwitch.setVisibility(View.VISIBLE);
                                    if (hasEndDate) {
                                        mItemEndDate.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @OnClick(R.id.item_top)
    void onIsOnTopClick() {
        // Toggling the switch also fires onIsOnTopSwitchClick, which stores the same value, so
        // both paths leave onTop equal to the switch state.
        mSwitchTop.setChecked(!mSwitchTop.isChecked());
        onTop = mSwitchTop.isChecked();
    }

    @OnCheckedChanged(R.id.switch_top)
    void onIsOnTopSwitchClick() {
        onTop = mSwitchTop.isChecked();
    }

    @OnClick(R.id.item_end_date_switch)
    void onIsEndDate() {
        // Toggling here fires onIsEndDateSwitchClick, which also updates the visibility of the
        // end-date row.
        mSwitchEndDate.setChecked(!mSwitchEndDate.isChecked());
        hasEndDate = mSwitchEndDate.isChecked();
    }

    @OnCheckedChanged(R.id.switch_end_date_switch)
    void onIsEndDateSwitchClick() {
        hasEndDate = mSwitchEndDate.isChecked();
        if (hasEndDate) {
            mItemEndDate.setVisibility(View.VISIBLE);
        } else {
            mItemEndDate.setVisibility(View.GONE);
        }
    }

    @OnCheckedChanged(R.id.switch_is_lunar_calendar)
    void onIsLunarCalendarSwitchClick() {
        // Only the display changes: the stored Calendars are reformatted with the new flag, and
        // later date clicks open the matching picker.
        lunarCalendar = mSwitchIsLunarCalendar.isChecked();
        mTextDueDate.setText(DateHelper.getFormatedDate(
                getActivity(), dueDate, 2, lunarCalendar));
        mTextEndDate.setText(DateHelper.getFormatedDate(
                getActivity(), endDate, 2, lunarCalendar));
    }

    @OnClick(R.id.item_end_date)
    void onEndDateClick() {
        // Unlike the due-date picker, this one sets no date limits.
        if (!lunarCalendar) {
            Context context = getActivity();
            if (PackageHelper.isBrokenSamsungDevice()) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            }

            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    endDate.set(year, monthOfYear, dayOfMonth);
                    mTextEndDate.setText(DateHelper.getFormatedDate(
                            getActivity(), endDate, 2, lunarCalendar));
                }
            }, endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DATE))
                    .show();
        } else {
            FragmentManager fm = getFragmentManager();
            LunarPickerDialogFragment calFrag = LunarPickerDialogFragment.newInstance(endDate);
            calFrag.setOnConfirmClickListener(new LunarPickerDialogFragment.OnConfirmClickListener() {
                @Override
                public void onConfirmClick(Calendar calendar) {
                    endDate = (Calendar)calendar.clone();
                    mTextEndDate.setText(DateHelper.getFormatedDate(
                            getActivity(), endDate, 2, lunarCalendar));
                }
            });
            calFrag.show(fm, "edit");
        }
    }

    @OnClick(R.id.button_save)
    void onSaveClick() {
        // An empty title blocks saving with a toast, and no field is changed.
        if (mTextTitle.getText().toString().length() <= 0) {
            Toast.makeText(getActivity(), getString(R.string.input_event_title), Toast.LENGTH_SHORT).show();
        } else {
            title = mTextTitle.getText().toString();
            Date ed = null;
            // An end date is passed only for a non-repeating event with the switch on; any repeat
            // type clears hasEndDate. For example, repeatType 2 with the switch on saves
            // hasEndDate=false and a null end date.
            if (repeatType == 0) {
                if (hasEndDate) ed = endDate.getTime();
            } else {
                hasEndDate = false;
            }

            // For new events eventId is 0 here.
            DateContentModel dcm = new DateContentModel(eventId, categoryId, hasEndDate, ed, lunarCalendar, onTop, repeatType, title, dueDate.getTime());

            // A failed save is reported and the screen stays open with the user's input.
            try {
                presenter.saveDateContent(dcm);
            } catch (SQLException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), R.string.saved_failed, Toast.LENGTH_SHORT).show();
                return;
            }

            // The saved model is converted to a card to schedule the alarm, and a second
            // conversion is returned to the caller under DateResult with result code 2.
            DateCardItem dci = presenter.dateContentToDateCard(dcm);

            AlarmReceiver.setAlarm(getActivity(), dci);

            Intent i = new Intent();
            i.putExtra("DateResult", presenter.dateContentToDateCard(dcm));
            getActivity().setResult(2, i);
            // The widget refresh and finish happen only after a successful save, since a failure
            // returns earlier.
            presenter.refreshWidgetById(eventId);
            getActivity().finish();
        }
    }

    @OnClick(R.id.button_delete)
    void onDeleteClick() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.confirm_delete))
                .setMessage(getString(R.string.confirm_delete))
                .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On a failed delete the toast is shown and the alarm, result and widget
                        // are left untouched.
                        try {
                            presenter.deleteDateContentById(eventId);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.delete_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The alarm is cancelled by id once the event is deleted.
                        AlarmReceiver.cancelAlarm(getActivity(), eventId);
                        // Result code 3 marks a deletion, set apart from 2 for a save.
                        getActivity().setResult(3);
                        presenter.refreshWidgetById(eventId);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps a category id to its position in categoryList by name. A lookup failure leaves result
     * at 0, and a name not in the list gives -1, which is also turned into 0, so the result is a
     * valid index whenever the list is non-empty.
     */
    private int findCategoryIndex(int categoryId) {
        int result = 0;
        try {
            result = categoryList.indexOf(presenter.getCategoryNameById(categoryId));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (result == -1) {
            result = 0;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; the id defaults to 0 when the extra is absent, and only
        // categoryId and the summary text are updated, not categoryIndex.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                categoryId = data.getIntExtra("ResultCategoryId", 0);
                String name = null;
                try {
                    name= presenter.getCategoryNameById(categoryId);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                mSummaryCategory.setText(name);
            }
        }
    }
}
