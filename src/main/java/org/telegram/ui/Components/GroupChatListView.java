/*
 * Extends the chat message list with an album-aware grid layout, a leftward swipe-to-reply
 * gesture, merged album backgrounds with per-item album overlays, and avatars that stay pinned to
 * their messages and animate between them. Touches pass through onInterceptTouchEvent and
 * onTouchEvent into replyTouch. Its slidingCell, trackingReply and replyRecovery fields carry the
 * gesture from one event to the next, and dispatchDraw reads them again to paint the reply arrow.
 * Each frame, dispatchDraw fills drawingAlbums before the children draw so that
 * drawAlbumForegrounds can use it after them. Meanwhile drawChild calls avatarY to record the
 * avatar groups it draws, and these are copied into visibleAvatarGroups for the next frame to
 * consult. The album grid and the row-overlap decoration exist only after useMediaAlbums installs
 * them.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.GridLayoutManagerFixed;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;

public final class GroupChatListView extends RecyclerListView {

    // ─── Layout / alignment ──────────────────────────────────────────────
    public void useMediaAlbums() {
        // A 1000-span grid lets each album item take the fraction of the width that its
        // GroupedMessagePosition.spanSize gives it.
        GridLayoutManager lm = new GridLayoutManagerFixed(getContext(), 1000, RecyclerView.VERTICAL, false) {
            @Override
            public boolean shouldLayoutChildFromOpositeSide(View child) {
                // Incoming messages, whose isOutOwner is false, are laid out from the side
                // opposite to outgoing ones.
                if (child instanceof ChatMessageCell) {
                    return !((ChatMessageCell) child).getMessageObject().isOutOwner();
                }
                return false;
            }

            @Override
            protected boolean hasSiblingChild(int position) {
                // An item counts as sharing its row only if it spans more than one column,
                // occupies a single row that is not the album's first, and some other position in
                // the same group starts at or above that row and reaches down into it.
                if (!(getAdapter() instanceof GroupChatMessagesAdapter)) return false;
                GroupChatMessagesAdapter a = (GroupChatMessagesAdapter) getAdapter();
                MessageObject.GroupedMessagePosition pos = a.positionAt(position);
                MessageObject.GroupedMessages group = a.groupAt(position);
                if (pos == null || pos.minX == pos.maxX || pos.minY != pos.maxY || pos.minY == 0) return false;
                for (MessageObject.GroupedMessagePosition p : group.posArray) {
                    if (p != pos && p.minY <= pos.minY && p.maxY >= pos.minY) return true;
                }
                return false;
            }
        };
        lm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Without the album adapter, or for a position with no album layout, an item fills
                // all 1000 spans and so takes a full row.
                if (!(getAdapter() instanceof GroupChatMessagesAdapter)) return 1000;
                MessageObject.GroupedMessagePosition pos =
                        ((GroupChatMessagesAdapter) getAdapter()).positionAt(position);
                return pos == null ? 1000 : pos.spanSize;
            }
        });
        setLayoutManager(lm);
        addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View child,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                if (!(child instanceof ChatMessageCell)) return;
                ChatMessageCell cell = (ChatMessageCell) child;
                MessageObject.GroupedMessagePosition pos = cell.getCurrentPosition();
                if (pos == null || pos.siblingHeights == null) return;
                // Album cells overlap the rows below them through a negative bottom offset. The
                // offset is built from siblingHeights scaled by half the larger screen side: with
                // a 2400-pixel side the scale is 1200, so a sibling fraction of 0.25 adds 300
                // pixels.
                float maxHeight = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) * 0.5f;
                int h = cell.getExtraInsetHeight();
                for (float sibling : pos.siblingHeights) {
                    h += (int) Math.ceil(maxHeight * sibling);
                }
                // Each additional row the item spans adds a 7dp gap, rounded to whole pixels.
                int rows = pos.maxY - pos.minY;
                h += rows * Math.round(7 * AndroidUtilities.density);
                // The first other position that starts on the same row subtracts its own scaled
                // height less 4dp; only that first match counts.
                for (MessageObject.GroupedMessagePosition other : cell.getCurrentMessagesGroup().posArray) {
                    if (other == pos || other.minY != pos.minY) continue;
                    h -= (int) Math.ceil(maxHeight * other.ph) - AndroidUtilities.dp(4);
                    break;
                }
                outRect.bottom = -h;
            }
        });
    }

    // ─── Reply swipe (horizontal drag → reply) ───────────────────────────
    // Swiping a message row to the left past the threshold replies to
    // that message. The cell slides via ChatMessageCell's own
    // setSlidingOffset; this arbitrates scroll vs reply gestures.

    private Predicate canReply;   // entry → can this message be replied to?
    private Consumer replyAction; // fired past the threshold on release
    /**
     * slidingCell is the cell under the finger from ACTION_DOWN until the gesture ends or its
     * return animation finishes. touchX, touchY and replyPointer hold that down point and its
     * pointer.
     */
    private ChatMessageCell slidingCell;
    private int replyPointer;
    private float touchX, touchY;
    /**
     * trackingReply is set once the gesture is claimed as a reply swipe. replyHaptic records
     * whether the 50dp threshold has already been signalled, and replyRecovery is the running
     * return-to-zero animation, if there is one.
     */
    private boolean trackingReply;
    private boolean replyHaptic;
    private ValueAnimator replyRecovery;

    /**
     * Until canReply is set, replyAllowed rejects every cell, so no swipe can start.
     */
    public void setSwipeReply(Predicate canReply, Consumer replyAction) {
        this.canReply = canReply;
        this.replyAction = replyAction;
    }

    /**
     * A swipe is refused for a cell without an Entry tag, while a music seek bar is being dragged,
     * for an entry with no message object or with a campaign, and for a live location; only after
     * these checks does canReply decide.
     */
    private boolean replyAllowed(ChatMessageCell cell) {
        if (cell == null || !(cell.getTag() instanceof GroupChatSource.Entry)
                || cell.isDraggingdAnyMusicSeekBar()) return false;
        GroupChatSource.Entry entry = (GroupChatSource.Entry) cell.getTag();
        if (entry.object == null || entry.campaign != null
                || entry.object.isLiveLocation()) return false;
        return canReply != null && canReply.test(entry);
    }

    /**
     * Cancels any return animation, snaps the current cell back to zero offset and clears the
     * gesture state. It runs at each touch-down, when the pointer is lost, and on detach.
     */
    private void resetReplySwipe() {
        if (replyRecovery != null) {
            replyRecovery.cancel();
            replyRecovery = null;
        }
        if (slidingCell != null) {
            slidingCell.setSlidingOffset(0);
        }
        slidingCell = null;
        replyHaptic = false;
        trackingReply = false;
    }

    /**
     * Called from both onInterceptTouchEvent and onTouchEvent. ACTION_DOWN picks a candidate cell,
     * ACTION_MOVE drags it, and up, cancel or pointer changes end the gesture.
     */
    private void replyTouch(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            resetReplySwipe();
            View child = findChildViewUnder(event.getX(), event.getY());
            if (child instanceof ChatMessageCell
                    && replyAllowed((ChatMessageCell) child)) {
                slidingCell = (ChatMessageCell) child;
                touchX = event.getX();
                touchY = event.getY();
                replyPointer = event.getPointerId(0);
            }
            return;
        }
        // This branch takes events that are not moves, any event while the return animation plays,
        // and any event with no candidate cell; only end-of-gesture actions do anything here.
        if (slidingCell == null || replyRecovery != null || action != MotionEvent.ACTION_MOVE) {
            if (slidingCell != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)) {
                ChatMessageCell cell = slidingCell;
                GroupChatSource.Entry item = cell.getTag() instanceof GroupChatSource.Entry
                        ? (GroupChatSource.Entry) cell.getTag() : null;
                // A reply fires only when the finger is lifted (not on cancel or a pointer
                // change), the swipe was being tracked, the cell was dragged at least 50dp left,
                // and the cell still allows replies.
                boolean touchback = action == MotionEvent.ACTION_UP && trackingReply
                        && -cell.getSlidingOffsetX() >= AndroidUtilities.dp(50) && replyAllowed(cell);
                replyHaptic = false;
                trackingReply = false;
                // Lets ancestor views intercept touches again.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                float from = cell.getSlidingOffsetX();
                // A cell that never moved needs no animation, so the gesture state is dropped at
                // once.
                if (from == 0) {
                    slidingCell = null;
                } else {
                    // Slides the cell back to zero over 180ms. slidingCell stays set until the
                    // end, so dispatchDraw keeps painting the arrow while it shrinks.
                    replyRecovery = ValueAnimator.ofFloat(from, 0);
                    replyRecovery.setDuration(180);
                    replyRecovery.setInterpolator(AndroidUtilities.decelerateInterpolator);
                    replyRecovery.addUpdateListener(a -> {
                        cell.setSlidingOffset((float) a.getAnimatedValue());
                        invalidate();
                    });
                    replyRecovery.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // State is cleared only while this animator is still the recorded
                            // replyRecovery.
                            if (replyRecovery == animation) {
                                cell.setSlidingOffset(0);
                                slidingCell = null;
                                replyRecovery = null;
                                invalidate();
                            }
                        }
                    });
                    replyRecovery.start();
                }
                // The reply action receives the entry after the return animation has started, and
                // only while the list is shown.
                if (touchback && item != null && isShown()) replyAction.accept(item);
            }
            return;
        }
        // The move is measured with the pointer that went down. If that pointer is gone, or the
        // cell no longer allows replies, the swipe is dropped.
        int index = event.findPointerIndex(replyPointer);
        if (index < 0 || !replyAllowed(slidingCell)) {
            resetReplySwipe();
            return;
        }
        // dx is clamped to between -80dp and 0, so rightward drags never move the cell. The swipe
        // is claimed only while the list is idle, after at least 0.4cm of leftward travel, and
        // when the horizontal travel exceeds three times the vertical: -60 px with 15 px vertical
        // qualifies, because 60 / 3 = 20 > 15.
        float dx = Math.max(-AndroidUtilities.dp(80), Math.min(0, event.getX(index) - touchX));
        float dy = Math.abs(event.getY(index) - touchY);
        if (!trackingReply && getScrollState() == SCROLL_STATE_IDLE
                && -dx >= AndroidUtilities.getPixelsInCM(0.4f, true)
                && -dx / 3.0f > dy) {
            // Take over the gesture: a cancelled copy stops the cell's
            // and the list's own handling of this touch
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            slidingCell.onTouchEvent(cancel);
            super.onInterceptTouchEvent(cancel);
            cancel.recycle();
            trackingReply = true;
            // Stops ancestor views from taking the rest of the gesture.
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (trackingReply) {
            // The haptic tap fires once when the drag crosses 50dp. replyHaptic resets if the drag
            // falls back under that distance, so crossing again taps again.
            boolean touchback = -dx >= AndroidUtilities.dp(50);
            if (touchback && !replyHaptic) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            replyHaptic = touchback;
            slidingCell.setSlidingOffset(dx);
            invalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // super runs first so the list's own gesture handling still sees the event. Once a reply
        // swipe is tracked, returning true routes later events to onTouchEvent.
        boolean result = super.onInterceptTouchEvent(event);
        replyTouch(event);
        return trackingReply || result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        replyTouch(event);
        // While a swipe is tracked, the list's own scrolling receives no events.
        return trackingReply || super.onTouchEvent(event);
    }

    public GroupChatListView(Context context) {
        super(context);
        // After each item animation, a message cell gets its selection translation restored and
        // the list asks for another frame.
        SimpleItemAnimator animator = new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder viewHolder) {
                super.onAnimationFinished(viewHolder);
                if (viewHolder.itemView instanceof ChatMessageCell) {
                    GroupChatMessagesAdapter.restoreSelectionTranslation((ChatMessageCell) viewHolder.itemView);
                }
                viewHolder.itemView.invalidate();
                postInvalidateOnAnimation();
            }
        };
        // With change animations off, an updated item is rebound in place rather than cross-faded.
        animator.setSupportsChangeAnimations(false);
        setItemAnimator(animator);
    }

    // ─── Album merged background ─────────────────────────────────────────
    // Each album's cell bounds are merged into its transitionParams, and
    // one background is drawn per album beneath the cells.

    private final ArrayList<MessageObject.GroupedMessages> drawingAlbums = new ArrayList<>();

    private void drawAlbumBackgrounds(Canvas canvas) {
        // drawingAlbums is refilled every frame and also gates drawAlbumForegrounds. Clearing it
        // before the adapter check means no overlays are drawn when the adapter has no albums.
        drawingAlbums.clear();
        if (!(getAdapter() instanceof GroupChatMessagesAdapter)
                || !((GroupChatMessagesAdapter) getAdapter()).hasAlbums()) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof ChatMessageCell)) continue;
            ChatMessageCell cell = (ChatMessageCell) getChildAt(i);
            MessageObject.GroupedMessages group = cell.getCurrentMessagesGroup();
            MessageObject.GroupedMessagePosition pos = cell.getCurrentPosition();
            if (group == null || pos == null) continue;
            MessageObject.GroupedMessages.TransitionParams tp = group.transitionParams;
            // The bounds are the cell's background rectangle in list coordinates.
            int l = (int) cell.getX() + cell.getBackgroundDrawableLeft();
            int r = (int) cell.getX() + cell.getBackgroundDrawableRight();
            int t = (int) cell.getY() + cell.getPaddingTop() + cell.getBackgroundDrawableTop();
            int b = (int) cell.getY() + cell.getPaddingTop() + cell.getBackgroundDrawableBottom();
            // Edges that are not the album's top or bottom are pushed out 10dp, so the rectangles
            // of neighbouring cells overlap into one shape.
            if ((pos.flags & MessageObject.POSITION_FLAG_TOP) == 0) t -= AndroidUtilities.dp(10);
            if ((pos.flags & MessageObject.POSITION_FLAG_BOTTOM) == 0) b += AndroidUtilities.dp(10);
            // The first cell seen for a group seeds the rectangle and becomes the one that draws
            // it; later cells only widen it.
            if (!drawingAlbums.contains(group)) {
                drawingAlbums.add(group);
                tp.left = l;
                tp.right = r;
                tp.top = t;
                tp.bottom = b;
                tp.cell = cell;
            } else {
                tp.left = Math.min(tp.left, l);
                tp.right = Math.max(tp.right, r);
                tp.top = Math.min(tp.top, t);
                tp.bottom = Math.max(tp.bottom, b);
            }
            // Pin and caption state come from the last cell seen for the group.
            tp.pinnedTop = cell.isPinnedTop();
            tp.pinnedBotton = cell.isPinnedBottom();
            tp.drawCaptionLayout = group.hasCaption;
        }
        for (MessageObject.GroupedMessages group : drawingAlbums) {
            MessageObject.GroupedMessages.TransitionParams tp = group.transitionParams;
            // One background is drawn per album, by the seeding cell, using the union rectangle.
            // tp.cell is then cleared so the params hold no view between frames.
            tp.cell.drawBackground(canvas, tp.left, tp.top, tp.right, tp.bottom,
                    tp.pinnedTop, tp.pinnedBotton, tp.cell.isDrawingSelectionBackground(), 0);
            tp.cell = null;
        }
    }

    // ─── Album foregrounds (time/name/caption/comment row per grouped item) ─
    // Drawn over the album cells after the children.

    private void drawAlbumForegrounds(Canvas canvas) {
        // Overlays are drawn only in frames where drawAlbumBackgrounds found album cells.
        if (drawingAlbums.isEmpty()) return;
        for (int i = 0; i < getChildCount(); i++) {
            if (!(getChildAt(i) instanceof ChatMessageCell)) continue;
            ChatMessageCell cell = (ChatMessageCell) getChildAt(i);
            MessageObject.GroupedMessagePosition pos = cell.getCurrentPosition();
            if (pos == null) continue;
            canvas.save();
            // Moves the canvas to the cell's left edge plus getNonAnimationTranslationX, and below
            // the cell's top padding.
            canvas.translate(cell.getLeft() + cell.getNonAnimationTranslationX(false),
                    cell.getY() + cell.getPaddingTop());
            float alpha = cell.getAlpha();
            // The time is drawn only on the position marked last. Names are drawn only on the
            // top-left item when it has a name layout, and the caption only on positions whose
            // flags include captionFlag.
            if (pos.last) cell.drawTime(canvas, alpha, true);
            if (pos.minX == 0 && pos.minY == 0 && cell.hasNameLayout()) {
                cell.drawNamesLayout(canvas, alpha);
            }
            if ((pos.flags & cell.captionFlag()) != 0) {
                cell.drawCaptionLayout(canvas, (pos.flags & MessageObject.POSITION_FLAG_LEFT) == 0, alpha);
            }
            // Reactions and the comment row go only on the bottom-left item.
            if ((pos.flags & MessageObject.POSITION_FLAG_BOTTOM) != 0
                    && (pos.flags & MessageObject.POSITION_FLAG_LEFT) != 0) {
                // Reactions first, comment pill after
                cell.drawReactionsLayout(canvas, alpha, null);
                cell.drawCommentLayout(canvas, alpha);
            }
            canvas.restore();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getItemAnimator() != null && getItemAnimator().isRunning()) {
            // Keep message cells repainting while item animations run
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ChatMessageCell) {
                    getChildAt(i).invalidate();
                }
            }
        }
        // drawingAvatarGroups is cleared before the children draw, because drawChild fills it
        // through avatarY.
        drawingAvatarGroups.clear();
        drawAlbumBackgrounds(canvas);
        super.dispatchDraw(canvas);
        drawAlbumForegrounds(canvas);
        if (slidingCell != null && slidingCell.getMessageObject() != null
                && slidingCell.getSlidingOffsetX() < 0) {
            // Reply arrow riding the dragged cell's trailing edge: it fades
            // and grows as the cell travels
            float tx = slidingCell.getSlidingOffsetX();
            // progress reaches 1 at 50dp of travel. At -25dp, for example, the circle has an 8dp
            // radius and half alpha.
            float progress = Math.min(1.0f, -tx / AndroidUtilities.dp(50));
            // For incoming cells the arrow sits the full offset in from the right edge; for
            // outgoing cells it sits half of that.
            float cx = getWidth() + tx * (slidingCell.getMessageObject().isOutOwner() ? 0.5f : 1.0f);
            float cy = slidingCell.getY() + slidingCell.getHeight() / 2.0f;
            replyBackground.setColor(Theme.getColor(Theme.key_chat_serviceBackground));
            replyBackground.setAlpha((int) (255 * progress));
            canvas.drawCircle(cx, cy, AndroidUtilities.dp(16) * progress, replyBackground);
            Drawable arrow = Theme.getThemeDrawable("drawableReplyIcon");
            if (arrow != null) {
                int half = AndroidUtilities.dp(20) / 2;
                arrow.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
                arrow.setAlpha((int) (255 * progress));
                arrow.draw(canvas);
                // The shared theme drawable's alpha is put back to full after use.
                arrow.setAlpha(255);
            }
        }
        // Records the avatar groups drawn in this frame, for avatarY to consult in the next frame.
        visibleAvatarGroups.clear();
        visibleAvatarGroups.addAll(drawingAvatarGroups);
        if (getItemAnimator() != null && getItemAnimator().isRunning()) {
            // Keep requesting frames while item animations run
            postInvalidateOnAnimation();
        }
    }

    // Avatars ride their message: an anchor keeps each group's last
    // drawn avatar position. When the group's avatar moves to a
    // different message, the old position is carried as an offset and
    // animated out — provided the group was drawn in the previous frame;
    // otherwise the avatar jumps instantly.
    private static final long MOVE_DURATION = 180;
    /**
     * One anchor per avatar group: the message that last drew the avatar, the avatar's last y, the
     * offset being eased out and when that easing started, and when the group was last drawn,
     * which is used for pruning.
     */
    private static final class AvatarAnchor {
        String messageKey;
        float y, offset;
        long started, lastSeen;
    }
    private final Map<String, AvatarAnchor> avatarAnchors = new HashMap<>();
    // Avatar groups drawn in the previous frame and in the current one
    private final Set<String> visibleAvatarGroups = new HashSet<>();
    private final Set<String> drawingAvatarGroups = new HashSet<>();

    /**
     * Returns naturalY unchanged when there is no album adapter or no avatar-group key. A new
     * anchor starts with started at 0, so its progress is already 1 and no animation runs.
     */
    private float avatarY(ChatMessageCell cell, int position, float naturalY) {
        if (!(getAdapter() instanceof GroupChatMessagesAdapter)) {
            return naturalY;
        }
        String key = ((GroupChatMessagesAdapter) getAdapter()).avatarGroupKey(position);
        if (key == null) {
            return naturalY;
        }
        drawingAvatarGroups.add(key);
        // Re-anchor when this cell carries a different message than the
        // anchor last saw: carry the visual offset and animate it out
        String messageKey = cell.getTag() instanceof GroupChatSource.Entry
                ? ((GroupChatSource.Entry) cell.getTag()).key : key;
        AvatarAnchor anchor = avatarAnchors.get(key);
        long now = SystemClock.uptimeMillis();
        if (anchor == null) {
            anchor = new AvatarAnchor();
            anchor.messageKey = messageKey;
            anchor.y = naturalY;
            avatarAnchors.put(key, anchor);
        } else if (!Objects.equals(anchor.messageKey, messageKey)) {
            anchor.offset = visibleAvatarGroups.contains(key) ? anchor.y - naturalY : 0;
            anchor.started = now;
            anchor.messageKey = messageKey;
        }
        float progress = Math.min(1.0f, (now - anchor.started) / (float) MOVE_DURATION);
        // remaining falls from 1 to 0 along the default cubic curve.
        float remaining = 1.0f - CubicBezierInterpolator.DEFAULT.getInterpolation(progress);
        anchor.y = naturalY + anchor.offset * remaining;
        anchor.lastSeen = now;
        // New frames are requested only while an offset is still easing out.
        if (progress < 1.0f && anchor.offset != 0) {
            postInvalidateOnAnimation();
        }
        // Once there are more than 64 anchors, any anchor not drawn in the last 500ms is dropped.
        if (avatarAnchors.size() > 64) {
            avatarAnchors.entrySet().removeIf(e -> now - e.getValue().lastSeen > 500);
        }
        return anchor.y;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Anchors are in view coordinates: shift them with the scroll
        for (AvatarAnchor anchor : avatarAnchors.values()) {
            anchor.y -= dy;
        }
    }

    private final NotificationCenter.NotificationCenterDelegate emojiObserver = (i, a, args) -> {
        // Emoji loaded: redraw every cell
        for (int j = 0; j < getChildCount(); j++) {
            getChildAt(j).invalidate();
        }
        invalidate();
    };

    /**
     * The list observes emoji loading only while it is attached, and it repaints its children on
     * attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        NotificationCenter.getGlobalInstance().addObserver(emojiObserver,
                NotificationCenter.emojiLoaded);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching unregisters the observer, snaps back any swipe and drops all avatar anchors,
        // so a reattached list starts with no animations.
        NotificationCenter.getGlobalInstance().removeObserver(emojiObserver,
                NotificationCenter.emojiLoaded);
        resetReplySwipe();
        super.onDetachedFromWindow();
        avatarAnchors.clear();
        visibleAvatarGroups.clear();
        drawingAvatarGroups.clear();
    }

    /**
     * Shared paint for the reply-arrow circle; its colour and alpha are set on every draw.
     */
    private final Paint replyBackground = new Paint(Paint.ANTI_ALIAS_FLAG);

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Selection highlight for a single (non-album) message, drawn
        // across the full width beneath the cell
        if (child instanceof ChatMessageCell) {
            ChatMessageCell cell = (ChatMessageCell) child;
            // Album cells are skipped here, because drawAlbumBackgrounds passes their selection
            // state to the merged background.
            if (cell.isDrawingSelectionBackground() && cell.getCurrentMessagesGroup() == null) {
                MessageBackgroundDrawable selection = cell.getBackgroundDrawable();
                selection.setColor(Theme.getColor(Theme.key_chat_selectedBackground));
                selection.setBounds(0, (int) child.getY(), getWidth(), (int) child.getY() + child.getHeight());
                selection.draw(canvas);
            }
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child instanceof ChatMessageCell) {
            ChatMessageCell cell = (ChatMessageCell) child;
            ImageReceiver avatar = cell.getAvatarImage();
            if (avatar != null) {
                // down is the holder at the next adapter position, if that item is laid out.
                int position = getChildAdapterPosition(child);
                RecyclerView.ViewHolder down = position == RecyclerView.NO_POSITION
                        ? null : findViewHolderForAdapterPosition(position + 1);
                // The avatar is drawn on the last visible message of a run:
                // either the run ends here, or the next message is missing
                // or lies below the visible area
                boolean insideRegion = position != RecyclerView.NO_POSITION
                        && (!cell.drawPinnedBottom() || down == null
                        || !(down.itemView.getY() < getHeight() - getPaddingBottom()));
                boolean visible = insideRegion;
                avatar.setVisible(visible, false);
                // A cell whose avatar is hidden still draws its checkbox.
                if (!visible) {
                    cell.drawCheckBox(canvas);
                    return result;
                }
                // Pin the avatar to the bottom of this message's visible part
                float oy = child.getY();
                // bottom is the lower of the cell's bottom and the list's visible bottom, and the
                // avatar's top sits 44dp above it, but never more than 4dp below the cell's top.
                // At a density of 1, a cell at 100 with height 300 in a 350-pixel list gives 350 -
                // 44 = 306, following the visible edge; in a 1000-pixel list it gives 400 - 44 =
                // 356.
                float bottom = Math.min(oy + cell.getLayoutHeight(),
                        getHeight() - getPaddingBottom());
                float midY = Math.max(bottom, oy + AndroidUtilities.dp(48));
                midY = Math.min(oy + cell.getLayoutHeight(), midY) - AndroidUtilities.dp(44);
                // Track it to its message: animates instead of jumping when
                // the group's avatar moves to another message
                midY = avatarY(cell, position, midY);
                avatar.setImageY(midY);
                avatar.setVisible(true, false);
                // Continuation messages draw the avatar opaque; otherwise it
                // follows the cell's alpha
                avatar.setAlpha(cell.drawPinnedTop() ? 1.0f : child.getAlpha());
                canvas.save();
                // Only x is translated, because the image y is already in list coordinates.
                canvas.translate(child.getX(), 0);
                avatar.draw(canvas);
                canvas.restore();
            }
            // Checkboxes draw above the avatar
            cell.drawCheckBox(canvas);
        }
        return result;
    }
}
