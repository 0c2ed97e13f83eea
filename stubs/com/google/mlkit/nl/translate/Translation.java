// Stand-in for ML Kit's com.google.mlkit.nl.translate.Translation, which no registry serves.
package com.google.mlkit.nl.translate;

/** Entry point for on-device translators. */
public final class Translation {
    private Translation() {
    }

    public static Translator getClient(TranslatorOptions options) {
        return new Translator(options);
    }
}
