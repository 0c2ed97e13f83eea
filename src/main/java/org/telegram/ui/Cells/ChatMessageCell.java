/*
 * Lays out, draws and hit-tests one chat message row. setMessageObject stores the message, its
 * album group and the neighbour flags, then requests layout. onMeasure runs build, which takes the
 * service-pill path, defers to buildAlbumItem for album items, or otherwise fills the shared
 * geometry fields: text layouts, y offsets, mediaRect and the parallel lists of option, reaction
 * and bot-button rects. onDraw, drawMedia, the public draw* methods and tap all read those fields,
 * so a layout pass must run before drawing or touch handling sees the current message. Most rects
 * are in content space, offset by contentLeft/contentTop; bot buttons, the share button and album
 * geometry are in cell space.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_keyboard;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.MessageBackgroundDrawable;
import org.telegram.ui.Components.MessageInlineActions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import static org.telegram.messenger.AndroidUtilities.dp;

/**
 * One message of a chat list: its bubble with name, forward and reply headers, the media (photo,
 * video, sticker, round video, voice, music, file, contact, location, poll or to-do list), the text
 * with its entities, time and send state, reactions and inline buttons. Album items draw only their
 * media; the list draws the album's shared background, names, caption, time and reactions.
 */
public class ChatMessageCell extends FrameLayout {

    /** What a tap on a part of the cell asks for; the list's host implements the ones it supports. */
    public interface ChatMessageCellDelegate {
        default void didPressMessage(ChatMessageCell cell) {}
        default void didPressSelect(ChatMessageCell cell) {}
        default void didPressImage(ChatMessageCell cell) {}
        default void didPressUserAvatar(ChatMessageCell cell) {}
        /**
         * The id comes from the message's reply_to.reply_to_msg_id when the reply header is
         * tapped.
         */
        default void didPressReplyMessage(ChatMessageCell cell, int id) {}
        /**
         * The emoticon is the reaction key built by reactionKey: either the plain emoji or the alt
         * text of a resolved custom emoji.
         */
        default void didPressReaction(ChatMessageCell cell, String emoticon) {}
        /**
         * option is the answer's index in the poll's answers list, taken from optionIds.
         */
        default void didPressVoteButton(ChatMessageCell cell, int option) {}
        /**
         * id is the to-do item's own id. checked is the state the tap asks for, which is the
         * inverse of whether a completion with that id already exists.
         */
        default void didPressTodo(ChatMessageCell cell, int id, boolean checked) {}
        /** Returns true when the span was handled; otherwise a link opens in the browser. */
        default boolean didPressUrl(ChatMessageCell cell, CharacterStyle span, boolean longPress) { return false; }
        default void didPressBotButton(ChatMessageCell cell, TL_keyboard.KeyboardButtonProto button) {}
        default void didPressHideAd(ChatMessageCell cell) {}
        /**
         * Asked on every build. Returning true places a round share button just outside the
         * bubble's side, aligned with the bubble bottom.
         */
        default boolean needShareButton(ChatMessageCell cell) { return false; }
        default void didPressShare(ChatMessageCell cell) {}
    }

    /**
     * Selects the layout branch in build and the drawing branch in drawMedia. kindOf picks the
     * kind, and service messages are forced to KIND_TEXT.
     */
    private static final int KIND_TEXT = 0, KIND_IMAGE = 1, KIND_AUDIO = 2, KIND_FILE = 3, KIND_CONTACT = 4,
            KIND_LOCATION = 5, KIND_POLL = 6, KIND_TODO = 7, KIND_STICKER = 8, KIND_ROUND = 9;
    /**
     * One instance is shared by all cells, and time() formats only while synchronized on it. The
     * default locale is read once, when the class loads.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("HH:mm", Locale.getDefault());

    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    /**
     * Holds the media image. build and buildAlbumItem give it coordinates in cell space, and
     * drawMedia draws it after leaving the content translation.
     */
    private final ImageReceiver photoImage = new ImageReceiver(this);
    /**
     * The round radius of 21dp is half the 42dp size that setupAvatar assigns, so the avatar draws
     * as a circle.
     */
    private final ImageReceiver avatarImage = new ImageReceiver(this);
    private final MessageBackgroundDrawable backgroundDrawable = new MessageBackgroundDrawable();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint smallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch paint shared by every shape. Each user sets its colour first, and helpers that
     * switch it to STROKE set it back to FILL before they return, because later callers assume
     * FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rect and path, overwritten by each drawing helper. Neither value survives across
     * calls.
     */
    private final RectF rect = new RectF();
    private final Path path = new Path();

    private ChatMessageCellDelegate delegate;
    private MessageObject currentMessageObject;
    private MessageObject.GroupedMessages currentMessagesGroup;
    private MessageObject.GroupedMessagePosition currentPosition;
    /**
     * pinnedTop and pinnedBottom mean the message joins a neighbour above or below. They shrink
     * the outer margins and round the joined bubble corners less.
     */
    private boolean pinnedTop, pinnedBottom, isChat, selecting, selected, sponsored;
    private Drawable avatar;
    /**
     * A local image path that takes precedence over every other source in imagePath.
     */
    private String previewPath;
    private MessageInlineActions inlineActions;

    // Layout, in cell coordinates unless noted
    private int kind, layoutHeight, extraInsetHeight;
    /**
     * bubble is false for stickers, round videos and service messages. Those draw without a filled
     * bubble, and their time sits on a dark pill.
     */
    private boolean bubble, service;
    private int backgroundLeft, backgroundTop, backgroundRight, backgroundBottom;
    /**
     * The origin of content coordinates. For a single message it is the bubble's top-left corner.
     * For album items it is zero, because album geometry is already in cell coordinates.
     */
    private int contentLeft, contentTop;
    private StaticLayout nameLayout, forwardLayout, replyNameLayout, replyTextLayout, textLayout, titleLayout, subtitleLayout, serviceLayout;
    /**
     * Vertical offsets of each block. They are relative to contentTop for single messages and are
     * cell coordinates for album items.
     */
    private int nameY, forwardY, replyY, mediaY, textY, titleY, subtitleY, timeY, reactionsY, buttonsY;
    private final RectF mediaRect = new RectF();
    private final RectF replyRect = new RectF();
    private final RectF hideAdRect = new RectF();
    private final RectF shareRect = new RectF();
    private final RectF seekRect = new RectF();
    /**
     * optionRects, optionIds and optionLayouts are parallel lists: the same index describes one
     * poll answer or to-do item.
     */
    private final ArrayList<RectF> optionRects = new ArrayList<>();
    private final ArrayList<Integer> optionIds = new ArrayList<>();
    private final ArrayList<StaticLayout> optionLayouts = new ArrayList<>();
    /**
     * reactionRects and reactionKeys are parallel, with one entry per reaction that resolved to a
     * key. drawReactionPills relies on the same skipping order to pair them with results.
     */
    private final ArrayList<RectF> reactionRects = new ArrayList<>();
    private final ArrayList<String> reactionKeys = new ArrayList<>();
    /**
     * Bot-button rects in cell coordinates, paired by index with the buttons they trigger.
     */
    private final ArrayList<RectF> buttonRects = new ArrayList<>();
    private final ArrayList<TL_keyboard.KeyboardButtonProto> buttons = new ArrayList<>();
    private String timeText = "";
    /**
     * The widest content inside the bubble padding. It sets the width of the reply header's tap
     * area.
     */
    private int contentWidth;

    // Touch and animation state
    private float slidingOffsetX, selectionTranslation, lastTouchX, lastTouchY, downX, downY;
    private long downTime;
    /**
     * tracking stays true from ACTION_DOWN until the finger moves past the touch slop or lifts.
     * draggingSeekBar routes moves to seek instead.
     */
    private boolean tracking, draggingSeekBar;
    /**
     * The uptime when the highlight began, or 0 when no highlight is fading.
     */
    private long highlightStart;

    public ChatMessageCell(Context context, int account, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        currentAccount = account;
        this.resourcesProvider = resourcesProvider;
        // Without this, FrameLayout skips onDraw and the cell would draw only its child views.
        setWillNotDraw(false);
        photoImage.setCurrentAccount(account);
        avatarImage.setRoundRadius(dp(21));
        textPaint.setTextSize(dp(16));
        namePaint.setTextSize(dp(14));
        namePaint.setTypeface(AndroidUtilities.bold());
        smallPaint.setTextSize(dp(12));
    }

    public ChatMessageCell(Context context, int account) {
        this(context, account, null);
    }

    public void setDelegate(ChatMessageCellDelegate delegate) {
        this.delegate = delegate;
    }

    /** Incoming messages of a group show their sender's name and avatar. */
    public void setIsChat(boolean value) {
        isChat = value;
    }

    public void setAvatar(Drawable drawable) {
        avatar = drawable;
    }

    public void setPreviewPath(String path) {
        previewPath = path;
    }

    public void setSponsored(boolean value) {
        sponsored = value;
    }

    /** Selection mode shows a check box and moves incoming bubbles clear of it. */
    public void setSelection(boolean selecting, boolean selected) {
        this.selecting = selecting;
        this.selected = selected;
        // While selecting, incoming bubbles shift right by 36dp so they clear the check box
        // centred at 22dp. Outgoing bubbles stay in place.
        selectionTranslation = selecting && currentMessageObject != null && !currentMessageObject.isOutOwner() ? dp(36) : 0;
        applyTranslation();
        invalidate();
    }

    /** Puts back the translation that selection mode and the reply swipe give the cell. */
    public void applyTranslation() {
        // Both offsets are summed, so changing one keeps the other.
        setTranslationX(selectionTranslation + slidingOffsetX);
    }

    /** The read-aloud button shown beside the bubble, or null for none. */
    public void setInlineActions(MessageInlineActions actions) {
        // Binding the same instance again does nothing, which avoids removing and re-adding the
        // child view.
        if (inlineActions == actions) return;
        if (inlineActions != null) removeView(inlineActions);
        inlineActions = actions;
        // The view is a fixed 48dp square. onLayout positions it beside the bubble after every
        // measure.
        if (actions != null) addView(actions, new LayoutParams(dp(48), dp(48)));
    }

    public MessageInlineActions getInlineActions() {
        return inlineActions;
    }

