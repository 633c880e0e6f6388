/*
 * Shows the category list in one of two modes, set by the "EditMode" argument. Mode 0 edits the
 * categories; mode 1 picks one, where a tap records its id as the activity result and finishes the
 * activity. A footer Add button appends a new category with a default name. When the fragment is
 * destroyed, blank names are filled in and the whole list is saved through the presenter, so edits
 * persist only at that point.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.CategoryItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.BaseActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.adapter.CategoryListAdapter;

import java.util.List;

public class CategoryFragment extends BaseFragment {

    @InjectView(R.id.dynamiclistview)
    ListView mDynamicListView;

    CategoryListAdapter adapter;

    LinearLayout buttonContainer;
    Button addButton;

    /**
     * editMode is 0 (edit) or 1 (pick); selectedId is the chosen category id that the adapter
     * marks.
     */
    private int editMode;
    private int selectedId;

    private DatePresenter presenter;

    /**
     * Static, so once the title string is resolved it is shared by every instance for the life of
     * the process.
     */
    private static String defaultTitle;
    private List<CategoryItem> categoryItems;

    public int getmEditMode() {
        return editMode;
    }

    public void setmEditMode(int mEditMode) {
        this.editMode = mEditMode;
    }

    /**
     * Passing the values as arguments lets them come back when the system re-creates the fragment.
     */
    public static CategoryFragment newInstance(int editMode, int selectedId) {
        CategoryFragment fragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("EditMode", editMode);
        args.putInt("SelectedId", selectedId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, both values stay 0, so the fragment opens in edit mode with selected
        // id 0.
        if (getArguments() != null) {
            editMode = getArguments().getInt("EditMode");
            selectedId = getArguments().getInt("SelectedId");
        }

        presenter = new DatePresenter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, container, false);
        ButterKnife.inject(this, rootView);

        setupView(inflater, container, rootView);

        return rootView;
    }

    private void setupView(LayoutInflater inflater, ViewGroup container, View rootView) {

        // 0: edit categories, 1: pick a category and return it
        switch (editMode) {
            case 0:
                ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.edit_category));

                break;
            case 1:
                ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.select_category));
                mDynamicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes the adapter's data list, and that row's id becomes
                        // the selection.
                        selectedId = adapter.getmCategoryData().get(position).getId();
                        adapter.setmSelectedId(selectedId);
                        adapter.notifyDataSetChanged();
                        // The result is set before finish so the calling activity receives it.
                        returnResult();

                        getActivity().finish();
                    }
                });

                break;
            default:
                break;
        }

        buttonContainer = (LinearLayout) inflater.inflate(R.layout.include_button_add_category, null);

        addButton = (Button) buttonContainer.findViewById(R.id.button_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In pick mode, Add first has the activity switch to a new edit-mode fragment that
                // keeps the same selected id. The item below is still added to this fragment's
                // list.
                if (editMode == 1)
                    ((EditActivity)getActivity()).setCategoryFragment(CategoryFragment.newInstance(0, selectedId));

                if (defaultTitle == null)
                    defaultTitle = getString(R.string.new_cate);

                // New entry with id -1, the default title, the new-category drawer icon and 0.
                // categoryItems was loaded in setupView before any click could reach this code.
                categoryItems.add(new CategoryItem(-1, defaultTitle, R.mipmap.ic_drawer_new, 0));
                adapter.setmCategoryData(categoryItems);
                adapter.notifyDataSetChanged();
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        mDynamicListView.addFooterView(buttonContainer);

        categoryItems = presenter.getCheckableCategoryItems();
        adapter = new CategoryListAdapter(getActivity(), editMode, selectedId, categoryItems);
        mDynamicListView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is null if the view was never created, and then nothing is saved.
        if (adapter != null) {
            List<CategoryItem> data = adapter.getmCategoryData();
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    // Null or empty names take defaultTitle before saving, the new-category name
                    // when Add has not set it.
                    if (data.get(i).getName() == null || data.get(i).getName().length() == 0) {
                        if (defaultTitle == null)
                            defaultTitle = getString(R.string.new_cate);
                        data.get(i).setName(defaultTitle);
                    }
                }
                presenter.saveCategorys(data);
            }
        }
    }

    /**
     * Sends back the adapter's selected id under "ResultCategoryId". Nothing is set when the
     * fragment is detached and has no activity.
     */
    private void returnResult() {

        Intent resultIntent = new Intent();
        resultIntent.putExtra("ResultCategoryId", adapter.getmSelectedId());
        if (isAdded() && getActivity() != null)
            getActivity().setResult(Activity.RESULT_OK, resultIntent);
    }

    @Override
    public void onBackPressed() {
        // Back press sets the result in both modes, with whatever id the adapter holds at that
        // point.
        returnResult();
    }
}
