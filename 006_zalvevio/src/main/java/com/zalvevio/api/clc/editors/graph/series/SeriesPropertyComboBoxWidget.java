/*
 * Edits a property whose values come from a fixed list shown in a combo box. updateWidget selects
 * the property's value in the box. Each item event from the box sends the selected item, cast to
 * the value class, back into the property through updateProperty.
 */
package com.zalvevio.api.clc.editors.graph.series;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public abstract class SeriesPropertyComboBoxWidget<V, P extends SeriesProperty<V>> extends SeriesPropertyWidget<P> {
    
    private final Class<V> valueClass;
    private final JComboBox<V> comboBox;
    
    public SeriesPropertyComboBoxWidget(CurrentPropertySource<P> propertySource, Class<V> valueClass, V[] values) {
	super(propertySource);
	this.valueClass = valueClass;
	
	comboBox = new JComboBox<>(values);
	comboBox.addItemListener(new SeriesPropertyComboBoxWidgetItemListener());
    }

    @Override
    protected void doUpdateWidget(P property) {
	final V value = property.getValue();
	comboBox.setSelectedItem(value);
    }

    @Override
    protected void doUpdateProperty(final P property) {
	// Class.cast lets null through, so an empty selection would reach setValue as null.
	final V value = valueClass.cast(comboBox.getSelectedItem());
	property.setValue(value);
    }

    @Override
    public JComboBox<V> getComponent() {
	return comboBox;
    }

    private class SeriesPropertyComboBoxWidgetItemListener implements ItemListener {
	
	@Override
	public void itemStateChanged(ItemEvent e) {
	    // JComboBox sends separate events for deselecting and selecting, so this can run more than
	    // once per user change; each run reads the current selection.
	    updateProperty();
	}
	
    }
}
