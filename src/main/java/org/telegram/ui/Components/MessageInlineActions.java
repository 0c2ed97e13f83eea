/*
 * Shows a single read-aloud button beside a chat message and swaps its icon for a spinner while
 * speech for that message is being prepared. bind() stores the message and its text, shows or
 * hides the button, and syncs the loading state. Attaching to the window subscribes a preparation
 * observer for the current message, and detaching removes it, so only the bound message drives the
 * spinner. Static helpers compute where the 48 dp band sits beside a bubble, a minimum column
 * height, and a side test on group position flags.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SpeechController;
import org.telegram.messenger.SpeechPlayback;
import org.telegram.messenger.SpeechTimeline;
import org.telegram.ui.ActionBar.Theme;

/**
 * Inline action buttons shown next to a chat bubble. Currently a single
 * "Read aloud" button.
 */
public final class MessageInlineActions extends LinearLayout {

    private MessageObject message;

    // Message text seen at the last bind(), so a same-object edit is treated as a rebind
    private String boundText;

    // Removes the preparation observer of the current message
    private Runnable removeSpeech;
    /**
     * Passes only the preparing flag on to the spinner; the listener's second argument is dropped.
     */
    private final SpeechPlayback.PreparationListener speechState = (preparing, ignored) -> speakLoading(preparing);
    private final Button speak;

