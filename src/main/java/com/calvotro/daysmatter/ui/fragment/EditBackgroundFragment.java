/*
 * Lets the user frame and optionally blur a picture as the background of one stored date card,
 * then saves the visible crop and a style record for that card. onCreate reads the image path and
 * event id and loads the card; onCreateView injects views and runs initViews, which loads the
 * image into a zoomable view and wires the blur seek bar. The scale limits, the full-size bitmap,
 * the blurred flag and the two display matrices are shared between the load callback, the matrix
 * listener and applyBlur. Confirm saves the visible rectangle on a worker thread, stores the
 * background model and finishes the activity with result 4.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.EventStyleSheetModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.utils.FastBlur;
import com.calvotro.daysmatter.utils.IOHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.sql.SQLException;

import uk.co.senab.photoview.PhotoViewAttacher;

public class EditBackgroundFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_IMAGE_PATH = "param1";

    private static final String ARG_EVENT_ID = "param2";

    private String imagePath;

    @InjectView(R.id.background_image)
    ImageView mBackgroundImage;

    @InjectView(R.id.date_card_detail)
    CardView mCardView;

    @InjectView(R.id.title)
    TextView mTitleTextView;

    @InjectView(R.id.date)
    TextView mDateTextView;

    @InjectView(R.id.due_date)
    TextView mDueDateTextView;

    @InjectView(R.id.button_black)
    TextView mBlackButton;

    @InjectView(R.id.button_white)
    TextView mWhiteButton;

    @InjectView(R.id.seekBar)
    SeekBar mSeekBar;

    private int eventId;

    /**
     * The three scale limits stay zero until onLoadingComplete computes them from the view and
     * bitmap sizes.
     */
    private float minScale;

    private float mediumScale;

    private float maxScale;

    private String backgroundPath;

    private DatePresenter datePresenter;

    private DateCardItem dateCard;

    PhotoViewAttacher photoViewAttacher;

    private OnImageSavedListener imageSavedListener;

    /**
     * The full-size loaded image; every blur starts from this, never from the blurred copy on
     * screen.
     */
    Bitmap backgroundBitmap;

    /**
     * Display matrix recorded while unblurred; starts as identity so applyBlur has one even if the
     * image was never moved.
     */
    Matrix normalMatrix;

    /**
     * Display matrix of the blurred copy pre-scaled by 0.1, so it maps full-size bitmap
     * coordinates to the screen; null while unblurred.
     */
    Matrix blurMatrix;

    /**
     * 0 means white text with shadow, 1 black text; saved as the style sheet's text color.
     */
    private int textStyle = 0;

    private boolean blurred = false;

    /**
     * Last radius applied; starting at 0 means the first nonzero radius triggers a blur.
     */
    int blurRadius;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        datePresenter = new DatePresenter(getActivity());
        if (getArguments() != null) {
            imagePath = getArguments().getString(ARG_IMAGE_PATH);
            eventId = getArguments().getInt(ARG_EVENT_ID);
            try {
                // On SQLException only the stack trace is printed and dateCard keeps its previous
                // value.
                dateCard = datePresenter.getDateCardById(eventId);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_background, container, false);
        ButterKnife.inject(this, rootView);
        initViews();
        return rootView;
    }

    private void initViews() {
        ImageLoader imageLoader = ImageLoader.getInstance();
        // Posting waits for layout so the card's measured height is known; the image is then given
        // that height. The null check covers views reset by onDestroyView before the post runs.
        mCardView.post(new Runnable() {
            @Override
            public void run() {
                if (mBackgroundImage != null) {
                    FrameLayout.LayoutParams laParams = (FrameLayout.LayoutParams) mBackgroundImage.getLayoutParams();
                    laParams.height = mCardView.getHeight();
                    mBackgroundImage.setLayoutParams(laParams);
                }
            }
        });
        // Made before the load: a cached image completes inside displayImage.
        photoViewAttacher = new PhotoViewAttacher(mBackgroundImage);
        photoViewAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageLoader.displayImage(imagePath, mBackgroundImage, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                backgroundBitmap = loadedImage;
                // The larger of the two ratios makes the image cover the view in both dimensions.
                // Example: view 1080x600, image 2160x1600 gives 0.5 and 0.375, so minScale 0.5,
                // mediumScale 2 + 2.5 = 4.5, maxScale max(5, 10) = 10.
                float widthMinScale = (float) view.getWidth() / loadedImage.getWidth();
                float heightMinScale = (float) view.getHeight() / loadedImage.getHeight();
                minScale = widthMinScale > heightMinScale ? widthMinScale : heightMinScale;
                mediumScale = 2 + minScale * 5;
                maxScale = minScale * 10 > 10 ? minScale * 10 : 10;
                photoViewAttacher.setMaximumScale(maxScale);
                photoViewAttacher.setMediumScale(mediumScale);
                photoViewAttacher.setMinimumScale(minScale);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
        photoViewAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {

            @Override
            public void onMatrixChanged(RectF rectF) {
                // Runs on every pan or zoom. Unblurred, it records the matrix, drops blurMatrix
                // and restores the base limits.
                if (!blurred) {
                    normalMatrix = photoViewAttacher.getDisplayMatrix();
                    blurMatrix = null;
                    photoViewAttacher.setMinimumScale(minScale);
                    photoViewAttacher.setMediumScale(mediumScale);
                    photoViewAttacher.setMaximumScale(maxScale);
                }
                else {
                    // The blurred bitmap is 10x smaller, so scales are multiplied by 10
                    blurMatrix = photoViewAttacher.getDisplayMatrix();
                    blurMatrix.preScale(0.1f, 0.1f);
                    // The blurred bitmap is a tenth of the size, so the same on-screen bounds need
                    // limits ten times larger.
                    photoViewAttacher.setMaximumScale(maxScale * 10);
                    photoViewAttacher.setMediumScale(mediumScale * 10);
                    photoViewAttacher.setMinimumScale(minScale * 10);
                }
            }
        });
        normalMatrix = new Matrix();
        mTitleTextView.setText(dateCard.getTitle());
        mTitleTextView.setShadowLayer(12, 4, 4, Color.GRAY);
        mDateTextView.setText(String.valueOf(dateCard.getDays()));
        mDateTextView.setShadowLayer(12, 4, 4, Color.GRAY);
        mDueDateTextView.setText(datePresenter.getDueDateStringByCard(dateCard));
        mDueDateTextView.setShadowLayer(12, 4, 4, Color.GRAY);
        mWhiteButton.setSelected(true);
        mSeekBar.setMax(100);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // blurred is set before the bitmap check, so moving the bar before loading still
                // flips the matrix listener's branch.
                blurred = progress != 0;
                if (backgroundBitmap != null) {
                    // Maps progress to radius: 0 gives 0, 1 to 19 give 4, 37 gives 6, 100 gives
                    // 13. So radius is 0 or 4 to 13, and the bar's 101 positions cause at most 11
                    // distinct blur passes.
                    int radius = progress / 10;
                    radius = (radius == 0 && progress != 0) ? 1 : radius;
                    radius = radius == 0 ? radius : radius + 3;
                    // Reblurs only when the radius bucket changes, since each pass rescales and
                    // blurs the whole bitmap.
                    if (blurRadius != radius) {
                        applyBlur(backgroundBitmap, mBackgroundImage, radius);
                        blurRadius = radius;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Radius 0 restores the full bitmap; otherwise it shows a downscaled, blurred copy positioned
     * to match the current framing.
     */
    private void applyBlur(Bitmap bkg, ImageView view, int radius) {
        if (radius == 0) {
            view.setImageBitmap(bkg);
            Matrix m = photoViewAttacher.getDisplayMatrix();
            m.postConcat(blurMatrix);
            m.postScale(0.1f, 0.1f);
            // blurMatrix already maps full-size coordinates to the screen, so the restored bitmap
            // keeps the framing last used while blurred.
            photoViewAttacher.setDisplayMatrix(blurMatrix);
        }
        else {
            Matrix matrix = new Matrix();
            matrix.postScale(0.1f, 0.1f);
            // Scaling by 0.1 with filtering shrinks a 2000-pixel-wide image to 200 pixels, making
            // the blur much cheaper.
            Bitmap overlay = Bitmap.createBitmap(bkg, 0, 0, bkg.getWidth(), bkg.getHeight(), matrix, true);
            overlay = FastBlur.doBlur(overlay, radius, true);
            view.setImageBitmap(overlay);
            // Only on the first blur after an unblurred move: scaling by 10 maps the small copy
            // back to full-size coordinates, then normalMatrix places it where the full image was.
            if (blurMatrix == null) {
                Matrix m = new Matrix();
                m.postScale(10, 10);
                m.postConcat(normalMatrix);
                photoViewAttacher.setDisplayMatrix(m);
            }
        }
    }

    @OnClick(R.id.button_white)
    void onTextWhiteClick() {
        mWhiteButton.setSelected(true);
        mBlackButton.setSelected(false);
        mTitleTextView.setTextColor(Color.WHITE);
        // White text gets a gray shadow for contrast; the black style below uses a zero-radius
        // shadow, which removes it.
        mTitleTextView.setShadowLayer(12, 4, 4, Color.GRAY);
        mDateTextView.setTextColor(Color.WHITE);
        mDateTextView.setShadowLayer(12, 4, 4, Color.GRAY);
        textStyle = 0;
    }

    @OnClick(R.id.button_black)
    void onTextBlackClick() {
        mWhiteButton.setSelected(false);
        mBlackButton.setSelected(true);
        mTitleTextView.setTextColor(Color.BLACK);
        mTitleTextView.setShadowLayer(0, 0, 0, 0);
        mDateTextView.setTextColor(Color.BLACK);
        mDateTextView.setShadowLayer(0, 0, 0, 0);
        textStyle = 1;
    }

    @OnClick(R.id.button_confirm)
    void onButtonConfirmClick() {
        // getVisibleRectangleBitmap captures what is currently on screen, and the widget refresh
        // runs only after the save on that same thread.
        new Thread (new Runnable() {
            @Override
            public void run() {
                IOHelper.saveBackGround(photoViewAttacher.getVisibleRectangleBitmap(), String.valueOf(eventId), getActivity());
                datePresenter.refreshWidgetById(eventId);
            }
        }).start();
        // The path comes from getBackGroundFile with the same event id key, so the model is stored
        // without waiting for the worker thread to finish writing.
        backgroundPath = IOHelper.getBackGroundFile(String.valueOf(eventId), getActivity()).getPath();
        EventStyleSheetModel styleSheetModel = new EventStyleSheetModel();
        styleSheetModel.setTextColor(textStyle);
        BackgroundImageModel backgroundImageModel = new BackgroundImageModel(backgroundPath, eventId, styleSheetModel);
        datePresenter.saveBackGroundImage(backgroundImageModel);
        // Result code 4 with an empty intent is what the calling activity receives on confirm.
        getActivity().setResult(4, new Intent());
        getActivity().finish();
    }

    @OnClick(R.id.button_cancel)
    void onButtonCancelClick() {
        getActivity().finish();
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing unless a listener has been set; onDetach sets it to null.
        if (imageSavedListener != null) {
            imageSavedListener.onImageSaved(uri);
        }
    }

    /**
     * The image path and the event id are read back in onCreate.
     */
    public static EditBackgroundFragment newInstance(String imgPath, int eventID) {
        EditBackgroundFragment fragment = new EditBackgroundFragment();
        Bundle args = new Bundle();
        // Arguments survive fragment recreation, unlike constructor parameters.
        args.putString(ARG_IMAGE_PATH, imgPath);
        args.putInt(ARG_EVENT_ID, eventID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so data goes
     * through newInstance arguments instead.
     */
    public EditBackgroundFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        imageSavedListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the injected view fields back to null once the view hierarchy is gone.
        ButterKnife.reset(this);
    }

    /**
     * Callback for a host that wants the saved image's Uri.
     */
    public interface OnImageSavedListener {
        public void onImageSaved(Uri uri);
    }

}
