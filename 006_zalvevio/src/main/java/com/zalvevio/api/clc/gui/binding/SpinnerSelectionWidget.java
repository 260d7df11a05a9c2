/*
 * Shows an integer choice as a JSpinner kept in step with the inherited selectedItemProperty in
 * both directions. A single Binding listens to spinner and property and uses its own flag so each
 * write is not echoed back.
 */
package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Mapper;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

public class SpinnerSelectionWidget<T> extends AbstractSelectionWidget<T> {

	public static SelectionWidget<Integer> createFor(WidgetId wid, int min, int max, int increment) {
		// Starts at min and steps by increment; for createFor(wid, 1, 10, 2) the values are 1, 3,
		// 5, 7, 9, and the up arrow stops at 9 because 11 exceeds 10.
		final SpinnerModel model = new SpinnerNumberModel(min, min, max, increment);
		final JSpinner spinner = new JSpinner(model);
		spinner.setName(wid.id);
		spinner.setToolTipText(wid.description);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setEditable(false);
		Mapper<Integer, Integer> mapper = new Mapper<Integer, Integer>() {

			@Override
			public Integer getMappingOf(Integer source) {
				return source;
			}

		};		
		return new SpinnerSelectionWidget<Integer>(wid, Integer.class, spinner, mapper, mapper);
	}

	
	private final JSpinner spinner;
	
	private SpinnerSelectionWidget(WidgetId wid, Class<T> itemType, JSpinner spinner, Mapper<Integer, T> index2Item, Mapper<T, Integer> item2Index) {
		super(wid, itemType);
		this.spinner = spinner;
		registerComponent(spinner);

		final Binding binding = new Binding() {
			private boolean suppressEvents = false;
			@Override
			public void stateChanged(ChangeEvent e) {
				if (suppressEvents) {
					return;
				}
				suppressEvents = true;
				// A property event sets the spinner to the item as given; any other event copies
				// the spinner value into the property, and the flag drops the echo from either
				// write.
				if (e.getSource() == selectedItemProperty) {
					spinner.setValue(selectedItemProperty.getValue());
				} else {
					selectedItemProperty.setValue( getSelectedItem() );
				}
				suppressEvents = false;
			}
			@Override
			public void unbind() {
				throw new UnsupportedOperationException();
			}
		};
		// Seeds the property from the spinner before the listeners exist, so the initial write is
		// not echoed back.
		T selectedItem = getSelectedItem();
		selectedItemProperty.setValue(selectedItem);
		spinner.addChangeListener(binding);
		selectedItemProperty.addChangeListener(binding);
	}
	
	
	/**
	 * The cast is unchecked; with the number model built in createFor the value is an Integer.
	 */
	@SuppressWarnings("unchecked")
	private T getSelectedItem() {
		return (T) spinner.getValue();
	}


	@Override
	public JComponent getComponent() {
		return spinner;
	}


}
