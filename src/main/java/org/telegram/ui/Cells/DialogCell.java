/*
 * Draws a chat-list row straight onto its canvas, without child views. Each setDialog overload
 * copies what it shows into private fields and then requests layout and a redraw. onMeasure fixes
 * the height from the compact flag. onDraw reads those fields to place the avatar, the name with
 * its mute and pin marks, the date, the unread badge, the message preview and the separator,
 * mirroring x positions when the locale is right-to-left. contactAvatarBounds and
 * contactAvatarSnapshot give callers the avatar's place and image.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;

/**
 * A chat-list row drawn on one canvas: round avatar, name, date with the send state, the last
 * message (or draft) and the unread count, pin and mute marks. It shows a loaded dialog of its
 * account or a {@link CustomDialog} built by the caller.
 */
public class DialogCell extends View {

    /** A row that is not a loaded dialog: the caller fills every field. */
    public static class CustomDialog {
        public int id;
        public String name, message;
        /** Seconds; 0 shows no date. */
        public int date;
        public int unread_count;
        public boolean pinned, muted, online, hideDate;
        /** Drawn in the avatar circle; null draws the initials of name. */
        public Drawable avatar;
        /** -1 no send state, 0 sent, 1 delivered. */
        public int sent = -1;
    }

    /** Whether the row draws a line under itself. */
    public boolean useSeparator;
    /** Whether the avatar is drawn; a caller hides it while it animates a copy elsewhere. */
    public boolean drawAvatar = true;

    private final int currentAccount;
    private final boolean needCheck;
    private final boolean compact;
    private final Theme.ResourcesProvider resourcesProvider;
    private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint badgePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Drawable mutedIcon, pinnedIcon;
    private Drawable avatar;
    /**
     * Empty strings rather than null let onDraw measure and draw before any setDialog call.
     */
    private String name = "", message = "", date = "";
    /**
     * A positive value is a count, -1 draws an empty badge for a dialog marked unread, and 0 draws
     * no badge.
     */
    private int unread;
    private boolean pinned, muted, online, archived;

    /**
     * @param needCheck draws a check over the avatar while the view is selected
     * @param compact   a 64dp row with a 48dp avatar instead of 72dp and 54dp
     */
    public DialogCell(BaseFragment fragment, Context context, boolean needCheck, boolean compact, int account, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = account;
        this.needCheck = needCheck;
        this.compact = compact;
        this.resourcesProvider = resourcesProvider;
        namePaint.setTextSize(AndroidUtilities.dp(16));
        namePaint.setTypeface(AndroidUtilities.bold());
        textPaint.setTextSize(AndroidUtilities.dp(15));
        badgePaint.setTextSize(AndroidUtilities.dp(13));
        badgePaint.setTypeface(AndroidUtilities.bold());
        // mutate gives these drawables their own state, so the tint and bounds set in drawMark
        // stay local to this cell.
        mutedIcon = context.getDrawable(R.drawable.msg_mute).mutate();
        pinnedIcon = context.getDrawable(R.drawable.msg_pin).mutate();
    }

