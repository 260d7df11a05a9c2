/*
 * Exposes a gradient model as a named, writable bound property that can never be null. save stores
 * the model's own state. load builds a new model from the current one, applies the loaded state to
 * it and makes it the value, which fires a change event.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.gui.binding.AbstractProperty;

public class ColorGradientModelProperty extends AbstractProperty<ColorGradientModel> {

    private ColorGradientModel colorGradientModel;

    public ColorGradientModelProperty(String name, ColorGradientModel colorGradientModel) {
        super(name, ColorGradientModel.class);
        if (colorGradientModel == null) {
            throw new IllegalArgumentException("The color gradient model cannot be null");
        }
        this.colorGradientModel = colorGradientModel;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public void setValue(ColorGradientModel value) {
        if (value == null) {
            throw new IllegalArgumentException("The color gradient model cannot be null");
        }
        // Only a different model object triggers an event, so setting the same instance again is
        // silent.
        if (colorGradientModel != value) {
            colorGradientModel = value;
            fireChangeEvent();
        }
    }

    @Override
    public ColorGradientModel getValue() {
        return colorGradientModel;
    }

    @Override
    public State save() {
        return colorGradientModel.getState();
    }

    @Override
    public void load(State state) {
        ColorGradientModel oldGradientModel = (ColorGradientModel) state.get("value", ColorGradientModel.class);
        // When the state holds a model object under the "value" key, the state to apply is taken
        // from that object rather than from the state passed in.
        if (oldGradientModel != null) { //old user settings, which stored the model object itself
            ColorGradientModel.assertNeededToDeserializeOldUserSettings();
            State stateInOld = oldGradientModel.getStateWhenJavaDeserializedFromPre24Version();
            // A newly constructed model is always a different object from the current one, so
            // setValue in either branch always fires a change event.
            ColorGradientModel newGradientModel = new ColorGradientModel(colorGradientModel);
            newGradientModel.setState(stateInOld);
            setValue(newGradientModel);
        }else {
            ColorGradientModel newGradientModel = new ColorGradientModel(colorGradientModel);
            newGradientModel.setState(state);
            setValue(newGradientModel);
        }

    }
}
