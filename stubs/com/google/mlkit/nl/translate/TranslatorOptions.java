// Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslatorOptions, which no registry serves.
package com.google.mlkit.nl.translate;

/** The source and target language of a {@link Translator}. */
public class TranslatorOptions {
    final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public static class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) {
            source = language;
            return this;
        }

        public Builder setTargetLanguage(String language) {
            target = language;
            return this;
        }

        public TranslatorOptions build() {
            if (source == null || target == null) throw new IllegalArgumentException("source and target languages are required");
            return new TranslatorOptions(source, target);
        }
    }
}
