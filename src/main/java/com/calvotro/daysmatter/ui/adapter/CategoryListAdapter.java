/*
 * Backs a category list that either edits categories (rename and delete) or picks one with a radio
 * button, depending on the mode passed to the constructor. The constructor asks DatePresenter
 * whether the requested selected id still exists and falls back to id 2 if it does not. getView
 * reuses rows through CategoryItemViewHolder and then shows or hides controls per mode. In edit
 * mode, typed names are written straight into the CategoryItem objects of the shared list by
 * editor, key and focus listeners, so a caller reads edited names back through getmCategoryData.
 * Deletion goes through the presenter, which first moves any dated contents of that category to
 * category 2.
 */
package com.calvotro.daysmatter.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.CategoryItem;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;

import java.sql.SQLException;
import java.util.List;

public class CategoryListAdapter extends BaseAdapter {
    public int getmSelectedId() {
        return mSelectedId;
    }

    public void setmSelectedId(int mSelectedId) {
        this.mSelectedId = mSelectedId;
    }

    public List<CategoryItem> getmCategoryData() {
        return mCategoryData;
    }

    public void setmCategoryData(List<CategoryItem> mCategoryData) {
        this.mCategoryData = mCategoryData;
    }

    /**
     * The caller's list itself: getView writes edited names into its items, and delete handlers
     * remove entries from it directly.
     */
    private List<CategoryItem> mCategoryData;
    private Context mContext;
    private LayoutInflater mInflater;
    private int mEditMode;
    // 0 = Edit mode
    // 1 = Select mode
    private boolean mIsConfirm;
    /**
     * Compared with CategoryItem.getId in select mode to decide which radio button is checked.
     */
    private int mSelectedId;
    private DatePresenter mPresenter;

