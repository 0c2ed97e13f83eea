/*
 * Translates message text on a small background pool and keeps the results in memory, keyed by
 * account, user, network, message and a text hash. translate marks a request as pending and runs
 * the provider off the main thread. Back on the UI thread, it stores the result only if that
 * request is still the latest for its key and the account and text are unchanged. toggle shows or
 * hides a cached result without a new request. Views register through observe to hear loading
 * changes, and applyCached copies cached text into a message, using revision numbers to skip work
 * already done.
 */
package org.telegram.messenger;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

public final class MessageTranslation {

    /**
     * Two threads and a queue of four accept at most six requests at once; the next execute
     * throws, and translate handles that.
     */
    private static final ThreadPoolExecutor workers = new ThreadPoolExecutor(
        2, 2, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4),
        runnable -> {
            Thread thread = new Thread(runnable, "message-translation");
            thread.setDaemon(true);
            return thread;
        }
    );
    /**
     * Capacity is counted in sizeOf units, roughly bytes: two per character plus 128 overhead, so
     * a 60-character key with a 200-character result costs 648.
     */
    private static final android.util.LruCache<String, Entry> cache = new android.util.LruCache<String, Entry>(2097152) {
        @Override
        protected int sizeOf(String key, Entry value) {
            return (key.length() + value.result.length()) * 2 + 128;
        }
    };
    /**
     * Each key is an identity, a colon and a target, one for every request in flight.
     */
    private static final HashSet<String> pending = new HashSet<>();
    /**
     * Latest target asked for each identity; a result that comes back for any other target is
     * dropped.
     */
    private static final HashMap<String, String> targets = new HashMap<>();
    /**
     * Weak keys let unreachable listeners drop out; each listener watches only the identity it
     * last observed.
     */
    private static final WeakHashMap<Listener, String> listeners = new WeakHashMap<>();
    /**
     * Pre-incremented, so revisions start at 1 and 0 can mean "not applied".
     */
    private static long nextRevision;

    public interface Listener {
        void changed(boolean loading, boolean animated);
    }

    private static final class Entry {
        /**
         * Flipped by toggle, which also bumps revision so that applyCached sees the change.
         */
        volatile boolean visible = true;
        final String target;
        final String result;
        volatile long revision = ++nextRevision;

        Entry(String target, String result) {
            this.target = target;
            this.result = result;
        }
    }

    private MessageTranslation() {
    }

    public static Runnable observe(MessageObject message, Listener listener) {
        listeners.put(listener, identity(message));
        // Running the returned Runnable unregisters the listener.
        return () -> listeners.remove(listener);
    }

    private static boolean loading(String identity) {
        String target = targets.get(identity);
        // Only the newest target counts, so an older request still in flight does not show as
        // loading.
        return target != null && pending.contains(identity + ":" + target);
    }

    public static boolean loading(MessageObject message) {
        return loading(identity(message));
    }

    private static void state(String identity, boolean animated) {
        // Iterating over a copy lets a listener register or unregister from changed without
        // disturbing the loop.
        for (Map.Entry<Listener, String> item : new ArrayList<>(listeners.entrySet())) {
            Listener listener = item.getKey();
            if (identity.equals(item.getValue()) && listener != null) {
                listener.changed(loading(identity), animated);
            }
        }
    }

    public static boolean eligible(MessageObject message) {
        return SpeechController.readable(message) && !message.isEphemeral() && message.type != 36;
    }

    // Key of a message text per account, owner and network; cached on the message until its text or owner changes
    private static String identity(MessageObject message) {
        try {
            long owner = UserConfig.getInstance(message.currentAccount).getClientUserId();
            // The stored key is reused only when the text is the same string object and the
            // account's user id still matches.
            if (message.directTranslationKey != null && message.directTranslationSource == message.messageOwner.message && message.directTranslationOwner == owner) {
                return message.directTranslationKey;
            }
            message.directTranslationSource = message.messageOwner.message;
            message.directTranslationOwner = owner;
            String grouped = message.messageOwner.params == null ? null : message.messageOwner.params.get("speech_identity");
            // For example, account 1, user 42, dialog 555 and message 7 give "1:42:", then the
            // network value, then ":555:7:" and the text hash. A "speech_identity" param replaces
            // the dialog and message part.
            return message.directTranslationKey = message.currentAccount + ":" + UserConfig.getInstance(message.currentAccount).getClientUserId() + ":" +
                SpeechAuthor.network(message.currentAccount) + ":" + (grouped != null ? grouped : message.getDialogId() + ":" + message.getId()) + ":" + DirectLanguage.hash(message.messageOwner.message);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean showing(MessageObject message) {
        Entry entry = message == null ? null : cache.get(identity(message));
        return entry != null && entry.visible;
    }

    /**
     * Button text: "show original" while a translation is visible, otherwise "translate" into the
     * app language.
     */
    public static String label(MessageObject message) {
        if (showing(message)) {
            return LocaleController.getString(R.string.ShowOriginalButton);
        }
        return LocaleController.formatString(R.string.DirectTranslateTo, DirectLanguage.name(DirectLanguage.appLanguage()));
    }

    /**
     * Returns null when nothing is cached for the message, FALSE when the message already holds
     * this entry's revision, and TRUE after rewriting the message text.
     */
    static Boolean applyCached(MessageObject message, boolean ignoreRevision) {
        // Skips computing the key while the cache is empty.
        if (cache.size() == 0) {
            return null;
        }
        Entry entry = cache.get(identity(message));
        if (entry == null) {
            return null;
        }
        if (!ignoreRevision && message.directTranslationRevision == entry.revision) {
            return Boolean.FALSE;
        }
        message.directTranslationRevision = entry.revision;
        message.translated = entry.visible;
        message.summarized = false;
        if (entry.visible) {
            // The translation is stored with an empty entity list.
            TLRPC.TL_textWithEntities translation = new TLRPC.TL_textWithEntities();
            translation.text = entry.result;
            translation.entities = new ArrayList<>();
            message.messageOwner.translatedText = translation;
            message.messageOwner.translatedToLanguage = entry.target;
            message.applyNewText(translation.text);
        } else {
            message.messageOwner.translatedText = null;
            // Hiding restores the original text from messageOwner.message.
            message.applyNewText(message.messageOwner.message);
        }
        message.generateCaption();
        message.forceUpdate = true;
        return Boolean.TRUE;
    }

    public static void toggle(BaseFragment fragment, MessageObject message, Runnable animation) {
        String identity = identity(message);
        String app = DirectLanguage.appLanguage();
        Entry entry = cache.get(identity);
        // It acts locally only for a cached entry that is visible, which it hides, or one already
        // in the app language, which it shows again. A hidden French entry with English as the app
        // language falls through to a new request.
        if (entry != null && (entry.visible || entry.target.equals(app))) {
            // Clearing the target means any in-flight result for this message is discarded when it
            // returns.
            targets.remove(identity);
            entry.visible = !entry.visible;
            entry.revision = ++nextRevision;
            notify(message, animation);
            state(identity, true);
            return;
        }
        translate(fragment, message, app, animation);
    }

    public static void choose(BaseFragment fragment, MessageObject message, Runnable animation) {
        if (fragment.getParentActivity() == null) {
            return;
        }
        fragment.showDialog(new AlertDialog.Builder(fragment.getParentActivity())
            .setTitle(LocaleController.getString(R.string.DirectTranslationLanguage))
            .setItems(DirectLanguage.NAMES, (dialog, index) -> translate(fragment, message, DirectLanguage.CODES[index], animation))
            .create());
    }

    private static void notify(MessageObject message, Runnable animation) {
        // Entry revisions are never 0, so if the revision is still 0 after the post, no handler
        // set it and the message is updated here directly.
        message.directTranslationRevision = 0;
        NotificationCenter.getInstance(message.currentAccount).postNotificationName(NotificationCenter.messageTranslated, message, false);
        if (message.directTranslationRevision == 0) {
            message.updateTranslation(true);
        }
        if (animation != null) {
            animation.run();
        }
    }

    static void translate(BaseFragment fragment, MessageObject message, String target, Runnable animation) {
        if (!eligible(message)) {
            return;
        }
        String identity = identity(message);
        String lock = identity + ":" + target;
        // The target is recorded before the lock check, so asking again for a target already
        // pending points the identity at it and only refreshes listener state.
        targets.put(identity, target);
        if (!pending.add(lock)) {
            state(identity, false);
            return;
        }
        state(identity, false);
        WeakReference<BaseFragment> fragmentRef = new WeakReference<>(fragment);
        // Owner and text are captured on the calling thread; the worker uses only these, plus the
        // message for the cancellation check.
        long owner = UserConfig.getInstance(message.currentAccount).getClientUserId();
        JSONObject grant = SpeechAuthor.grant(message, "", 0);
        String text = SpeechAuthor.text(message, grant);
        try {
            workers.execute(() -> {
                // Unexpected exceptions keep this default reason, while a Failure supplies its
                // own.
                String error = "provider_unavailable";
                DirectLanguage.Translation translation = null;
                try {
                    translation = DirectLanguage.translate(text, "", target, new TranslationControl(message, owner));
                    error = null;
                } catch (DirectLanguage.Failure failure) {
                    error = failure.reason;
                } catch (Exception ignored) {
                }
                DirectLanguage.Translation result = translation;
                String failureReason = error;
                AndroidUtilities.runOnUIThread(() -> {
                    pending.remove(lock);
                    // A later toggle, or a request for another target, makes this result stale.
                    if (!target.equals(targets.get(identity))) {
                        state(identity, false);
                        return;
                    }
                    targets.remove(identity);
                    // Switching accounts or changing the text changes the identity, so the result
                    // is dropped.
                    boolean unchanged = UserConfig.getInstance(message.currentAccount).getClientUserId() == owner && identity.equals(identity(message));
                    if (!unchanged) {
                        state(identity, false);
                        return;
                    }
                    BaseFragment current = fragmentRef.get();
                    if (result != null) {
                        cache.put(identity, new Entry(result.target, result.text));
                        // The animation runs only while the fragment is still alive.
                        notify(message, current != null && !current.isFinished ? animation : null);
                    } else if (current != null && !current.isFinished && current.getParentActivity() != null) {
                        int resource = "rate_limited".equals(failureReason) ? R.string.DirectLanguageRateLimited :
                            "language_unknown".equals(failureReason) ? R.string.DirectLanguageUnknown : R.string.TranslationFailedAlert2;
                        BulletinFactory.of(current).createErrorBulletin(LocaleController.getString(resource)).show();
                    }
                    // Listeners animate only when a result arrived.
                    state(identity, result != null);
                });
            });
        } catch (RejectedExecutionException e) {
            // The rollback clears the target only if it still points at this request.
            pending.remove(lock);
            if (target.equals(targets.get(identity))) {
                targets.remove(identity);
            }
            state(identity, false);
            if (fragment.getParentActivity() != null) {
                BulletinFactory.of(fragment).createErrorBulletin(LocaleController.getString(R.string.SpeechBusy)).show();
            }
        }
    }

    /**
     * Lets the provider poll for cancellation: check throws when the thread is interrupted or the
     * account's user id no longer matches owner, and connection leaves the connection unchanged.
     */
    private static final class TranslationControl implements DirectLanguage.Control {

        final MessageObject message;
        final long owner;

        TranslationControl(MessageObject message, long owner) {
            this.message = message;
            this.owner = owner;
        }

        @Override
        public void check() throws InterruptedException {
            if (Thread.currentThread().isInterrupted() || UserConfig.getInstance(message.currentAccount).getClientUserId() != owner) {
                throw new InterruptedException();
            }
        }

        @Override
        public void connection(HttpURLConnection connection) {
        }
    }
}