    /**
     * Shows a loaded dialog of the cell's account.
     *
     * @param messageIndex which loaded message to preview, 0 being the newest
     * @param folderId     1 draws the archive look: no pin mark and muted colours
     */
    public void setDialog(TLRPC.Dialog dialog, int messageIndex, int folderId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long self = UserConfig.getInstance(currentAccount).getClientUserId();
        AvatarDrawable drawable = new AvatarDrawable();
        // For a secret chat the avatar uses the other user's id from the encrypted chat, which is
        // 0 when that chat is not loaded; other dialogs use their own id.
        long peer = DialogObject.isEncryptedDialog(dialog.id) ? encryptedUser(controller, dialog.id) : dialog.id;
        if (dialog.id == self) {
            drawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            name = LocaleController.getString(R.string.SavedMessages);
        } else {
            name = DialogObject.getName(currentAccount, dialog.id);
            TLRPC.User user = peer > 0 ? controller.getUser(peer) : null;
            // When no user is found, the initials come from the dialog name and the id is made
            // positive with Math.abs.
            if (user != null) drawable.setInfo(user.id, user.first_name, user.last_name);
            else drawable.setInfo(Math.abs(peer), name, null);
        }
        avatar = drawable;
        TLRPC.DraftMessage draft = MediaDataController.getInstance(currentAccount).getDraft(dialog.id, 0);
        MessageObject last = message(controller.dialogMessage.get(dialog.id), messageIndex);
        // A draft with text replaces the last message in the preview and gets the localized
        // "Draft: " prefix.
        if (draft instanceof TLRPC.TL_draftMessage && !TextUtils.isEmpty(draft.message)) {
            message = LocaleController.getString(R.string.Draft) + ": " + draft.message;
        } else {
            message = last == null || last.messageText == null ? "" : last.messageText.toString();
        }
        // Takes the later of the two dates, e.g. 1000 and 1200 give 1200; when both are 0 the date
        // stays empty.
        int time = Math.max(dialog.last_message_date, last == null ? 0 : last.messageOwner.date);
        date = time > 0 ? LocaleController.formatDateChat(time) : "";
        // An outgoing message that is no longer sending gets a single check before the date; a
        // message still sending gets none.
        if (last != null && last.isOutOwner() && !last.isSending()) date = "✓ " + date;
        // For example, unread_count 5 gives 5, while 0 with unread_mark set gives -1.
        unread = dialog.unread_count > 0 ? dialog.unread_count : dialog.unread_mark ? -1 : 0;
        archived = folderId == 1;
        // Rows in folder 1 never show the pin mark, even when the dialog is pinned.
        pinned = dialog.pinned && !archived;
        muted = controller.isDialogMuted(dialog.id, 0);
        // Loaded dialogs never draw the online dot; only a CustomDialog can set it.
        online = false;
        requestLayout();
        invalidate();
    }

    private static long encryptedUser(MessagesController controller, long dialogId) {
        TLRPC.EncryptedChat chat = controller.getEncryptedChat(DialogObject.getEncryptedChatId(dialogId));
        return chat == null ? 0 : chat.user_id;
    }

    /**
     * Sorts a copy newest first, so the controller's list keeps its order. The index is clamped to
     * the list: with 3 messages, index 5 gives the oldest and -1 gives the newest.
     */
    private static MessageObject message(ArrayList<MessageObject> messages, int index) {
        if (messages == null || messages.isEmpty()) return null;
        ArrayList<MessageObject> sorted = new ArrayList<>(messages);
        sorted.sort((a, b) -> Integer.compare(b.messageOwner.date, a.messageOwner.date));
        return sorted.get(Math.max(0, Math.min(index, sorted.size() - 1)));
    }

    public void setDialog(CustomDialog dialog) {
        if (dialog.avatar != null) {
            avatar = dialog.avatar;
        } else {
            AvatarDrawable drawable = new AvatarDrawable();
            drawable.setInfo(dialog.id, dialog.name, null);
            avatar = drawable;
        }
        name = dialog.name == null ? "" : dialog.name;
        message = dialog.message == null ? "" : dialog.message;
        // hideDate or a date of 0 or less leaves the date empty, but the send-state check below is
        // still added.
        date = dialog.hideDate || dialog.date <= 0 ? "" : LocaleController.formatDateChat(dialog.date);
        // For example, sent 1 with a date of 12:30 gives "✓✓ 12:30"; any value below 0 adds
        // nothing.
        if (dialog.sent >= 0) date = (dialog.sent == 1 ? "✓✓ " : "✓ ") + date;
        // The count is copied as is, so a negative value draws the same empty badge as an unread
        // mark.
        unread = dialog.unread_count;
        pinned = dialog.pinned;
        muted = dialog.muted;
        online = dialog.online;
        archived = false;
        requestLayout();
        invalidate();
    }

