package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LinkedContacts;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ContactFolderAvatar;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A contact or chat row for a person or a few routes: the stacked route avatars, a title and a
 * subtitle, and in the chat style a preview line with date, unread count, pin and mute marks.
 */
public class ContactFolderCell extends FrameLayout {
    private static final int STYLE_DEFAULT = 0, STYLE_LIST = 1, STYLE_CHAT = 2;

    /** The avatar box; its children are tagged with the key of the route they show. */
    public final ContactFolderAvatar avatar;
    private final TextView title, subtitle, preview, date, unread;
    private final ImageView pinned, muted;
    private final CheckBox check;
    private final Paint divider = new Paint();
    private Theme.ResourcesProvider resourcesProvider;
    private Runnable folderClick;
    private boolean drawDivider;
    private int style = STYLE_DEFAULT;

    public ContactFolderCell(Context context) {
        super(context);
        avatar = new ContactFolderAvatar(context);
        addView(avatar);
        title = text(context, 16, Theme.key_windowBackgroundWhiteBlackText);
        title.setTypeface(AndroidUtilities.bold());
        subtitle = text(context, 14, Theme.key_windowBackgroundWhiteGrayText);
        preview = text(context, 14, Theme.key_windowBackgroundWhiteGrayText);
        preview.setVisibility(GONE);
        addView(title);
        addView(subtitle);
        addView(preview);
        LinearLayout corner = new LinearLayout(context);
        corner.setGravity(Gravity.CENTER_VERTICAL);
        muted = icon(context, R.drawable.msg_mute);
        pinned = icon(context, R.drawable.msg_pin);
        corner.addView(muted, LayoutHelper.createLinear(18, 18, 0, 0, 2, 0));
        corner.addView(pinned, LayoutHelper.createLinear(18, 18, 0, 0, 2, 0));
        date = text(context, 13, Theme.key_windowBackgroundWhiteGrayText);
        corner.addView(date, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        addView(corner, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 20, Gravity.RIGHT | Gravity.TOP, 0, 11, 12, 0));
        unread = text(context, 13, Theme.key_featuredStickers_buttonText);
        unread.setTypeface(AndroidUtilities.bold());
        unread.setGravity(Gravity.CENTER);
        unread.setMinWidth(AndroidUtilities.dp(22));
        unread.setPadding(AndroidUtilities.dp(6), 0, AndroidUtilities.dp(6), 0);
        unread.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(11), Theme.getColor(Theme.key_featuredStickers_addButton)));
        unread.setVisibility(GONE);
        addView(unread, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 22, Gravity.RIGHT | Gravity.BOTTOM, 0, 0, 12, 12));
        check = new CheckBox(context);
        check.setClickable(false);
        check.setFocusable(false);
        check.setVisibility(GONE);
        addView(check, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 12, 0));
        setWillNotDraw(false);
        applyStyle();
        setChatState(false, false, false);
    }

    private TextView text(Context context, int size, int color) {
        TextView view = new TextView(context);
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        view.setTextColor(Theme.getColor(color, resourcesProvider));
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }

    private ImageView icon(Context context, int res) {
        ImageView view = new ImageView(context);
        view.setImageResource(res);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        view.setColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider));
        return view;
    }

    /** The compact row of contact lists: 42dp avatar, name and status. */
    public void setListContactStyle() {
        style = STYLE_LIST;
        applyStyle();
    }

    /** The chat-list row: 54dp avatar, name, owner line and a message preview with its date. */
    public void setChatStyle(int account, Theme.ResourcesProvider resourcesProvider) {
        this.resourcesProvider = resourcesProvider;
        style = STYLE_CHAT;
        title.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        subtitle.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText, resourcesProvider));
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        preview.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        applyStyle();
    }

    private void applyStyle() {
        int size = style == STYLE_CHAT ? 54 : style == STYLE_LIST ? 42 : 46;
        int left = style == STYLE_CHAT ? 10 : style == STYLE_LIST ? 9 : 7;
        int text = left + size + (style == STYLE_LIST ? 13 : 12);
        avatar.setLayoutParams(LayoutHelper.createFrame(size, size, Gravity.LEFT | Gravity.CENTER_VERTICAL, left, 0, 0, 0));
        title.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, text, style == STYLE_CHAT ? 10 : style == STYLE_LIST ? 8 : 12, style == STYLE_CHAT ? 80 : 48, 0));
        subtitle.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, text, style == STYLE_CHAT ? 31 : style == STYLE_LIST ? 29 : 34, 48, 0));
        preview.setLayoutParams(LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 20, Gravity.LEFT | Gravity.TOP, text, 51, 48, 0));
        preview.setVisibility(style == STYLE_CHAT ? VISIBLE : GONE);
        requestLayout();
    }

    /**
     * Shows a person or a set of routes. Without a person photo and without routes the avatar
     * falls back to the title's initials.
     */
    public void bind(LinkedContacts.Person person, List<LinkedContacts.Route> routes, String title, String subtitle, int unread, boolean checked) {
        avatar.bind(person, routes);
        if (avatar.getChildCount() == 0) avatar.placeholder(title == null ? 0 : title.hashCode(), title);
        this.title.setText(title);
        this.subtitle.setText(subtitle);
        this.unread.setText(unread > 99 ? "99+" : Integer.toString(unread));
        this.unread.setVisibility(unread > 0 ? VISIBLE : GONE);
        check.setChecked(checked);
        check.setVisibility(checked ? VISIBLE : GONE);
        check.jumpDrawablesToCurrentState();
        setBackgroundColor(checked ? Theme.getColor(Theme.key_chat_selectedBackground, resourcesProvider) : 0);
        setContentDescription(title + (subtitle == null || subtitle.isEmpty() ? "" : ". " + subtitle));
    }

    /** The last message line and its date in seconds; 0 hides the date. */
    public void setPreview(String text, int date) {
        preview.setText(text == null ? "" : text);
        this.date.setText(date > 0 ? LocaleController.formatDateChat(date) : "");
    }

    public void setChatState(boolean pinned, boolean muted, boolean divider) {
        this.pinned.setVisibility(pinned ? VISIBLE : GONE);
        this.muted.setVisibility(muted ? VISIBLE : GONE);
        drawDivider = divider;
        invalidate();
    }

    /** A tap on the avatar runs this instead of the row's own tap; null turns that off. */
    public void setFolderClick(Runnable click) {
        folderClick = click;
    }

    /**
     * Runs the folder click when (x, y), relative to this cell, falls on the avatar. Lists call it
     * with the tap point before treating the tap as a row tap.
     */
    public boolean performFolderClick(float x, float y) {
        if (folderClick == null || x < avatar.getLeft() || x > avatar.getRight() || y < avatar.getTop() || y > avatar.getBottom()) return false;
        folderClick.run();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = style == STYLE_CHAT ? 76 : style == STYLE_LIST ? 56 : 64;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!drawDivider) return;
        divider.setColor(Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider));
        int left = AndroidUtilities.dp(style == STYLE_CHAT ? 76 : 64);
        canvas.drawRect(LocaleController.isRTL ? 0 : left, getHeight() - 1, LocaleController.isRTL ? getWidth() - left : getWidth(), getHeight(), divider);
    }
}
