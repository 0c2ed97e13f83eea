/*
 * The thread starts in its constructor; postRunnable waits until the thread has made its looper
 * and handler, then posts the runnable to that handler.
 */
package org.telegram.messenger;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * A named background thread with its own looper that runs posted runnables in order.
 */
public class DispatchQueue extends Thread {
    private final CountDownLatch ready = new CountDownLatch(1);
    private volatile Handler handler;

    public DispatchQueue(String name) {
        super(name);
        start();
    }

    @Override
    public void run() {
        try {
            Looper.prepare();
            handler = new Handler(Looper.myLooper());
        } finally {
            // Counted down in finally so callers never wait forever; if looper setup throws,
            // handler stays null and postRunnable returns false.
            ready.countDown();
        }
        Looper.loop();
    }

    private Handler handler() {
        try {
            ready.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return handler;
    }

    public boolean postRunnable(Runnable runnable) {
        Handler h = handler();
        return h != null && h.post(runnable);
    }
}