    public void setMessageObject(MessageObject message, MessageObject.GroupedMessages group, boolean bottomNear, boolean topNear) {
        currentMessageObject = message;
        currentMessagesGroup = group;
        // currentPosition is set only when the group has a position for this message. Without one,
        // the group is dropped as well, and the message lays out as a standalone bubble.
        currentPosition = group == null || message == null ? null : group.positions.get(message);
        if (currentPosition == null) currentMessagesGroup = null;
        pinnedBottom = bottomNear;
        pinnedTop = topNear;
        selectionTranslation = selecting && message != null && !message.isOutOwner() ? dp(36) : 0;
        applyTranslation();
        if (message != null) message.forceUpdate = false;
        if (inlineActions != null) inlineActions.bind(message);
        // All geometry is computed in onMeasure, so a new message needs a layout pass before it
        // draws correctly.
        requestLayout();
        invalidate();
    }

    public MessageObject getMessageObject() {
        return currentMessageObject;
    }

    public MessageObject.GroupedMessagePosition getCurrentPosition() {
        return currentPosition;
    }

    public MessageObject.GroupedMessages getCurrentMessagesGroup() {
        return currentMessagesGroup;
    }

    public ImageReceiver getPhotoImage() {
        return photoImage;
    }

    /** The sender's avatar when this cell carries it (incoming message of a group), else null. */
    public ImageReceiver getAvatarImage() {
        if (!needAvatar()) return null;
        // For an album, only the bottom-left item (both LEFT and BOTTOM flags) returns the avatar,
        // so it is drawn once per album.
        if (currentPosition != null && ((currentPosition.flags & MessageObject.POSITION_FLAG_LEFT) == 0
                || (currentPosition.flags & MessageObject.POSITION_FLAG_BOTTOM) == 0)) return null;
        return avatarImage;
    }

    public MessageBackgroundDrawable getBackgroundDrawable() {
        return backgroundDrawable;
    }

    public int getLayoutHeight() {
        return layoutHeight;
    }

    /** The height added to an album item beyond its share of the album (names, caption, reactions). */
    public int getExtraInsetHeight() {
        return extraInsetHeight;
    }

    public int getBackgroundDrawableLeft() {
        return backgroundLeft;
    }

    public int getBackgroundDrawableRight() {
        return backgroundRight;
    }

    public int getBackgroundDrawableTop() {
        return backgroundTop;
    }

    public int getBackgroundDrawableBottom() {
        return backgroundBottom;
    }

    public boolean isPinnedTop() {
        return pinnedTop;
    }

    public boolean isPinnedBottom() {
        return pinnedBottom;
    }

    public boolean drawPinnedTop() {
        // Album items count as joining the message above only when they sit in the album's top
        // row. Inner rows report false even if the album itself is joined.
        return pinnedTop && (currentPosition == null || (currentPosition.flags & MessageObject.POSITION_FLAG_TOP) != 0);
    }

    public boolean drawPinnedBottom() {
        return pinnedBottom && (currentPosition == null || (currentPosition.flags & MessageObject.POSITION_FLAG_BOTTOM) != 0);
    }

    public boolean isDrawingSelectionBackground() {
        // True while selected in selection mode, or while the highlight fade is still running.
        return selecting && selected || highlightProgress() > 0;
    }

    /** The horizontal shift of the content that item animations do not own: selection and swipe. */
    public float getNonAnimationTranslationX(boolean update) {
        // Returns the same sum that applyTranslation sets, whatever the update flag.
        return selectionTranslation + slidingOffsetX;
    }

    public void setSlidingOffset(float offset) {
        if (slidingOffsetX == offset) return;
        slidingOffsetX = offset;
        applyTranslation();
        invalidate();
    }

    public float getSlidingOffsetX() {
        return slidingOffsetX;
    }

    public boolean isDraggingdAnyMusicSeekBar() {
        return draggingSeekBar;
    }

    public float getLastTouchX() {
        return lastTouchX;
    }

    public float getLastTouchY() {
        return lastTouchY;
    }

    /** Flashes the selection colour over the row, fading out over a second. */
    public void setHighlightedAnimated() {
        // Records the start time only. onDraw reads highlightProgress each frame and keeps
        // invalidating until the fade ends.
        highlightStart = SystemClock.uptimeMillis();
        invalidate();
        // The parent is invalidated too, because the list draws selection backgrounds around cells
        // and checks isDrawingSelectionBackground.
        if (getParent() instanceof View) ((View) getParent()).invalidate();
    }

    private float highlightProgress() {
        if (highlightStart == 0) return 0;
        // A linear fade from 1 to 0 over 1000 ms: 0.5 after 500 ms, 0 at 1000 ms. Once it reaches
        // 0, highlightStart resets, and later calls return 0 at once.
        float p = 1f - (SystemClock.uptimeMillis() - highlightStart) / 1000f;
        if (p <= 0) {
            highlightStart = 0;
            return 0;
        }
        return p;
    }

    /**
     * Only schedules a redraw. The progress is read from the message and MediaController while
     * drawing.
     */
    public void updatePlayingMessageProgress() {
        invalidate();
    }

    /**
     * Only schedules a redraw. drawMedia reads the play state from MediaController each frame.
     */
    public void updateButtonState(boolean ifSame, boolean animated, boolean fromBot) {
        invalidate();
    }

    /** Which position flag marks the album items that draw the caption: the bottom row. */
    public int captionFlag() {
        return MessageObject.POSITION_FLAG_BOTTOM;
    }

    public boolean hasNameLayout() {
        return nameLayout != null;
    }

    // ─── Content ─────────────────────────────────────────────────────────

    private boolean needAvatar() {
        // service is assigned in build, so this answer follows the last layout pass.
        return isChat && currentMessageObject != null && !currentMessageObject.isOutOwner() && !service;
    }

    private int kindOf(MessageObject m) {
        // Tests run in this order and the first match wins. A message matching several tests takes
        // the earliest kind, and only a message with a document that matched none of the earlier
        // tests becomes KIND_FILE.
        if (m.isRoundVideo()) return KIND_ROUND;
        if (m.isSticker()) return KIND_STICKER;
        if (m.isPhoto() || m.isVideo() || m.isGif()) return KIND_IMAGE;
        if (m.isVoice() || m.isMusic()) return KIND_AUDIO;
        TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
        if (media instanceof TLRPC.TL_messageMediaPoll) return KIND_POLL;
        if (media instanceof TLRPC.TL_messageMediaToDo) return KIND_TODO;
        if (media instanceof TLRPC.TL_messageMediaContact) return KIND_CONTACT;
        if (media instanceof TLRPC.TL_messageMediaGeo || media instanceof TLRPC.TL_messageMediaGeoLive || media instanceof TLRPC.TL_messageMediaVenue) return KIND_LOCATION;
        if (m.getDocument() != null) return KIND_FILE;
        return KIND_TEXT;
    }

    private String senderName() {
        MessageObject m = currentMessageObject;
        // The sender name falls back in this order: customName, the sender user's name, the title
        // of the channel the message is in, and finally an empty string.
        if (!TextUtils.isEmpty(m.customName)) return m.customName;
        if (m.messageOwner.from_id != null && m.messageOwner.from_id.user_id != 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(m.messageOwner.from_id.user_id);
            if (user != null) return UserObject.getUserName(user);
        }
        if (m.messageOwner.peer_id != null && m.messageOwner.peer_id.channel_id != 0) {
            TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(m.messageOwner.peer_id.channel_id);
            if (chat != null) return chat.title;
        }
        return "";
    }

