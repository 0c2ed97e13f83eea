package org.telegram.ui.Components.blur3.drawable.color;

import org.telegram.ui.ActionBar.Theme;

/** Supplies the tint laid over a background source: the current theme colour of one key. */
public class BlurredBackgroundColorProviderThemed {
    private final Theme.ResourcesProvider resourcesProvider;
    private final int colorKey;

    public BlurredBackgroundColorProviderThemed(Theme.ResourcesProvider resourcesProvider, int colorKey) {
        this.resourcesProvider = resourcesProvider;
        this.colorKey = colorKey;
    }

    /** Read on every call, so a theme change shows on the next draw. */
    public int getBackgroundColor() {
        return Theme.getColor(colorKey, resourcesProvider);
    }
}
