/*
 * Shows one row per value supplied by a Strategy, each row pairing a color swatch picker with the
 * value's label, inside a list widget that can drag rows into a new order. The constructor fills
 * both maps keyed by value before it creates the list widget, because the widget's renderer and
 * click handler look rows up in those maps and throw for any value not found there. A picker's
 * componentChanged pushes its color into Strategy.setColor, and the panel's modelChanged pulls
 * every color back from the Strategy. Row order is read with getValues and written with
 * setValuesInOrder.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import com.zalvevio.api.clc.gui.components.list.ReorderableListWidget;
import com.zalvevio.api.free.gui.components.ScrollPaneTools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

public class SettingsPanelColorAndOrderPicker extends SidePanelModelViewSynchronizer.Panel {
	private static final long serialVersionUID = 1L;
	private static final int METADATA_SELECTION_WIDTH = 240;
	private static final int METADATA_GROUP_VALUES_PANE_HEIGHT = 100;
	private final Strategy strategy;
	/**
	 * HashMap accepts one null key, so a null value gets its own picker; a value repeated in
	 * getValues keeps only the last picker built for it.
	 */
	private final Map<String, ColorPickerForSettingsPanel> valueToColorPicker = new HashMap<String, ColorPickerForSettingsPanel>();
	private final Map<String, JComponent> groupValueToComponent = new HashMap<String, JComponent>();
	public static final String EMPTY_GROUP_NAME_HTML = "<html><i>Unknown</i></html>";

	/**
	 * Creates a list of colors where it possible to do drag'n'drop widget to reorder
	 * categories and to set the colors.
	 * @param strategy
	 */
	public SettingsPanelColorAndOrderPicker(Strategy strategy) {
		this.strategy = strategy;
		final List<String> values = strategy.getValues();
		for(String value : values) {
			ColorPickerForSettingsPanel colorPicker = new ColorPickerForSettingsPanel(value);
			valueToColorPicker.put(value, colorPicker);
			String labelValue;
			// A null value is labelled with the italic Unknown HTML, but the picker's dialog title
			// still concatenates it as "Choose the color for null".
			if(value != null) {
				labelValue = value;
			} else {
				labelValue = EMPTY_GROUP_NAME_HTML;
			}
			JComponent colorComponent = NodeSettingsView.createColorComponent(colorPicker, new JLabel(labelValue));
			groupValueToComponent.put(value, colorComponent);
			// Reads the stored color right away, so the swatch does not keep the white that
			// ColorPicker starts with.
			colorPicker.modelChanged();
		}

		// Built only after both maps are complete, since rendering and clicks resolve rows through
		// them.
		SettingsPanelColorReorderableListWidget listWidget = new SettingsPanelColorReorderableListWidget();

		JScrollPane pane = listWidget.getScrollPane();
		ScrollPaneTools.speedUpVerticalScrolling(pane);
		JComponent component = listWidget.getComponent();
		component.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH,METADATA_GROUP_VALUES_PANE_HEIGHT));
		add(component);
	}


	/**
	 * getValues is read by the constructor and again by the list widget. A value it returns later
	 * that was absent at construction has no row, so the lookups throw IllegalArgumentException.
	 */
	public interface Strategy {
		/**
		 * Gets all the categories available
		 * @return
		 */
		List<String> getValues();
		/**
		 * Notify what is the selected order.
		 * @param values
		 */
		void setValuesInOrder(List<String> values);
		/**
		 * Sets the color for the value in argument
		 * @param value
		 * @param color
		 */
		void setColor(String value, Color color);
		/**
		 * Retrieves the color correspondent to the value
		 * @param value
		 * @return
		 */
		Color getColor(String value);
		/**
		 * Method to notify if they reordering of values should be allowed 
		 * @return
		 */
		default boolean isReorderSupported() {
			return true;
		}
	}

	/**
	 * Left empty because each picker writes its own color changes straight to the Strategy.
	 */
	@Override
	public void componentChanged() {

	}

	@Override
	public void modelChanged() {
		// Only refreshes colors for values known at construction; it adds no rows for new values.
		for(ColorPickerForSettingsPanel picker : valueToColorPicker.values()) {
			picker.modelChanged();
		}
	}

	/**
	 * Bound to a single value: modelChanged copies the Strategy's color into the swatch, and
	 * componentChanged copies the swatch color back.
	 */
	private class ColorPickerForSettingsPanel extends ColorPicker {
		private static final long serialVersionUID = 1L;
		private final String value;

		public ColorPickerForSettingsPanel(String value) {
			super("Choose the color for " + value);
			this.value = value;
		}

		@Override
		public void modelChanged() {
			Color color = strategy.getColor(value);
			setColor(color);
		}

		@Override
		public void componentChanged() {
			Color color = getColor();
			strategy.setColor(value, color);
		}
	}

	private JComponent getComponentForValue(String value) {
		JComponent component = groupValueToComponent.get(value);
		// Throws instead of returning null, so the renderer is never handed a missing component.
		if(component == null) {
			throw new IllegalArgumentException("Requested unexpected component for " + value + ", had for " + groupValueToComponent.keySet());
		}
		return component;
	}

	private ColorPickerForSettingsPanel getColorPickerForValue(String value) {
		ColorPickerForSettingsPanel colorPicker = valueToColorPicker.get(value);
		if(colorPicker == null) {
			// Reports the component map's keys, which match this map's keys because the
			// constructor fills both maps with the same values.
			throw new IllegalArgumentException("Requested unexpected color picker for " + value + ", had for " + groupValueToComponent.keySet());
		}
		return colorPicker;
	}


	private class SettingsPanelColorReorderableListWidget extends ReorderableListWidget<String> {

		@Override
		protected ListCellRenderer<? super String> getListCellRenderer() {
			return new SettingsPanelColorListCellRenderer();
		}

		@Override
		protected boolean isAddUpDownButtons() {
			return false;
		}

		@Override
		protected boolean isReorderSupported() {
			return strategy.isReorderSupported();
		}

		@Override
		protected void onItemClicked(String item, MouseEvent e) {
			ColorPickerForSettingsPanel colorPicker = getColorPickerForValue(item);
			// Only clicks whose x falls within the picker's width open the chooser. For a picker
			// 20 pixels wide, x from 0 to 20 opens it and clicks further right do nothing.
			if(e.getX() <= colorPicker.getWidth()) {
				colorPicker.openChooseColorDialog();
			}
		}

		@Override
		protected List<? extends String> getValues() {
			return strategy.getValues();
		}

		@Override
		protected void setValuesInOrder(List<? extends String> newValues) {
			// String is final, so the list's elements are Strings or null and the unchecked cast
			// holds at runtime.
			@SuppressWarnings("unchecked")
			List<String> downcastValues	= (List<String>) newValues;
			strategy.setValuesInOrder(downcastValues);
		}

		private class SettingsPanelColorListCellRenderer extends NotSelectableListCellRenderer<String> {
			@Override
			protected JComponent getComponent(String value) {
				return getComponentForValue(value);
			}
		}

	}
}
