/*
 * Builds and shows a custom modal dialog over an activity: a vertical panel with a heading, a
 * decorative line, a message and a row of one or two buttons, all made in code. show() assembles
 * the views and wires each button and the cancel path to dismiss the dialog and run a caller
 * callback. It then sizes the window after showing it. addButton() gives each button the same
 * styling and a Plate background, a stateful hexagon drawable that redraws when its button is
 * pressed or focused. dp() turns density-independent sizes into pixels for every dimension used.
 */
package com.valravo.resot;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.StateSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Static helpers only; the private constructor stops instances.
 */
final class LauncherDialog {
    private LauncherDialog() {
    }

    /**
     * Either callback may be null. A null positiveLabel leaves out the first button, but the
     * second button is always added. Each button dismisses the dialog and then runs its callback.
     * Cancelling, allowed only when cancelable is true, runs the negative callback.
     */
    static void show(
            Activity activity,
            String title,
            String message,
            String positiveLabel,
            Runnable positive,
            String negativeLabel,
            Runnable negative,
            boolean cancelable
    ) {
        Dialog dialog = new Dialog(activity);
        // Drops the platform title bar so the heading TextView is the only title shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 24);
        content.setPadding(pad, pad, pad, pad);

        // The diagonal two-color gradient with a 1dp border is the panel's visible frame; the
        // window background is cleared below so only this shows.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF142B46, 0xFF070F20}
        );
        background.setStroke(dp(activity, 1), 0xFFC8A666);
        content.setBackground(background);

        // Starts from a bold serif face and swaps in the bundled asset font when loading succeeds;
        // createFromAsset throws a RuntimeException when the asset cannot be read, which leaves
        // the fallback in place.
        Typeface font = Typeface.create(Typeface.SERIF, Typeface.BOLD);
        try {
            font = Typeface.createFromAsset(activity.getAssets(), "AtlantisMF.ttf");
        } catch (RuntimeException ignored) {
        }

        TextView heading = new TextView(activity);
        heading.setText(title);
        heading.setTextSize(24);
        heading.setTextColor(0xFFF6E2A6);
        heading.setTypeface(font);
        heading.setGravity(Gravity.CENTER);
        content.addView(heading);

        TextView ornament = new TextView(activity);
        ornament.setText("\u25c7 \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 \u25c7");
        ornament.setTextColor(0xFF50C8FA);
        ornament.setGravity(Gravity.CENTER);
        content.addView(ornament);

        TextView body = new TextView(activity);
        body.setText(message);
        body.setTextColor(0xFFD4DEEB);
        body.setTextSize(16);
        body.setGravity(Gravity.CENTER);
        body.setPadding(0, dp(activity, 12), 0, dp(activity, 22));
        content.addView(body);

        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.CENTER);
        content.addView(actions);

        // When present, the positive button sits left of the negative one because it is added to
        // the row first.
        if (positiveLabel != null) {
            addButton(activity, actions, positiveLabel, font, () -> {
                // Dismissing before the callback means the dialog is already closing when caller
                // code runs.
                dialog.dismiss();
                if (positive != null) {
                    positive.run();
                }
            });
        }

        // Added even when negativeLabel is null; the reference is kept so focus can move to it
        // after showing.
        Button secondary = addButton(activity, actions, negativeLabel, font, () -> {
            dialog.dismiss();
            if (negative != null) {
                negative.run();
            }
        });

        dialog.setContentView(content);
        dialog.setCancelable(cancelable);
        // Back-out reports through the negative callback too; dismiss() from a button does not
        // fire a cancel listener, so the negative callback runs once per close.
        dialog.setOnCancelListener(ignored -> {
            if (negative != null) {
                negative.run();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background removes the theme's default dialog frame, leaving
            // the gradient panel as the visible edge; the dim flag at 0.70 darkens the activity
            // behind.
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.70f);
        }
        dialog.show();
        // Width is set after show(), once the window is attached. It is the smaller of 600dp and
        // the screen width minus 20dp per side. At density 2 on a 1080px screen: min(1200, 1080 -
        // 80) = 1000px.
        if (window != null) {
            int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
            window.setLayout(Math.min(dp(activity, 600), screenWidth - dp(activity, 40)),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Initial focus goes to the negative button, so a key or controller confirm picks it by
        // default and its Plate draws highlighted.
        secondary.requestFocus();
    }

    /**
     * Styles one button, appends it to the row and returns it. Width 0 with weight 1 gives each
     * button an equal share of the row. At density 1, two buttons in a 400px row each get (400 - 4
     * × 5) / 2 = 190px.
     */
    private static Button addButton(
            Activity activity,
            LinearLayout parent,
            String label,
            Typeface font,
            Runnable action
    ) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(20);
        button.setTypeface(font);
        button.setTextColor(0xFFF6E2A6);
        // Each button gets its own Plate, since a drawable keeps its bounds and state per
        // instance.
        button.setBackground(new Plate());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0, dp(activity, 50), 1);
        params.setMargins(dp(activity, 5), 0, dp(activity, 5), 0);
        parent.addView(button, params);
        // The listener only forwards to action, which carries the dismiss-and-callback logic built
        // in show().
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Rounds rather than truncates: 24dp at density 2.75 gives 66px, and 1dp at density 1.5 gives
     * 2px.
     */
    private static int dp(Activity activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    // Elongated hexagon button background, highlighted while pressed or focused.
    static final class Plate extends Drawable {
        /**
         * One Paint serves both the fill and outline passes; draw() resets style and color before
         * each.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The slanted ends reach in at most 16px and never more than a third of the height, so
            // short buttons keep a hexagon shape: a 100px-tall plate gets 16px, a 30px-tall one
            // 10px.
            float inset = Math.min(16f, bounds.height() / 3f);
            Path path = new Path();
            // The path sits 1px inside the top, bottom and pointed ends so the 2px stroke,
            // centered on the path, is not clipped by the bounds.
            path.moveTo(bounds.left + inset, bounds.top + 1);
            path.lineTo(bounds.right - inset, bounds.top + 1);
            path.lineTo(bounds.right - 1, bounds.exactCenterY());
            path.lineTo(bounds.right - inset, bounds.bottom - 1);
            path.lineTo(bounds.left + inset, bounds.bottom - 1);
            path.lineTo(bounds.left + 1, bounds.exactCenterY());
            path.close();

            // Pressed or focused both count as active; each stateSetMatches call checks that its
            // single state is present in the current drawable state.
            boolean active = StateSet.stateSetMatches(
                    new int[]{android.R.attr.state_pressed}, getState())
                    || StateSet.stateSetMatches(
                    new int[]{android.R.attr.state_focused}, getState());
            // Fill first, then the outline drawn over it, so the border stays visible on top.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(active ? 0xFF385271 : 0xFF12263F);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(active ? 0xFFF6E2A6 : 0xFFC8A666);
            canvas.drawPath(path, paint);
        }

        @Override
        protected boolean onStateChange(int[] state) {
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }
}
