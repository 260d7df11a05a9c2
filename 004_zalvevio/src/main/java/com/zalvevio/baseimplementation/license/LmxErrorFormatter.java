/*
 * Turns the error text of an LMX license exception into a message for display.
 */
package com.zalvevio.baseimplementation.license;

import com.xformation.lmx.LmxException;

import java.util.StringTokenizer;

public final class LmxErrorFormatter {
    private LmxErrorFormatter() {
    }

    /**
     * Splits the text at newlines, drops every line that mentions the license library vendor's
     * website and joins the rest with single newlines. StringTokenizer skips empty pieces, so
     * "a\n\nb" gives "a\nb", and a null error text gives an empty string.
     */
    public static String formatError(LmxException e) {
        String errorStr = e.getErrorStr();
        StringBuffer s = new StringBuffer();
        if (errorStr != null) {
            boolean first = true;
            StringTokenizer st = new StringTokenizer(errorStr, "\n");

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                if (!token.contains("www.x-formation.com")) {
                    if (first) {
                        first = false;
                    } else {
                        s.append("\n");
                    }

                    s.append(token);
                }
            }
        }

        return s.toString();
    }
}
