/*
 * Draws the launcher entirely in code from a State object that its owner fills, and turns taps and
 * D-pad keys into item numbers for a Listener. Every layout() call clears and rebuilds a flat list
 * of rows (wrapped text, one progress bar, or buttons), and onDraw, itemAt and moveFocus each call
 * it first, so they always see rows that match the current size and state. A wide view puts the
 * games in the left column and the actions in the right one; a tall view stacks everything in one
 * column. The whole list is scaled down when it is taller than the view.
 */
package com.valravo.resot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The launcher screen, drawn in code with no layout resources: installed games with their start
 * buttons on one side, the actions on the other (one column when the screen is taller than wide).
 * Items are the numbers LauncherActivity.onActivate takes.
 */
final class LauncherView extends View {
    /**
     * Receives a button's item number. activate() calls refresh() right after it, so anything the
     * listener changes in state is laid out at once.
     */
    interface Listener {
        void onActivate(int item);
    }

    /**
     * Read afresh by every layout() call. In each array, index 0 is the demo and index 1 the
     * retail game, matching the names and starts arrays in layout().
     */
    static final class State {
        int gameLanguage;
        boolean extracting;
        /**
         * A start button is enabled only when both installed[i] and exact[i] hold, and line[i] is
         * shown only for an installed game.
         */
        final boolean[] installed = new boolean[2];
        final boolean[] exact = new boolean[2];
        final String[] line = {"", ""};
        final String[] dir = {"", ""};
        String note = "";
        String error = "";
        String status = "";
        String isoName = "";
        /**
         * Byte counts for the install. While total is 0, the reading-disc text shows and the bar
         * stays empty; otherwise both counts are shown in whole MiB.
         */
        long total;
        long done;
    }

    /** One laid-out row: wrapped text, a progress bar (item -2) or a button (item >= 0). */
    private static final class Row {
        /**
         * TEXT or PROGRESS for rows that are not buttons, otherwise the number passed to the
         * listener. Only buttons have a non-null label, and only text rows have a non-null text.
         */
        final int item;
        final StaticLayout text;
        final String label;
        final boolean enabled;
        /**
         * Held in unscaled coordinates. onDraw scales the canvas by fit, and itemAt divides touch
         * positions by fit so they match these boxes.
         */
        final RectF box = new RectF();

        Row(int item, StaticLayout text, String label, boolean enabled) {
            this.item = item;
            this.text = text;
            this.label = label;
            this.enabled = enabled;
        }
    }

    private static final int TEXT = -1;
    private static final int PROGRESS = -2;
    /**
     * Sent for the B and Escape keys; no button row carries it.
     */
    private static final int EXIT = 4;
    private static final int GOLD = 0xFFF6E2A6;
    private static final int BRASS = 0xFFC8A666;
    private static final int BLUE = 0xFF50C8FA;
    private static final int BODY = 0xFFD4DEEB;
    private static final int WARNING = 0xFFFF9E7A;

    final State state = new State();
    private final Listener listener;
    private final Typeface font;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final LauncherDialog.Plate plate = new LauncherDialog.Plate();
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Scale applied to all rows, at most 1, recomputed at the end of every layout() call.
     */
    private float fit = 1f;
    /**
     * These hold item numbers, not row indexes, so they stay valid when layout() rebuilds the
     * rows; -1 means none.
     */
    private int focused = -1;
    private int pressed = -1;

    LauncherView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
        density = context.getResources().getDisplayMetrics().density;
        Typeface face = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        // When the asset font is missing or fails to load, the bold serif face stays in use.
        try {
            face = Typeface.createFromAsset(context.getAssets(), "AtlantisMF.ttf");
        } catch (RuntimeException ignored) {
        }
        font = face;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    void refresh() {
        layout();
        invalidate();
    }

    private String text(int id) {
        return getContext().getString(id);
    }

    private float dp(float value) {
        return value * density;
    }

