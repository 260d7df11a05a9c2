/*
 * Shows a small clickable color swatch for one colorable, read from the provider, and writes any
 * color the user picks back to that provider.
 */
package com.zalvevio.api.clc.gui.color;

import com.zalvevio.api.free.gui.components.ColorPickerLabel;

import java.awt.Color;
import java.awt.Dimension;

public class ColorMarker<C extends Colorable> extends ColorPickerLabel {
    public static final int WIDTH = 15;
    public static final int HEIGHT = 15;
    public static final int SPACE_TO_LABEL = 5;
    private static final long serialVersionUID = 1L;
    private final ColorProvider<C> colorProvider;
    private final C colorable;

    public ColorMarker(ColorProvider<C> colorProvider, C colorable) {
        super(colorProvider.getColor(colorable), "Pick a Color", null, "");
        setPreferredSize(new Dimension(WIDTH, HEIGHT));

        this.colorProvider = colorProvider;
        this.colorable = colorable;
    }

    public void update() {
        Color color = colorProvider.getColor(colorable);
        setColor(color);
    }

    @Override
    protected void colorChosen(Color newColor) {
        // The superclass handles the pick first, then the provider stores the new color as the
        // colorable's explicit color.
        super.colorChosen(newColor);
        colorProvider.setColor(colorable, newColor);
    }
}
