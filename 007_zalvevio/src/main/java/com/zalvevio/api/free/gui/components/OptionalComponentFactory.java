/*
 * Builds OptionalComponent instances, choosing the layout from the static type of the component
 * passed in. Text fields go to the right of the check box, while browsers, text areas and feature
 * panels go below it, indented by getDefaultIndent. The overload is picked at compile time from
 * the argument's declared type.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.tools.Platform;

import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Static methods for creating optional components
 */
public final class OptionalComponentFactory {

    /**
     * The private constructor and the final class together keep this class from being instantiated
     * or subclassed, so only its static methods are used.
     */
    private OptionalComponentFactory() {
        // Don't allow constructor
    }

    public static OptionalComponent<PersistenceMultiStructureBrowser> createOptional(String label, PersistenceMultiStructureBrowser psb) {
        return OptionalComponent.createVertical(label, psb, getDefaultIndent());
    }

    public static OptionalComponent<JTextField> createOptional(String label, JTextField component) {
        return OptionalComponent.createHorizontal(label, component);
    }

    public static OptionalComponent<JTextArea> createOptional(String label, JTextArea component) {
        return OptionalComponent.createVertical(label, component, getDefaultIndent());
    }

    public static OptionalComponent<SelectFeaturePanel> createOptional(String label, SelectFeaturePanel component) {
        return OptionalComponent.createVertical(label, component, getDefaultIndent());
    }

    /**
     * Every branch sets 21, including the fallback for unrecognised platforms, so the indent is 21
     * pixels on any platform.
     */
    private static int getDefaultIndent() {
        int indent;
        Platform platform = Platform.getCurrentPlatform();
        if (platform == Platform.WINDOWS) {
            indent = 21;
        } else if (platform == Platform.LINUX) {
            indent = 21;
        } else if (platform == Platform.MAC) {
            indent = 21;
        } else {
            indent = 21;
        }
        return indent;
    }
}
