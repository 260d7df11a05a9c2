package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.GraphHeight;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.ShowMode;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/**
 * Abstract implementation of the PlotInfoProvider interface. This class
 * implements the basic functionality for visualizing the data in a GraphPanel.
 * 
 * To work with this class it is necessary to extend an
 * AbstractPlotInfoProviderModel stating the specific implementation of the
 * Plot.
 * 
 * @param <T>
 */
public abstract class AbstractPlotInfoProvider<T extends AbstractPlotInfoProviderModel> extends AbstractColorInfoProvider<T> implements PlotInfoProvider, ColorInfoProvider, GraphInfoProvider {

	/**
	 * Combobox selecting the visualization mode of the plot (colors, box plot,
	 * line plot).
	 */
	protected JComboBox<ShowMode> modeBox;
	
	/** The graph gradient chooser. */
	private GradientChooser graphGradientChooser;

	/** The graph color picker. */
	private ColorPickerLabel graphColorPicker;

	/** The graph panel. */
	protected ParameterPanel graphPanel = null;

	/**
	 * JComboBox containing the possible graph heights.
	 */
	private JComboBox<GraphHeight> heightBox = null;

	/**
	 * Constructs a new AbstractPlotInfoProvider.
	 * 
	 * 
	 * @param infoProviderModel
	 *            the InfoProviderModel holding the information of the plot
	 */
	public AbstractPlotInfoProvider(final WorkbenchManager manager,final T infoProviderModel) {
		// Register change of model with the reload method
		super(manager, infoProviderModel);
		// Keeps the widgets in step with the model whenever the model is reloaded, for example
		// after a saved state is loaded.
		infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());

		graphGradientChooser = new GradientChooser(infoProviderModel.getGraphColorModel());
		graphColorPicker = new ColorPickerLabel(Color.PINK, "Pick a graph color", manager) {
			private static final long serialVersionUID = 2058002812066231106L;

			@Override
			protected void colorChosen(final Color newColor) {
				infoProviderModel.setGraphColor(newColor);
			}
		};
		graphPanel = new ParameterPanel();
		heightBox = new JComboBox<GraphHeight>(GraphHeight.FINITE_VALUES.toArray(new GraphHeight[0]));
		// Index 1 matches the model's factory height GRAPH_HEIGHTS[1]. Both lists come from
		// GraphHeight.FINITE_VALUES in the same order.
		heightBox.setSelectedIndex(1);
		heightBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				infoProviderModel.setGraphHeight((GraphHeight) heightBox.getSelectedItem());
			}
		});
		graphPanel.addPair(new ParameterPair("Height", heightBox));
		final ShowMode[] showModes = infoProviderModel.getShowModes();
		if (showModes != null) {
			modeBox = new JComboBox<ShowMode>(showModes);
			// A combo box built from a non-empty array selects its first item, so this sets the
			// model to index 0 and the model and box agree from the start.
			infoProviderModel.setShowModeIndex(modeBox.getSelectedIndex());
			graphPanel.addPair(modeBox); 
			modeBox.addActionListener(new ActionListener() {
				// This initializer runs when the listener is created, so the picker for the
				// starting mode is added once here. 'added' records how many pairs to take off on
				// the next mode change.
				private int added = addComponents(infoProviderModel.getShowMode());

				@Override
				public void actionPerformed(final ActionEvent e) {
					infoProviderModel.setShowModeIndex(modeBox.getSelectedIndex());
					// Removes exactly the pairs added for the previous mode. This relies on them
					// being the last pairs in graphPanel, so nothing else may be appended after
					// the mode box.
					while (added > 0) {
						graphPanel.removeLastPair();
						added--;
					}
					added = addComponents(infoProviderModel.getShowMode());
					// Makes the layout pick up the swapped picker.
					graphPanel.revalidate();
				}
			});
		}
	}

	/**
	 * Reloads the gui components from the plot model
	 */
	private void reloadFromInfoProviderModel() {
		graphColorPicker.setColor(infoProviderModel.getGraphColor());
		// Relies on a height's intValue being its position in FINITE_VALUES, the same rule the
		// model uses when saving and loading.
		heightBox.setSelectedIndex(infoProviderModel.getGraphHeight().intValue());
		if (modeBox != null) {
			// Changing the selection runs the modeBox listener, which swaps in the picker for the
			// loaded mode.
			modeBox.setSelectedIndex(infoProviderModel.getShowModeIndex());
		}
	}

	/**
	 * Adds a component to the graphPanel.
	 * 
	 * @param mode
	 *            the mode to add
	 * @return the number of added components
	 * @see com.zalvevio.api.clc.gui.framework.ParameterPanel#addPair(com.zalvevio.api.clc.gui.framework.ParameterPair)
	 * @see com.zalvevio.api.clc.gui.framework.ParameterPanel#addPair(javax.swing.JComponent)
	 */
	private int addComponents(final ShowMode mode) {
		// Handle GradientModes
		if (mode == ShowMode.MODE_COLORS) {
			// The returned count must equal the pairs added, because the mode listener removes
			// that many.
			graphPanel.addPair(graphGradientChooser);
			return 1;
		} 
		// Every mode other than MODE_COLORS, such as the line and box plots, uses one plain color
		// picker.
		graphPanel.addPair(graphColorPicker);
		return 1;

	}

	/**
	 * Accessor for the GraphComponent.
	 * 
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider#getGraphComponent()
	 */
	@Override
	public Component getGraphComponent() {
		return graphPanel;
	}

}
