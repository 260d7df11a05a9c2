package com.zalvevio.client.thin.helper;

/**
 * Tools for the texts that travel in exceptions and process descriptions.
 */
public class ThinExceptionHelper {

    private ThinExceptionHelper() {
    }

    /**
     * The text without the characters that XML 1.0 does not allow; null stays null.
     */
    public static String stripNonValidXMLCharacters(String in) {
        if (in == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(in.length());
        for (int i = 0; i < in.length(); i++) {
            char current = in.charAt(i);
            if (current == 0x9 || current == 0xA || current == 0xD
                    || (current >= 0x20 && current <= 0xD7FF)
                    || (current >= 0xE000 && current <= 0xFFFD)
                    || Character.isHighSurrogate(current) || Character.isLowSurrogate(current)) {
                out.append(current);
            }
        }
        return out.toString();
    }
}
