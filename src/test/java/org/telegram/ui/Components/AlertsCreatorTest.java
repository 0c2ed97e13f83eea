/*
 * Drives three AlertsCreator helpers under Robolectric and checks what each hands to its callback:
 * the clear-or-delete alert's positive button, the text-input alert's trimming and blank handling,
 * and the paid-message check at a price of zero. Each dialog is built on a fragment whose parent
 * is a real Robolectric activity, and work posted to the main looper is run before the collected
 * results are compared.
 */
package org.telegram.ui.Components;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsCreatorTest {

    /**
     * Builds and sets up a fresh activity on each call, so every test gets its own window for its
     * dialogs; the anonymous fragment overrides only getParentActivity.
     */
    private static BaseFragment fragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return new BaseFragment() {
            @Override
            public Activity getParentActivity() {
                return activity;
            }
        };
    }

    @Test
    public void clearOrDeleteDialogReportsTheChoice() {
        TLRPC.TL_user user = new TLRPC.TL_user();
        user.id = 42;
        user.first_name = "Ann";
        List<Boolean> choices = new ArrayList<>();
        AlertDialog dialog = AlertsCreator.createClearOrDeleteDialogAlert(fragment(), false, null, user, false, true, true, false, choices::add);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main looper before the result list is read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(true), choices);
    }

    @Test
    public void textInputHandsOnTrimmedTextAndIgnoresEmpty() {
        BaseFragment fragment = fragment();
        List<String> texts = new ArrayList<>();
        // The first alert starts with "  Party  ", padded on both sides, and the second with
        // spaces only, so a single collected "Party" shows both the trimming and that a blank
        // entry never reaches the callback.
        AlertDialog dialog = AlertsCreator.createSimpleTextInputAlert(fragment.getParentActivity(), fragment, "Name", null, "Name",
                "  Party  ", 40, true, "Next", null, texts::add);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog empty = AlertsCreator.createSimpleTextInputAlert(fragment.getParentActivity(), fragment, "Name", null, "Name",
                "   ", 40, "Next", null, texts::add);
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Party"), texts);
    }

    @Test
    public void paidMessageConfirmationPassesZeroWhenNothingIsCharged() {
        List<Long> stars = new ArrayList<>();
        // No looper idle follows, so the assertion shows that with nothing to charge the callback
        // runs within the call and receives 0.
        AlertsCreator.ensurePaidMessageConfirmation(0, 42, 3, stars::add);
        assertEquals(List.of(0L), stars);
    }
}
