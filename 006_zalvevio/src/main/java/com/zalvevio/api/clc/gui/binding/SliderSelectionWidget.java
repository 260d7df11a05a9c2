/*
 * Shows an integer selection as a horizontal JSlider and keeps it in step with the inherited
 * selectedItemProperty in both directions. Slider positions and items convert through the two
 * Mapper objects, and one Binding listens to both sides, guarded by its own flag so a write in one
 * direction does not echo back.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Mapper;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;

public class SliderSelectionWidget<T> extends AbstractSelectionWidget<T> {


	public static SelectionWidget<Integer> createMinMax(WidgetId wid, int min, int max) {
		// Initial value is min with extent 0; for createMinMax(wid, 0, 10) the slider starts at 0.
		final BoundedRangeModel brm = new DefaultBoundedRangeModel(min, 0, min, max);
		final JSlider slider = new JSlider(brm);
		slider.setName(wid.id);
		slider.setToolTipText(wid.description);
		slider.setOrientation(JSlider.HORIZONTAL);
		// One major spacing of max - min puts labels only at the two ends, read as "min" and "max"
		// from the table below.
		slider.setMajorTickSpacing(max-min);
		slider.setSnapToTicks(false);
		slider.setPaintLabels(true); 
		Dictionary<Integer, JComponent> labelDictionary = new Hashtable<Integer, JComponent>();
		labelDictionary.put(min, new JLabel("min"));
		labelDictionary.put(max, new JLabel("max"));
		slider.setLabelTable ( labelDictionary );
		slider.setPaintTicks(false);
		// Identity mapping serves both directions, so the slider value is the selected Integer
		// itself.
		Mapper<Integer, Integer> mapper = new Mapper<Integer, Integer>() {

			@Override
			public Integer getMappingOf(Integer source) {
				return source;
			}

		};
		return new SliderSelectionWidget<Integer>(wid, Integer.class, slider, mapper, mapper);
	}
	
	
	private final JSlider slider;
	private final Mapper<Integer, T> value2Item;
	private final Mapper<T, Integer> item2Value;
	

	private SliderSelectionWidget(WidgetId wid, Class<T> itemType, JSlider slider, Mapper<Integer, T> value2Item, Mapper<T, Integer> item2Value) {
		super(wid, itemType);
		this.slider = slider;
		registerComponent(slider);
		this.value2Item = value2Item;
		this.item2Value = item2Value;
		
		// Events whose source is selectedItemProperty move the slider; all others are taken as
		// slider events and copied into the property. The flag drops the event each write raises
		// on the opposite side.
		final Binding binding = new Binding() {
			private boolean suppressEvents = false;
			@Override
			public void stateChanged(ChangeEvent e) {
				if (suppressEvents) {
					return;
				}
				suppressEvents = true;
				if (e.getSource() == selectedItemProperty) {
					setSelectedItem(selectedItemProperty.getValue());
				} else {
					selectedItemProperty.setValue(getSelectedItem());
				}
				suppressEvents = false;
			}
			@Override
			public void unbind() {
				throw new UnsupportedOperationException();
			}
		};
		// Seeds the property from the slider before the listeners are attached, so this first
		// write does not move the slider.
		selectedItemProperty.setValue(getSelectedItem());
		slider.addChangeListener(binding);
		selectedItemProperty.addChangeListener(binding);
	}
	
	
	private T getSelectedItem() {
		return value2Item.getMappingOf(slider.getValue());
	}

	
	private void setSelectedItem(T item) {
		slider.setValue(item2Value.getMappingOf(item));		
	}


	@Override
	public JComponent getComponent() {
		return slider;
	}

}
