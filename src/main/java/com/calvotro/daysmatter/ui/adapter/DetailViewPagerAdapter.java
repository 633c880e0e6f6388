/*
 * Supplies one DetailFragment per DateCardItem to a ViewPager through a state-saving fragment
 * adapter. getItemPosition always answers POSITION_NONE, so each notifyDataSetChanged rebuilds
 * every page and a list swapped in through setDateCardList takes effect. currentFragment is simply
 * the last fragment getItem created, which may be a preloaded neighbour rather than the visible
 * page. getPositionById maps a card id to its page index.
 */
package com.calvotro.daysmatter.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.ui.fragment.DetailFragment;

import java.util.ArrayList;
import java.util.List;

public class DetailViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<DateCardItem> dateCardList;
    private List<Integer> ids;
    private Fragment currentFragment;
    public List<DateCardItem> getDateCardList() {
        return dateCardList;
    }

    public void setDateCardList(List<DateCardItem> mDateCardList) {
        this.dateCardList = mDateCardList;
    }

    public DetailViewPagerAdapter(FragmentManager fm,List<DateCardItem> mDateCardList) {
        super(fm);
        dateCardList=mDateCardList;
    }

    @Override
    public int getCount() {
        return dateCardList == null ? 0 : dateCardList.size();
    }

    @Override
    public Fragment getItem(int position) {
        DateCardItem dateCard=dateCardList.get(position);
        // The position is handed to the fragment along with the card.
        currentFragment=DetailFragment.newInstance(dateCard,position);
        return currentFragment;
    }

    @Override
    public int getItemPosition(Object object) {
        // Treating every page as changed forces recreation on each data refresh.
        return POSITION_NONE;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
    }

    public Fragment getCurrentFragment() {
        return this.currentFragment;
    }

    /**
     * Returns 0 when there are no cards and -1 when the id is absent.
     */
    public int getPositionById(int id){
        // The id list is rebuilt on each call; a null card list before any call gives 0, while an
        // empty list gives -1 from indexOf.
        if (dateCardList != null) {
            ids = new ArrayList<>();
            for (DateCardItem dateCard : dateCardList) {
                ids.add(dateCard.getId());
            }
        }
        return ids==null?0:ids.indexOf(id);
    }
}
