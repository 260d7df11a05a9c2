/*
 * Keeps one shared tree-navigator font size. It is read from the user settings at creation, or
 * else taken from a plain JTree's font size, and it is stepped by one point within fixed bounds.
 * Each change is written back to the user settings before every registered listener gets the new
 * size.
 */
package com.zalvevio.api.clc.tree;

import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;

/**
 * One/single class for all things related to font size in the tree navigator.
 */
public final class TreeNavigatorFontSettings {

    private static final float MIN_FONT_SIZE = 12.0F;
    private static final float MAX_FONT_SIZE = 18.0F;
    private static final String KEY_FONT_SIZE;

    static {
        KEY_FONT_SIZE = TreeNavigatorFontSettings.class.getName() + ".FontSize";
    }

    public interface FontSizeListener {
        void fontSizeChanged(float newFontSize);
    }

    private static final TreeNavigatorFontSettings INSTANCE
            = new TreeNavigatorFontSettings();

    /**
     * Get the only instance of this class.
     */
    public static TreeNavigatorFontSettings getInstance() {
        return INSTANCE;
    }

    private final List<FontSizeListener> fontSizeListeners
            = new ArrayList<FontSizeListener>();

    private float fontSize;

    /**
     * Instantiates a new tree navigator font settings.
     */
    private TreeNavigatorFontSettings() {

        final Object storedFontSize = WorkbenchManager.getSharedInstance()
                .getUserSettingsManager()
                .getObject(KEY_FONT_SIZE);
        // Only a stored Float is used; a missing key or a value of another type falls back to the
        // default.
        if (storedFontSize instanceof Float) {
            fontSize = (Float) storedFontSize;
        } else {
            // the default font size of a Swing tree control
            fontSize = new JTree().getFont().getSize2D();
        }
    }

    public void addFontSizeListener(final FontSizeListener fontSizeListener) {
        fontSizeListeners.add(fontSizeListener);
    }

    public void removeFontSizeListener(final FontSizeListener fontSizeListener) {
        fontSizeListeners.remove(fontSizeListener);
    }

    /**
     * Direct access to @Font#getSize2D.
     */
    public float getFontSize() {
        return fontSize;
    }

    public void decreaseFontSize() {
        if (canDecreaseFontSize()) {
            fontSize -= 1;
            fireFontSizeChanged();
        }
    }

    public void increaseFontSize() {
        if (canIncreaseFontSize()) {
            fontSize += 1;
            fireFontSizeChanged();
        }
    }

    /**
     * Bounds are checked before the one-point step: at 18 or more, increase does nothing, and at
     * 12 or less, decrease does nothing.
     */
    public boolean canIncreaseFontSize() {
        return fontSize < MAX_FONT_SIZE;
    }

    public boolean canDecreaseFontSize() {
        return fontSize > MIN_FONT_SIZE;
    }

    /**
     * Package-private; each call persists the size and then notifies listeners in registration
     * order.
     */
    void fireFontSizeChanged() {
        // store it as a reasonable default for future UI 
        WorkbenchManager.getSharedInstance()
                .getUserSettingsManager()
                .putObject(KEY_FONT_SIZE, fontSize);

        fontSizeListeners.forEach(l -> l.fontSizeChanged(fontSize));
    }
}
