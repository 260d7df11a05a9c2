// Stand-in for the install4j installer runtime API (the host program, not rebuilt),
// written from its callers in 001_part (I4jScript_Internal_4, I4jScript_Internal_6),
// not recalled from the maker's code.
// Tells which system the installer runs on, from the os.name system property.
package com.install4j.api;

public class Util {

    public static boolean isWindowsXP() {
        return "Windows XP".equals(System.getProperty("os.name"));
    }

    public static boolean isWindowsVista() {
        return "Windows Vista".equals(System.getProperty("os.name"));
    }
}
