/*
 * Checks event background pictures with native graphics on a 360x640 dp xhdpi screen. The first
 * test picks a generated picture from the detail page, then zooms, blurs and darkens it in the
 * editor and confirms. It then checks the saved record, the JPEG written on another thread, and
 * how the detail page shows the picture. The other two tests store a background record directly,
 * with or without its file. They check that deleting the event removes the file, and that a
 * missing file makes the detail page drop the record and show the plain card.
 */
package com.calvotro.daysmatter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.EventStyleSheetModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.utils.IOHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BackgroundTest extends AppTestBase {
    Context app = RuntimeEnvironment.getApplication();

    @Test
    public void chosenPictureBlurredAndDarkTextIsSavedAndShownOnDetail() throws Exception {
        DatePresenter presenter = new DatePresenter(app);
        ArrayList<DateCardItem> cards = new ArrayList<>(presenter.getNormalDateCards());
        DateCardItem card = cards.get(0);
        // IntentFrom 0 opens the page from the card list with a position; fromWidget instead uses
        // IntentFrom 1 with an event id.
        Intent open = new Intent(app, DetailActivity.class).putExtra("IntentFrom", 0)
                .putExtra("EventPosition", 0).putParcelableArrayListExtra("DateCardList", cards);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();

        ShadowActivity shadow = shadowOf(detail);
        shadow.clickMenuItem(R.id.action_background);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returning the picked file's URI makes the detail page start the editor, whose intent is
        // read next.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));

        Intent edit = shadow.getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        ImageView image = (ImageView) editor.findViewById(R.id.background_image);
        // The picture loads asynchronously, so the test waits for a drawable before measuring its
        // scale.
        waitFor(() -> image.getDrawable() != null);
        float loaded = scale(image);
        doubleTap(image);
        // Both the looper clock and real time must move on: 20 rounds of 20 ms cover the 200 ms.
        for (int i = 0; i < 20; i++) { // the zoom animates for 200 ms of wall time
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        float zoom = scale(image);
        // A double tap must zoom in to more than one and a half times the loaded scale.
        assertTrue(zoom > loaded * 1.5f);
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(50);
        // the blurred copy is a tenth of the size and stays zoomed in at least as far
        assertTrue(scale(image) >= zoom * 10 - 0.01f);
        // A tenth of the 400 px source width gives 40 px, which matches the factor of ten in the
        // scale check above.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The black button sets dark text, which is saved as text color 1 and shown in black on
        // the detail title.
        editor.findViewById(R.id.button_black).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.button_confirm).performClick();
        assertTrue(editor.isFinishing());
        // Result code 4 is the same value that is later handed back to the detail page.
        assertEquals(4, shadowOf(editor).getResultCode());

        BackgroundImageModel saved = presenter.getBackGroundImage(card.getId());
        assertEquals(1, saved.getStyleSheet().getTextColor());
        waitFor(() -> { // the picture is written on a thread: wait for the JPEG's end marker
            // A file that does not exist yet reads as empty; the file counts as complete only once
            // its last two bytes are the JPEG end marker FF D9.
            File f = new File(saved.getPath());
            byte[] b = f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
            return b.length > 2 && b[b.length - 2] == (byte) 0xFF && b[b.length - 1] == (byte) 0xD9;
        });
        Bitmap written = BitmapFactory.decodeStream(new FileInputStream(saved.getPath()));
        // The written picture has the editor view's pixel size, not the 400x300 size of the
        // source.
        assertEquals(image.getWidth(), written.getWidth());
        assertEquals(image.getHeight(), written.getHeight());
        // Along the middle row every pixel stays below red 150, so the white columns (red 255)
        // have been blurred into the blue (red 40).
        for (int x = 0; x < written.getWidth(); x++) {
            assertTrue(Color.red(written.getPixel(x, written.getHeight() / 2)) < 150);
        }
        // Hands the editor's result code back to the detail page, just as the editor finishing
        // would.
        shadow.receiveResult(edit, 4, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        // The views are looked up inside the pager, where the card's page is shown.
        View page = detail.findViewById(R.id.view_pager);
        ImageView shown = (ImageView) page.findViewById(R.id.background_image);
        assertEquals(View.VISIBLE, shown.getVisibility());
        waitFor(() -> shown.getDrawable() != null);
        assertEquals(Color.BLACK, ((TextView) page.findViewById(R.id.title)).getCurrentTextColor());
        assertTrue(presenter.isBackGroundImageExist(card.getId()));
    }

    @Test
    public void deletingTheEventRemovesItsPictureFile() throws Exception {
        // Event 2 gets a 30x20 picture file and a record pointing at it.
        File file = background(2, true);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, fromWidget(2)).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(detail).getNextStartedActivity();
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm handler finish deleting before the checks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(new DatePresenter(app).isBackGroundImageExist(2));
    }

    @Test
    public void missingPictureFileIsForgottenAndDetailShowsThePlainCard() throws Exception {
        // Only the record is saved, so its path names a file that does not exist.
        background(2, false);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, fromWidget(2)).setup().get();
        // With no file, the image stays hidden and the plain card's divider shows instead.
        assertEquals(View.GONE, detail.findViewById(R.id.background_image).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.divider).getVisibility());
        // Opening the page also drops the record whose file is missing.
        assertFalse(new DatePresenter(app).isBackGroundImageExist(2));
    }

    private static float scale(ImageView image) {
        float[] values = new float[9];
        // The image matrix is read as nine values; MSCALE_X holds its horizontal scale.
        image.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static void doubleTap(View view) {
        // Two taps at the view's centre: each tap's down and up share one down time, and event
        // times step 50 ms, so the second down comes 100 ms after the first, close enough to count
        // as a double tap.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? t : t + 100, t + i * 50, actions[i], x, y, 0));
        }
    }

    private File background(int eventId, boolean withFile) {
        // The path comes from IOHelper even when no file is written, so the record can point at a
        // missing file.
        File file = IOHelper.getBackGroundFile(String.valueOf(eventId), app);
        if (withFile) IOHelper.saveBackGround(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888), String.valueOf(eventId), app);
        new DatePresenter(app).saveBackGroundImage(new BackgroundImageModel(file.getPath(), eventId, new EventStyleSheetModel()));
        return file;
    }

    private Intent fromWidget(int eventId) {
        return new Intent(app, DetailActivity.class).putExtra("IntentFrom", 1).putExtra("EventId", eventId);
    }

    private Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Blue with a one-pixel white column every 20 px, so blurring clearly lowers the red along
        // the middle row.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        for (int x = 0; x < 400; x += 20) {
            for (int y = 0; y < 300; y++) bitmap.setPixel(x, y, Color.WHITE);
        }
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
