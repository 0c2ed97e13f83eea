/*
 * Builds a themed dialog's view tree lazily and only once. Builder writes the title, message,
 * custom view, items and up to three button texts with their listeners straight into the dialog's
 * fields, and buildContent turns them into views the first time getButton or onCreate asks for
 * them. A type of ALERT_TYPE_SPINNER instead gives a rounded box with an indeterminate progress
 * bar and ignores those fields. onCreate removes the window title, sets the built view over a
 * transparent window background and sizes the window. Each item and button calls its listener with
 * the dialog and a which value, then dismisses the dialog.
 */
package org.telegram.ui.ActionBar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;

/**
 * A themed dialog: either an alert with title, message, custom view, a list of items and up to
 * three buttons, or (type {@link #ALERT_TYPE_SPINNER}) a small box with a spinning progress
 * indicator. Buttons and items report the choice to their listener and close the dialog.
 */
public class AlertDialog extends Dialog {

    /**
     * Passed as progressStyle, this selects the spinner layout; Builder always passes 0, which
     * gives the alert layout.
     */
    public static final int ALERT_TYPE_SPINNER = 3;

    private final int type;
    private final Theme.ResourcesProvider resourcesProvider;
    private CharSequence title;
    private CharSequence message;
    private View customView;
    private int customViewOffset;
    private CharSequence[] items;
    private DialogInterface.OnClickListener itemsListener;
    /**
     * The three arrays below share one index: 0 is positive, 1 is negative and 2 is neutral, as
     * buttonIndex maps it.
     */
    private final CharSequence[] buttonTexts = new CharSequence[3];
    private final DialogInterface.OnClickListener[] buttonListeners = new DialogInterface.OnClickListener[3];
    private final TextView[] buttons = new TextView[3];
    private View contentView;

    public AlertDialog(Context context, int progressStyle) {
        this(context, progressStyle, null);
    }

    public AlertDialog(Context context, int progressStyle, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        type = progressStyle;
        this.resourcesProvider = resourcesProvider;
    }

