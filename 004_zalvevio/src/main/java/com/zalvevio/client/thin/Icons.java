/*
 * Holds the shared directory prefix used for icon paths.
 */
package com.zalvevio.client.thin;

public class Icons {

    public final static String ICON_DIR = "icons/";

}