    /**
     * The y array holds the next free top for each column. Example for fit: a view 1000 px tall
     * whose tallest column ends at 1368 px, with a 32 px margin, gets fit = 1000 / 1400, about
     * 0.714.
     */
    private void layout() {
        rows.clear();
        int width = getWidth();
        int height = getHeight();
        // Before the view has a size there are no rows, so drawing, touches and focus moves find
        // nothing.
        if (width <= 0 || height <= 0) return;
        boolean wide = width > height;
        float margin = dp(16);
        // Example at density 2 on a 1920×1080 view: margin = 32 and column = min(1040, (1920 − 96)
        // / 2) = 912, so the columns start at 944 − 912 = 32 and at 976, leaving one 32 px margin
        // between them.
        float column = Math.min(dp(520), wide ? (width - 3 * margin) / 2 : width - 2 * margin);
        float[] left = wide
                ? new float[]{(width - margin) / 2 - column, (width + margin) / 2}
                : new float[]{(width - column) / 2, (width - column) / 2};
        float[] y = {margin, margin};
        int side = 0;

        y[side] = add(TEXT, text(R.string.app_name), 30, GOLD, true, left[side], y[side], column);
        y[side] = add(TEXT, text(R.string.launcher_tagline), 15, BODY, true, left[side], y[side], column);
        y[side] = add(TEXT, text(R.string.launcher_badge), 12, BLUE, true, left[side], y[side], column);
        y[side] = add(TEXT, text(R.string.launcher_installed_games), 18, GOLD, false, left[side],
                y[side] + dp(8), column);
        int[] names = {R.string.launcher_demo, R.string.launcher_retail};
        int[] starts = {R.string.launcher_start_demo, R.string.launcher_start_game};
        for (int i = 0; i < 2; i++) {
            String line = state.installed[i] ? state.line[i] : text(R.string.launcher_not_installed);
            y[side] = add(TEXT, text(names[i]) + ": " + line, 14, BODY, false, left[side], y[side], column);
            y[side] = button(i, text(starts[i]), state.installed[i] && state.exact[i],
                    left[side], y[side], column);
        }
        y[side] = add(TEXT, state.note, 14, BODY, false, left[side], y[side], column);
        y[side] = add(TEXT, state.error, 14, WARNING, false, left[side], y[side], column);

        // In a tall view side stays 0, so the actions continue the single column below the games.
        if (wide) side = 1;
        if (state.extracting) {
            y[side] = add(TEXT, getContext().getString(R.string.launcher_installing, state.isoName),
                    16, GOLD, false, left[side], y[side], column);
            // The bar row has no text and no label, so itemAt never hits it. It is 14dp tall and
            // the next row starts 20dp below its top.
            Row bar = new Row(PROGRESS, null, null, true);
            bar.box.set(left[side], y[side], left[side] + column, y[side] + dp(14));
            rows.add(bar);
            y[side] += dp(20);
            // Example: done = 5,242,880 and total = 734,003,200 give 5 and 700, because each shift
            // by 20 divides by 1,048,576 and drops the remainder.
            String progress = state.total == 0 ? text(R.string.launcher_reading_disc)
                    : getContext().getString(R.string.launcher_progress_mb,
                            state.done >> 20, state.total >> 20);
            y[side] = add(TEXT, progress, 14, BODY, false, left[side], y[side], column);
            y[side] = add(TEXT, state.status, 12, BODY, false, left[side], y[side], column);
            // During an install, the cancel button (item 5) takes the place of the install button
            // (item 2).
            y[side] = button(5, text(R.string.launcher_cancel), true, left[side], y[side], column);
        } else {
            y[side] = button(2, text(R.string.launcher_install_iso), true, left[side], y[side], column);
        }
        y[side] = button(6, text(R.string.launcher_gpu_driver), true, left[side], y[side], column);
        y[side] = button(7, text(R.string.launcher_share_logs), true, left[side], y[side], column);
        y[side] = add(TEXT, text(R.string.launcher_logs_tip), 12, BODY, true, left[side], y[side], column);
        y[side] = button(8, text(R.string.launcher_game_language) + ": "
                + GameLanguage.label(state.gameLanguage, getContext()), true, left[side], y[side], column);
        y[side] = button(3, text(R.string.launcher_github), true, left[side], y[side], column);

        // A screen too short for the content draws it smaller rather than cutting it off.
        fit = Math.min(1f, height / (Math.max(y[0], y[1]) + margin));
    }

    /**
     * Returns y unchanged for null or empty text, so an empty note, error or status leaves no gap.
     * Otherwise the next row starts 6dp below the wrapped text.
     */
    private float add(int item, String value, float size, int color, boolean centre,
                      float x, float y, float width) {
        if (value == null || value.isEmpty()) return y;
        TextPaint text = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(dp(size));
        text.setColor(color);
        text.setTypeface(font);
        // Wraps the text at the column width in pixels, so the row's height is that of all its
        // lines.
        StaticLayout layout = StaticLayout.Builder.obtain(value, 0, value.length(), text, (int) width)
                .setAlignment(centre ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL)
                .build();
        Row row = new Row(item, layout, null, true);
        row.box.set(x, y, x + width, y + layout.getHeight());
        rows.add(row);
        return row.box.bottom + dp(6);
    }

