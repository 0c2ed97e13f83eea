package org.telegram.messenger;

import java.util.regex.Pattern;

final class SpeechText {
    private static final Pattern LINKS = Pattern.compile("(?i)https?://[^\\s]+|www\\.[^\\s]+|#[\\p{L}\\p{M}\\p{N}_]+");
    private static final Pattern KEYCAP = Pattern.compile("[0-9#*]\\uFE0F?\\u20E3");

    static String clean(MessageObject anchor) {
        CharSequence text = SpeechAuthor.text(anchor, SpeechAuthor.grant(anchor, "", 0L));
        char[] characters = text.toString().toCharArray();
        // Blank out links, hashtags and custom emoji so they are not read aloud
        for (org.telegram.tgnet.TLRPC.MessageEntity entity : anchor.messageOwner.entities) {
            if (entity instanceof org.telegram.tgnet.TLRPC.TL_messageEntityUrl
                    || entity instanceof org.telegram.tgnet.TLRPC.TL_messageEntityTextUrl
                    || entity instanceof org.telegram.tgnet.TLRPC.TL_messageEntityHashtag
                    || entity instanceof org.telegram.tgnet.TLRPC.TL_messageEntityCustomEmoji) {
                // The sum is done in long so a large offset plus length cannot overflow int, and
                // it is clamped to the text. For example, offset 5 and length 10 in 8 characters
                // blank indices 5 to 7.
                int to = (int) Math.min(characters.length, (long) entity.offset + entity.length);
                for (int i = Math.max(0, entity.offset); i < to; i++) {
                    characters[i] = ' ';
                }
            }
        }
        return clean(new String(characters));
    }

    static String clean(String text) {
        // Keycaps go first: "#" followed by U+FE0F would otherwise match the hashtag part of
        // LINKS, since U+FE0F is a mark. Null input is treated as empty.
        text = KEYCAP.matcher(text == null ? "" : text).replaceAll(" ");
        text = LINKS.matcher(text).replaceAll(" ");
        StringBuilder out = new StringBuilder(text.length());
        boolean words = false;
        // Keep letters, digits, marks and basic punctuation; collapse everything else into single spaces or line breaks
        for (int i = 0, previous = ' ', current = 0; i < text.length(); i += Character.charCount(current)) {
            current = text.codePointAt(i);
            int kind = Character.getType(current);
            if (!Character.isLetterOrDigit(current) && kind != Character.NON_SPACING_MARK &&
                    kind != Character.COMBINING_SPACING_MARK && kind != Character.ENCLOSING_MARK &&
                    ".,!?;:'-".indexOf(current) < 0) {
                if (current == '\n' || current == '\r') {
                    // Trailing spaces are removed before a line break, and repeated breaks
                    // collapse. For example, "a \n\n b" becomes "a\nb".
                    while (out.length() > 0 && out.charAt(out.length() - 1) == ' ') {
                        out.setLength(out.length() - 1);
                    }
                    if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                        out.append('\n');
                    }
                    previous = ' ';
                } else if (previous != ' ') {
                    out.append(' ');
                    previous = ' ';
                }
                continue;
            }
            out.appendCodePoint(current);
            words |= Character.isLetterOrDigit(current);
            previous = current;
        }
        // Text made only of punctuation, such as "?!", yields an empty string.
        return words ? out.toString().trim() : "";
    }
}
