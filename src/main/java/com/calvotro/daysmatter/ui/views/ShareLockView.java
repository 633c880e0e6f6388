/*
 * Shows an animated prompt to share the app, or hides itself once the "PreferenceShared"
 * preference is true. initView reads that flag and always installs a freshly inflated layout as
 * the only child. Only in the unshared case is the stub inflated, with the images loaded from
 * assets and the animations started. The host is expected to call pauseAnim and resetAnim as it
 * leaves and returns, refreshState after a share may have happened, and clearAnim to stop
 * everything and drop the images.
 */
package com.calvotro.daysmatter.ui.views;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.utils.ShareHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShareLockView extends LinearLayout
{
    private ImageView backgroundLight;
    private ImageView background;
    private ImageView star1;
    private ImageView star2;
    private ImageView star3;
    RotateAnimation rotateAnimation;
    ScaleAnimation star1Animation, star2Animation, star3Animation;
    /**
     * Set from the preference by initView; while it is true, pauseAnim and resetAnim do nothing.
     */
    Boolean isShared;
    View contentView;

    public ShareLockView(Context context)
    {
        super(context);
        initView();
    }

    public ShareLockView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    public ShareLockView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView()
    {
        isShared = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("PreferenceShared", false);

        // Inflated with no parent and then added as this layout's only child below.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.preference_button_text, null);
        // When already shared, the view is hidden and the stub is never inflated, so the image and
        // animation fields stay null.
        if (isShared)
            this.setVisibility(GONE);
        else
            setUnSharedView(contentView);

        // Clears the previous content so that calling initView again from refreshState replaces it
        // instead of adding a second copy.
        removeAllViews();
        addView(contentView);
    }

    private void setUnSharedView(View mainView)
    {
        // Every initView call inflates a new layout, so a new, not yet inflated stub is found each
        // time.
        ViewStub stub = (ViewStub) mainView.findViewById(R.id.viewstub_before);
        View view = stub.inflate();
        Button button = (Button) view.findViewById(R.id.button_text_preference_widget);
        backgroundLight = (ImageView) view.findViewById(R.id.background_light);
        background = (ImageView) view.findViewById(R.id.background);
        star1 = (ImageView) view.findViewById(R.id.star1);
        star2 = (ImageView) view.findViewById(R.id.star2);
        star3 = (ImageView) view.findViewById(R.id.star3);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage("assets://bg_share_lock.png", background);
        imageLoader.displayImage("assets://bg_light_share_lock.png", backgroundLight);

        // The light turns a full circle around its own centre every 10 seconds, forever, at a
        // constant speed.
        rotateAnimation =
                new RotateAnimation(0, 360,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(10000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        backgroundLight.setAnimation(rotateAnimation);
        rotateAnimation.start();

        // With infinite repeats in REVERSE mode, each star grows and shrinks in a loop. Different
        // end scales (1.0, 0.8 and 0.9), durations (600, 600 and 800 ms) and start offsets (0, 200
        // and 300 ms) keep the three stars out of step.
        star1Animation =
                new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        star1Animation.setDuration(600);
        star1Animation.setRepeatCount(Animation.INFINITE);
        star1Animation.setRepeatMode(Animation.REVERSE);
        star1Animation.setInterpolator(new AccelerateInterpolator());
        star1.setAnimation(star1Animation);
        star1Animation.start();

        star2Animation =
                new ScaleAnimation(0.1f, 0.8f, 0.1f, 0.8f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        star2Animation.setDuration(600);
        star2Animation.setStartOffset(200);
        star2Animation.setRepeatCount(Animation.INFINITE);
        star2Animation.setRepeatMode(Animation.REVERSE);
        star2Animation.setInterpolator(new AccelerateInterpolator());
        star2.setAnimation(star2Animation);
        star2Animation.start();

        star3Animation =
                new ScaleAnimation(0.1f, 0.9f, 0.1f, 0.9f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        star3Animation.setDuration(800);
        star3Animation.setStartOffset(300);
        star3Animation.setRepeatCount(Animation.INFINITE);
        star3Animation.setRepeatMode(Animation.REVERSE);
        star3Animation.setInterpolator(new AccelerateInterpolator());
        star3.setAnimation(star3Animation);
        star3Animation.start();

        button.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The share action starts before the optional listener is told.
                ShareHelper.shareApp(getContext());
                if (shareClickListener != null)
                    shareClickListener.onShareClicked();
            }
        });
    }

    /**
     * Acts only on a change from unshared to shared; running initView again then hides the view.
     */
    public void refreshState()
    {
        if(!isShared)
        {
            boolean shared = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("PreferenceShared", false);
            if(shared)
            {
                initView();
                isShared = true;
            }
        }
    }

    /**
     * The null checks are needed because the animations exist only after setUnSharedView has run.
     */
    public void pauseAnim()
    {
        if(!isShared)
        {
            if (star1Animation != null)
                star1Animation.cancel();
            if (star2Animation != null)
                star2Animation.cancel();
            if (star3Animation != null)
                star3Animation.cancel();
            if (rotateAnimation != null)
                rotateAnimation.cancel();
        }
    }

    /**
     * start() restarts each animation from its beginning, not from where pauseAnim stopped it.
     */
    public void resetAnim()
    {
        if(!isShared)
        {
            if (star1Animation != null)
                star1Animation.start();
            if (star2Animation != null)
                star2Animation.start();
            if (star3Animation != null)
                star3Animation.start();
            if (rotateAnimation != null)
                rotateAnimation.start();
        }
    }

    /**
     * Runs whatever the share state is: removes the content, cancels all animations and clears
     * both image views so their bitmaps can be released.
     */
    public void clearAnim()
    {
        removeAllViews();
        if (star1Animation != null)
            star1Animation.cancel();
        if (star2Animation != null)
            star2Animation.cancel();
        if (star3Animation != null)
            star3Animation.cancel();
        if (rotateAnimation != null)
            rotateAnimation.cancel();
        if (background != null)
        {
            background.setImageBitmap(null);
            background = null;
        }
        if (backgroundLight != null)
        {
            backgroundLight.setImageBitmap(null);
            backgroundLight = null;
        }
    }

    /**
     * May be null, in which case a click only starts the share.
     */
    private OnShareClicked shareClickListener;

    public void setOnShareClickListener(OnShareClicked listener)
    {
        shareClickListener = listener;
    }

    public interface OnShareClicked
    {
        void onShareClicked();
    }

}
