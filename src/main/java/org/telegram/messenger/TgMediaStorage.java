/*
 * Maps media folders between the current "tg" layout, root/tg/Category/file, and two legacy
 * layouts, root/Legacy/Legacy Category/file. Folder names are recognized from either scheme, and a
 * missing current file falls back to a legacy copy.
 */
package org.telegram.messenger;

import java.io.File;

public final class TgMediaStorage {
    public static final String DIRECTORY = "tg";
    private static final String[] LEGACY_NAMES = { "OwpenGram", "Owpngram" };

    private TgMediaStorage() {
    }

    public static boolean isMediaRoot(String name) {
        if (DIRECTORY.equals(name)) {
            return true;
        }
        for (String legacyName : LEGACY_NAMES) {
            if (legacyName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strips a legacy name and one space only when the rest is a known category, so a legacy name
     * followed by " Video" gives "Video". Anything else is returned unchanged.
     */
    public static String categoryName(String raw) {
        for (String legacyName : LEGACY_NAMES) {
            String prefix = legacyName + " ";
            if (raw.startsWith(prefix)) {
                String value = raw.substring(prefix.length());
                if (isCategory(value)) {
                    return value;
                }
            }
        }
        return raw;
    }

    /**
     * Falls back only for a path shaped like tg/Category/file whose file is missing. Legacy names
     * are tried in order, and the first existing legacy file wins; otherwise the original path is
     * returned.
     */
    public static File existingFile(File file) {
        if (file == null || file.exists()) {
            return file;
        }
        File category = file.getParentFile();
        File root = category == null ? null : category.getParentFile();
        if (root == null || !DIRECTORY.equals(root.getName()) || !isCategory(category.getName())) {
            return file;
        }
        for (String name : LEGACY_NAMES) {
            File rootDir = new File(root.getParentFile(), name);
            File legacy = new File(new File(rootDir, name + " " + category.getName()), file.getName());
            if (legacy.isFile()) {
                return legacy;
            }
        }
        return file;
    }

    private static boolean isCategory(String value) {
        return switch (value) {
            case "Images", "Video", "Audio", "Stories", "Documents", "Files" -> true;
            default -> false;
        };
    }
}
