/*
 * Keeps an ARGB palette in an array indexed by integer keys, which key() hands out in declaration
 * order while the class initialises. It builds drawables from those colours: ripples, rounded
 * rectangles, circles, pressed-state lists, a text-field underline, a tinted icon and a
 * plain-colour wallpaper. Any lookup that is given a ResourcesProvider asks the provider instead
 * of the palette. The wallpaper is cached in static state by loadWallpaper or createChatResources.
 * getCachedWallpaperNonBlocking only reads that cache, so it gives null until one of them has run.
 */
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.R;

import java.util.Arrays;

/**
 * The colour palette, addressed by integer keys, and the shared drawables built from it: selectors,
 * rounded and circular shapes, the edit-text underline and the chat wallpaper.
 */
public class Theme {

    /** Supplies colours in place of the global palette, e.g. for screens with their own dark look. */
    public interface ResourcesProvider {
        /**
         * Its answer is used as it stands in place of the palette, including for keys the provider
         * does not handle itself.
         */
        int getColor(int key);
    }

    /**
     * The next free key. key_windowBackgroundWhite gets 0, the next field 1, and so on. After the
     * last key() call, this equals the number of keys.
     */
    private static int keyCount;

    private static int key() {
        return keyCount++;
    }

    public static final int key_windowBackgroundWhite = key();
    public static final int key_windowBackgroundGray = key();
    public static final int key_windowBackgroundWhiteBlackText = key();
    public static final int key_windowBackgroundWhiteGrayText = key();
    public static final int key_windowBackgroundWhiteHintText = key();
    public static final int key_windowBackgroundWhiteBlueText = key();
    public static final int key_windowBackgroundWhiteBlueHeader = key();
    public static final int key_windowBackgroundWhiteGrayIcon = key();
    public static final int key_listSelector = key();
    public static final int key_text_RedBold = key();
    public static final int key_text_RedRegular = key();
    public static final int key_switchTrack = key();
    public static final int key_featuredStickers_addButton = key();
    public static final int key_featuredStickers_addButtonPressed = key();
    public static final int key_featuredStickers_buttonText = key();
    public static final int key_dialogBackground = key();
    public static final int key_dialogTextBlack = key();
    public static final int key_dialogTextGray = key();
    public static final int key_dialogTextBlue = key();
    public static final int key_dialogButton = key();
    public static final int key_dialogInputField = key();
    public static final int key_actionBarDefault = key();
    public static final int key_actionBarDefaultIcon = key();
    public static final int key_actionBarDefaultTitle = key();
    public static final int key_actionBarDefaultSubtitle = key();
    public static final int key_actionBarDefaultSelector = key();
    public static final int key_actionBarDefaultSearch = key();
    public static final int key_actionBarDefaultSearchPlaceholder = key();
    public static final int key_actionBarDefaultSubmenuBackground = key();
    public static final int key_actionBarDefaultSubmenuItem = key();
    public static final int key_actionBarDefaultSubmenuItemIcon = key();
    public static final int key_actionBarActionModeDefault = key();
    public static final int key_actionBarActionModeDefaultIcon = key();
    public static final int key_actionBarActionModeDefaultSelector = key();
    public static final int key_chat_wallpaper = key();
    public static final int key_chat_messagePanelBackground = key();
    public static final int key_chat_replyPanelIcons = key();
    public static final int key_chat_inReplyNameText = key();
    public static final int key_chat_selectedBackground = key();
    public static final int key_chat_serviceBackground = key();
    public static final int key_chat_serviceText = key();
    public static final int key_chat_topPanelBackground = key();
    public static final int key_chat_topPanelTitle = key();
    public static final int key_chat_topPanelMessage = key();
    public static final int key_chat_topPanelClose = key();
    public static final int key_inappPlayerClose = key();
    public static final int key_voipgroup_actionBar = key();
    public static final int key_voipgroup_listViewBackground = key();
    public static final int key_voipgroup_listeningText = key();
    public static final int key_voipgroup_leaveButton = key();
    public static final int key_chat_inBubble = key();
    public static final int key_chat_outBubble = key();
    public static final int key_chat_messageTextIn = key();
    public static final int key_chat_messageTextOut = key();
    public static final int key_chat_inTimeText = key();
    public static final int key_chat_outTimeText = key();
    public static final int key_chat_messageLinkIn = key();

