/*
 * Lays out a row for one group-call member on a dark background, and draws a diagonal stroke over
 * the microphone icon while the member is muted. The constructor mirrors every horizontal
 * placement for right-to-left locales. setLocalData fills the texts and the avatar, picks one
 * colour for both the icon tint and the stroke, then invalidates. dispatchDraw paints the stroke
 * after the children, so it lies on top of the icon. The muted flag is the state that setLocalData
 * and drawing share.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * A member row of a group call on the dark call background: avatar, name, status line and a
 * microphone that is struck out while the member is muted and hidden while that is unknown.
 */
public class GroupCallUserCell extends FrameLayout {
    private final ImageView avatar;
    private final TextView name;
    private final TextView status;
    private final ImageView microphone;
    /**
     * Paint for the slash. setLocalData sets its colour to match the microphone tint.
     */
    private final Paint strike = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * True only when the last setLocalData call passed Boolean.TRUE; a null state counts as not
     * muted.
     */
    private boolean muted;

    public GroupCallUserCell(Context context) {
        super(context);
        boolean rtl = LocaleController.isRTL;
        avatar = new ImageView(context);
        // In RTL the avatar sits on the right, and its 12dp margin moves to that side.
        addView(avatar, LayoutHelper.createFrame(46, 46, (rtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL, rtl ? 0 : 12, 0, rtl ? 12 : 0, 0));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Margins of 70 and 54 leave room for the 46dp avatar on one side and the 32dp microphone
        // on the other; the two margins swap in RTL.
        addView(texts, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, rtl ? 54 : 70, 0, rtl ? 70 : 54, 0));
        name = new TextView(context);
        name.setTextColor(0xffffffff);
        name.setTextSize(16);
        name.setTypeface(AndroidUtilities.bold());
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        texts.addView(name, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        status = new TextView(context);
        status.setTextColor(Theme.getColor(Theme.key_voipgroup_listeningText));
        status.setTextSize(14);
        status.setSingleLine();
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setGravity(rtl ? Gravity.RIGHT : Gravity.LEFT);
        texts.addView(status, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));
        microphone = new ImageView(context);
        microphone.setScaleType(ImageView.ScaleType.CENTER);
        microphone.setImageResource(R.drawable.calls_unmute);
        // The microphone takes the side opposite the avatar, so in RTL it is on the left.
        addView(microphone, LayoutHelper.createFrame(32, 32, (rtl ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL, 12, 0, 12, 0));
        strike.setStyle(Paint.Style.STROKE);
        strike.setStrokeCap(Paint.Cap.ROUND);
        strike.setStrokeWidth(AndroidUtilities.dp(2));
    }

    /** muted null hides the microphone: the member's state is not known. */
    public void setLocalData(String title, Drawable picture, String subtitle, Boolean muted) {
        name.setText(title);
        avatar.setImageDrawable(picture);
        status.setText(subtitle);
        microphone.setVisibility(muted == null ? View.GONE : View.VISIBLE);
        // The null check comes before unboxing, which would throw on null; null and false both
        // give an unmuted row.
        this.muted = muted != null && muted;
        // A muted row uses a fixed gray; otherwise the row uses the theme's listening colour, the
        // same colour as the status text.
        int color = this.muted ? 0xff858e99 : Theme.getColor(Theme.key_voipgroup_listeningText);
        microphone.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        strike.setColor(color);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No slash is drawn when the member is not muted or the icon is gone, so a hidden
        // microphone never gets a stray stroke.
        if (!muted || microphone.getVisibility() != View.VISIBLE) return;
        float half = AndroidUtilities.dp(9);
        // The centre comes from the icon's laid-out bounds. For example, an icon spanning 100 to
        // 132 gives cx 116, and at density 1 the stroke runs from 107 to 125 on each axis.
        float cx = (microphone.getLeft() + microphone.getRight()) / 2f, cy = (microphone.getTop() + microphone.getBottom()) / 2f;
        canvas.drawLine(cx - half, cy - half, cx + half, cy + half, strike);
    }
}