    public MessageInlineActions(Context context, Theme.ResourcesProvider resourcesProvider, Runnable onSpeak) {
        super(context);
        setOrientation(HORIZONTAL);
        setClickable(true);
        speak = new Button(R.drawable.msg_voice_headphones, resourcesProvider);
        speak.setContentDescription(LocaleController.getString(R.string.SpeechReadAloud));
        addView(speak, new LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        speak.setOnClickListener(v -> {
            // Taps on a message that fails the full eligibility check, or that is already
            // preparing, do nothing, so repeated taps cannot start speech twice.
            if (!eligible(message) || SpeechPlayback.preparing(message)) return;
            onSpeak.run();
            // Reads the preparation state again right after onSpeak, so the spinner matches what
            // onSpeak started without waiting for the observer callback.
            speakLoading(SpeechPlayback.preparing(message));
        });
    }

    // Whether the message can be read aloud: readable, not sponsored, not a
    // hidden sensitive message, and accepted by the speech timeline and controller
    public static boolean eligible(MessageObject message) {
        return SpeechController.readable(message)
                && !message.isSponsored()
                && (!message.isHiddenSensitive() || message.isMediaSpoilersRevealed)
                && SpeechTimeline.eligible(message)
                && SpeechController.canRead(message);
    }

    public void bind(MessageObject message) {
        // The text is compared by reference, not with equals: any edit that installs a new String
        // object counts as a rebind, even when its contents are equal.
        boolean rebound = this.message != message
                // An edit keeps the object but replaces its text
                || boundText != (message == null ? null : message.messageOwner.message);
        if (this.message != message) {
            // The old message's observer must go before the field changes, because unsubscribe
            // only knows the stored remover.
            unsubscribe();
            this.message = message;
            // When detached, onAttachedToWindow subscribes later, so subscribing here too would
            // register twice.
            if (isAttachedToWindow()) subscribe();
        }
        if (rebound) {
            boundText = message == null ? null : message.messageOwner.message;
            // Visibility checks only SpeechTimeline.eligible; the stricter eligible() check is
            // applied when the button is tapped.
            speak.setVisibility(message != null && SpeechTimeline.eligible(message) ? VISIBLE : GONE);
        }
        // The loading state is refreshed on every bind, even when neither the message nor its text
        // changed.
        speakLoading(message != null && SpeechPlayback.preparing(message));
    }

    // Width reserved for the action buttons
    public int actionWidth() {
        // A GONE button reserves no width, so callers get 0 in that case.
        return speak.getVisibility() == VISIBLE ? dp(48) : 0;
    }

    // Places the 48 dp action band beside the bubble (or beside the group
    // column) and clamps it into the cell
    public static void sideBounds(RectF out, int width, int height, boolean right, float rightX, float x, float y,
            float bubbleLeft, float avoidTop, boolean shift, float contentTop, boolean group) {
        // Example at density 1 with height 40: bandHeight is 40, inset is (40 - 32) / 2 = 4, the
        // vertical gap around the 32 dp chip.
        int size = dp(48);
        int bandHeight = Math.min(size, height);
        float inset = (bandHeight - dp(32)) / 2f;
        if (right) {
            x = rightX - size;
        }
        if (shift) {
            // shift overrides the right-side x and places the band 8 dp left of bubbleLeft.
            x = bubbleLeft - dp(8);
        }
        float maxY = height - bandHeight;
        // Example: height 100 and y 80 give maxY 52, so top is clamped to 52.
        float top = Math.max(0, Math.min(maxY, y));
        if (group) {
            // Group placement ignores y and the earlier x, and pins the band 40 dp below
            // contentTop.
            x = bubbleLeft - dp(8);
            top = contentTop + dp(40);
        } else if (shift && top + inset < dp(32) + avoidTop && bandHeight + top - inset > avoidTop) {
            // The band would overlap the area starting at avoidTop: move it one band width sideways
            x += right ? -size : size;
        }
        // If width is smaller than the band, width - size is negative and left clamps to 0.
        float left = Math.max(0, Math.min(width - size, x));
        // Clamped again because the group branch sets top from contentTop without any bound.
        top = Math.max(0, Math.min(maxY, top));
        out.set(left, top, size + left, bandHeight + top);
    }

    public static int summaryColumnMinHeight(boolean group) {
        // Returns 148 dp for a group and 100 dp otherwise.
        return dp(group ? 148 : 100);
    }

    private void speakLoading(boolean loading) {
        speak.loading(loading);
    }

    private void subscribe() {
        if (message == null) return;
        // The returned Runnable is kept so unsubscribe can remove exactly this observer.
        removeSpeech = SpeechPlayback.observePreparation(message, speechState);
    }

    private void unsubscribe() {
        if (removeSpeech != null) {
            removeSpeech.run();
            // Cleared after running, so a second unsubscribe is a no-op.
            removeSpeech = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribe();
        // bind with the same message does not subscribe again, but it refreshes visibility and the
        // loading state, which may have changed while detached.
        bind(message);
    }

    @Override
    protected void onDetachedFromWindow() {
        unsubscribe();
        super.onDetachedFromWindow();
    }

    // Whether the position flags contain bit 4 and the side bit (1 or 2)
    public static boolean groupSideAnchor(boolean left, int positionFlags) {
        // Example: flags 5 (4 | 1) give true for left and false for right, because 2 & 5 is 0.
        return (positionFlags & 4) != 0
                && (((left ? 1 : 2) & positionFlags) != 0);
    }

    private final class Button extends FrameLayout {

        final ImageView icon;
        final RadialProgressView progress;

        Button(int icon, Theme.ResourcesProvider resourcesProvider) {
            super(MessageInlineActions.this.getContext());
            setFocusable(true);
            setClickable(true);
            int color = Theme.getColor(Theme.key_chat_serviceText, resourcesProvider);
            // The ripple uses the service text color at 16% alpha.
            setBackground(Theme.createSelectorDrawable(Theme.multAlpha(color, 0.16f), 7));

            View chip = new View(getContext());
            // The chip and its children are hidden from accessibility, so only the button's
            // content description is announced.
            chip.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            chip.setBackground(Theme.createRoundRectDrawable(
                    dp(16), Theme.getColor(Theme.key_chat_serviceBackground, resourcesProvider)));
            addView(chip, LayoutHelper.createFrame(32, 32, Gravity.CENTER));

            this.icon = new ImageView(getContext());
            this.icon.setImageResource(icon);
            this.icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
            this.icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(this.icon, LayoutHelper.createFrame(22, 22, Gravity.CENTER));

            progress = new RadialProgressView(getContext(), resourcesProvider);
            progress.setSize(dp(20));
            progress.setStrokeWidth(2f);
            progress.setProgressColor(color);
            progress.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            progress.setVisibility(GONE);
            addView(progress, LayoutHelper.createFrame(22, 22, Gravity.CENTER));
        }

        void loading(boolean loading) {
            // The icon becomes INVISIBLE, not GONE, and the button is disabled, so a disabled view
            // ignores taps until loading ends.
            icon.setVisibility(loading ? INVISIBLE : VISIBLE);
            progress.setVisibility(loading ? VISIBLE : GONE);
            setEnabled(!loading);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            // Accessibility services see the frame as a standard Button.
            info.setClassName(android.widget.Button.class.getName());
        }
    }
}
