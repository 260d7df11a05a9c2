/*
 * Wraps one Font in a bindable property named "font": getFont reads the property's current value,
 * getProperties exposes that property for binding, and every change is reported as needing a
 * rescale.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.font;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font.AbstractFontModel;

import java.awt.Font;

/**
 * A font model with a bindable property.
 */
public class DefaultFontModel extends AbstractFontModel {
	private final Property<Font> font;

	public DefaultFontModel(Font font) {
		this.font = new DefaultProperty<>("font", Font.class, font);
	}

	@Override
	public Font getFont() {
		return font.getValue();
	}

	@Override
	public Properties getProperties() {
		return Properties.create(font);
	}

	@Override
	public EffectOfChange getEffectOfChange(Property<?> property) {
		// The argument is never inspected, so any property, including one from another model,
		// yields RESCALE.
		return EffectOfChange.RESCALE;
	}

}
