package org.telegram.ui.Components;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.Theme;

/**
 * A bar at the bottom of a screen that reports what was just done, for a few seconds, with an Undo
 * button when the action can be taken back.
 */
public class UndoView extends FrameLayout {

    public static final int ACTION_FWD_MESSAGES = 53;
    private static final long DURATION = 5000;

    private final TextView info;
    private final TextView undo;
    private Runnable undoAction, hideAction;
    private final Runnable timeout = () -> hide(false);

    public UndoView(Context context) {
        super(context);
        setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(8), 0xe6222222));
        info = new TextView(context);
        info.setTextColor(0xffffffff);
        info.setTextSize(15);
        addView(info, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 12, 80, 12));
        undo = new TextView(context);
        undo.setText(LocaleController.getString(R.string.Undo));
        undo.setTextColor(Theme.getColor(Theme.key_featuredStickers_addButton));
        undo.setTextSize(15);
        undo.setTypeface(AndroidUtilities.bold());
        undo.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(12), AndroidUtilities.dp(16), AndroidUtilities.dp(12));
        undo.setOnClickListener(v -> hide(true));
        addView(undo, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT));
        setVisibility(GONE);
    }

    /**
     * Shows the bar for {@code action} about dialog {@code did}. For forwarded messages
     * ({@link #ACTION_FWD_MESSAGES}) {@code infoObject} is the number of messages and
     * {@code infoObject2} the number of chats when there were several. {@code actionRunnable} runs
     * on Undo, {@code cancelRunnable} when the bar goes away without it.
     */
    public void showWithAction(long did, int action, Object infoObject, Object infoObject2, Runnable actionRunnable, Runnable cancelRunnable) {
        AndroidUtilities.cancelRunOnUIThread(timeout);
        if (hideAction != null) {
            Runnable previous = hideAction;
            hideAction = null;
            previous.run();
        }
        CharSequence text;
        if (action == ACTION_FWD_MESSAGES) {
            if (did == 0 && infoObject2 instanceof Integer) {
                text = LocaleController.formatString(R.string.ForwardedToChats, (Integer) infoObject2);
            } else {
                int account = UserConfig.selectedAccount;
                String name = did == UserConfig.getInstance(account).getClientUserId() ? LocaleController.getString(R.string.SavedMessages) : DialogObject.getName(account, did);
                text = LocaleController.formatString(R.string.ForwardedToChat, name);
            }
        } else {
            text = infoObject instanceof CharSequence ? (CharSequence) infoObject : "";
        }
        info.setText(AndroidUtilities.replaceTags(text.toString()));
        undoAction = actionRunnable;
        hideAction = cancelRunnable;
        undo.setVisibility(actionRunnable != null ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        setAlpha(0);
        animate().alpha(1).setDuration(180).start();
        AndroidUtilities.runOnUIThread(timeout, DURATION);
    }

    /** Hides the bar; {@code undone} runs the Undo action, otherwise the cancel action runs. */
    public void hide(boolean undone) {
        AndroidUtilities.cancelRunOnUIThread(timeout);
        Runnable run = undone ? undoAction : hideAction;
        undoAction = null;
        hideAction = null;
        if (run != null) run.run();
        animate().alpha(0).setDuration(180).withEndAction(() -> setVisibility(GONE)).start();
    }
}
