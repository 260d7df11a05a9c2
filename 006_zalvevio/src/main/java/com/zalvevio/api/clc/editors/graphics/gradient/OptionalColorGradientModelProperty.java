package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.gui.binding.AbstractProperty;

import java.util.Objects;

/**

Property that holds a single optional color gradient value.

*/

public class OptionalColorGradientModelProperty extends AbstractProperty<OptionalValue<ColorGradientModel>>{

	/**
	 * Used to cast OptionalValue.class to properly matched generic types.
	 */

	@SuppressWarnings({"unchecked", "rawtypes"})

	private static final Class<OptionalValue<ColorGradientModel>> CLAZZ = (Class<OptionalValue<ColorGradientModel>>) (Class) OptionalValue.class;

	/**
	 * These keys name entries in saved State; renaming them stops older saved settings from
	 * loading.
	 */
	private static final String SELECTED = "selected";
	private static final String GRADIENT = "gradient";

	/**
	 * The current value of the property.
	 */

	private OptionalValue<ColorGradientModel> value;

	/**
	 * Creates a new property with the given name. The initial value is 'null'.
	 * @param name the name.
	 */

	public OptionalColorGradientModelProperty(String name) {

		// Leaves value null: save then writes an empty State and load ignores its input.
		super(name, CLAZZ);

	}

	/**
	 * Creates a new property with the given name and value.
	 * @param name the name.
	 * @param value initial value.
	 */

	public OptionalColorGradientModelProperty(String name, OptionalValue<ColorGradientModel> value) {

		this(name);
		this.value = value;

	}

	@Override
	public boolean isReadOnly() {
      return false;
	}

	@Override
	public void setValue(OptionalValue<ColorGradientModel> value) {

		// A change event fires only for a value that differs by equals; setting an equal value is
		// silent.
		if (!Objects.equals(this.value, value)) {
			this.value = value;
			fireChangeEvent();
		}
	}

	@Override
	public State save() {
		State state = new State();

        if (value != null) {
            state.put(SELECTED, value.isEnabled());
            ColorGradientModel gradientModel = (ColorGradientModel) value.getValue();
			State childState = gradientModel.getState();
			state.putChild(GRADIENT, childState);
        }
		return state;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load(State state) {
        // Loading needs a current gradient model to copy from, so without one the stored state is
        // ignored.
        if (value == null) {
            return;
        }
        ColorGradientModel currentGradientModel = (ColorGradientModel) value.getValue();
        if (currentGradientModel == null) {
            return;
        }
        // handle older settings where OptionalValue<ColorGradientModel> was stored in java serialized form
        OptionalValue<ColorGradientModel> oldValue = (OptionalValue<ColorGradientModel>) state.get("value", CLAZZ); // old deserializes
        if (oldValue != null) {
            ColorGradientModel.assertNeededToDeserializeOldUserSettings();
            ColorGradientModel oldGradientModel = (ColorGradientModel) oldValue.getValue();
            // A legacy entry without a model leaves the current value untouched.
            if (oldGradientModel == null) {
                return;
            }
            State oldState = oldGradientModel.getStateWhenJavaDeserializedFromPre24Version();
            ColorGradientModel newGradientModel = new ColorGradientModel(currentGradientModel);
            newGradientModel.setState(oldState);
            OptionalValue<ColorGradientModel> newValue = new OptionalValue<>(oldValue.isEnabled(), newGradientModel);
            setValue(newValue);
        }
        else {
            ColorGradientModel newGradientModel = new ColorGradientModel(currentGradientModel);
            State gradientState = state.getChild(GRADIENT); // this is a new state
            newGradientModel.setState(gradientState);

            boolean selected;
            Boolean selectedVal = (Boolean) state.get(SELECTED, Boolean.class);
            // When no flag was saved, the current enabled state is kept.
            if (selectedVal != null) {
                selected = selectedVal;
            }
            else {
                selected = value.isEnabled();
            }

            OptionalValue<ColorGradientModel> newValue = new OptionalValue<>(selected, newGradientModel);
            setValue(newValue);
        }
	}

	/**
	 * Returns the current value of the property.
	 */

	@Override
	public OptionalValue<ColorGradientModel> getValue() {

		return value;
	}
}
