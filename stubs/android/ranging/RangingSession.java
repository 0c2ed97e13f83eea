/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging;

import java.util.concurrent.Executor;

/** A session with no radio behind it: starting it reports that it could not open. */
public final class RangingSession implements AutoCloseable {
    public interface Callback {
        void onOpened();
        void onOpenFailed(int reason);
        void onClosed(int reason);
        void onStarted(RangingDevice peer, int technology);
        void onStopped(RangingDevice peer, int reason);
        void onResults(RangingDevice peer, RangingData data);
    }

    private final Executor executor;
    private final Callback callback;

    RangingSession(Executor executor, Callback callback) {
        this.executor = executor;
        this.callback = callback;
    }

    public void start(RangingPreference preference) {
        executor.execute(() -> callback.onOpenFailed(0));
    }

    public void stop() {}

    @Override
    public void close() {}
}