    private int color(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /** Whether back may cancel the dialog (true by default). */
    public void setCanCancel(boolean value) {
        setCancelable(value);
    }

    /** The view of BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL, or null when it has none. */
    public View getButton(int which) {
        // Building here gives the caller a button view to style before the dialog is shown. The
        // views are then kept, so anything changed through Builder afterwards is not shown.
        buildContent();
        int index = buttonIndex(which);
        // Null comes back both for a which value outside the three constants and for a slot whose
        // text was never set, because buildContent creates views only for slots with text.
        return index < 0 ? null : buttons[index];
    }

    private static int buttonIndex(int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                return 0;
            case BUTTON_NEGATIVE:
                return 1;
            case BUTTON_NEUTRAL:
                return 2;
            default:
                return -1;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        buildContent();
        setContentView(contentView);
        Window window = getWindow();
        // A transparent window background lets the rounded corners drawn by the content view show
        // through.
        window.setBackgroundDrawable(new ColorDrawable(0));
        if (type == ALERT_TYPE_SPINNER) {
            // Only touches outside are ignored; back still cancels the spinner unless
            // setCanCancel(false) was called.
            setCanceledOnTouchOutside(false);
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // The width is dp(356), limited by the screen width minus dp(48). For example, with
            // dp(x) equal to x and a screen 360 pixels wide, min(356, 312) gives 312.
            int width = Math.min(AndroidUtilities.dp(356), getContext().getResources().getDisplayMetrics().widthPixels - AndroidUtilities.dp(48));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void buildContent() {
        // contentView also marks that the build has happened, so later calls return at once.
        if (contentView != null) return;
        Context context = getContext();
        // The spinner branch returns early with a dp(50) square progress bar centred inside dp(18)
        // of padding.
        if (type == ALERT_TYPE_SPINNER) {
            FrameLayout box = new FrameLayout(context);
            box.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(18), color(Theme.key_dialogBackground)));
            ProgressBar progress = new ProgressBar(context);
            progress.setIndeterminate(true);
            int padding = AndroidUtilities.dp(18);
            box.setPadding(padding, padding, padding, padding);
            box.addView(progress, new FrameLayout.LayoutParams(AndroidUtilities.dp(50), AndroidUtilities.dp(50), Gravity.CENTER));
            contentView = box;
            return;
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(12), color(Theme.key_dialogBackground)));
        root.setPadding(0, AndroidUtilities.dp(20), 0, AndroidUtilities.dp(8));
        // An empty or null title adds no view, and the same holds for the message, so no blank
        // padding is left behind.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            titleView.setTextColor(color(Theme.key_dialogTextBlack));
            titleView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), AndroidUtilities.dp(12));
            root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The message, custom view and items go into one body that scrolls as a whole.
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        if (!TextUtils.isEmpty(message)) {
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            messageView.setTextColor(color(Theme.key_dialogTextBlack));
            messageView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), AndroidUtilities.dp(8));
            body.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (customView != null) {
            // Android refuses to add a view that already has a parent, so the custom view is first
            // removed from any earlier parent.
            if (customView.getParent() instanceof ViewGroup) ((ViewGroup) customView.getParent()).removeView(customView);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // customViewOffset is given in dp and is converted here into a top margin.
            params.topMargin = AndroidUtilities.dp(customViewOffset);
            body.addView(customView, params);
        }
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                TextView itemView = new TextView(context);
                itemView.setText(items[i]);
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                itemView.setTextColor(color(Theme.key_dialogTextBlack));
                itemView.setGravity(Gravity.CENTER_VERTICAL);
                itemView.setSingleLine(true);
                itemView.setEllipsize(TextUtils.TruncateAt.END);
                itemView.setPadding(AndroidUtilities.dp(24), 0, AndroidUtilities.dp(24), 0);
                itemView.setBackground(Theme.getSelectorDrawable(false, resourcesProvider));
                // Each click handler captures its own copy of i, so the third item reports which =
                // 2.
                int which = i;
                itemView.setOnClickListener(v -> {
                    // itemsListener is read at click time; when it is null, the tap still closes
                    // the dialog.
                    if (itemsListener != null) itemsListener.onClick(this, which);
                    dismiss();
                });
                body.addView(itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidUtilities.dp(48)));
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Weight 1 lets the scroll area take only the height left over beside the title and the
        // buttons, so a long body scrolls instead of pushing the buttons away.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout buttonsRow = new LinearLayout(context);
        buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonsRow.setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(8), AndroidUtilities.dp(8), 0);
        // Neutral on the left, then a gap, then negative and positive on the right.
        int[] order = {2, -1, 1, 0};
        for (int index : order) {
            if (index < 0) {
                // The -1 entry adds an empty view with width 0 and weight 1 that takes the spare
                // width, which pushes the negative and positive buttons to the right edge.
                buttonsRow.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
                continue;
            }
            // A slot without text gets no view, so buttons[index] stays null for it.
            if (buttonTexts[index] == null) continue;
            TextView button = new TextView(context);
            // toString drops any styling spans before the label is upper-cased.
            button.setText(buttonTexts[index].toString().toUpperCase());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            button.setTextColor(color(Theme.key_dialogButton));
            button.setGravity(Gravity.CENTER);
            button.setMinWidth(AndroidUtilities.dp(64));
            button.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
            button.setBackground(Theme.createSelectorDrawable(color(Theme.key_listSelector), 7));
            // Turns the slot index back into the DialogInterface constant, the reverse of
            // buttonIndex.
            int which = index == 0 ? BUTTON_POSITIVE : index == 1 ? BUTTON_NEGATIVE : BUTTON_NEUTRAL;
            // The listener is read now, at build time, and kept by the click handler.
            DialogInterface.OnClickListener listener = buttonListeners[index];
            button.setOnClickListener(v -> {
                if (listener != null) listener.onClick(this, which);
                dismiss();
            });
            buttons[index] = button;
            buttonsRow.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AndroidUtilities.dp(36)));
        }
        // The row, spacer included, is attached only when at least one button was built.
        if (buttons[0] != null || buttons[1] != null || buttons[2] != null) {
            root.addView(buttonsRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        contentView = root;
    }

    /** Collects the parts of an alert and builds it. */
    public static class Builder {

        /**
         * Every setter writes into this one dialog, created in the constructor with type 0, so
         * create returns the same instance each time it is called.
         */
        private final AlertDialog dialog;

        public Builder(Context context) {
            this(context, null);
        }

        public Builder(Context context, Theme.ResourcesProvider resourcesProvider) {
            dialog = new AlertDialog(context, 0, resourcesProvider);
        }

        public Builder setTitle(CharSequence title) {
            dialog.title = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.message = message;
            return this;
        }

        public Builder setView(View view) {
            dialog.customView = view;
            return this;
        }

        /** Space in dp above the custom view. */
        public Builder setCustomViewOffset(int offset) {
            dialog.customViewOffset = offset;
            return this;
        }

        /**
         * A null items array adds no rows; the listener gets the index of the tapped row as which.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            dialog.items = items;
            dialog.itemsListener = listener;
            return this;
        }

        /**
         * A null text leaves the slot empty, so no button appears for it even if a listener is
         * given.
         */
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.buttonTexts[0] = text;
            dialog.buttonListeners[0] = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.buttonTexts[1] = text;
            dialog.buttonListeners[1] = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.buttonTexts[2] = text;
            dialog.buttonListeners[2] = listener;
            return this;
        }

        /**
         * Nothing is built here; the views are made when the dialog is created or when getButton
         * is first called.
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