    /**
     * Every button is 44dp tall, with 8dp before the next row. A disabled button is still laid out
     * and keeps its place in the focus order.
     */
    private float button(int item, String label, boolean enabled, float x, float y, float width) {
        Row row = new Row(item, null, label, enabled);
        row.box.set(x, y, x + width, y + dp(44));
        rows.add(row);
        return row.box.bottom + dp(8);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The worker's posts change the state without refresh(), so each frame is laid out anew.
        layout();
        // The background gradient is drawn before the canvas is scaled, so it always covers the
        // whole view even when fit is below 1.
        paint.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xFF142B46, 0xFF070F20,
                Shader.TileMode.CLAMP));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setShader(null);
        canvas.save();
        canvas.scale(fit, fit);
        for (Row row : rows) {
            if (row.item == PROGRESS) {
                drawProgress(canvas, row.box);
            } else if (row.text != null) {
                canvas.save();
                canvas.translate(row.box.left, row.box.top);
                row.text.draw(canvas);
                canvas.restore();
            } else {
                drawPlate(canvas, row);
            }
        }
        canvas.restore();
        // Keeps redrawing while extracting, so progress posted by the worker shows.
        if (state.extracting) postInvalidateOnAnimation();
    }

    private void drawProgress(Canvas canvas, RectF box) {
        // Example: done = 30 and total = 120 give 0.25, so the blue fill covers a quarter of the
        // bar; done beyond total still fills it only once.
        float share = state.total > 0 ? Math.min(1f, state.done / (float) state.total) : 0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF12263F);
        canvas.drawRoundRect(box, dp(4), dp(4), paint);
        paint.setColor(BLUE);
        canvas.drawRoundRect(box.left, box.top, box.left + box.width() * share, box.bottom,
                dp(4), dp(4), paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        paint.setColor(BRASS);
        canvas.drawRoundRect(box, dp(4), dp(4), paint);
    }

    // LauncherDialog's hexagon plate, highlighted while pressed or focused.
    private void drawPlate(Canvas canvas, Row row) {
        RectF box = row.box;
        // A disabled plate and its label go into a layer composited at alpha 0x66 of 0xFF by
        // restoreToCount. Enabled rows skip the layer and leave layer at -1.
        int layer = row.enabled ? -1 : canvas.saveLayerAlpha(box, 0x66);
        plate.setBounds(Math.round(box.left), Math.round(box.top), Math.round(box.right),
                Math.round(box.bottom));
        // The pressed button and the focused one both use the focused state; every other plate
        // gets an empty state set.
        plate.setState(row.item == focused || row.item == pressed
                ? new int[]{android.R.attr.state_focused} : new int[0]);
        plate.draw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(GOLD);
        paint.setTypeface(font);
        paint.setTextSize(dp(18));
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so this centres the text vertically. Example: ascent −28 and descent
        // 8 put the baseline 10 px below the box centre.
        canvas.drawText(row.label, box.centerX(),
                box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
        if (layer >= 0) canvas.restoreToCount(layer);
    }

    /**
     * Only rows with a label, which are the buttons, can be hit. A disabled button's item is
     * returned like any other, and -1 means no button is under the point.
     */
    private int itemAt(float x, float y) {
        layout();
        for (Row row : rows) {
            if (row.label != null && row.box.contains(x / fit, y / fit)) return row.item;
        }
        return -1;
    }

    /**
     * refresh() follows the listener so the buttons and texts reflect whatever it changed.
     */
    private void activate(int item) {
        listener.onActivate(item);
        refresh();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Remembers the button under the finger, and invalidates so it is drawn highlighted
            // while held.
            case MotionEvent.ACTION_DOWN:
                pressed = itemAt(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // An item fires only when the finger lifts over the same button it went down on;
                // lifting elsewhere just clears the highlight.
                int item = pressed;
                pressed = -1;
                if (item >= 0 && item == itemAt(event.getX(), event.getY())) {
                    // Reports the click for accessibility before the item is handled.
                    performClick();
                    activate(item);
                } else {
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                return true;
            default:
                // Every touch event is consumed, so the view keeps receiving the rest of each
                // gesture.
                return true;
        }
    }

    @Override
    public boolean performClick() {
        // The base call keeps the view's click handling, such as accessibility events, and true
        // reports the click as handled.
        super.performClick();
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Right moves like down and left like up, because focus follows one list in screen
                // order and not the two columns.
                moveFocus(1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveFocus(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A:
                // Does nothing until a D-pad move has set a focus.
                if (focused >= 0) activate(focused);
                return true;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                activate(EXIT);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /** Moves the focus among the buttons in screen order; it stops at the first and the last. */
    private void moveFocus(int step) {
        // Example with buttons 0, 1, 2, 6, 7, 8, 3 in order: from 8 a step of 1 goes to 3, and
        // from 3 it stays at 3. While nothing is focused, any step lands on 0.
        layout();
        ArrayList<Integer> items = new ArrayList<>();
        for (Row row : rows) {
            if (row.label != null) items.add(row.item);
        }
        if (items.isEmpty()) return;
        int index = items.indexOf(focused);
        // A focused item that no longer exists, such as cancel after an install ends, is not
        // found, so focus goes back to the first button.
        index = index < 0 ? 0 : Math.max(0, Math.min(items.size() - 1, index + step));
        focused = items.get(index);
        invalidate();
    }
}
