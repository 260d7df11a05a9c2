package com.zalvevio.api.clc.gui.binding;

import com.zalvevio.api.base.util.Mapper;

import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;

/**
 * Selection widget implemented as slider
 */
public class SliderSelectionWidget<T> extends AbstractSelectionWidget<T>{

	/**
	 * Create slider as min/max integer range. Labels will be shown for min and max
	 */
	public static SelectionWidget<Integer> createMinMax(WidgetId wid, int min, int max){
		// Starts at min with zero extent, so every value from min to max can be reached. The model
		// throws IllegalArgumentException when min > max.
		BoundedRangeModel sliderModel = new DefaultBoundedRangeModel(min,0,min,max);
		JSlider slider = new JSlider(sliderModel);
		slider.setName(wid.id);
		slider.setToolTipText(wid.description);
		slider.setOrientation(SwingConstants.HORIZONTAL);
		// A spacing of max-min puts the only major ticks at the two ends. For example, 0..10 gives
		// ticks at 0 and 10.
		slider.setMajorTickSpacing(max-min);
		slider.setSnapToTicks(false);
		slider.setPaintLabels(true);
		Dictionary<Integer,JLabel> labelTable = new Hashtable<Integer,JLabel>();
		// When min equals max, the second put replaces this entry and only "max" is shown.
		labelTable.put(min,new JLabel("min"));
		labelTable.put(max,new JLabel("max"));
		slider.setLabelTable(labelTable);
		slider.setPaintTicks(false);

		Mapper<Integer,Integer> mapper = new Mapper<Integer, Integer>() {
			public Integer getMappingOf( Integer element ) {
				return element;
			}
		};
		return new SliderSelectionWidget<Integer>(wid,Integer.class,slider,mapper,mapper);
	}

	/**
	 * The slider
	 */
	private final JSlider slider;

	/**
	 * Maps int values to items
	 */
	private final Mapper<Integer, T> value2Item;
	/**
	 * Maps items to int values
	 */
	private final Mapper<T, Integer> item2Value;

	/**
	 * widget
	 * @param wid id
	 * @param itemType item type
	 * @param slider slider
	 * @param value2Item mapping values to items
	 * @param item2Value value and items to values
	 */
	private SliderSelectionWidget( WidgetId wid, Class<T> itemType, JSlider slider, Mapper<Integer, T> value2Item, Mapper<T, Integer> item2Value ) {
		super(wid,itemType);
		this.slider = slider;
		registerComponent( slider );
		this.value2Item = value2Item;
		this.item2Value = item2Value;

		// Bindings: keep model and slider updated
		Binding sliderBinding = new Binding() {
			// Setting the slider from the property fires a slider change, which would write back
			// to the property. This flag breaks that loop.
			private boolean suppressEvents = false;

			public void stateChanged(ChangeEvent event ) {
				if( suppressEvents ){
					return;
				}
				suppressEvents = true;
				// The source tells the two directions apart: property events move the slider, and
				// any other event comes from the slider.
				if( event.getSource() == selectedItemProperty ) {
					setSelectedItem(selectedItemProperty.getValue());
				} else {
					selectedItemProperty.setValue(getSelectedItem());
				}
				suppressEvents = false;
			}

			public void unbind() {
				throw new UnsupportedOperationException();
			}
		};
		// Seeds the property from the slider before the listeners are attached, so this write
		// triggers no binding.
		selectedItemProperty.setValue(getSelectedItem());
		slider.addChangeListener(sliderBinding);
		selectedItemProperty.addChangeListener(sliderBinding);
	}

	private T getSelectedItem() {
		return value2Item.getMappingOf(slider.getValue());
	}

	private void setSelectedItem( T item ) {
		// A null mapping result throws NullPointerException when it is unboxed for the slider.
		slider.setValue(item2Value.getMappingOf(item));
	}

	@Override
	public JComponent getComponent() {
		return slider;
	}
}
