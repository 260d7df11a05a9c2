/*
 * A symbol font model holding one font property, which starts with the font given and may be null;
 * every property change is reported as needing a rescale.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.symbols;

import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.symbols.AbstractSymbolFontModel;

import java.awt.Font;

public class DefaultSymbolFontModel extends AbstractSymbolFontModel {
    private final Property<Font> font;

    public DefaultSymbolFontModel(Font font) {
        this.font = new DefaultProperty<Font>("font", Font.class, font);        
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
        return EffectOfChange.RESCALE;
    }
    
}
