/*
 * Names the language of a text using only local rules. The scan walks the code points and returns
 * at the first letter of a script that belongs to one language, while counting Latin and Cyrillic
 * letters. With neither, Han letters give Chinese. Cyrillic text is split by letters particular to
 * one language, and Latin text is first checked for such letters in a fixed order, then decided by
 * votes from common words. detectLanguage runs this synchronously and hands the result or the
 * exception to a callback.
 */
package org.telegram.messenger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Identifies the language of a text on the device: by its script, by letters only one language
 * of a script uses, and for Latin text by counting common words. Reports "und" when it cannot
 * tell.
 */
public class LanguageDetector {
    public interface StringCallback {
        void run(String language);
    }

    public interface ExceptionCallback {
        void run(Exception e);
    }

    /**
     * Each row pairs a language code with common words separated by spaces; these supply the votes
     * for Latin text.
     */
    private static final String[][] WORDS = {
            {"en", "the and of to is in that it for you with this are was have not be on"},
            {"de", "der die und das ist nicht ich sie es mit den ein eine zu auf für von sich"},
            {"fr", "le la les et est de des une un que pas je vous pour dans sur qui ce"},
            {"es", "el la los las y es de que no en un una por para con se lo está"},
            {"it", "il la che di e non un una per sono è con mi ti si lo gli del"},
            {"pt", "o a os as e é de que não em um uma para com se do da você"},
            {"nl", "de het een en is van niet ik je dat op te zijn met voor er"},
            {"sv", "och att det är en som på inte jag med för har till av den"},
            {"fi", "ja on ei se että mutta kun minä sinä olen oli ovat tämä mitä"},
            {"id", "dan yang di ini itu tidak dengan untuk ada saya kamu akan dari ke"},
            {"pl", "i w nie się na jest to że z do jak co ale tak"},
            {"cs", "a je se na že to v ne jsem jak ale co by"},
    };
    private static final Map<String, String> LATIN = new HashMap<>();

    static {
        // putIfAbsent gives a word that appears in several lists to the first of them; "de", for
        // example, counts for "fr", not for "es", "pt" or "nl".
        for (String[] entry : WORDS) for (String word : entry[1].split(" ")) LATIN.putIfAbsent(word, entry[0]);
    }

    public static void detectLanguage(String text, StringCallback onSuccess, ExceptionCallback onFail) {
        try {
            // Runs on the caller's thread. An exception from detect, such as null text, or one
            // thrown by onSuccess itself, goes to onFail.
            onSuccess.run(detect(text));
        } catch (Exception e) {
            onFail.run(e);
        }
    }

    static String detect(String text) {
        int latin = 0, cyrillic = 0;
        for (int i = 0; i < text.length(); ) {
            // Stepping by code point keeps characters outside the Basic Multilingual Plane whole
            // instead of splitting surrogate pairs.
            int c = text.codePointAt(i);
            i += Character.charCount(c);
            if (!Character.isLetter(c)) continue;
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            switch (script) {
                // The first letter in any of these scripts decides the result at once, whatever
                // else the text contains.
                case HIRAGANA: case KATAKANA: return "ja";
                case HANGUL: return "ko";
                case THAI: return "th";
                case GREEK: return "el";
                case ARMENIAN: return "hy";
                case GEORGIAN: return "ka";
                case DEVANAGARI: return "hi";
                case HEBREW: return "he";
                // Letters that Persian adds to the Arabic alphabet, anywhere in the text, select
                // "fa".
                case ARABIC: return text.matches("(?s).*[پچژگ].*") ? "fa" : "ar";
                case LATIN: latin++; break;
                case CYRILLIC: cyrillic++; break;
                default: break;
            }
        }
        // Han without kana is Chinese; checked after the loop so Japanese kana anywhere wins.
        if (latin == 0 && cyrillic == 0) return text.codePoints().anyMatch(c -> Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) ? "zh" : "und";
        String lower = text.toLowerCase(Locale.ROOT);
        // A tie between the two counts goes to Cyrillic.
        if (cyrillic >= latin) {
            if (lower.matches("(?s).*[іїєґ].*")) return "uk";
            if (lower.contains("ў")) return "be";
            if (lower.matches("(?s).*[әғқңөұһ].*")) return "kk";
            return "ru";
        }
        // The first set that matches wins, so a letter found in two sets, such as ş in both the
        // "tr" and the "ro" sets, counts for the earlier one.
        if (lower.matches("(?s).*[ơưđ].*")) return "vi";
        if (lower.contains("ə")) return "az";
        if (lower.matches("(?s).*[ğış].*")) return "tr";
        if (lower.matches("(?s).*[ąęłńźż].*")) return "pl";
        if (lower.matches("(?s).*[řěů].*")) return "cs";
        if (lower.matches("(?s).*[ășț].*")) return "ro";
        if (lower.matches("(?s).*[őű].*")) return "hu";
        Map<String, Integer> votes = new HashMap<>();
        // Splitting on every run of non-letters yields bare lowercase words to look up in the
        // table.
        for (String word : lower.split("[^\\p{L}]+")) {
            String language = LATIN.get(word);
            if (language != null) votes.merge(language, 1, Integer::sum);
        }
        String best = "und";
        int most = 0;
        for (Map.Entry<String, Integer> vote : votes.entrySet()) {
            // The strict comparison keeps the first maximum found; because HashMap iteration order
            // is unspecified, a tie can go to either language, and text with no votes stays "und".
            if (vote.getValue() > most) {
                most = vote.getValue();
                best = vote.getKey();
            }
        }
        return best;
    }
}
