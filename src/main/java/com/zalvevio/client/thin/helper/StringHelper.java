package com.zalvevio.client.thin.helper;

/**
 * Small string tools of the web client.
 */
public class StringHelper {

    private StringHelper() {
    }

    /**
     * The text with its HTML tags taken out; null gives the empty string.
     */
    public static String filterHtml(Object html) {
        if (html == null) {
            return "";
        }
        return String.valueOf(html).replaceAll("<[^>]*>", "");
    }
}
