// Stand-in for ML Kit's com.google.mlkit.nl.translate.Translator, which no registry serves.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

import java.io.Closeable;

/**
 * An on-device translator for one language pair. The stand-in ships no translation models: the
 * model task succeeds at once and a translation gives the text back unchanged, through its Task.
 */
public class Translator implements Closeable {
    private final TranslatorOptions options;
    private boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return closed ? Tasks.forException(new IllegalStateException("Translator is closed")) : Tasks.forResult(null);
    }

    public Task<String> translate(String text) {
        if (closed) return Tasks.forException(new IllegalStateException("Translator is closed"));
        return Tasks.forResult(text);
    }

    @Override
    public void close() {
        closed = true;
    }
}
