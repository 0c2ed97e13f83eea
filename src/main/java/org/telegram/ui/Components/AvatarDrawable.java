/*
 * Draws a round placeholder avatar whose circle colour is chosen by the id modulo a fixed palette,
 * with initials built from the names. The saved type overrides that colour and draws a white icon
 * instead of the initials. Every size in draw() comes from the smaller side of the bounds. Alpha
 * is stored in a field and applied to each paint or icon at draw time.
 */
package org.telegram.ui.Components;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

/** Round avatar placeholder: up to two initials on a circle whose colour is picked from the id. */
public class AvatarDrawable extends Drawable {

    public static final int AVATAR_TYPE_NORMAL = 0;
    public static final int AVATAR_TYPE_SAVED = 1;

    private static final int[] COLORS = {0xffe56555, 0xfff28c48, 0xff8e85ee, 0xff76c84d, 0xff5fbed5, 0xff549cdd, 0xfff2749a};

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect textBounds = new Rect();
    private String initials = "";
    private int avatarType;
    private int alpha = 255;
    private Drawable savedIcon;

    public AvatarDrawable() {
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(AndroidUtilities.bold());
        circlePaint.setColor(COLORS[0]);
    }

    public AvatarDrawable(org.telegram.tgnet.TLRPC.User user) {
        this();
        setInfo(user);
    }

    /** The initials of a user; nothing changes for null. */
    public void setInfo(org.telegram.tgnet.TLRPC.User user) {
        if (user != null) setInfo(user.id, user.first_name, user.last_name);
    }

    public void setInfo(long id, String firstName, String lastName) {
        // Java's % keeps the sign, so the absolute value is taken afterwards: id -9 gives -2, so
        // index 2; id 10 gives index 3.
        circlePaint.setColor(COLORS[(int) Math.abs(id % COLORS.length)]);
        StringBuilder builder = new StringBuilder();
        appendInitial(builder, firstName);
        if (lastName != null && !lastName.trim().isEmpty()) {
            appendInitial(builder, lastName);
        } else if (firstName != null) {
            // Without a last name the first letter of the second word of the name is used.
            String[] words = firstName.trim().split("\\s+");
            // The code takes the last word, so first name "Anna Maria Lee" with no last name gives
            // "AL".
            if (words.length > 1) appendInitial(builder, words[words.length - 1]);
        }
        initials = builder.toString().toUpperCase();
        invalidateSelf();
    }

    private static void appendInitial(StringBuilder builder, String name) {
        if (name == null) return;
        String trimmed = name.trim();
        // codePointAt keeps a surrogate pair, such as an emoji, whole instead of cutting it in
        // half.
        if (!trimmed.isEmpty()) builder.appendCodePoint(trimmed.codePointAt(0));
    }

    public void setAvatarType(int type) {
        avatarType = type;
        if (type == AVATAR_TYPE_SAVED) {
            // This replaces the id colour; a later setInfo() sets the id colour again while the
            // type stays saved.
            circlePaint.setColor(COLORS[5]);
            if (savedIcon == null) {
                // mutate() gives this icon its own state, so its colour filter and alpha do not
                // reach other users of the same resource.
                savedIcon = ApplicationLoader.applicationContext.getDrawable(R.drawable.msg_saved).mutate();
                savedIcon.setColorFilter(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN));
            }
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) return;
        circlePaint.setAlpha(alpha);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), size / 2, circlePaint);
        if (avatarType == AVATAR_TYPE_SAVED) {
            // The icon is a square 0.6 of the diameter: a size of 100 gives half 30 and a 60 px
            // icon.
            int half = (int) (size * 0.3f);
            savedIcon.setBounds(bounds.centerX() - half, bounds.centerY() - half, bounds.centerX() + half, bounds.centerY() + half);
            savedIcon.setAlpha(alpha);
            savedIcon.draw(canvas);
            return;
        }
        if (initials.isEmpty()) return;
        textPaint.setTextSize(size * 0.38f);
        textPaint.setAlpha(alpha);
        textPaint.getTextBounds(initials, 0, initials.length(), textBounds);
        float width = textPaint.measureText(initials);
        // The x position centres the advance width. The y position subtracts the glyph bounds'
        // centre, which is negative above the baseline, so the drawn letters themselves are
        // centred.
        canvas.drawText(initials, bounds.exactCenterX() - width / 2, bounds.exactCenterY() - textBounds.exactCenterY(), textPaint);
    }

    @Override
    public void setAlpha(int value) {
        // Only stored here; draw() applies it to the circle, text and icon.
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        circlePaint.setColorFilter(filter);
        textPaint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