    /**
     * If isCategoryExist throws SQLException, the flag keeps its initial true, so the given
     * selectedId is kept unchanged.
     */
    public CategoryListAdapter(Context context, int editMode, int selectedId, List<CategoryItem> data) {
        mContext = context;
        mEditMode = editMode;
        mCategoryData = data;
        mPresenter = new DatePresenter(context);
        mInflater = LayoutInflater.from(context);
        boolean isCategoryExist = true;
        try {
            isCategoryExist = mPresenter.isCategoryExist(selectedId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (!isCategoryExist) {
            // Id 2 is also the category that contents of a deleted category are reassigned to, so
            // it serves as the fallback selection.
            mSelectedId = 2;
        } else {
            mSelectedId = selectedId;
        }
    }

    @Override
    public int getCount() {
        return mCategoryData.size();
    }

    @Override
    public Object getItem(int position) {
        return mCategoryData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so list item ids do not tell rows apart; handlers work by
        // position instead.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        CategoryItemViewHolder viewHolder;
        final CategoryItem data = mCategoryData.get(position);
        // A null entry yields a null view rather than a row.
        if (data == null) {
            return view;
        }
        if (convertView == null) {
            viewHolder = new CategoryItemViewHolder();
            convertView = mInflater.inflate(R.layout.category_list_item, null);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.list_item_icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.list_item_title);
            viewHolder.checkBox = (RadioButton) convertView.findViewById(R.id.radio_check);
            viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.icon_delete);
            viewHolder.titleEdit = (EditText) convertView.findViewById(R.id.list_item_title_edit);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CategoryItemViewHolder) convertView.getTag();
        }
        // Any mode other than 0 or 1 skips both branches, leaving visibility as inflated and
        // setting only the icon.
        switch (mEditMode) {
            case 0:
                // Edit mode
                viewHolder.checkBox.setVisibility(View.GONE);
                viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                viewHolder.title.setVisibility(View.GONE);
                viewHolder.titleEdit.setVisibility(View.VISIBLE);
                // Only ids above 4, or -1, can be renamed or deleted; for example id 3 hides the
                // delete icon and disables the field, while id 7 shows and enables both.
                if (data.getId() > 4 || data.getId() == -1) {
                    viewHolder.deleteIcon.setVisibility(View.VISIBLE);
                    viewHolder.titleEdit.setEnabled(true);
                } else {
                    viewHolder.deleteIcon.setVisibility(View.GONE);
                    viewHolder.titleEdit.setEnabled(false);
                }
                viewHolder.titleEdit.setText(data.getName());
                // Listeners are replaced on every bind because rows are recycled; each one
                // captures the position of the current bind.
                viewHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Guards against a stale position after earlier removals have shortened
                        // the list.
                        if (mCategoryData.size() > position) {
                            final int idDelete = mCategoryData.get(position).getId();
                            try {
                                List<DateContentModel> models = mPresenter.getDateContentsByCategory(idDelete);
                                // A null result deletes at once; any non-null list, even an empty
                                // one, asks for confirmation first.
                                if (models != null) {
                                    new AlertDialog.Builder(mContext).setTitle(mContext.getString(R.string.confirm_delete))
                                            .setMessage(
                                                    mContext.getString(R.string.confirm_category_delete))
                                            .setPositiveButton(mContext.getString(R.string.delete),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Each content is moved to category 2 and saved
                                                            // before the category is deleted; a failed save is
                                                            // logged and the loop continues with the next item.
                                                            for (int i = 0; i < models.size(); i++) {
                                                                models.get(i).setCategoryId(2);
                                                                try {
                                                                    mPresenter.saveDateContent(models.get(i));
                                                                } catch (SQLException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            try {
                                                                mPresenter.deleteCategoryById(idDelete);
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // The row is removed from the list even if
                                                            // deleteCategoryById threw.
                                                            mCategoryData.remove(position);
                                                            notifyDataSetChanged();
                                                        }
                                                    })
                                            .setNegativeButton(mContext.getString(R.string.cancel), null)
                                            .show();
                                } else {
                                    mPresenter.deleteCategoryById(idDelete);
                                    mCategoryData.remove(position);
                                    notifyDataSetChanged();
                                }
                            } catch (SQLException e) {
                                // If the lookup or the direct delete throws, the row still leaves
                                // the list, though the stored category may remain.
                                e.printStackTrace();
                                mCategoryData.remove(position);
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
                // Final copy so the anonymous listeners below can read the field's current text.
                final EditText editText = viewHolder.titleEdit;
                viewHolder.titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the IME Done action is handled: it drops focus, hides the keyboard
                        // and stores the name; returning false keeps the default editor handling.
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_DONE:
                                v.clearFocus();
                                InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                }
                                mCategoryData.get(position).setName(editText.getText().toString());
                                break;
                        }
                        return false;
                    }
                });
                viewHolder.titleEdit.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Every key event copies the current text into the item; returning false
                        // lets the EditText still process the key.
                        if (mCategoryData.size() > position)
                            mCategoryData.get(position).setName(editText.getText().toString());
                        return false;
                    }
                });
                viewHolder.titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Copies the text on gaining or losing focus, catching edits finished by
                        // moving to another row.
                        if (mCategoryData.size() > position)
                            mCategoryData.get(position).setName(editText.getText().toString());
                    }
                });
                ((Activity) mContext).getWindow().setSoftInputMode(244);
                break;
            case 1:
                // Select mode
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.deleteIcon.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.titleEdit.setVisibility(View.GONE);
                // The radio button is not clickable, so it only mirrors mSelectedId; changing the
                // selection means calling setmSelectedId and redrawing.
                viewHolder.checkBox.setClickable(false);
                viewHolder.title.setText(data.getName());
                viewHolder.checkBox.setChecked(data.getId() == mSelectedId);
                break;
            default:
                break;
        }
        // The icon is set in every mode, including unknown ones.
        viewHolder.icon.setBackgroundResource(data.getIconId());
        return convertView;
    }

    /**
     * The argument is used as a list index, and no redraw is triggered here.
     */
    public void remove(int id) {
        mCategoryData.remove(id);
    }

    public static class CategoryItemViewHolder {
        public ImageView icon;
        public TextView title;
        public EditText titleEdit;
        public RadioButton checkBox;
        public ImageView deleteIcon;
    }
}
