/*
 * Builds a pseudo-read name by appending "_pseudo" to a base name, and tests whether a name equals
 * that result.
 */
package com.zalvevio.baseimplementation.importplugins;

public final class AceTools {
    
    private AceTools() {
    }
    
    public static String getPseudoReadName(String name) {
        return name + "_pseudo";
    }
    
    public static boolean isPseudoReadName(String name, String baseName) {
        return name.equals(baseName + "_pseudo");
    }
    
}
