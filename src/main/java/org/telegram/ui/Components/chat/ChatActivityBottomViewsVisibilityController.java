package org.telegram.ui.Components.chat;

import android.animation.ValueAnimator;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

/**
 * Bottom views of a chat that take turns: of the slots asked to be visible, the highest one shows
 * and every other slot hides. Each slot has a visibility factor from 0 to 1 that animates to its
 * target; the callback runs after every change.
 */
public class ChatActivityBottomViewsVisibilityController {
    private final Runnable onUpdate;
    private final SparseBooleanArray requested = new SparseBooleanArray();
    private final SparseArray<float[]> factors = new SparseArray<>();
    private ValueAnimator animator;

    public ChatActivityBottomViewsVisibilityController(Runnable onUpdate) {
        this.onUpdate = onUpdate;
    }

    public void setViewVisible(int slot, boolean visible, boolean animated) {
        requested.put(slot, visible);
        if (factors.get(slot) == null) factors.put(slot, new float[]{0});
        if (animator != null) animator.cancel();
        animator = null;
        if (!animated) {
            for (int i = 0; i < factors.size(); i++) factors.valueAt(i)[0] = target(factors.keyAt(i));
            onUpdate.run();
            return;
        }
        float[] start = new float[factors.size()];
        for (int i = 0; i < start.length; i++) start[i] = factors.valueAt(i)[0];
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(220);
        animator.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            for (int i = 0; i < factors.size() && i < start.length; i++) {
                factors.valueAt(i)[0] = start[i] + (target(factors.keyAt(i)) - start[i]) * t;
            }
            onUpdate.run();
        });
        animator.start();
    }

    /** The current factor of the slot, 0 when it was never set. */
    public float getVisibility(int slot) {
        float[] value = factors.get(slot);
        return value == null ? 0 : value[0];
    }

    private float target(int slot) {
        if (!requested.get(slot)) return 0;
        for (int i = 0; i < requested.size(); i++) {
            if (requested.keyAt(i) > slot && requested.valueAt(i)) return 0;
        }
        return 1;
    }
}