    /**
     * This must stay below every key() field. Static initialisers run in textual order, so
     * keyCount holds the final count only here. A key declared further down would get an index
     * past the end of the array, and set() or colors[key] would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] colors = new int[keyCount];

    static {
        // Opaque black is the colour of any key that the block below does not set.
        Arrays.fill(colors, 0xff000000);
        set(key_windowBackgroundWhite, 0xffffffff);
        set(key_windowBackgroundGray, 0xfff0f0f0);
        set(key_windowBackgroundWhiteBlackText, 0xff222222);
        set(key_windowBackgroundWhiteGrayText, 0xff8a8a8a);
        set(key_windowBackgroundWhiteHintText, 0xffa8a8a8);
        set(key_windowBackgroundWhiteBlueText, 0xff4991cc);
        set(key_windowBackgroundWhiteBlueHeader, 0xff3a95d5);
        set(key_windowBackgroundWhiteGrayIcon, 0xff818181);
        set(key_listSelector, 0x0f000000);
        set(key_text_RedBold, 0xffcc2929);
        set(key_text_RedRegular, 0xffcf3030);
        set(key_switchTrack, 0xffb0b5ba);
        set(key_featuredStickers_addButton, 0xff50a8eb);
        set(key_featuredStickers_addButtonPressed, 0xff439bde);
        set(key_featuredStickers_buttonText, 0xffffffff);
        set(key_dialogBackground, 0xffffffff);
        set(key_dialogTextBlack, 0xff222222);
        set(key_dialogTextGray, 0xff757575);
        set(key_dialogTextBlue, 0xff2f8cc9);
        set(key_dialogButton, 0xff4991cc);
        set(key_dialogInputField, 0xffdbdbdb);
        set(key_actionBarDefault, 0xff527da3);
        set(key_actionBarDefaultIcon, 0xffffffff);
        set(key_actionBarDefaultTitle, 0xffffffff);
        set(key_actionBarDefaultSubtitle, 0xffd5e8f7);
        set(key_actionBarDefaultSelector, 0x33ffffff);
        set(key_actionBarDefaultSearch, 0xffffffff);
        set(key_actionBarDefaultSearchPlaceholder, 0x88ffffff);
        set(key_actionBarDefaultSubmenuBackground, 0xffffffff);
        set(key_actionBarDefaultSubmenuItem, 0xff222222);
        set(key_actionBarDefaultSubmenuItemIcon, 0xff676b70);
        set(key_actionBarActionModeDefault, 0xffffffff);
        set(key_actionBarActionModeDefaultIcon, 0xff676a6f);
        set(key_actionBarActionModeDefaultSelector, 0x0f000000);
        set(key_chat_wallpaper, 0xffa9c7de);
        set(key_chat_messagePanelBackground, 0xffffffff);
        set(key_chat_replyPanelIcons, 0xff57a8e6);
        set(key_chat_inReplyNameText, 0xff3a8ccf);
        set(key_chat_selectedBackground, 0x280a90f0);
        set(key_chat_serviceBackground, 0x66718fa6);
        set(key_chat_serviceText, 0xffffffff);
        set(key_chat_topPanelBackground, 0xffffffff);
        set(key_chat_topPanelTitle, 0xff3a8ccf);
        set(key_chat_topPanelMessage, 0xff878b8f);
        set(key_chat_topPanelClose, 0xff8b969b);
        set(key_inappPlayerClose, 0xff8b969b);
        set(key_voipgroup_actionBar, 0xff0f1317);
        set(key_voipgroup_listViewBackground, 0xff222a33);
        set(key_voipgroup_listeningText, 0xff4db8ff);
        set(key_voipgroup_leaveButton, 0xffe54c4c);
        set(key_chat_inBubble, 0xffffffff);
        set(key_chat_outBubble, 0xffefffde);
        set(key_chat_messageTextIn, 0xff000000);
        set(key_chat_messageTextOut, 0xff000000);
        set(key_chat_inTimeText, 0xffa1aab3);
        set(key_chat_outTimeText, 0xff6fb26a);
        set(key_chat_messageLinkIn, 0xff2678b6);
    }

    /**
     * Null until loadWallpaper builds it.
     */
    private static Drawable wallpaper;
    private static boolean wallpaperMotion;

