/*
 * Runs a two-page welcome ViewPager with a circle indicator. A page transformer shifts up to five
 * slide views per page by increasing amounts to give a parallax effect while swiping. The pager's
 * internal scroller is swapped for a FixedSpeedScroller through reflection, which sets the paging
 * animation speed. getViewPager exposes the pager so other code can drive page changes.
 */
package com.calvotro.daysmatter.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.adapter.MainViewPagerAdapter;
import com.calvotro.daysmatter.ui.fragment.Welcome1Fragment;
import com.calvotro.daysmatter.ui.fragment.Welcome2Fragment;
import com.calvotro.daysmatter.ui.views.FixedSpeedScroller;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends BaseActivity {

    @InjectView(R.id.view_pager)
    ViewPager mViewPager;
    @InjectView(R.id.indicator)
    CirclePageIndicator indicator;
    public ViewPager getViewPager(){
        return mViewPager;
    }

    List<Fragment> fragments;
    /**
     * Maps a page index to the ids of the views to shift, from slowest to fastest. Both pages use
     * the same five ids.
     */
    SparseArray<int[]> pageLayers = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        ButterKnife.inject(this);

        initViews();
    }
    private void initViews(){

        pageLayers.put(0,new int[]{R.id.slide1,R.id.slide2,R.id.slide3,R.id.slide4,R.id.slide5});
        pageLayers.put(1,new int[]{R.id.slide1,R.id.slide2,R.id.slide3,R.id.slide4,R.id.slide5});

        fragments = new ArrayList<>();
        fragments.add(new Welcome1Fragment());
        fragments.add(new Welcome2Fragment());

        mViewPager.setAdapter(new MainViewPagerAdapter(getFragmentManager(),fragments));
        indicator.setViewPager(mViewPager);
        mViewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float v) {
                // Each later layer moves 1.6 times farther. For a page 1000 px wide, the offsets
                // are 300, 480, 768, 1228.8 and 1966.08, each multiplied by the page position v.
                float offset = view.getWidth() * 0.3F;
                // The layer list comes from the current item, not from the page being transformed,
                // so both pages must share the same id set. A current item without an entry would
                // return null here.
                int[] layer = pageLayers.get(mViewPager.getCurrentItem());

                for (int i:layer){
                    View slide = view.findViewById(i);
                    // Views whose id does not appear on a page are skipped, but the offset still
                    // grows for the next layer.
                    if (slide!=null) slide.setTranslationX(v * offset);
                    offset *=1.6;
                }
            }
        });
        setupScroller();
    }

    // Replaces the ViewPager's private scroller field via reflection
    private void setupScroller()
    {
        try
        {
            // Accesses the ViewPager's private scroller field by name, so this relies on that
            // field existing in the support library in use.
            final Field mScroller = ViewPager.class.getDeclaredField("mScroller");

            mScroller.setAccessible(true);

            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext());
            mScroller.set(mViewPager, scroller);
        }
        catch (NoSuchFieldException e) { } catch (IllegalArgumentException e) { } catch (IllegalAccessException e) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