    private int avatarSize() {
        return AndroidUtilities.dp(compact ? 48 : 54);
    }

    /** Where the avatar is drawn, in this view's coordinates. */
    public RectF contactAvatarBounds() {
        int size = avatarSize();
        // The avatar is inset 10dp from the start edge and centred vertically: a 72dp row with a
        // 54dp avatar gives a top of 9dp.
        float left = LocaleController.isRTL ? getWidth() - AndroidUtilities.dp(10) - size : AndroidUtilities.dp(10);
        float top = (getMeasuredHeight() - size) / 2f;
        return new RectF(left, top, left + size, top + size);
    }

    /** The avatar drawn into a new square bitmap of the given side. */
    public Bitmap contactAvatarSnapshot(int size) {
        // The side is raised to at least 1 pixel because createBitmap needs positive sizes. This
        // call moves the avatar's bounds, but onDraw resets them before each draw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, size), Math.max(1, size), Bitmap.Config.ARGB_8888);
        if (avatar != null) {
            Canvas canvas = new Canvas(bitmap);
            avatar.setBounds(0, 0, size, size);
            avatar.draw(canvas);
        }
        return bitmap;
    }

    private void drawMark(Canvas canvas, Drawable drawable, float x, float y, int size) {
        // SRC_IN fills the icon's shape with the theme grey and keeps the icon's alpha.
        drawable.setColorFilter(new PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider), PorterDuff.Mode.SRC_IN));
        drawable.setBounds((int) x, (int) y, (int) x + size, (int) y + size);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken from the parent's spec as given; height is always 64dp or 72dp, whatever
        // the height spec asks.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), AndroidUtilities.dp(compact ? 64 : 72));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        boolean rtl = LocaleController.isRTL;
        RectF bounds = contactAvatarBounds();
        if (drawAvatar && avatar != null) {
            avatar.setBounds((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom);
            avatar.draw(canvas);
            // The online dot is a 6dp ring in the background colour around a 4dp green disc, at
            // the avatar's bottom corner on the end side.
            if (online) {
                float radius = AndroidUtilities.dp(6);
                float cx = rtl ? bounds.left + radius : bounds.right - radius, cy = bounds.bottom - radius;
                paint.setColor(Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider));
                canvas.drawCircle(cx, cy, radius, paint);
                paint.setColor(0xff42c945);
                canvas.drawCircle(cx, cy, radius - AndroidUtilities.dp(2), paint);
            }
            // The check follows the view's selected state and is drawn after the online dot, so it
            // covers the dot when both show.
            if (needCheck && isSelected()) {
                float radius = AndroidUtilities.dp(10);
                float cx = rtl ? bounds.left + radius : bounds.right - radius, cy = bounds.bottom - radius;
                paint.setColor(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
                canvas.drawCircle(cx, cy, radius, paint);
                badgePaint.setColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
                canvas.drawText("✓", cx - badgePaint.measureText("✓") / 2, cy + AndroidUtilities.dp(5), badgePaint);
            }
        }
        // The text starts after the 10dp inset, the avatar and a 12dp gap; a 54dp avatar gives
        // 76dp.
        int textStart = (int) bounds.width() + AndroidUtilities.dp(22);
        int end = AndroidUtilities.dp(14);

        textPaint.setColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        // The date is measured here at the paint's 15dp size, before the paint is switched to 13dp
        // to draw it.
        float dateWidth = textPaint.measureText(date);
        int icon = AndroidUtilities.dp(16), gap = AndroidUtilities.dp(4);
        // Each mark shown reserves one 16dp icon plus a 4dp gap; the pin counts only when there is
        // no badge, the same test used to draw it below.
        float marksWidth = (muted ? icon + gap : 0) + (pinned && unread == 0 ? icon + gap : 0);
        // For example, width 400, start 76, end 14, date 40 and one mark of 20, less 8 spare,
        // leave 242 for the name.
        float nameRoom = width - textStart - end - dateWidth - marksWidth - AndroidUtilities.dp(8);
        namePaint.setColor(Theme.getColor(archived ? Theme.key_windowBackgroundWhiteGrayText : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // Negative room is clamped to 0, so ellipsize never gets a negative width.
        String shownName = TextUtils.ellipsize(name, namePaint, Math.max(0, nameRoom), TextUtils.TruncateAt.END).toString();
        float nameWidth = namePaint.measureText(shownName);
        float nameY = AndroidUtilities.dp(compact ? 26 : 30);
        canvas.drawText(shownName, rtl ? width - textStart - nameWidth : textStart, nameY, namePaint);
        // Marks follow the end of the drawn name, to its right in LTR or its left in RTL, and each
        // one steps the next by icon plus gap.
        float markX = rtl ? width - textStart - nameWidth - gap - icon : textStart + nameWidth + gap;
        if (muted) {
            // The icon's bottom sits 2dp below the name's baseline.
            drawMark(canvas, mutedIcon, markX, nameY - icon + AndroidUtilities.dp(2), icon);
            markX += rtl ? -(icon + gap) : icon + gap;
        }
        if (pinned && unread == 0) drawMark(canvas, pinnedIcon, markX, nameY - icon + AndroidUtilities.dp(2), icon);
        // The date is drawn at 13dp and measured again at that size so its edge lands exactly at
        // the end inset. The size goes back to 15dp for the message.
        textPaint.setTextSize(AndroidUtilities.dp(13));
        dateWidth = textPaint.measureText(date);
        canvas.drawText(date, rtl ? end : width - end - dateWidth, nameY, textPaint);
        textPaint.setTextSize(AndroidUtilities.dp(15));

        // A null badge means no badge and an empty string means an unread mark; counts above 999
        // show as 999+.
        String badge = unread > 0 ? (unread > 999 ? "999+" : Integer.toString(unread)) : unread < 0 ? "" : null;
        float badgeWidth = 0;
        float messageY = AndroidUtilities.dp(compact ? 50 : 56);
        if (badge != null) {
            // The pill is the text width plus 12dp, but never under 22dp. Its height is 16dp plus
            // 6dp, also 22dp, so an empty badge with 11dp corners is a full circle.
            badgeWidth = Math.max(AndroidUtilities.dp(22), badgePaint.measureText(badge) + AndroidUtilities.dp(12));
            float left = rtl ? end : width - end - badgeWidth;
            rect.set(left, messageY - AndroidUtilities.dp(16), left + badgeWidth, messageY + AndroidUtilities.dp(6));
            // The badge is grey for muted or archived rows and in the accent colour otherwise.
            paint.setColor(muted || archived ? Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider) : Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider));
            canvas.drawRoundRect(rect, AndroidUtilities.dp(11), AndroidUtilities.dp(11), paint);
            badgePaint.setColor(Theme.getColor(Theme.key_featuredStickers_buttonText, resourcesProvider));
            canvas.drawText(badge, rect.centerX() - badgePaint.measureText(badge) / 2, messageY, badgePaint);
        }
        // The message room leaves out the badge width, which is 0 when no badge is drawn.
        float messageRoom = width - textStart - end - badgeWidth - AndroidUtilities.dp(8);
        // Newlines become spaces because drawText draws a single line.
        String shownMessage = TextUtils.ellipsize(message.replace('\n', ' '), textPaint, Math.max(0, messageRoom), TextUtils.TruncateAt.END).toString();
        canvas.drawText(shownMessage, rtl ? width - textStart - textPaint.measureText(shownMessage) : textStart, messageY, textPaint);

        if (useSeparator) {
            paint.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
            // The separator spans only the text column: from textStart to the right edge in LTR,
            // and from the left edge to width minus textStart in RTL.
            canvas.drawRect(rtl ? 0 : textStart, getMeasuredHeight() - 1, rtl ? width - textStart : width, getMeasuredHeight(), paint);
        }
    }
}
