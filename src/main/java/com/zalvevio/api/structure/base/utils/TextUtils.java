package com.zalvevio.api.structure.base.utils;

/**
 * Small text helpers for messages and for the fixed-column structure file formats.
 */
public final class TextUtils {

    private TextUtils() {
    }

    /**
     * Puts the count in place of "%s" and makes "(s)" plural or singular to match it. For example
     * ("Found %s result(s).", 1) gives "Found 1 result." and with 3 gives "Found 3 results.".
     */
    public static String pluralize(String format, long count) {
        String text = format.replace("(s)", count == 1 ? "" : "s");
        return String.format(text, count);
    }

    /**
     * Shortens the text to at most maxLength characters, ending it with "..." when it is cut.
     */
    public static String ellipsis(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        if (maxLength <= 3) {
            return text.substring(0, maxLength);
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * The text with its first character in upper case.
     */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /**
     * The text right-aligned in a field of the given width, padded with spaces on the left. Longer
     * text is returned whole.
     */
    public static String padLeft(String text, int width) {
        StringBuilder sb = new StringBuilder(Math.max(width, text.length()));
        for (int i = text.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }

    /**
     * The text left-aligned in a field of the given width, padded with spaces on the right. Longer
     * text is returned whole.
     */
    public static String padRight(String text, int width) {
        StringBuilder sb = new StringBuilder(Math.max(width, text.length())).append(text);
        for (int i = text.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }
}
