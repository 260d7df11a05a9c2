/*
 * Enumerates the replies a user can give about a license, each with a sentence template; format
 * fills the %s with a feature name, and templates without %s ignore the argument.
 */
package com.zalvevio.baseimplementation.license;

public enum LicenseAction {
    QUOTE("I would like information on pricing and license options"),
    HAVE_GOT_A_LICENSE("I have purchased a license for %s"),
    CONTACTED("I would like to be contacted by a product representative"),
    NOT_INTERESTED("I am no longer interested in %s");

    private final String text;

    private LicenseAction(String text) {
        this.text = text;
    }

    public String format(String s) {
        return String.format(text, s);
    }
}
