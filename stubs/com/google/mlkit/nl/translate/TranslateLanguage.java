// Stand-in for ML Kit's com.google.mlkit.nl.translate.TranslateLanguage, which no registry serves.
package com.google.mlkit.nl.translate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The languages on-device translation knows, as two-letter codes. */
public final class TranslateLanguage {
    private static final Set<String> CODES = new HashSet<>(Arrays.asList(
            "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
            "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
            "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
            "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"));

    private TranslateLanguage() {
    }

    /** The code for a BCP-47 tag ("zh-CN" gives "zh"), or null when the language is not supported. */
    public static String fromLanguageTag(String tag) {
        if (tag == null) return null;
        String language = Locale.forLanguageTag(tag).getLanguage();
        if (language.equals("iw")) language = "he";
        if (language.equals("in")) language = "id";
        return CODES.contains(language) ? language : null;
    }
}
