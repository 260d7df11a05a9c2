/*
 * Holds the optional fixed y range of a graph track as one property. Its enabled flag says whether
 * the range is fixed, and its pair holds the minimum (d1) and the maximum (d2). It also exposes a
 * non-persistent aggregation flag. save writes the flag and both limits into a map under
 * "yBounds", and load reads them back, keeping the current value for any missing entry.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.graphics.EffectOfChange;
import com.zalvevio.api.clc.gui.binding.DefaultProperty;
import com.zalvevio.api.clc.gui.binding.NonPersistentProperty;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.AbstractGraphYBoundsModel;

import java.util.HashMap;
import java.util.Map;

public class DefaultGraphYBoundsModel extends AbstractGraphYBoundsModel {

    /**
     * When enabled, isFixedYBound reports true and the stored pair supplies the y limits.
     */
    private final Property<OptionalValue<DoubleDouble>> yBounds;
    private final Property<Boolean> isAggregated = new NonPersistentProperty("aggregation", Boolean.class, true);

    /**
     * The same default object serves as the property's default and as its initial value; its
     * runtime class is cast to the generic Class that the property needs.
     */
    public DefaultGraphYBoundsModel(boolean fixYAxis, double yAxisMin, double yAxisMax) {
        OptionalValue<DoubleDouble> yBoundsDefault = new OptionalValue(fixYAxis, new DoubleDouble(yAxisMin, yAxisMax));
        Class<OptionalValue<DoubleDouble>> qualityScoresClass = (Class<OptionalValue<DoubleDouble>>)yBoundsDefault.getClass();
        yBounds = new DefaultProperty<OptionalValue<DoubleDouble>>("yAxisBounds", qualityScoresClass, yBoundsDefault);
        yBounds.setValue(yBoundsDefault);
    }

    @Override
    public double getMaxYBound() {
        return yBounds.getValue().getValue().d2;
    }

    @Override
    public boolean isFixedYBound() {
        return yBounds.getValue().isEnabled();
    }

    @Override
    public Properties getProperties() {
        return Properties.create(yBounds, isAggregated);
    }

    /**
     * Toggling aggregation has no effect; any other change, such as the y bounds, asks for
     * revalidation.
     */
    @Override
    public EffectOfChange getEffectOfChange(Property<?> property) {
        if("aggregation".equals(property.getName())){
            return EffectOfChange.NONE;
        }

        return EffectOfChange.REVALIDATE;
    }

    @Override
    public double getMinYBound() {
        return yBounds.getValue().getValue().d1;
    }

    @Override
    public State save() {
        // The map holds boxed values: "isFixed" for the flag, "value1" for the minimum and
        // "value2" for the maximum.
        State state = new State();

        Boolean isFixed = yBounds.getValue().isEnabled();
        Double value1 = yBounds.getValue().getValue().d1;
        Double value2 = yBounds.getValue().getValue().d2;

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("isFixed", isFixed);
        map.put("value1", value1);
        map.put("value2", value2);

        state.put("yBounds", map);
        return state;
    }

    @Override
    public void load(State state) {
        Map<String, Object> map = (Map<String, Object>) state.get("yBounds", Map.class);

        // Starts from a copy of the current value, so the stored object is not changed in place
        // and missing entries keep their current values; a map holding only isFixed set to true
        // turns the current limits into a fixed range.
        DoubleDouble doubleDoubleValue = new DoubleDouble(yBounds.getValue().getValue().d1, yBounds.getValue().getValue().d2);
        OptionalValue<DoubleDouble> newYBoundsValue = new OptionalValue<DoubleDouble>(yBounds.getValue().isEnabled(), doubleDoubleValue);

        if (map != null) {
            Boolean isFixed = (Boolean) map.get("isFixed");
            if (isFixed != null) {
                newYBoundsValue.setEnabled(isFixed);
            }

            Double value1 = (Double) map.get("value1");
            if (value1 != null) {
                newYBoundsValue.getValue().d1 = value1;
            }

            Double value2 = (Double) map.get("value2");
            if (value2 != null) {
                newYBoundsValue.getValue().d2 = value2;
            }
        }

        yBounds.setValue(newYBoundsValue);
    }
}
