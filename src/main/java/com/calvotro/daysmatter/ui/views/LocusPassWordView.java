/*
 * Draws nine points and the path through them, and turns a finger drag into a pattern string that
 * goes to OnCompleteListener when the finger lifts. onSizeChanged lays out the grid, and
 * onTouchEvent adds each point the finger comes near to the selected list. onDraw renders lines
 * and circles from that list, using the error color after markError. Whoever listens decides what
 * a finished pattern means: it can compare it with getPassword or store it with resetPassWord. It
 * then calls clearPassword to wipe the drawing after a delay.
 */
package com.calvotro.daysmatter.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern lock. Points are numbered 0 to 8, row by row; a drawn pattern is the string of
 * the numbers it passes through, e.g. "0124". The stored pattern lives in the default
 * SharedPreferences under "PreferenceLockPassword".
 */
public class LocusPassWordView extends View {

    private static final String KEY_PASSWORD = "PreferenceLockPassword";
    /**
     * ARGB colors for unselected points, for the selected path, and for the error state.
     */
    private static final int COLOR_NORMAL = 0xFFBDBDBD;
    private static final int COLOR_SELECTED = 0xFF29B6F6;
    private static final int COLOR_ERROR = 0xFFEF5350;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Point indexes in the order the finger reached them; addPointAt keeps each index unique.
     */
    private final List<Integer> selected = new ArrayList<>();
    private float[] pointX = new float[9];
    private float[] pointY = new float[9];
    /**
     * A fifth of a cell; it is set in onSizeChanged and stays zero until the view is laid out.
     */
    private float radius;
    private float touchX, touchY;
    /**
     * True from ACTION_DOWN until UP or CANCEL; only then is the trailing line to the finger
     * drawn.
     */
    private boolean drawing;
    private boolean error;
    private OnCompleteListener completeListener;

    /**
     * Clears both the selection and the error flag; run directly on touch down and cancel, and
     * posted by clearPassword.
     */
    private final Runnable clearTask = new Runnable() {
        @Override
        public void run() {
            selected.clear();
            error = false;
            invalidate();
        }
    };

    public interface OnCompleteListener {
        void onComplete(String password);
    }

    public LocusPassWordView(Context context) {
        super(context);
    }

    public LocusPassWordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        completeListener = listener;
    }

    public String getPassword() {
        // Returns an empty string when no pattern has been stored.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(KEY_PASSWORD, "");
    }

    public void resetPassWord(String password) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Clears the drawn pattern after a short pause, so a wrong pattern stays visible for a moment.
     */
    public void clearPassword() {
        clearPassword(500);
    }

    public void clearPassword(long delayMs) {
        // Removing first means only the latest request stands, so each call restarts the delay.
        removeCallbacks(clearTask);
        postDelayed(clearTask, delayMs);
    }

    /**
     * Shows the current pattern in the error color until it is cleared.
     */
    public void markError() {
        error = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The grid fills the largest centered square: 300x600 gives side 300, cell 100 and top
        // offset 150, placing point 4 at (150, 300) with radius 20.
        float side = Math.min(w, h);
        float cell = side / 3;
        float left = (w - side) / 2;
        float top = (h - side) / 2;
        for (int i = 0; i < 9; i++) {
            pointX[i] = left + cell * (i % 3) + cell / 2;
            pointY[i] = top + cell * (i / 3) + cell / 2;
        }
        radius = cell / 5;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int activeColor = error ? COLOR_ERROR : COLOR_SELECTED;
        // The stroke scales with point size, at a fifth of the radius.
        paint.setStrokeWidth(radius / 5);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(activeColor);
        // Segments join consecutive selected points, so the lines follow the drawing order.
        for (int i = 1; i < selected.size(); i++) {
            int a = selected.get(i - 1), b = selected.get(i);
            canvas.drawLine(pointX[a], pointY[a], pointX[b], pointY[b], paint);
        }
        if (drawing && !selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(pointX[last], pointY[last], touchX, touchY, paint);
        }

        for (int i = 0; i < 9; i++) {
            boolean isSelected = selected.contains(i);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(isSelected ? activeColor : COLOR_NORMAL);
            canvas.drawCircle(pointX[i], pointY[i], radius, paint);
            if (isSelected) {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(pointX[i], pointY[i], radius / 3, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new drawing replaces a pattern still waiting to be cleared.
                removeCallbacks(clearTask);
                // Clears synchronously; the posted task was removed first, so it cannot wipe the
                // new drawing later.
                clearTask.run();
                drawing = true;
                addPointAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                addPointAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearTask.run();
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                // A lift that hit no point reports nothing.
                if (!selected.isEmpty()) {
                    StringBuilder password = new StringBuilder();
                    // Appends digits 0 to 8 in drawing order, e.g. a selection of [0, 4, 8] gives
                    // "048".
                    for (int i : selected)
                        password.append(i);
                    if (completeListener != null)
                        completeListener.onComplete(password.toString());
                }
                break;
        }
        invalidate();
        // Consuming every event keeps the rest of the gesture coming to this view after DOWN.
        return true;
    }

    private void addPointAt(float x, float y) {
        for (int i = 0; i < 9; i++) {
            float dx = x - pointX[i], dy = y - pointY[i];
            // The hit area is a circle of 1.5 times the ring radius (2.25 is 1.5 squared); the
            // first unselected point in index order wins, and each event adds at most one point.
            if (!selected.contains(i) && dx * dx + dy * dy <= radius * radius * 2.25f) {
                selected.add(i);
                return;
            }
        }
    }
}
