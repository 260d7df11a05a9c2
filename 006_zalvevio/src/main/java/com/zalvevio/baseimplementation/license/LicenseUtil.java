package com.zalvevio.baseimplementation.license;

import com.xformation.lmx.LmxException;

import java.util.StringTokenizer;

/**
 * Convenience utilities for licensing.
 */
public final class LicenseUtil {

    private LicenseUtil() {
    }

    /**
     * Returns the LMX error text with every line that names the library's documentation site
     * dropped. A null message, or one made only of such lines, gives an empty string rather than
     * null.
     */
    public static String getErrorString(LmxException e) {
        String message = e.getErrorStr();
        StringBuffer parsedMessage = new StringBuffer();

        if (message != null) {
            boolean firstToken = true;

            // StringTokenizer skips empty tokens, so blank lines in the message never reach the
            // result.
            StringTokenizer tokenized = new StringTokenizer(message, "\n");
            while (tokenized.hasMoreTokens()) {
                String token = tokenized.nextToken();
                // Skip all parts that reference the lmx library documentation web site
                if (token.contains("www.x-formation.com")) {
                    continue;
                }
                // Avoid inserting a new line before the first token
                if (firstToken) {
                    firstToken = false;
                } else {
                    parsedMessage.append("\n");
                }
                parsedMessage.append(token);
            }
        }

        return parsedMessage.toString();
    }
}
