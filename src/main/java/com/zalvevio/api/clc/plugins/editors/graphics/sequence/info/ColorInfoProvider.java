package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import java.awt.Component;

/**
 * An info provider that colors residues, with components to choose its foreground and background
 * colors.
 */
public interface ColorInfoProvider extends InfoProvider {

	Component getFgColorComponent();

	Component getBgColorComponent();
}
