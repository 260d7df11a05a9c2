package com.zalvevio.api.clc.gui.color;

import java.awt.Color;

public interface PresetColorable extends Colorable {

    /**
     * Non-null locks the color and beats fallbacks, though an explicit color still wins; null
     * means no preset.
     */
    Color getPresetColor();
}
