/*
 * Keeps the user's speech gender choice in the private "speech" preferences, keyed by client user
 * id, and syncs it with the "/profile" endpoint through SpeechController.requestFor. save writes a
 * pending key before sending. cache accepts a server value only when nothing is pending or it
 * matches, so a stale response cannot overwrite a newer local choice. load resends a pending value
 * instead of fetching. choose shows a picker whose selection goes through save.
 */
package org.telegram.messenger;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Arrays;

import org.json.JSONObject;
import org.telegram.owpengram.TgCheckout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

public final class SpeechProfile {
    /**
     * The order here is the item order of labels() and the index used by the dialog in choose.
     */
    public static final String[] VALUES = {"unspecified", "male", "female"};

    private static SharedPreferences prefs() {
        return ApplicationLoader.applicationContext.getSharedPreferences("speech", Context.MODE_PRIVATE);
    }

    public static String gender(int account) {
        return prefs().getString("gender_" + UserConfig.getInstance(account).getClientUserId(), "unspecified");
    }

    public static String label(String value) {
        // Any value other than "male" or "female" is labelled as unspecified.
        return LocaleController.getString(value.equals("male") ? R.string.SpeechGenderMale :
                value.equals("female") ? R.string.SpeechGenderFemale : R.string.SpeechGenderUnspecified);
    }

    public static CharSequence[] labels() {
        return new CharSequence[]{label(VALUES[0]), label(VALUES[1]), label(VALUES[2])};
    }

    public static void cache(int account, JSONObject object) {
        // A missing field counts as "unspecified". Values outside VALUES are ignored and leave the
        // stored value unchanged.
        String value = object.optString("gender", "unspecified");
        if (Arrays.asList(VALUES).contains(value)) {
            String pending = prefs().getString("gender_pending_" + UserConfig.getInstance(account).getClientUserId(), null);
            // For example, with "female" pending and a response of "male", the stored gender stays
            // as it was until the pending save succeeds.
            if (pending == null || pending.equals(value)) {
                prefs().edit().putString("gender_" + UserConfig.getInstance(account).getClientUserId(), value).apply();
            }
        }
    }

    public static void load(int account, SpeechController.Callback callback) {
        // Returns without invoking the callback when the account is unsupported or not activated.
        if (!TgCheckout.supports(account) || !UserConfig.getInstance(account).isClientActivated()) {
            return;
        }
        String pending = prefs().getString("gender_pending_" + UserConfig.getInstance(account).getClientUserId(), null);
        // A pending choice means an earlier save did not confirm, so retry it rather than fetch a
        // value that cache would reject anyway.
        if (pending != null) {
            save(account, pending, callback);
            return;
        }
        SpeechController.requestFor(account, "/profile", null, (response, error) -> {
            if (error == null) {
                cache(account, response);
            }
            if (callback != null) {
                callback.done(response, error);
            }
        });
    }

    public static void save(int account, String value, SpeechController.Callback callback) {
        // Invalid values and unsupported or inactive accounts return silently, without calling the
        // callback.
        if (!Arrays.asList(VALUES).contains(value) || !TgCheckout.supports(account) || !UserConfig.getInstance(account).isClientActivated()) {
            return;
        }
        // Captured so a response arriving after the account slot switched users is not applied to
        // the new user.
        long user = UserConfig.getInstance(account).getClientUserId();
        prefs().edit().putString("gender_pending_" + user, value).apply();
        try {
            SpeechController.requestFor(account, "/profile", new JSONObject().put("gender", value), (response, error) -> {
                if (error == null && UserConfig.getInstance(account).getClientUserId() == user) {
                    cache(account, response);
                    // Clear the pending key only if it still holds this value, so a newer choice
                    // made while this request was in flight stays pending.
                    if (value.equals(prefs().getString("gender_pending_" + user, null))) {
                        prefs().edit().remove("gender_pending_" + user).apply();
                    }
                    SpeechAuthor.prepareFor(account);
                }
                if (callback != null) {
                    callback.done(response, error);
                }
            });
        } catch (Exception e) {
            // Reached when building the JSON body fails. The pending key is already written, so
            // the next load retries the save.
            if (callback != null) {
                callback.done(null, "unavailable");
            }
        }
    }

    public static void choose(BaseFragment fragment, int account, Runnable callback) {
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
                .setTitle(LocaleController.getString(R.string.SpeechGender))
                .setMessage(LocaleController.getString(R.string.SpeechGenderInfo))
                .setItems(labels(), (DialogInterface dialog, int item) -> save(account, VALUES[item], (response, error) -> {
                    // Drop the result if the screen was closed while the request ran.
                    if (fragment.isFinished) {
                        return;
                    }
                    if (error != null) {
                        SpeechController.showError(fragment, error);
                    } else if (callback != null) {
                        callback.run();
                    }
                }))
                .create());
    }
}