    /** The message text with its entities as spans, and plain links made clickable. */
    private CharSequence richText(CharSequence text, ArrayList<TLRPC.MessageEntity> entities) {
        // Empty text gives null, so callers skip the text block and its height entirely.
        if (TextUtils.isEmpty(text)) return null;
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Entities are turned into spans only for plain text. A Spanned text already carries its
        // own styling and is copied as-is.
        if (!(text instanceof Spanned) && entities != null) {
            for (TLRPC.MessageEntity entity : entities) {
                // Entity ranges are clamped to the text. For example, offset 5 and length 10 on 12
                // characters gives 5..12, and a negative offset starts at 0. Ranges that end up
                // empty are skipped.
                int start = Math.max(0, entity.offset), end = Math.min(builder.length(), entity.offset + entity.length);
                if (start >= end) continue;
                Object span = null;
                if (entity instanceof TLRPC.TL_messageEntityBold) span = new StyleSpan(Typeface.BOLD);
                else if (entity instanceof TLRPC.TL_messageEntityItalic) span = new StyleSpan(Typeface.ITALIC);
                else if (entity instanceof TLRPC.TL_messageEntityUnderline) span = new UnderlineSpan();
                else if (entity instanceof TLRPC.TL_messageEntityStrike) span = new StrikethroughSpan();
                else if (entity instanceof TLRPC.TL_messageEntityCode || entity instanceof TLRPC.TL_messageEntityPre) span = new TypefaceSpan("monospace");
                else if (entity instanceof TLRPC.TL_messageEntityTextUrl) span = new URLSpan(entity.url);
                else if (entity instanceof TLRPC.TL_messageEntityUrl) span = new URLSpan(builder.subSequence(start, end).toString());
                else if (entity instanceof TLRPC.TL_messageEntitySpoiler) span = new ForegroundColorSpan(0xff888888);
                if (span != null) builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Linkify.addLinks replaces URLSpans already present, so it runs only when the entities
        // produced none. That keeps entity links intact and still makes raw web addresses
        // clickable.
        if (builder.getSpans(0, builder.length(), URLSpan.class).length == 0) Linkify.addLinks(builder, Linkify.WEB_URLS);
        return builder;
    }

    private static StaticLayout layout(CharSequence text, TextPaint paint, int width, int maxLines) {
        // A null text lays out as an empty layout, and the width is raised to at least 1px because
        // a non-positive width cannot be laid out.
        if (text == null) text = "";
        width = Math.max(1, width);
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false);
        // maxLines 0 means unlimited. A positive value cuts the text and ends the last line with
        // an ellipsis.
        if (maxLines > 0) builder.setMaxLines(maxLines).setEllipsize(TextUtils.TruncateAt.END);
        return builder.build();
    }

    /**
     * Measures the widest actual line, rounded up, instead of the wrap width. Bubbles therefore
     * hug short text rather than filling the maximum width.
     */
    private static int widthOf(StaticLayout layout) {
        float w = 0;
        for (int i = 0; i < layout.getLineCount(); i++) w = Math.max(w, layout.getLineWidth(i));
        return (int) Math.ceil(w);
    }

    private float aspect(MessageObject m) {
        int w = 0, h = 0;
        TLRPC.Photo photo = m.getPhoto();
        if (photo != null) for (TLRPC.PhotoSize size : photo.sizes) {
            // Among photo sizes, the one with the largest area wins. Video or image-size
            // attributes found later on the document then override it, with the last valid one
            // kept.
            if (size != null && size.w * size.h > w * h) {
                w = size.w;
                h = size.h;
            }
        }
        TLRPC.Document document = m.getDocument();
        if (document != null) for (TLRPC.DocumentAttribute a : document.attributes) {
            if ((a instanceof TLRPC.TL_documentAttributeVideo || a instanceof TLRPC.TL_documentAttributeImageSize) && a.w > 0 && a.h > 0) {
                w = a.w;
                h = a.h;
            }
        }
        // Returns width over height. For example, 1280x720 gives about 1.78. With no known size
        // the ratio is 1, giving a square.
        return w > 0 && h > 0 ? (float) w / h : 1f;
    }

    /** The local image for the media: the given preview, the message's file, or the cached download. */
    private String imagePath(MessageObject m) {
        if (!TextUtils.isEmpty(previewPath)) return previewPath;
        // The order is: the preview path set on the cell, a "nearby_preview" path from the message
        // params, an existing attachPath file, and then the loader's cached file.
        if (m.messageOwner.params != null && m.messageOwner.params.get("nearby_preview") != null) return m.messageOwner.params.get("nearby_preview");
        // Videos and round videos without a preview get null, so the receiver is never pointed at
        // the video file itself.
        if (m.isVideo() || m.isRoundVideo()) return null;
        if (!TextUtils.isEmpty(m.messageOwner.attachPath) && new File(m.messageOwner.attachPath).isFile()) return m.messageOwner.attachPath;
        File file = FileLoader.getInstance(currentAccount).getPathToMessage(m.messageOwner);
        return file != null && file.isFile() ? file.getAbsolutePath() : null;
    }

    private int color(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    private boolean isOut() {
        return currentMessageObject != null && currentMessageObject.isOutOwner();
    }

    // ─── Measuring ───────────────────────────────────────────────────────

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // A GONE cell measures zero tall but keeps the full width.
        if (getVisibility() == GONE) {
            setMeasuredDimension(width, 0);
            return;
        }
        // With no message bound, a 1dp placeholder height is used and build is not run.
        layoutHeight = currentMessageObject == null ? dp(1) : build(width);
        setMeasuredDimension(width, layoutHeight);
        if (inlineActions != null) {
            inlineActions.measure(MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (inlineActions == null) return;
        // The action view sits outside the bubble: 52dp left of an outgoing bubble (48dp view plus
        // a 4dp gap), or 4dp right of an incoming one. It is bottom-aligned with the bubble.
        int x = isOut() ? backgroundLeft - dp(52) : backgroundRight + dp(4);
        int y = Math.max(0, backgroundBottom - dp(48));
        // It is hidden when the view reports no action or when it would fall outside the cell's
        // width.
        inlineActions.setVisibility(inlineActions.actionWidth() > 0 && x >= 0 && x + dp(48) <= right - left ? VISIBLE : GONE);
        inlineActions.layout(x, y, x + dp(48), y + dp(48));
    }

    private int build(int width) {
        MessageObject m = currentMessageObject;
        boolean out = m.isOutOwner();
        // A message with an action is a service message and takes the centred-pill path.
        service = m.messageOwner.action != null;
        kind = service ? KIND_TEXT : kindOf(m);
        // Cells are reused for other messages, so every layout, list and rect is reset here.
        // Otherwise data from the previous message could be drawn or hit-tested.
        nameLayout = forwardLayout = replyNameLayout = replyTextLayout = textLayout = titleLayout = subtitleLayout = serviceLayout = null;
        optionRects.clear();
        optionIds.clear();
        optionLayouts.clear();
        reactionRects.clear();
        reactionKeys.clear();
        buttonRects.clear();
        buttons.clear();
        extraInsetHeight = 0;
        mediaRect.setEmpty();
        hideAdRect.setEmpty();
        shareRect.setEmpty();
        seekRect.setEmpty();
        timeText = time(m);
        if (service) {
            // Service text wraps at the smaller of the cell width minus 64dp and 320dp. It is laid
            // out left-aligned, and drawCentered centres each line when drawing.
            serviceLayout = layout(m.messageText, smallPaint, Math.min(width - dp(64), dp(320)), 0);
            // The pill adds 10dp on each side and 5dp above and below. For example, a 200dp-wide
            // text gives a 220dp pill centred in the row.
            int w = widthOf(serviceLayout) + dp(20), h = serviceLayout.getHeight() + dp(10);
            backgroundLeft = (width - w) / 2;
            backgroundRight = backgroundLeft + w;
            backgroundTop = dp(4);
            backgroundBottom = backgroundTop + h;
            bubble = false;
            return backgroundBottom + dp(4);
        }
        if (currentPosition != null) return buildAlbumItem(width, out);
        // Incoming messages in a group leave 52dp for the avatar column. For example, a 400dp-wide
        // row gives a maxBubble of min(400-52-48, 420) = 300dp and an inner width of 280dp.
        int leftMargin = isChat && !out ? dp(52) : dp(8);
        int maxBubble = Math.min(width - leftMargin - dp(48), dp(420));
        int pad = dp(10);
        int inner = maxBubble - 2 * pad;
        // Stickers and round videos have no bubble, so their content starts at y = 0 with no top
        // padding.
        bubble = kind != KIND_STICKER && kind != KIND_ROUND;
        int y = bubble ? dp(6) : 0;
        int w = 0;
        // A sponsored message shows a fixed label instead of a sender name. Otherwise the name
        // appears only on the first bubble of a joined run from an incoming group sender.
        if (sponsored) {
            nameLayout = layout(LocaleController.getString(R.string.SponsoredMessage), namePaint, inner, 1);
        } else if (isChat && !out && !pinnedTop && bubble) {
            nameLayout = layout(senderName(), namePaint, inner, 1);
        }
        if (nameLayout != null) {
            nameY = y;
            w = Math.max(w, widthOf(nameLayout));
            y += nameLayout.getHeight() + dp(2);
        }
        if (m.messageOwner.fwd_from != null) {
            String from = m.messageOwner.fwd_from.from_name;
            if (TextUtils.isEmpty(from) && m.messageOwner.fwd_from.from_id != null && m.messageOwner.fwd_from.from_id.user_id != 0) {
                // A forward with no name but with a user id looks the user up to build the forward
                // line.
                from = UserObject.getUserName(MessagesController.getInstance(currentAccount).getUser(m.messageOwner.fwd_from.from_id.user_id));
            }
            forwardLayout = layout(LocaleController.formatString(R.string.ForwardedFrom, from == null ? "" : from), smallPaint, inner, 2);
            forwardY = y;
            w = Math.max(w, widthOf(forwardLayout));
            y += forwardLayout.getHeight() + dp(2);
        }
        // The reply header is built only when the replied-to message is loaded. It takes a fixed
        // 40dp: name at +1dp, text at +19dp, and the accent bar from +2dp to +34dp.
        if (m.messageOwner.reply_to != null && m.replyMessageObject != null) {
            String replyName = !TextUtils.isEmpty(m.customReplyName) ? m.customReplyName : m.replyMessageObject.customName;
            replyNameLayout = layout(TextUtils.isEmpty(replyName) ? LocaleController.getString(R.string.Reply) : replyName, namePaint, inner - dp(10), 1);
            CharSequence replyText = m.replyMessageObject.messageText;
            replyTextLayout = layout(replyText == null ? "" : replyText.toString().replace('\n', ' '), smallPaint, inner - dp(10), 1);
            replyY = y;
            // The reply block needs its wider line plus 10dp for the bar and the indent, capped at
            // the inner width.
            w = Math.max(w, Math.min(inner, Math.max(widthOf(replyNameLayout), widthOf(replyTextLayout)) + dp(10)));
            y += dp(40);
        }
        mediaY = y;
        switch (kind) {
            case KIND_IMAGE: {
                // The image is as wide as the whole bubble minus 3dp on each side, capped at
                // 280dp. Its height is width over aspect, kept between 100dp and 340dp. For
                // example, 280dp at 1.78 gives 157dp, and a 0.5 portrait image hits the 340dp cap.
                int mw = Math.min(inner + 2 * pad - dp(6), dp(280));
                int mh = (int) Math.max(dp(100), Math.min(dp(340), mw / aspect(m)));
                mediaRect.set(dp(3), y, dp(3) + mw, y + mh);
                y += mh + dp(4);
                // The content width is set so that adding the 2×10dp padding back gives mw + 6dp.
                // The bubble then wraps the image with exactly 3dp on each side.
                w = Math.max(w, mw - 2 * pad + dp(6));
                photoImage.setImage(imagePath(m), "280_340", null, null, 0);
                break;
            }
            case KIND_STICKER: {
                int size = dp(160);
                mediaRect.set(0, y, size, y + size);
                // 18dp is left under the sticker or round video for the time pill that drawTime
                // places there.
                y += size + dp(18);
                w = size;
                photoImage.setImage(imagePath(m), "160_160", null, null, 0);
                break;
            }
            case KIND_ROUND: {
                int size = dp(200);
                mediaRect.set(0, y, size, y + size);
                y += size + dp(18);
                w = size;
                photoImage.setImage(imagePath(m), "200_200", null, null, 0);
                break;
            }
            case KIND_AUDIO: case KIND_FILE: case KIND_CONTACT: {
                // Audio, file and contact rows show a 44dp icon at the left padding. Title and
                // subtitle start 54dp in, and the row is capped at 240dp.
                int rowW = Math.min(inner, dp(240));
                mediaRect.set(pad, y, pad + dp(44), y + dp(44));
                String title, subtitle;
                TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
                if (kind == KIND_CONTACT) {
                    title = ((media.first_name == null ? "" : media.first_name) + " " + (media.last_name == null ? "" : media.last_name)).trim();
                    subtitle = media.phone_number;
                } else if (kind == KIND_AUDIO && m.isMusic()) {
                    title = FileLoader.getDocumentFileName(m.getDocument());
                    for (TLRPC.DocumentAttribute a : m.getDocument().attributes) {
                        if (a instanceof TLRPC.TL_documentAttributeAudio && !TextUtils.isEmpty(a.title)) title = a.title;
                    }
                    subtitle = m.getMusicAuthor(true);
                } else if (kind == KIND_AUDIO) {
                    // Voice messages have no title or subtitle. Their seek bar and duration fill
                    // the row instead.
                    title = null;
                    subtitle = null;
                } else {
                    title = FileLoader.getDocumentFileName(m.getDocument());
                    subtitle = fileSize(m.getDocument().size);
                }
                if (title != null) titleLayout = layout(title, namePaint, rowW - dp(54), 1);
                if (subtitle != null) subtitleLayout = layout(subtitle, smallPaint, rowW - dp(54), 1);
                titleY = y + dp(3);
                subtitleY = y + dp(24);
                // The seek bar runs from just past the icon to the row end, 20dp tall. seekHit and
                // seek use it in content coordinates.
                if (kind == KIND_AUDIO) seekRect.set(pad + dp(54), y + dp(12), pad + rowW, y + dp(32));
                y += dp(48);
                w = Math.max(w, rowW);
                break;
            }
            case KIND_LOCATION: {
                int mw = Math.min(inner, dp(260));
                mediaRect.set(pad, y, pad + mw, y + dp(120));
                y += dp(124);
                TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
                String title = m.isLiveLocation() ? LocaleController.getString(R.string.TgNearbyLive)
                        : !TextUtils.isEmpty(media.title) ? media.title : LocaleController.getString(R.string.TgNearbyPoint);
                titleLayout = layout(title, namePaint, mw, 1);
                titleY = y;
                y += titleLayout.getHeight();
                // Locale.US keeps the decimal separator a period whatever the device locale. Five
                // decimals are shown.
                String coordinates = media.geo == null ? "" : String.format(Locale.US, "%.5f, %.5f", media.geo.lat, media.geo._long);
                subtitleLayout = layout(!TextUtils.isEmpty(media.address) ? media.address : coordinates, smallPaint, mw, 2);
                subtitleY = y;
                y += subtitleLayout.getHeight() + dp(2);
                w = Math.max(w, mw);
                break;
            }
            case KIND_POLL: case KIND_TODO: {
                int rowW = Math.min(inner, dp(280));
                TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
                boolean poll = kind == KIND_POLL;
                // The title is the poll question or the to-do list title. A missing text lays out
                // as an empty string.
                String title = poll ? (media.poll.question == null ? "" : media.poll.question.text) : (media.todo.title == null ? "" : media.todo.title.text);
                titleLayout = layout(title, namePaint, rowW, 0);
                titleY = y;
                y += titleLayout.getHeight() + dp(6);
                int count = poll ? media.poll.answers.size() : media.todo.list.size();
                for (int i = 0; i < count; i++) {
                    TLRPC.TL_textWithEntities text = poll ? media.poll.answers.get(i).text : media.todo.list.get(i).title;
                    StaticLayout option = layout(text == null ? "" : text.text, textPaint, rowW - dp(44), 2);
                    // Answer rows are at least 40dp for polls and 32dp for to-do items, and grow
                    // for two-line text plus 12dp padding.
                    int h = Math.max(dp(poll ? 40 : 32), option.getHeight() + dp(12));
                    optionRects.add(new RectF(pad, y, pad + rowW, y + h));
                    // Polls store the answer's index, and to-do lists store the item id. tap and
                    // drawMedia read the list the same way.
                    optionIds.add(poll ? i : media.todo.list.get(i).id);
                    optionLayouts.add(option);
                    y += h;
                }
                w = Math.max(w, rowW);
                break;
            }
        }
        // Text messages show messageText, and media messages show their caption. Both take their
        // entities from the message.
        CharSequence text = richText(kind == KIND_TEXT ? m.messageText : m.caption, m.messageOwner.entities);
        // The time block is the measured time text plus 22dp for outgoing messages (room for the
        // status icon), or plus 4dp for incoming ones.
        int timeWidth = (int) Math.ceil(smallPaint.measureText(timeText)) + (out ? dp(22) : dp(4));
        if (text != null) {
            // A caption under media wraps at the media's content width, but never narrower than
            // 100dp.
            textLayout = layout(text, textPaint, kind == KIND_TEXT ? inner : Math.max(w, dp(100)), 0);
            textY = y;
            w = Math.max(w, widthOf(textLayout));
            y += textLayout.getHeight();
            float last = textLayout.getLineWidth(textLayout.getLineCount() - 1);
            // The time shares the last line if that line plus 8dp plus the time fits in max(w,
            // inner). With inner 280dp and time 60dp, a 200dp line fits (268dp) and widens w to
            // 268dp, while a 240dp line adds a 14dp row for the time.
            if (last + dp(8) + timeWidth > Math.max(w, inner)) y += dp(14);
            else w = Math.max(w, (int) last + dp(8) + timeWidth);
        } else if (bubble && kind != KIND_IMAGE) {
            y += dp(14);
        }
        w = Math.max(w, timeWidth);
        if (bubble && kind == KIND_IMAGE && text == null) {
            // For an image without a caption, the time sits 20dp above the image bottom, over the
            // picture.
            timeY = (int) mediaRect.bottom - dp(20);
        } else {
            timeY = y - dp(14);
        }
        if (sponsored) {
            // The hide-ad button spans the content width, at least 120dp, and takes 40dp of
            // height.
            hideAdRect.set(pad, y + dp(4), pad + Math.max(w, dp(120)), y + dp(36));
            y += dp(40);
        }
        reactionsY = y;
        TLRPC.MessageReactions reactions = m.messageOwner.reactions;
        if (reactions != null && !reactions.results.isEmpty()) {
            // Reaction pills flow left to right. A pill that is not first in its row and would
            // pass maxW starts a new row 32dp lower. Each pill is its label width plus 16dp wide
            // and 28dp tall.
            int x = 0, rowTop = y + dp(4), maxW = Math.max(w, inner);
            for (TLRPC.ReactionCount count : reactions.results) {
                String key = reactionKey(count.reaction);
                if (key == null) continue;
                String label = key + " " + count.count;
                int pw = (int) textPaint.measureText(label) + dp(16);
                if (x > 0 && x + pw > maxW) {
                    x = 0;
                    rowTop += dp(32);
                }
                reactionRects.add(new RectF(pad + x, rowTop, pad + x + pw, rowTop + dp(28)));
                reactionKeys.add(key);
                x += pw + dp(6);
                // x includes the trailing 6dp gap, so w can grow by that gap, never beyond maxW.
                w = Math.max(w, Math.min(maxW, x));
            }
            y = rowTop + dp(32);
        }
        contentWidth = w;
        // Bubbles add 10dp of horizontal padding on each side and 6dp below. Unbubbled content
        // uses the raw size.
        int bubbleW = bubble ? w + 2 * pad : w;
        int bubbleH = bubble ? y + dp(6) : y;
        // A bubble joined to the message above starts 1dp from the cell top, otherwise 4dp.
        int top = pinnedTop ? dp(1) : dp(4);
        // Outgoing bubbles are right-aligned with an 8dp margin, and incoming ones start at the
        // left margin.
        backgroundLeft = out ? width - dp(8) - bubbleW : leftMargin;
        backgroundRight = backgroundLeft + bubbleW;
        backgroundTop = top;
        backgroundBottom = top + bubbleH;
        contentLeft = backgroundLeft;
        contentTop = top;
        int bottom = backgroundBottom;
        TLRPC.ReplyMarkup markup = m.messageOwner.reply_markup;
        // Bot button rows sit 4dp below the bubble, in cell coordinates. Each row splits the
        // bubble width evenly with 4dp gaps. For example, 300dp with 3 buttons gives (300-8)/3 ≈
        // 97.3dp each. Rows are 40dp tall at a 44dp pitch.
        if (markup != null && !markup.rows.isEmpty()) {
            buttonsY = bottom + dp(4);
            int rowY = buttonsY;
            for (TL_keyboard.KeyboardInlineButtonRow row : markup.rows) {
                int n = row.buttons.size();
                // Empty rows are skipped and take no vertical space.
                if (n == 0) continue;
                float bw = (bubbleW - (n - 1) * dp(4)) / (float) n;
                for (int i = 0; i < n; i++) {
                    float bx = backgroundLeft + i * (bw + dp(4));
                    buttonRects.add(new RectF(bx, rowY, bx + bw, rowY + dp(40)));
                    buttons.add(row.buttons.get(i));
                }
                rowY += dp(44);
            }
            bottom = rowY;
        }
        if (delegate != null && delegate.needShareButton(this)) {
            float sx = out ? backgroundLeft - dp(40) : backgroundRight + dp(8);
            shareRect.set(sx, backgroundBottom - dp(32), sx + dp(32), backgroundBottom);
        }
        if (kind == KIND_IMAGE || kind == KIND_STICKER || kind == KIND_ROUND) {
            // photoImage works in cell coordinates, so the content origin is added to the
            // content-space mediaRect. Round videos become a full circle.
            photoImage.setImageCoords(contentLeft + mediaRect.left, contentTop + mediaRect.top, mediaRect.width(), mediaRect.height());
            photoImage.setRoundRadius(kind == KIND_ROUND ? (int) (mediaRect.width() / 2) : dp(6));
        }
        setupAvatar();
        // The cell ends 1dp below its last element when joined to the message below, otherwise 4dp
        // below.
        return bottom + (pinnedBottom ? dp(1) : dp(4));
    }

    /** An album item: the media fills the cell; the top row leaves room for the name, the bottom row for caption, time and reactions. */
    private int buildAlbumItem(int width, boolean out) {
        MessageObject m = currentMessageObject;
        MessageObject.GroupedMessagePosition pos = currentPosition;
        bubble = true;
        // An album's height budget is half the larger display dimension. Each item's pos.ph is its
        // fraction of that budget. For example, a 2400px display with ph 0.5 gives 600px.
        float maxHeight = Math.max(AndroidUtilities.displaySize.x, AndroidUtilities.displaySize.y) * 0.5f;
        int mediaHeight = (int) Math.ceil(pos.ph * maxHeight);
        // Outgoing albums keep 48dp free on the left and 8dp on the right. Incoming albums are
        // mirrored, and group chats add the 52dp avatar column on the left.
        int leftMargin = isChat && !out ? dp(52) : out ? dp(48) : dp(8);
        int rightMargin = out ? dp(8) : dp(48);
        // Only an item on the album's outer edge gets the margin. Inner edges stop 1dp short, so
        // neighbouring items leave a 2dp seam.
        int left = (pos.flags & MessageObject.POSITION_FLAG_LEFT) != 0 ? leftMargin : dp(1);
        int right = width - ((pos.flags & MessageObject.POSITION_FLAG_RIGHT) != 0 ? rightMargin : dp(1));
        int top = 0;
        // Top-row items reserve room for the sender name when one is shown, or a 3dp inset
        // otherwise. Lower rows start at 0.
        if ((pos.flags & MessageObject.POSITION_FLAG_TOP) != 0) {
            top = dp(4);
            if (isChat && !out && !pinnedTop) {
                nameLayout = layout(senderName(), namePaint, Math.max(dp(40), right - left - dp(16)), 1);
                nameY = top + dp(4);
                top += nameLayout.getHeight() + dp(6);
            } else {
                top += dp(3);
            }
        }
        // The media is at least 20dp wide, and 2dp shorter than its share, which leaves the seam
        // to the row below.
        mediaRect.set(left, top, Math.max(left + dp(20), right), top + mediaHeight - dp(2));
        int bottom = (int) mediaRect.bottom + dp(1);
        if ((pos.flags & MessageObject.POSITION_FLAG_BOTTOM) != 0) {
            int albumWidth = Math.min(width - leftMargin - rightMargin, dp(420));
            CharSequence caption = null;
            // The album caption is the first item in the group that has one, whichever item is
            // being laid out.
            for (MessageObject item : currentMessagesGroup.messages) {
                if (!TextUtils.isEmpty(item.caption)) {
                    caption = richText(item.caption, item.messageOwner.entities);
                    break;
                }
            }
            // Only the bottom-left item keeps a caption layout to draw. Every bottom-row item
            // still measures the caption's height, so all items in that row reserve the same space
            // below the media.
            if (caption != null && (pos.flags & MessageObject.POSITION_FLAG_LEFT) != 0) {
                textLayout = layout(caption, textPaint, albumWidth - dp(20), 0);
            }
            int captionHeight = caption == null ? 0 : layout(caption, textPaint, albumWidth - dp(20), 0).getHeight() + dp(6);
            textY = bottom + dp(4);
            bottom += captionHeight;
            reactionsY = bottom;
            TLRPC.MessageReactions reactions = m.messageOwner.reactions;
            // Pills are placed only in the bottom-left item, in a single unwrapped row 4dp below
            // the caption. Any bottom item whose message has reactions adds 36dp for them.
            if (reactions != null && !reactions.results.isEmpty() && (pos.flags & MessageObject.POSITION_FLAG_LEFT) != 0) {
                int x = 0;
                for (TLRPC.ReactionCount count : reactions.results) {
                    String key = reactionKey(count.reaction);
                    if (key == null) continue;
                    String label = key + " " + count.count;
                    int pw = (int) textPaint.measureText(label) + dp(16);
                    reactionRects.add(new RectF(left + dp(7) + x, bottom + dp(4), left + dp(7) + x + pw, bottom + dp(32)));
                    reactionKeys.add(key);
                    x += pw + dp(6);
                }
            }
            if (reactions != null && !reactions.results.isEmpty()) bottom += dp(36);
            bottom += dp(4);
        }
        // This is the height outside the media: the space above it plus everything below beyond
        // the 1dp seam. For a non-bottom item that is just top, for example 7dp for a top row
        // without a name.
        extraInsetHeight = top + (bottom - (int) mediaRect.bottom) - dp(1);
        backgroundLeft = left - dp(3);
        backgroundRight = (int) mediaRect.right + dp(3);
        // Top-row items start their background at the cell top so that it covers the name area.
        // Lower rows start at their media.
        backgroundTop = (pos.flags & MessageObject.POSITION_FLAG_TOP) != 0 ? 0 : (int) mediaRect.top;
        backgroundBottom = bottom;
        // The album's rects are already in cell coordinates, so the content origin is zero and the
        // hit helpers need no offset.
        contentLeft = 0;
        contentTop = 0;
        timeY = (int) mediaRect.bottom - dp(20);
        photoImage.setImage(imagePath(m), "200_200", null, null, 0);
        photoImage.setImageCoords(mediaRect.left, mediaRect.top, mediaRect.width(), mediaRect.height());
        photoImage.setRoundRadius(dp(4));
        setupAvatar();
        return bottom;
    }

    private void setupAvatar() {
        if (!needAvatar()) return;
        int size = dp(42);
        // The avatar goes in a 42dp square at x = 6dp. It keeps whatever y the receiver already
        // has, so its vertical position comes from elsewhere.
        avatarImage.setImageCoords(dp(6), avatarImage.getImageY(), size, size);
        // A drawable set with setAvatar wins. Otherwise a known user's avatar is loaded, and
        // failing that a placeholder is built from the sender id and name.
        if (avatar != null) {
            avatarImage.setImageBitmap(avatar);
        } else {
            TLRPC.User user = currentMessageObject.messageOwner.from_id == null ? null
                    : MessagesController.getInstance(currentAccount).getUser(currentMessageObject.messageOwner.from_id.user_id);
            AvatarDrawable drawable = new AvatarDrawable();
            if (user != null) avatarImage.setForUserOrChat(user, drawable);
            else {
                drawable.setInfo(currentMessageObject.messageOwner.from_id == null ? 0 : currentMessageObject.messageOwner.from_id.user_id, senderName(), null);
                avatarImage.setImageBitmap(drawable);
            }
        }
    }

    private static String fileSize(long size) {
        // Sizes use steps of 1024 with one decimal: 512 gives "512 B", 1536 gives "1.5 KB", and
        // 1048576 gives "1.0 MB".
        if (size < 1024) return size + " B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1f KB", size / 1024f);
        return String.format(Locale.US, "%.1f MB", size / 1024f / 1024f);
    }

    private String time(MessageObject m) {
        String value;
        synchronized (TIME) {
            // The message date is in seconds and Date takes milliseconds, hence the factor of
            // 1000.
            value = TIME.format(new Date(m.messageOwner.date * 1000L));
        }
        // Edited messages are prefixed with the edited label. Live locations are excluded from the
        // prefix.
        return m.messageOwner.edit_date != 0 && !m.isLiveLocation() ? LocaleController.getString(R.string.EditedMessage) + " " + value : value;
    }

    // ─── Drawing ─────────────────────────────────────────────────────────

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The image receivers follow the view's attach state, which is when they load and release
        // their images.
        photoImage.onAttachedToWindow();
        avatarImage.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        photoImage.onDetachedFromWindow();
        avatarImage.onDetachedFromWindow();
        // A detached cell ends any seek drag, so isDraggingdAnyMusicSeekBar cannot stay true after
        // the gesture stream is lost.
        draggingSeekBar = false;
    }

    /** The bubble shape over the given bounds, rounder where the message does not join its neighbours. */
    public void drawBackground(Canvas canvas, int left, int top, int right, int bottom, boolean pinnedTop, boolean pinnedBottom, boolean selected, int keyboardHeight) {
        // The selected overlay is drawn on the same shape, on top of the bubble colour.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color(isOut() ? Theme.key_chat_outBubble : Theme.key_chat_inBubble));
        drawBubble(canvas, left, top, right, bottom, pinnedTop, pinnedBottom, paint);
        if (selected) {
            paint.setColor(color(Theme.key_chat_selectedBackground));
            drawBubble(canvas, left, top, right, bottom, pinnedTop, pinnedBottom, paint);
        }
    }

    private void drawBubble(Canvas canvas, float left, float top, float right, float bottom, boolean joinTop, boolean joinBottom, Paint p) {
        float big = dp(16), small = dp(6);
        boolean out = isOut();
        // Corners facing the sender side go down to 6dp where the bubble joins a neighbour. The
        // bottom corner on that side is 4dp when not joined, and all other corners are 16dp. The
        // radii array is ordered top-left, top-right, bottom-right, bottom-left.
        float tl = !out && joinTop ? small : big, tr = out && joinTop ? small : big;
        float bl = !out ? (joinBottom ? small : dp(4)) : big, br = out ? (joinBottom ? small : dp(4)) : big;
        path.reset();
        rect.set(left, top, right, bottom);
        path.addRoundRect(rect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        canvas.drawPath(path, p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        MessageObject m = currentMessageObject;
        if (m == null) return;
        float highlight = highlightProgress();
        if (highlight > 0) {
            // The highlight covers the whole row. Subtracting translationX cancels the cell's own
            // shift, and invalidating each frame drives the fade until highlightProgress returns
            // 0.
            paint.setColor(Theme.multAlpha(color(Theme.key_chat_selectedBackground), highlight));
            canvas.drawRect(-getTranslationX(), 0, getWidth() - getTranslationX(), getHeight(), paint);
            invalidate();
        }
        // Service messages draw only their pill and centred text, then return.
        if (service) {
            paint.setColor(color(Theme.key_chat_serviceBackground));
            rect.set(backgroundLeft, backgroundTop, backgroundRight, backgroundBottom);
            canvas.drawRoundRect(rect, dp(12), dp(12), paint);
            smallPaint.setColor(color(Theme.key_chat_serviceText));
            canvas.save();
            canvas.translate(backgroundLeft + dp(10), backgroundTop + dp(5));
            drawCentered(canvas, serviceLayout);
            canvas.restore();
            return;
        }
        // An album item draws only its media here. The list calls drawNamesLayout,
        // drawCaptionLayout, drawTime and drawReactionsLayout for the shared parts.
        if (currentPosition != null) {
            drawMedia(canvas);
            return;
        }
        // The selected tint is applied only in selection mode. The fading highlight was already
        // drawn across the row above.
        if (bubble) drawBackground(canvas, backgroundLeft, backgroundTop, backgroundRight, backgroundBottom, drawPinnedTop(), drawPinnedBottom(), selecting && selected, 0);
        boolean out = isOut();
        int textColor = color(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn);
        int pad = dp(10);
        canvas.save();
        canvas.translate(contentLeft, contentTop);
        if (nameLayout != null) {
            namePaint.setColor(color(Theme.key_chat_inReplyNameText));
            drawAt(canvas, nameLayout, pad, nameY);
        }
        if (forwardLayout != null) {
            smallPaint.setColor(color(Theme.key_chat_inReplyNameText));
            drawAt(canvas, forwardLayout, pad, forwardY);
        }
        if (replyNameLayout != null) {
            replyRect.set(pad, replyY, pad + Math.max(dp(40), contentWidth), replyY + dp(36));
            paint.setColor(color(Theme.key_chat_inReplyNameText));
            rect.set(pad, replyY + dp(2), pad + dp(2), replyY + dp(34));
            canvas.drawRect(rect, paint);
            namePaint.setColor(color(Theme.key_chat_inReplyNameText));
            drawAt(canvas, replyNameLayout, pad + dp(8), replyY + dp(1));
            smallPaint.setColor(textColor);
            drawAt(canvas, replyTextLayout, pad + dp(8), replyY + dp(19));
        }
        // The canvas is restored before drawMedia because drawMedia applies its own translation,
        // and its image branch must draw in cell space.
        canvas.restore();
        drawMedia(canvas);
        canvas.save();
        canvas.translate(contentLeft, contentTop);
        if (textLayout != null) {
            textPaint.setColor(textColor);
            textPaint.linkColor = color(Theme.key_chat_messageLinkIn);
            drawAt(canvas, textLayout, pad, textY);
        }
        if (!hideAdRect.isEmpty()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            paint.setColor(color(Theme.key_chat_inReplyNameText));
            canvas.drawRoundRect(hideAdRect, dp(6), dp(6), paint);
            paint.setStyle(Paint.Style.FILL);
            namePaint.setColor(color(Theme.key_chat_inReplyNameText));
            String hide = LocaleController.getString(R.string.HideAd);
            canvas.drawText(hide, hideAdRect.centerX() - namePaint.measureText(hide) / 2, hideAdRect.centerY() + dp(5), namePaint);
        }
        // The time draws here unless the image has no caption, in which case drawMedia puts it
        // over the picture. backgroundRight minus contentLeft converts the right edge into content
        // space, inset 10dp inside a bubble.
        if (kind != KIND_IMAGE || textLayout != null) drawTimeAt(canvas, backgroundRight - contentLeft - (bubble ? pad : 0), timeY, 1f, !bubble);
        drawReactions(canvas, textColor);
        canvas.restore();
        // Bot buttons are drawn after the restore because their rects are in cell coordinates.
        for (int i = 0; i < buttonRects.size(); i++) {
            RectF r = buttonRects.get(i);
            paint.setColor(color(Theme.key_chat_serviceBackground));
            canvas.drawRoundRect(r, dp(8), dp(8), paint);
            smallPaint.setColor(color(Theme.key_chat_serviceText));
            // Labels that do not fit the button width minus 8dp are cut with an ellipsis.
            String label = TextUtils.ellipsize(buttons.get(i).getText(), smallPaint, r.width() - dp(8), TextUtils.TruncateAt.END).toString();
            canvas.drawText(label, r.centerX() - smallPaint.measureText(label) / 2, r.centerY() + dp(4), smallPaint);
        }
        if (!shareRect.isEmpty()) {
            paint.setColor(color(Theme.key_chat_serviceBackground));
            canvas.drawCircle(shareRect.centerX(), shareRect.centerY(), dp(16), paint);
            paint.setColor(color(Theme.key_chat_serviceText));
            drawArrow(canvas, shareRect.centerX(), shareRect.centerY());
        }
    }

    private void drawMedia(Canvas canvas) {
        MessageObject m = currentMessageObject;
        boolean out = isOut();
        int textColor = color(out ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn);
        int accent = color(Theme.key_chat_inReplyNameText);
        canvas.save();
        canvas.translate(contentLeft, contentTop);
        // Album items always use the image branch, whatever their kind.
        switch (currentPosition != null ? KIND_IMAGE : kind) {
            case KIND_IMAGE: case KIND_STICKER: case KIND_ROUND: {
                // The translation is dropped at once because photoImage holds cell coordinates.
                // This branch returns early, so the restore at the end is not reached twice.
                canvas.restore();
                // When the receiver draws nothing yet, a dim rounded placeholder fills the media
                // area. Stickers get none.
                if (!photoImage.draw(canvas) && kind != KIND_STICKER) {
                    paint.setColor(0x33000000);
                    rect.set(photoImage.getImageX(), photoImage.getImageY(), photoImage.getImageX() + photoImage.getImageWidth(), photoImage.getImageY() + photoImage.getImageHeight());
                    float r = kind == KIND_ROUND ? rect.width() / 2 : dp(6);
                    canvas.drawRoundRect(rect, r, r, paint);
                }
                // Video, round video and GIF media get a play or pause glyph in a dark 22dp circle
                // at the centre. It shows pause only while this message is playing and not paused.
                if (m.isVideo() || m.isRoundVideo() || m.isGif()) {
                    float cx = photoImage.getImageX() + photoImage.getImageWidth() / 2, cy = photoImage.getImageY() + photoImage.getImageHeight() / 2;
                    paint.setColor(0x66000000);
                    canvas.drawCircle(cx, cy, dp(22), paint);
                    paint.setColor(0xffffffff);
                    boolean playing = MediaController.getInstance().isPlayingMessage(m) && !MediaController.getInstance().isMessagePaused();
                    drawPlayPause(canvas, cx, cy, playing);
                }
                if (kind == KIND_ROUND) drawRoundProgress(canvas);
                // Only a single image without a caption gets its time here, over its bottom-right
                // corner.
                if (currentPosition == null && (kind != KIND_IMAGE || textLayout == null)) {
                    canvas.save();
                    canvas.translate(contentLeft, contentTop);
                    if (kind == KIND_IMAGE) drawTimeAt(canvas, mediaRect.right - dp(6), (int) mediaRect.bottom - dp(20), 1f, true);
                    canvas.restore();
                }
                return;
            }
            case KIND_AUDIO: case KIND_FILE: case KIND_CONTACT: {
                paint.setColor(accent);
                canvas.drawCircle(mediaRect.centerX(), mediaRect.centerY(), dp(22), paint);
                paint.setColor(0xffffffff);
                if (kind == KIND_AUDIO) {
                    boolean playing = MediaController.getInstance().isPlayingMessage(m) && !MediaController.getInstance().isMessagePaused();
                    drawPlayPause(canvas, mediaRect.centerX(), mediaRect.centerY(), playing);
                } else if (kind == KIND_FILE) {
                    rect.set(mediaRect.centerX() - dp(7), mediaRect.centerY() - dp(9), mediaRect.centerX() + dp(7), mediaRect.centerY() + dp(9));
                    canvas.drawRoundRect(rect, dp(2), dp(2), paint);
                } else {
                    TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
                    // The contact icon shows the upper-cased first letter of the first name, or
                    // "#" when the name is empty.
                    String initial = TextUtils.isEmpty(media.first_name) ? "#" : media.first_name.substring(0, 1).toUpperCase();
                    namePaint.setColor(0xffffffff);
                    canvas.drawText(initial, mediaRect.centerX() - namePaint.measureText(initial) / 2, mediaRect.centerY() + dp(5), namePaint);
                }
                namePaint.setColor(textColor);
                if (titleLayout != null) drawAt(canvas, titleLayout, mediaRect.right + dp(10), titleY);
                smallPaint.setColor(color(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText));
                if (subtitleLayout != null) drawAt(canvas, subtitleLayout, mediaRect.right + dp(10), subtitleY);
                if (kind == KIND_AUDIO) drawSeekBar(canvas, m, accent);
                break;
            }
            case KIND_LOCATION: {
                paint.setColor(0x1f000000);
                canvas.drawRoundRect(mediaRect, dp(6), dp(6), paint);
                paint.setColor(0x22000000);
                paint.setStrokeWidth(dp(1));
                // A 24dp grid with a pin is drawn in place of a map image.
                for (float gx = mediaRect.left + dp(24); gx < mediaRect.right; gx += dp(24)) canvas.drawLine(gx, mediaRect.top, gx, mediaRect.bottom, paint);
                for (float gy = mediaRect.top + dp(24); gy < mediaRect.bottom; gy += dp(24)) canvas.drawLine(mediaRect.left, gy, mediaRect.right, gy, paint);
                paint.setColor(color(Theme.key_text_RedRegular));
                canvas.drawCircle(mediaRect.centerX(), mediaRect.centerY() - dp(8), dp(10), paint);
                path.reset();
                path.moveTo(mediaRect.centerX() - dp(8), mediaRect.centerY() - dp(4));
                path.lineTo(mediaRect.centerX() + dp(8), mediaRect.centerY() - dp(4));
                path.lineTo(mediaRect.centerX(), mediaRect.centerY() + dp(10));
                path.close();
                canvas.drawPath(path, paint);
                paint.setColor(0xffffffff);
                canvas.drawCircle(mediaRect.centerX(), mediaRect.centerY() - dp(8), dp(4), paint);
                namePaint.setColor(textColor);
                drawAt(canvas, titleLayout, mediaRect.left, titleY);
                smallPaint.setColor(color(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText));
                drawAt(canvas, subtitleLayout, mediaRect.left, subtitleY);
                break;
            }
            case KIND_POLL: case KIND_TODO: {
                namePaint.setColor(textColor);
                drawAt(canvas, titleLayout, dp(10), titleY);
                TLRPC.MessageMedia media = MessageObject.getMedia(m.messageOwner);
                int total = 0;
                // The total is the sum of all poll result voters. It stays 0 when results are
                // absent, and then no percentages are shown.
                if (kind == KIND_POLL && media.results != null) for (TLRPC.TL_pollAnswerVoters v : media.results.results) total += v.voters;
                for (int i = 0; i < optionRects.size(); i++) {
                    RectF r = optionRects.get(i);
                    boolean checked;
                    float share = -1;
                    if (kind == KIND_POLL) {
                        TLRPC.TL_pollAnswerVoters voters = pollVoters(media, i);
                        checked = voters != null && voters.chosen;
                        // share is this answer's fraction of all votes. For example, 3 votes of 12
                        // gives "25%" and a bar covering a quarter of the row width past the 32dp
                        // indent.
                        if (total > 0) share = (voters == null ? 0 : voters.voters) / (float) total;
                    } else {
                        checked = false;
                        // A to-do item counts as checked when any completion has its id.
                        for (TLRPC.TL_todoCompletion c : media.completions) if (c.id == optionIds.get(i)) checked = true;
                    }
                    float cx = r.left + dp(12), cy = r.top + dp(16);
                    paint.setColor(accent);
                    paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setStrokeWidth(dp(2));
                    if (kind == KIND_POLL) canvas.drawCircle(cx, cy, dp(9), paint);
                    else {
                        rect.set(cx - dp(9), cy - dp(9), cx + dp(9), cy + dp(9));
                        canvas.drawRoundRect(rect, dp(4), dp(4), paint);
                    }
                    paint.setStyle(Paint.Style.FILL);
                    if (checked) {
                        paint.setColor(0xffffffff);
                        drawCheck(canvas, cx, cy, dp(5));
                    }
                    textPaint.setColor(textColor);
                    drawAt(canvas, optionLayouts.get(i), r.left + dp(32), r.top + dp(6));
                    if (share >= 0) {
                        String percent = Math.round(share * 100) + "%";
                        smallPaint.setColor(accent);
                        canvas.drawText(percent, r.right - smallPaint.measureText(percent), r.top + dp(20), smallPaint);
                        paint.setColor(accent);
                        rect.set(r.left + dp(32), r.bottom - dp(5), r.left + dp(32) + (r.width() - dp(32)) * share, r.bottom - dp(2));
                        canvas.drawRoundRect(rect, dp(2), dp(2), paint);
                    }
                }
                break;
            }
        }
        canvas.restore();
    }

    private static TLRPC.TL_pollAnswerVoters pollVoters(TLRPC.MessageMedia media, int index) {
        // Results are matched to answers by their option bytes, so the order of results does not
        // matter. An index past the answers or missing results gives null.
        if (media.results == null || index >= media.poll.answers.size()) return null;
        byte[] option = media.poll.answers.get(index).option;
        for (TLRPC.TL_pollAnswerVoters v : media.results.results) if (java.util.Arrays.equals(v.option, option)) return v;
        return null;
    }

    private void drawSeekBar(Canvas canvas, MessageObject m, int accent) {
        // Only the message currently playing shows progress, and others show an empty bar.
        float progress = MediaController.getInstance().isPlayingMessage(m) ? m.audioProgress : 0;
        // For music the bar moves 8dp down, under the title and subtitle lines. The duration text
        // shifts the same amount.
        float cy = seekRect.centerY() - (m.isMusic() ? -dp(8) : 0);
        paint.setColor(Theme.multAlpha(accent, 0.3f));
        rect.set(seekRect.left, cy - dp(1.5f), seekRect.right, cy + dp(1.5f));
        canvas.drawRoundRect(rect, dp(2), dp(2), paint);
        paint.setColor(accent);
        // The same rect, cut at the progress point, gives the filled part. The knob is drawn at
        // its right end.
        rect.right = seekRect.left + seekRect.width() * progress;
        canvas.drawRoundRect(rect, dp(2), dp(2), paint);
        canvas.drawCircle(rect.right, cy, dp(5), paint);
        // The player's duration is used when known, else the message's. While playing, the elapsed
        // seconds replace it, so 125 seconds shows "2:05".
        int total = m.audioPlayerDuration > 0 ? m.audioPlayerDuration : (int) m.getDuration();
        int shown = MediaController.getInstance().isPlayingMessage(m) ? m.audioProgressSec : total;
        String duration = String.format(Locale.US, "%d:%02d", shown / 60, shown % 60);
        smallPaint.setColor(color(isOut() ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText));
        canvas.drawText(duration, seekRect.left, seekRect.bottom + dp(12) - (m.isMusic() ? -dp(8) : 0), smallPaint);
    }

    private void drawPlayPause(Canvas canvas, float cx, float cy, boolean playing) {
        if (playing) {
            canvas.drawRect(cx - dp(7), cy - dp(8), cx - dp(2), cy + dp(8), paint);
            canvas.drawRect(cx + dp(2), cy - dp(8), cx + dp(7), cy + dp(8), paint);
        } else {
            path.reset();
            path.moveTo(cx - dp(5), cy - dp(9));
            path.lineTo(cx + dp(9), cy);
            path.lineTo(cx - dp(5), cy + dp(9));
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    private void drawCheck(Canvas canvas, float cx, float cy, float size) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        path.reset();
        path.moveTo(cx - size, cy);
        // The check is two strokes: from the left point down to a third of size left of centre,
        // then up to the right point.
        path.lineTo(cx - size / 3, cy + size * 2 / 3);
        path.lineTo(cx + size, cy - size * 2 / 3);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private void drawArrow(Canvas canvas, float cx, float cy) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        path.reset();
        path.moveTo(cx - dp(6), cy + dp(5));
        path.quadTo(cx - dp(5), cy - dp(3), cx + dp(5), cy - dp(3));
        path.moveTo(cx + dp(1), cy - dp(7));
        path.lineTo(cx + dp(5), cy - dp(3));
        path.lineTo(cx + dp(1), cy + dp(1));
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private static void drawAt(Canvas canvas, StaticLayout layout, float x, float y) {
        if (layout == null) return;
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }

    private static void drawCentered(Canvas canvas, StaticLayout layout) {
        // The layout is left-aligned. Each line is redrawn at its baseline, offset by half the gap
        // between it and the widest line, so lines are centred within the block.
        int width = widthOf(layout);
        for (int i = 0; i < layout.getLineCount(); i++) {
            CharSequence line = layout.getText().subSequence(layout.getLineStart(i), layout.getLineEnd(i));
            float lw = layout.getPaint().measureText(line, 0, line.length());
            canvas.drawText(line, 0, line.length(), (width - lw) / 2, layout.getLineBaseline(i), layout.getPaint());
        }
    }

    /** Time and send state, right-aligned at x; over media (or without a bubble) on a dark pill. */
    private void drawTimeAt(Canvas canvas, float x, int y, float alpha, boolean overMedia) {
        boolean out = isOut();
        MessageObject m = currentMessageObject;
        // Outgoing messages reserve 18dp right of the text for the status icon centred 8dp from x.
        float width = smallPaint.measureText(timeText) + (out ? dp(18) : 0);
        float left = x - width;
        if (overMedia) {
            paint.setColor(Theme.multAlpha(0x66000000, alpha));
            // The dark pill reaches 6dp left of the text and 4dp past x, and is 18dp tall from y -
            // 2dp.
            rect.set(left - dp(6), y - dp(2), x + dp(4), y + dp(16));
            canvas.drawRoundRect(rect, dp(9), dp(9), paint);
        }
        int color = overMedia ? 0xffffffff : color(out ? Theme.key_chat_outTimeText : Theme.key_chat_inTimeText);
        smallPaint.setColor(Theme.multAlpha(color, alpha));
        canvas.drawText(timeText, left, y + dp(12), smallPaint);
        if (!out) return;
        // A send error draws a red dot at full opacity, ignoring alpha.
        paint.setColor(m.isSendError() ? color(Theme.key_text_RedRegular) : Theme.multAlpha(color, alpha));
        float cx = x - dp(8), cy = y + dp(7);
        if (m.isSendError()) {
            canvas.drawCircle(cx, cy, dp(6), paint);
        } else if (m.isSending() || m.isAwaitingDelivery() && !m.isSent()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            canvas.drawCircle(cx, cy, dp(5), paint);
            canvas.drawLine(cx, cy, cx, cy - dp(3), paint);
            canvas.drawLine(cx, cy, cx + dp(2), cy, paint);
            paint.setStyle(Paint.Style.FILL);
        } else {
            // Sent messages show one check, and a second check once the message is no longer
            // unread.
            drawCheck(canvas, cx - dp(2), cy, dp(4));
            if (!m.messageOwner.unread) drawCheck(canvas, cx + dp(3), cy, dp(4));
        }
    }

    /** The time of the message; for album items the list calls it on the last item, over its media. */
    public void drawTime(Canvas canvas, float alpha, boolean fromParent) {
        if (currentMessageObject == null) return;
        if (kind == KIND_ROUND && currentPosition == null) {
            // A single round video places its time pill just below the circle, right-aligned to
            // it.
            drawTimeAt(canvas, contentLeft + mediaRect.right, contentTop + (int) mediaRect.bottom + dp(2), alpha, true);
        } else if (currentPosition != null) {
            drawTimeAt(canvas, mediaRect.right - dp(6), timeY, alpha, true);
        } else {
            // Other single messages use the same placement as onDraw, converted to cell
            // coordinates. The pill is used when there is no bubble or over a caption-less image.
            drawTimeAt(canvas, backgroundRight - (bubble ? dp(10) : 0), contentTop + timeY, alpha, !bubble || kind == KIND_IMAGE && textLayout == null);
        }
    }

    /** The sender's name above an album. */
    public void drawNamesLayout(Canvas canvas, float alpha) {
        if (nameLayout == null) return;
        namePaint.setColor(Theme.multAlpha(color(Theme.key_chat_inReplyNameText), alpha));
        // For album items the name starts 7dp right of the media's left edge, at the nameY set in
        // cell coordinates.
        drawAt(canvas, nameLayout, (currentPosition != null ? mediaRect.left : contentLeft) + dp(7), nameY);
    }

    /** The album's caption below its bottom row; only the item that holds it draws text. */
    public void drawCaptionLayout(Canvas canvas, boolean selectionOnly, float alpha) {
        // Only the album item that kept the caption layout, the bottom-left one, draws it.
        if (selectionOnly || textLayout == null || currentPosition == null) return;
        textPaint.setColor(Theme.multAlpha(color(isOut() ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn), alpha));
        textPaint.linkColor = color(Theme.key_chat_messageLinkIn);
        drawAt(canvas, textLayout, mediaRect.left + dp(7), textY);
    }

    /** The reaction pills; only gives the one at index {@code only} when set. */
    public void drawReactionsLayout(Canvas canvas, float alpha, Integer only) {
        // Single messages draw their pills in onDraw, so this only serves album items.
        if (currentPosition == null) return;
        drawReactionPills(canvas, alpha, only, color(isOut() ? Theme.key_chat_messageTextOut : Theme.key_chat_messageTextIn));
    }

    /** What a reaction shows: its emoji, or the emoji a known custom emoji stands for; else null. */
    private String reactionKey(TLRPC.Reaction reaction) {
        if (reaction instanceof TLRPC.TL_reactionEmoji) return reaction.emoticon;
        // A custom emoji reaction resolves through its loaded document to the attribute's alt
        // text. Unresolved reactions give null and are skipped in layout, drawing and taps alike.
        TLRPC.Document document = reaction instanceof TLRPC.TL_reactionCustomEmoji ? AnimatedEmojiDrawable.findDocument(currentAccount, reaction.document_id) : null;
        if (document != null) for (TLRPC.DocumentAttribute attribute : document.attributes) if (attribute instanceof TLRPC.TL_documentAttributeCustomEmoji) return attribute.alt;
        return null;
    }

    private void drawReactions(Canvas canvas, int textColor) {
        if (currentPosition == null) drawReactionPills(canvas, 1f, null, textColor);
    }

    private void drawReactionPills(Canvas canvas, float alpha, Integer only, int textColor) {
        TLRPC.MessageReactions reactions = currentMessageObject.messageOwner.reactions;
        if (reactions == null) return;
        int index = 0;
        for (TLRPC.ReactionCount count : reactions.results) {
            String key = reactionKey(count.reaction);
            // Results are skipped exactly as in layout, so index stays paired with reactionRects.
            // Results beyond the laid-out rects are ignored.
            if (key == null || index >= reactionRects.size()) continue;
            RectF r = reactionRects.get(index);
            if (only == null || only == index) {
                int accent = color(Theme.key_chat_inReplyNameText);
                // A chosen reaction gets a solid accent pill with white text. Others get a faint
                // 15% accent pill with the message text colour.
                paint.setColor(Theme.multAlpha(count.chosen ? accent : Theme.multAlpha(accent, 0.15f), alpha));
                canvas.drawRoundRect(r, dp(14), dp(14), paint);
                textPaint.setColor(Theme.multAlpha(count.chosen ? 0xffffffff : textColor, alpha));
                canvas.drawText(key + " " + count.count, r.left + dp(8), r.centerY() + dp(6), textPaint);
            }
            index++;
        }
    }

    /** Replies under channel posts are not counted by this client, so there is no comment button to draw. */
    public void drawCommentLayout(Canvas canvas, float alpha) {
    }

    /** The selection check box, drawn by the list in its own coordinates. */
    public void drawCheckBox(Canvas canvas) {
        if (!selecting || currentMessageObject == null || service) return;
        // Within an album, only the top-left item draws the check box, so there is one per album.
        if (currentPosition != null && ((currentPosition.flags & MessageObject.POSITION_FLAG_LEFT) == 0 || (currentPosition.flags & MessageObject.POSITION_FLAG_TOP) == 0)) return;
        // The y value is in the list's coordinates: the cell's y plus the bubble's vertical
        // centre, or the cell's centre for album items.
        float cx = dp(22), cy = getY() + (currentPosition != null ? getHeight() / 2f : (backgroundTop + backgroundBottom) / 2f);
        paint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
        paint.setStrokeWidth(dp(2));
        paint.setColor(selected ? color(Theme.key_chat_inReplyNameText) : 0xffffffff);
        canvas.drawCircle(cx, cy, dp(10), paint);
        paint.setStyle(Paint.Style.FILL);
        if (selected) {
            paint.setColor(0xffffffff);
            drawCheck(canvas, cx, cy, dp(5));
        }
    }

    /** The playback progress ring around a round video. */
    public void drawRoundProgress(Canvas canvas) {
        MessageObject m = currentMessageObject;
        if (m == null || !m.isRoundVideo() || !MediaController.getInstance().isPlayingMessage(m)) return;
        float cx = photoImage.getImageX() + photoImage.getImageWidth() / 2, cy = photoImage.getImageY() + photoImage.getImageHeight() / 2;
        float r = photoImage.getImageWidth() / 2 - dp(2);
        rect.set(cx - r, cy - r, cx + r, cy + r);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xccffffff);
        // The arc starts at the top (-90°) and sweeps clockwise by the progress. A progress of
        // 0.25 draws a quarter ring.
        canvas.drawArc(rect, -90, 360 * m.audioProgress, false, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    // ─── Touches ─────────────────────────────────────────────────────────

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a message or a delegate, taps have nowhere to go, so the default View handling
        // applies.
        if (currentMessageObject == null || delegate == null) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        lastTouchX = x;
        lastTouchY = y;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                downTime = SystemClock.uptimeMillis();
                tracking = true;
                // A seek drag starts only outside selection mode, on an audio row whose message is
                // playing, and within 8dp of the seek bar.
                if (!selecting && !seekRect.isEmpty() && MediaController.getInstance().isPlayingMessage(currentMessageObject)
                        && seekHit(x, y)) draggingSeekBar = true;
                // The cell takes the tap itself; a drag hands the gesture back to the list.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingSeekBar) {
                    seek(x);
                    return true;
                }
                // Moving past the touch slop ends tap tracking and lets the list intercept again,
                // so the gesture becomes a scroll.
                if (tracking && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tracking = false;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggingSeekBar) {
                    seek(x);
                    draggingSeekBar = false;
                    return true;
                }
                // A tap counts only if tracking survived and the finger lifted before the
                // long-press timeout. Longer holds produce no tap here.
                if (tracking && SystemClock.uptimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
                    playSoundEffect(android.view.SoundEffectConstants.CLICK);
                    tap(x, y);
                }
                tracking = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                draggingSeekBar = false;
                return true;
        }
        return true;
    }

    private boolean seekHit(float x, float y) {
        // seekRect is in content space, so the touch is shifted by the content origin. 8dp of slop
        // is allowed on every side.
        return x - contentLeft >= seekRect.left - dp(8) && x - contentLeft <= seekRect.right + dp(8)
                && y - contentTop >= seekRect.top - dp(8) && y - contentTop <= seekRect.bottom + dp(8);
    }

    private void seek(float x) {
        // The progress is the touch's fraction across the bar, clamped to 0..1. For example, 50dp
        // into a 200dp bar gives 0.25. The cell redraws only when MediaController accepts the
        // seek.
        float progress = Math.max(0, Math.min(1, (x - contentLeft - seekRect.left) / seekRect.width()));
        if (MediaController.getInstance().seekToProgress(currentMessageObject, progress)) invalidate();
    }

    private boolean hit(RectF r, float x, float y) {
        // Converts a cell-space touch into content space. Empty rects never count as hits.
        return !r.isEmpty() && r.contains(x - contentLeft, y - contentTop);
    }

    /**
     * The checks run in priority order, and the first match handles the tap. Selection mode takes
     * every tap.
     */
    private void tap(float x, float y) {
        if (selecting) {
            delegate.didPressSelect(this);
            return;
        }
        for (int i = 0; i < buttonRects.size(); i++) {
            // Bot buttons are tested in cell coordinates, which is why contains is used directly
            // and not hit.
            if (buttonRects.get(i).contains(x, y)) {
                delegate.didPressBotButton(this, buttons.get(i));
                return;
            }
        }
        if (!shareRect.isEmpty() && shareRect.contains(x, y)) {
            delegate.didPressShare(this);
            return;
        }
        // A tap in the avatar column, the left 50dp of the row's bottom 48dp, opens the sender.
        if (needAvatar() && x < dp(50) && y > layoutHeight - dp(48)) {
            delegate.didPressUserAvatar(this);
            return;
        }
        // Taps on service messages, or anywhere outside the bubble, are reported as a plain
        // message press.
        if (service || x < backgroundLeft || x > backgroundRight || y < backgroundTop || y > backgroundBottom) {
            delegate.didPressMessage(this);
            return;
        }
        if (hit(hideAdRect, x, y)) {
            delegate.didPressHideAd(this);
            return;
        }
        for (int i = 0; i < reactionRects.size(); i++) {
            if (hit(reactionRects.get(i), x, y)) {
                delegate.didPressReaction(this, reactionKeys.get(i));
                return;
            }
        }
        // For an unsponsored single message, any tap above the bottom of the name line opens the
        // sender.
        if (nameLayout != null && !sponsored && currentPosition == null && y - contentTop < nameY + nameLayout.getHeight()) {
            delegate.didPressUserAvatar(this);
            return;
        }
        if (replyNameLayout != null && hit(replyRect, x, y)) {
            delegate.didPressReplyMessage(this, currentMessageObject.messageOwner.reply_to.reply_to_msg_id);
            return;
        }
        for (int i = 0; i < optionRects.size(); i++) {
            if (hit(optionRects.get(i), x, y)) {
                if (kind == KIND_POLL) {
                    delegate.didPressVoteButton(this, optionIds.get(i));
                } else {
                    boolean checked = false;
                    for (TLRPC.TL_todoCompletion c : MessageObject.getMedia(currentMessageObject.messageOwner).completions) {
                        // The item counts as checked if any completion has its id. The delegate
                        // then receives the opposite state.
                        if (c.id == optionIds.get(i)) checked = true;
                    }
                    delegate.didPressTodo(this, optionIds.get(i), !checked);
                }
                return;
            }
        }
        // Links are tested before the media, so a link in a caption wins over opening the media.
        if (textLayout != null && linkTap(x, y)) return;
        // For album items any tap on the media opens it. For single media kinds, a tap on
        // mediaRect opens it, or any tap inside the bubble when mediaRect is empty. Text, polls
        // and to-do lists fall through to a message press.
        if (currentPosition != null ? mediaRect.contains(x, y) : kind != KIND_TEXT && kind != KIND_POLL && kind != KIND_TODO && (mediaRect.isEmpty() || hit(mediaRect, x, y))) {
            delegate.didPressImage(this);
            return;
        }
        delegate.didPressMessage(this);
    }

    private boolean linkTap(float x, float y) {
        // The text origin is mediaRect.left + 7dp with a cell-space textY for album captions, or
        // the content origin plus 10dp padding for single messages. This mirrors where the text
        // was drawn.
        float lx = x - (currentPosition != null ? mediaRect.left + dp(7) : contentLeft + dp(10));
        float ly = y - (currentPosition != null ? textY : contentTop + textY);
        if (ly < 0 || ly > textLayout.getHeight() || !(textLayout.getText() instanceof Spanned)) return false;
        int line = textLayout.getLineForVertical((int) ly);
        // A touch beside a short line's ink does not pick that line's nearest character, so blank
        // space does not trigger a link.
        if (lx < textLayout.getLineLeft(line) || lx > textLayout.getLineRight(line)) return false;
        int offset = textLayout.getOffsetForHorizontal(line, lx);
        ClickableSpan[] spans = ((Spanned) textLayout.getText()).getSpans(offset, offset, ClickableSpan.class);
        if (spans.length == 0) return false;
        // Only the first span at the offset is used. The delegate gets the first chance, and the
        // span's own onClick runs only when the delegate returns false.
        if (!delegate.didPressUrl(this, spans[0], false)) spans[0].onClick(this);
        return true;
    }
}
