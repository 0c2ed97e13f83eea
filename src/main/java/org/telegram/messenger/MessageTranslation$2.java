package org.telegram.messenger;

import java.net.HttpURLConnection;

/**
 * Cancellation hook for DirectLanguage.translate: aborts when the worker is interrupted or the
 * account's user changes.
 */
class MessageTranslation$2 implements DirectLanguage.Control {

    final MessageObject message;
    final long owner;

    MessageTranslation$2(MessageObject message, long owner) {
        this.message = message;
        this.owner = owner;
    }

    @Override
    public void check() throws InterruptedException {
        if (Thread.currentThread().isInterrupted() || UserConfig.getInstance(message.currentAccount).getClientUserId() != owner) {
            throw new InterruptedException();
        }
    }

    /**
     * Connections are left unchanged.
     */
    @Override
    public void connection(HttpURLConnection connection) {
    }
}