    private static void set(int key, int color) {
        // No bounds check; keys are expected to come from key(), which keeps them inside the
        // array.
        colors[key] = color;
    }

    public static int getColor(int key) {
        // Keys outside the array, such as the -1 that selector callers use for "none", give opaque
        // black instead of throwing.
        return key >= 0 && key < colors.length ? colors[key] : 0xff000000;
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        return resourcesProvider != null ? resourcesProvider.getColor(key) : getColor(key);
    }

    /** The current palette is dark when its main background is. */
    public static boolean isCurrentThemeDark() {
        // White 0xffffffff has brightness 255 and counts as light; a background of 0xff222222 has
        // brightness 34 and counts as dark.
        return brightness(getColor(key_windowBackgroundWhite)) < 128;
    }

    /** Perceived brightness of a colour, 0 to 255. */
    static int brightness(int color) {
        // The weights add up to 1000, so the result stays in 0 to 255. For key_actionBarDefault
        // 0xff527da3: (82·299 + 125·587 + 163·114) / 1000 = 116475 / 1000 = 116. Alpha is ignored.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /** Multiplies the alpha channel of color by multiply. */
    public static int multAlpha(int color, float multiply) {
        // The product is truncated, then clamped to 0..255. Alpha 0x88 (136) times 0.5 gives 68,
        // and alpha 255 times 2 is held at 255. The RGB channels are kept unchanged.
        return Color.argb(Math.max(0, Math.min(255, (int) (Color.alpha(color) * multiply))), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getSelectorDrawable(boolean whiteBackground) {
        return getSelectorDrawable(whiteBackground, null);
    }

    /** A bounded ripple over the white background colour, or over nothing. */
    public static Drawable getSelectorDrawable(boolean whiteBackground, ResourcesProvider resourcesProvider) {
        // -1 is the "no background" key, so without whiteBackground the ripple has no content
        // drawable.
        return getSelectorDrawable(getColor(key_listSelector, resourcesProvider), whiteBackground ? key_windowBackgroundWhite : -1, resourcesProvider);
    }

    /** A bounded ripple of color over the colour of backgroundKey (-1: transparent). */
    public static Drawable getSelectorDrawable(int color, int backgroundKey, ResourcesProvider resourcesProvider) {
        Drawable content = backgroundKey >= 0 ? new ColorDrawable(getColor(backgroundKey, resourcesProvider)) : null;
        // The opaque white ColorDrawable is the mask. Only its shape matters, and it bounds the
        // ripple to the view's rectangle. With null content, nothing is drawn outside the ripple
        // itself.
        return new RippleDrawable(ColorStateList.valueOf(color), content, new ColorDrawable(0xffffffff));
    }

    public static Drawable createSelectorDrawable(int color, int type) {
        // Radius -1 leaves a type-1 circle sized by the view's bounds.
        return createSelectorDrawable(color, type, -1);
    }

    /**
     * A ripple of color. Type 1: a circle of the given radius (or the view's size when radius is
     * -1); type 7: a rounded rectangle; any other type: the view's rectangle.
     */
    public static Drawable createSelectorDrawable(int color, int type, int radius) {
        Drawable mask;
        if (type == 1) {
            ShapeDrawable circle = new ShapeDrawable(new OvalShape());
            circle.getPaint().setColor(0xffffffff);
            // Only a positive radius gives the circle an intrinsic size of twice the radius;
            // otherwise the mask takes the drawable's bounds.
            if (radius > 0) {
                circle.setIntrinsicWidth(radius * 2);
                circle.setIntrinsicHeight(radius * 2);
            }
            mask = circle;
        } else if (type == 7) {
            // A 6 dp corner radius, the same rounded shape that createRoundRectDrawable builds.
            mask = createRoundRectDrawable(AndroidUtilities.dp(6), 0xffffffff);
        } else {
            mask = new ColorDrawable(0xffffffff);
        }
        RippleDrawable ripple = new RippleDrawable(ColorStateList.valueOf(color), null, mask);
        // RippleDrawable.setRadius exists only from API 23. On older systems the ripple keeps the
        // radius it derives from its bounds.
        if (type == 1 && radius > 0 && Build.VERSION.SDK_INT >= 23) ripple.setRadius(radius);
        return ripple;
    }

    public static Drawable createRoundRectDrawable(int radius, int color) {
        float[] radii = new float[8];
        // RoundRectShape takes 8 values, an x and a y radius for each of the 4 corners; all are
        // set to radius.
        Arrays.fill(radii, radius);
        // A null inset and null inner radii make a solid shape with no hole.
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /** A rounded rectangle of defaultColor that shows pressedColor while pressed. */
    public static Drawable createSimpleSelectorRoundRectDrawable(int radius, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        // A StateListDrawable uses the first entry whose states match. The pressed and selected
        // entries therefore come before the empty state set, which matches every state and would
        // otherwise always win. Selected is shown in the pressed colour too.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createRoundRectDrawable(radius, pressedColor));
        drawable.addState(new int[]{android.R.attr.state_selected}, createRoundRectDrawable(radius, pressedColor));
        drawable.addState(new int[0], createRoundRectDrawable(radius, defaultColor));
        return drawable;
    }

    /** A filled circle with the given diameter. */
    public static Drawable createCircleDrawable(int size, int color) {
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // The intrinsic size lets wrap_content views and ImageViews size themselves to the circle.
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    /** A bottom underline for text fields, in the dialog or window hint colour. */
    public static Drawable createEditTextDrawable(Context context, boolean alert) {
        int color = getColor(alert ? key_dialogInputField : key_windowBackgroundWhiteHintText);
        GradientDrawable line = new GradientDrawable();
        // A transparent fill, so only the stroke is seen.
        line.setColor(0);
        line.setStroke(AndroidUtilities.dp(1), color);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{line});
        int inset = -AndroidUtilities.dp(2);
        // A negative inset of 2 dp on the left, top and right pushes those sides of the 1 dp
        // stroke outside the drawable's bounds. The bottom inset of 0 keeps only the bottom line
        // visible.
        drawable.setLayerInset(0, inset, inset, inset, 0);
        return drawable;
    }

    /** Returns the named themed drawable, or null for an unknown name. */
    public static Drawable getThemeDrawable(String key) {
        if ("drawableReplyIcon".equals(key)) {
            // getDrawable may return null; in that case null is returned untinted.
            Drawable drawable = ApplicationLoader.applicationContext.getDrawable(R.drawable.ic_ab_reply);
            if (drawable != null) drawable.setTint(getColor(key_chat_serviceText));
            return drawable;
        }
        return null;
    }

    /** Prepares what chat screens draw with; for now, the wallpaper. */
    public static void createChatResources(Context context, boolean fontsOnly) {
        // With fontsOnly set, this does nothing.
        if (!fontsOnly) loadWallpaper(false);
    }

    /** Builds the chat wallpaper from the palette; force rebuilds a cached one. */
    public static void loadWallpaper(boolean force) {
        // The cached wallpaper is kept even when key_chat_wallpaper has changed; only force
        // rebuilds it from the current colour.
        if (wallpaper == null || force) wallpaper = new ColorDrawable(getColor(key_chat_wallpaper));
    }

    public static Drawable getCachedWallpaperNonBlocking() {
        // Never builds the wallpaper, so it is null until loadWallpaper or createChatResources has
        // run.
        return wallpaper;
    }

    public static boolean isWallpaperMotion() {
        return wallpaperMotion;
    }
}
