/*
 * Derives CSS class names from GWT type names, and exposes the busy and ready image URLs.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.gui.images.BusyImage;
import com.google.gwt.core.client.GWT;

public class StyleHelper {
    public static String getName(Object fragment) {
        return getCssName(GWT.getTypeName(fragment));
    }

    public static String getName(Object fragment, Object nested) {
        return getCssName(GWT.getTypeName(fragment) + "-" + GWT.getTypeName(nested));
    }

    /**
     * Replaces dots and dollar signs with hyphens; for example, "a.b.Outer$Inner" becomes
     * "a-b-Outer-Inner".
     */
    private static String getCssName(String key) {
        return key.replace('.', '-').replace('$', '-');
    }

    public static String getBusyImageUrl() {
        return BusyImage.IMG_URL_BUSY;
    }

    public static String getReadyImageUrl() {
        return BusyImage.IMG_URL_READY;
    }
}
