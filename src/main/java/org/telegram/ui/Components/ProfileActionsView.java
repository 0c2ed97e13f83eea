package org.telegram.ui.Components;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

/**
 * The row of action buttons under a profile header: message, notifications and call. Which ones
 * show is changed in a batch between beginApplyingActions and commitActions.
 */
public class ProfileActionsView extends LinearLayout {
    public static final int ACTION_MESSAGE = 0;
    public static final int ACTION_NOTIFICATIONS = 1;
    public static final int ACTION_CALL = 5;
    private static final int[] ORDER = {ACTION_MESSAGE, ACTION_NOTIFICATIONS, ACTION_CALL};

    public interface OnActionClickListener {
        void onActionClick(int id, float x, float y);
    }

    /** 0 draws each action on a filled tile of the actions colour, any other mode flat. */
    public int mode;
    private final int fullHeight;
    private final SparseBooleanArray shown = new SparseBooleanArray();
    private final SparseBooleanArray pending = new SparseBooleanArray();
    private boolean applying;
    private boolean notifications = true;
    private int actionsColor;
    private OnActionClickListener listener;
    private float lastX, lastY;

    public ProfileActionsView(Context context, int height) {
        super(context);
        fullHeight = height;
        setOrientation(HORIZONTAL);
        setPadding(AndroidUtilities.dp(8), AndroidUtilities.dp(6), AndroidUtilities.dp(8), AndroidUtilities.dp(6));
        actionsColor = Theme.getColor(Theme.key_windowBackgroundGray);
        shown.put(ACTION_MESSAGE, true);
        rebuild();
    }

    public void setOnActionClickListener(OnActionClickListener listener) {
        this.listener = listener;
    }

    public void setActionsColor(int color, boolean animated) {
        if (!animated || color == actionsColor) {
            applyColor(color);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), actionsColor, color);
        animator.setDuration(200);
        animator.addUpdateListener(a -> applyColor((int) a.getAnimatedValue()));
        animator.start();
    }

    private void applyColor(int color) {
        actionsColor = color;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setBackground(tile());
    }

    /**
     * Places the row for a header collapsed by the given fraction (0 open, 1 closed) whose action
     * row is height pixels tall: the row slides up under the header and fades as it closes.
     */
    public void updatePosition(float collapse, int height) {
        float closed = Math.max(0, Math.min(1, collapse));
        setAlpha(1f - closed);
        setTranslationY(-height * closed);
    }

    public void beginApplyingActions() {
        applying = true;
        pending.clear();
        for (int i = 0; i < shown.size(); i++) pending.put(shown.keyAt(i), shown.valueAt(i));
    }

    public void set(int id, boolean visible) {
        (applying ? pending : shown).put(id, visible);
        if (!applying) rebuild();
    }

    /** enabled: notifications are on, so the button offers to mute. */
    public void setNotifications(boolean enabled) {
        notifications = enabled;
        (applying ? pending : shown).put(ACTION_NOTIFICATIONS, true);
        if (!applying) rebuild();
    }

    public void commitActions() {
        if (!applying) return;
        applying = false;
        shown.clear();
        for (int i = 0; i < pending.size(); i++) shown.put(pending.keyAt(i), pending.valueAt(i));
        rebuild();
    }

    private void rebuild() {
        removeAllViews();
        for (int id : ORDER) {
            if (!shown.get(id)) continue;
            int icon, label;
            if (id == ACTION_MESSAGE) {
                icon = R.drawable.msg_message;
                label = R.string.SendMessage;
            } else if (id == ACTION_CALL) {
                icon = R.drawable.msg_calls;
                label = R.string.Call;
            } else {
                icon = notifications ? R.drawable.msg_mute : R.drawable.msg_unmute;
                label = notifications ? R.string.VoipMute : R.string.VoipUnmute;
            }
            addView(button(id, icon, label), LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, 4, 0, 4, 0));
        }
    }

    private LinearLayout button(int id, int icon, int label) {
        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setBackground(tile());
        int color = Theme.getColor(Theme.key_windowBackgroundWhiteBlueText);
        ImageView image = new ImageView(getContext());
        image.setImageResource(icon);
        image.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        button.addView(image, LayoutHelper.createLinear(24, 24));
        TextView text = new TextView(getContext());
        text.setText(LocaleController.getString(label));
        text.setTextColor(color);
        text.setTextSize(12);
        text.setSingleLine();
        button.addView(text, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 4, 0, 0));
        button.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                lastX = event.getRawX();
                lastY = event.getRawY();
            }
            return false;
        });
        button.setOnClickListener(v -> { if (listener != null) listener.onActionClick(id, lastX, lastY); });
        return button;
    }

    private Drawable tile() {
        int color = mode == 0 ? actionsColor : 0;
        return Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(10), color, Theme.multAlpha(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText), 0.1f));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(fullHeight, MeasureSpec.EXACTLY));
    }
}
