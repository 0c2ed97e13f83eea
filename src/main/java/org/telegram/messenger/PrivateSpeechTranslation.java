/*
 * Translates text on the device with ML Kit. It detects the source language, returns the text
 * unchanged when the target is empty or equals the source, downloads the language model if needed
 * and then translates. Task completion is awaited by polling, so a cancellation seen by
 * control.check stops the wait within about 100 ms.
 */
package org.telegram.messenger;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class PrivateSpeechTranslation {

    static String translate(String text, String target, DirectLanguage.Control control) throws InterruptedException, DirectLanguage.Failure {
        if (target.isEmpty()) {
            return text;
        }
        String source = DirectLanguage.detect(text, control);
        if (source.equals(target)) {
            return text;
        }
        // A tag ML Kit cannot map gives null, which is reported as the Failure "language_unknown".
        String sourceCode = TranslateLanguage.fromLanguageTag(source);
        String targetCode = TranslateLanguage.fromLanguageTag(target);
        if (sourceCode == null || targetCode == null) {
            throw new DirectLanguage.Failure("language_unknown");
        }
        Translator translator = Translation.getClient(new TranslatorOptions.Builder()
                .setSourceLanguage(sourceCode)
                .setTargetLanguage(targetCode)
                .build());
        try {
            await(translator.downloadModelIfNeeded(new DownloadConditions.Builder().build()), control);
            control.check();
            return await(translator.translate(text), control);
        } finally {
            translator.close();
        }
    }

    private static <T> T await(Task<T> task, DirectLanguage.Control control) throws InterruptedException, DirectLanguage.Failure {
        CountDownLatch latch = new CountDownLatch(1);
        // Runnable::run runs the listener inline on the completing thread, so the latch is counted
        // down without a Looper.
        task.addOnCompleteListener(Runnable::run, ignored -> latch.countDown());
        // Poll so that cancellation is noticed while waiting
        while (!latch.await(100, TimeUnit.MILLISECONDS)) {
            control.check();
        }
        control.check();
        // A failed or cancelled task becomes the Failure "unavailable" with its extra flag set to
        // true.
        if (!task.isSuccessful()) {
            throw new DirectLanguage.Failure("unavailable", true);
        }
        return task.getResult();
    }
}
