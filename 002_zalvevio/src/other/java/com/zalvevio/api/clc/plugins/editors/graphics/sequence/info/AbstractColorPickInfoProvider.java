/*
 * Lets the user pick one foreground color and one background color through two color picker
 * labels, red and pink by default. Each pick calls the subclass's setColors to rebuild its color
 * tables and then fires a color change. Both colors are saved to and loaded from state under their
 * own keys. A factory reset restores the defaults and rebuilds the tables.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

public abstract class AbstractColorPickInfoProvider extends AbstractColorSchemeInfoProvider {

    private ColorPickerLabel fgColorLabel;
    private ColorPickerLabel bgColorLabel;

    protected AbstractColorPickInfoProvider(WorkbenchManager manager, String name) {
        super(manager, name);
        fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color", manager) {

            private static final long serialVersionUID = 1L;

            // setColors runs before the event, so listeners that react to it see the updated
            // tables.
            protected void colorChosen(Color color) {
                setColors();
                fireColorChange();
            }
        };
        bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color",manager) {

            private static final long serialVersionUID = 1L;

            protected void colorChosen(Color color) {
                setColors();
                fireColorChange();
            }
        };
        
    }

    protected Color getFgColor() {
        return fgColorLabel.getColor();
    }
    
    protected Color getBgColor() {
        return bgColorLabel.getColor();
    }

    @Override
    public Component getFgColorComponent() {
        return new ParameterPair("Foreground ", fgColorLabel);
    }
    
    @Override
    public Component getBgColorComponent() {
        return new ParameterPair("Background ", bgColorLabel);
    }
    
    private static final String KEY_FG_COLOR = "fgColor"; //$NON-NLS-1$
    private static final String KEY_BG_COLOR = "bgColor"; //$NON-NLS-1$
    @Override
    public void loadModel(State state) {
        // A missing key leaves the current color unchanged; setColors runs afterwards in every
        // case, so the tables match the labels.
        Color color = (Color) state.get(KEY_FG_COLOR, Color.class);
        if (color != null)
            fgColorLabel.setColor(color);
        color = (Color) state.get(KEY_BG_COLOR, Color.class);
        if (color != null)
            bgColorLabel.setColor(color);
        setColors();
    }
    
    @Override
    public State saveModel() {
        // Starts from an empty State instead of the inherited one and holds only the two colors.
        State s = new State();
        s.put(KEY_FG_COLOR, fgColorLabel.getColor());
        s.put(KEY_BG_COLOR, bgColorLabel.getColor());
        return s;
    }    

    @Override
    protected void setToFactoryInternal() {
        fgColorLabel.setColor(Color.RED);
        bgColorLabel.setColor(Color.PINK);
        setColors();
    }
}
