package com.calvotro.daysmatter.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.calvotro.daysmatter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Files and bitmaps: the events' background images in app storage, and views drawn into bitmaps.
 */
public class IOHelper {
    private static final String BACKGROUND_DIR = "backgrounds";

    /**
     * The file of an event's background image, named after the event.
     */
    public static File getBackGroundFile(String name, Context context) {
        File dir = new File(context.getFilesDir(), BACKGROUND_DIR);
        dir.mkdirs();
        return new File(dir, "background_" + name + ".jpg");
    }

    public static void saveBackGround(Bitmap bitmap, String name, Context context) {
        File file = getBackGroundFile(name, context);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the file at path; a null path (no file) deletes nothing.
     */
    public static void deleteByPath(String path) {
        if (path != null) {
            new File(path).delete();
        }
    }

    /**
     * The view as it is laid out now, drawn into a bitmap of its size.
     */
    public static Bitmap viewToBitmap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Every row of the list's adapter, the ones scrolled away too, drawn one under the other on
     * the app's background colour, at the list's width. Header and footer views are left out.
     */
    public static Bitmap createBitmap(ListView listView, Context context) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        int width = listView.getWidth();
        int height = 0;
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            row.layout(0, 0, width, row.getMeasuredHeight());
            height += row.getMeasuredHeight();
            rows.add(row);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getResources().getColor(R.color.back_ground_color));
        for (View row : rows) {
            row.draw(canvas);
            canvas.translate(0, row.getHeight());
        }
        return bitmap;
    }
}
