package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Mapper;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * Selection widget to select integer numbers. The field will always be read-only.
 */
public class SpinnerSelectionWidget<T> extends AbstractSelectionWidget<T>{

	/**
	 * Create spinner widget for integers
	 * @param wid id
	 * @param min min value
	 * @param max max value
	 * @param step step size
	 * @return widget
	 */
	public static SelectionWidget<Integer> createFor( WidgetId wid, int min, int max, int step ){
		// Starts at min. The model throws IllegalArgumentException when min > max.
		SpinnerNumberModel spinnerModel = new SpinnerNumberModel(min,min,max,step);
		JSpinner spinner = new JSpinner(spinnerModel);
		spinner.setName(wid.id);
		spinner.setToolTipText(wid.description);
		((JSpinner.DefaultEditor)spinner.getEditor()).getTextField().setEditable(false);
		Mapper<Integer,Integer> mapper = new Mapper<Integer, Integer>() {
			public Integer getMappingOf( Integer element ) {
				return element;
			}
		};
		return new SpinnerSelectionWidget<Integer>(wid,Integer.class,spinner,mapper,mapper);
	}


	/**
	 * The spinner
	 */
	private final JSpinner spinner;


	/**
	 * widget
	 * @param wid id
	 * @param itemType item type
	 * @param spinner spinner
	 * @param value2Item mapping values to items
	 * @param item2Value value and items to values
	 */
	private SpinnerSelectionWidget( WidgetId wid, Class<T> itemType, JSpinner spinner, Mapper<Integer, T> value2Item, Mapper<T, Integer> item2Value ) {
		super(wid,itemType);
		this.spinner = spinner;
		registerComponent( spinner );
		Binding spinnerBinding = new Binding() {
			private boolean suppressEvents = false;
			// Setting the spinner from the property fires a spinner change that would write the
			// property again. This flag stops that echo.
			public void stateChanged(ChangeEvent event ) {
				if( suppressEvents ){
					return;
				}
				suppressEvents = true;
				if( event.getSource() == selectedItemProperty ) {
					// The property value goes straight to the spinner, so it has to be a Number.
					// The model rejects null or other types with IllegalArgumentException.
					spinner.setValue(selectedItemProperty.getValue());
				} else {
					selectedItemProperty.setValue(getSelectedItem());
				}
				suppressEvents = false;
			}

			public void unbind() {
				throw new UnsupportedOperationException();
			}
		};
		// Seeded before the listeners are attached, so the first write fires no binding.
		T value = getSelectedItem();
		selectedItemProperty.setValue(value);
		spinner.addChangeListener(spinnerBinding);
		selectedItemProperty.addChangeListener(spinnerBinding);
	}

	@SuppressWarnings("unchecked")
	private T getSelectedItem() {
		// This unchecked cast holds only when T matches the spinner's value type, which is Integer
		// for createFor.
		return (T) spinner.getValue();
	}

	@Override
	public JComponent getComponent() {
		return spinner;
	}
}
