/*
 * Static factories for FrameLayout and LinearLayout params whose sizes and margins are given in
 * dp. Sizes pass through size(), so negative values stay as the MATCH_PARENT and WRAP_CONTENT
 * codes while other values are converted to pixels. The longer createLinear overloads first build
 * the margin form and then set weight or gravity. createLinearRelatively swaps the start and end
 * margins and mirrors the gravity when the locale is RTL.
 */
package org.telegram.ui.Components;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;

/** Builds layout params from sizes and margins given in dp; negative sizes are MATCH_PARENT / WRAP_CONTENT. */
public class LayoutHelper {

    /**
     * Equal to the Android MATCH_PARENT (-1) and WRAP_CONTENT (-2) codes, so these can be passed
     * straight through as sizes.
     */
    public static final int MATCH_PARENT = -1;
    public static final int WRAP_CONTENT = -2;

    private static int size(float size) {
        // Example: size(-2) stays -2 (WRAP_CONTENT), while size(48) becomes dp(48) pixels.
        return size < 0 ? (int) size : AndroidUtilities.dp(size);
    }

    /**
     * Margins are always converted with dp, unlike sizes, which keep negative codes.
     */
    public static FrameLayout.LayoutParams createFrame(int width, float height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size(width), size(height), gravity);
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static FrameLayout.LayoutParams createFrame(int width, int height, int gravity) {
        return new FrameLayout.LayoutParams(size(width), size(height), gravity);
    }

    public static FrameLayout.LayoutParams createFrame(int width, float height) {
        return new FrameLayout.LayoutParams(size(width), size(height));
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height) {
        return new LinearLayout.LayoutParams(size(width), size(height));
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight) {
        return new LinearLayout.LayoutParams(size(width), size(height), weight);
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height));
        params.gravity = gravity;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size(width), size(height));
        params.setMargins(AndroidUtilities.dp(leftMargin), AndroidUtilities.dp(topMargin), AndroidUtilities.dp(rightMargin), AndroidUtilities.dp(bottomMargin));
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, float weight, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        // Built through the margin overload, with the weight set afterwards.
        LinearLayout.LayoutParams params = createLinear(width, height, leftMargin, topMargin, rightMargin, bottomMargin);
        params.weight = weight;
        return params;
    }

    public static LinearLayout.LayoutParams createLinear(int width, int height, int gravity, float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
        LinearLayout.LayoutParams params = createLinear(width, height, leftMargin, topMargin, rightMargin, bottomMargin);
        params.gravity = gravity;
        return params;
    }

    /** Like createLinear, but start/end margins and a LEFT/RIGHT gravity follow the layout direction. */
    public static LinearLayout.LayoutParams createLinearRelatively(int width, int height, int gravity, float startMargin, float topMargin, float endMargin, float bottomMargin) {
        boolean rtl = LocaleController.isRTL;
        // Example in RTL: gravity LEFT | TOP with start 16 and end 4 becomes RIGHT | TOP with left
        // margin 4 and right margin 16.
        return createLinear(width, height, rtl ? mirror(gravity) : gravity, rtl ? endMargin : startMargin, topMargin, rtl ? startMargin : endMargin, bottomMargin);
    }

    /**
     * Swaps only the horizontal LEFT and RIGHT bits and keeps the vertical bits; a horizontal part
     * such as CENTER_HORIZONTAL is returned unchanged.
     */
    private static int mirror(int gravity) {
        int horizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (horizontal == Gravity.LEFT) return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.RIGHT;
        if (horizontal == Gravity.RIGHT) return (gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.LEFT;
        return gravity;
    }
}
