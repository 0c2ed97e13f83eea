package org.telegram.ui.Components.blur3.source;

/** A background source that is a single solid colour (what a blur of a plain surface gives). */
public class BlurredBackgroundSourceColor {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
