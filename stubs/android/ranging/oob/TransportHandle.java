/* Stand-in for the Android 16 ranging API (android.ranging), absent from SDK 35: only the members AndroidFindRanging uses. */
package android.ranging.oob;

import java.util.concurrent.Executor;

public interface TransportHandle {
    interface ReceiveCallback {
        void onReceiveData(byte[] data);
    }

    void sendData(byte[] data);

    void registerReceiveCallback(Executor executor, ReceiveCallback callback);
}
