/*
 * Ties one metadata layer of the tree legend to a colour category held in the shared layout model,
 * and shows that layer's controls under a collapsible title reading "Metadata layer #n". The layer
 * number selects which model entry getCategory and setCategory read and write, so renumbering has
 * to move the mapping as well as the title. At construction a "Show layer names" checkbox is
 * placed into the box that already holds the "Show legend" checkbox, and each modelChanged call
 * refreshes that checkbox along with the base controls.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor;

import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.AbstractMetadataLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.MetadataLayoutView;
import com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel.SidePanelModelViewSynchronizer;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * CategoryAssigner that assigns a category of the colors to a metadata layer.
 * 
 * @see AbstractMetadataLayoutModel#setLayerColorCategory(int, String)
 */
public class LayerCategoryAssigner extends CategoryAssigner {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts at -1 and is set by the public constructor; setLayerNumber only maps and clears
	 * layers above zero.
	 */
	private int layerNumber = -1;
	private FlippingTitleComponent flippingTitleComponent;
	private SidePanelModelViewSynchronizer.CheckBox showLayerNames;

	private LayerCategoryAssigner(AbstractMetadataLayoutModel layoutModel,
			MetadataLayoutView.SettingsPanelBuilder[] setup) {
		super(layoutModel, setup);
	}
	
	/**
	 * Calls the private constructor first so the base controls exist before the checkbox is
	 * inserted among them.
	 */
	public LayerCategoryAssigner(AbstractMetadataLayoutModel layoutModel, int srcLayer, MetadataLayoutView.SettingsPanelBuilder... setup) {
		this(layoutModel, setup);
		flippingTitleComponent = new FlippingTitleComponent(String.format("Metadata layer #%d", srcLayer), this, 5, true,
				true);
		layerNumber = srcLayer;
		addShowLayerNamesUI();
	}

	/**
	 * @return Get the index of this category assigner in the legend.
	 */
	public int getLayerNumber() {
		return layerNumber;
	}
	
	/**
	 * Set the index of this category assigner in the legend.
	 */
	public void setLayerNumber(int srcLayer) {
		// Read before layerNumber changes, because getCategory looks the category up by the
		// current layer number.
		String category = getCategory();
		
		int old = layerNumber;
		
		layerNumber = srcLayer;
		
		// For example, moving the category "Host" from layer 2 to layer 3 retitles the label to
		// "Metadata layer #3", maps layer 3 to "Host", then sets layer 2 to null.
		findTitleComponent().setText(String.format("Metadata layer #%d", srcLayer));
		
		// Set the mapping for the new layer.
		if (srcLayer > 0) model.setLayerColorCategory(srcLayer, category);
		
		// remove old mapping if there is one.
		if (old > 0) model.setLayerColorCategory(old, null);
	}

	public JComponent getFlippingTitleComponent() {
		return flippingTitleComponent;
	}

	/** {@inheritDoc} */
	@Override
	protected String getUseDefaultName() {
		return "Hide this layer";
	}

	/** {@inheritDoc} */
	@Override
	protected void setCategory(String category) {
		// modelChanged runs after the write so the checkbox visibility follows the new category.
		model.setLayerColorCategory(getLayerNumber(), category);
		modelChanged();
	}

	/** {@inheritDoc} */
	@Override
	public String getCategory() {
		return model.getLayerColorCategory(getLayerNumber());
	}

	@Override
	public void modelChanged() {
		super.modelChanged();
		// Lets the checkbox track the model too; it hides whenever this layer has no category.
		showLayerNames.modelChanged();
	}

	/**
	 * Looks one level into the JPanel children of the title component for the label whose text
	 * starts with "Metadata layer", and throws IllegalStateException when none is found.
	 */
	private JLabel findTitleComponent() {
		for (Component c : flippingTitleComponent.getComponents()) {
			if (c instanceof JPanel) {
				JPanel panel = (JPanel) c;
				for (Component component : panel.getComponents()) {
					if (component instanceof JLabel) {
						JLabel label = (JLabel) component;
						if (label.getText().startsWith("Metadata layer"))
							return label;
					}
				}
			}
		}
		throw new IllegalStateException("An error occured while updateing the user interface.");
	}

	/**
	 * Only the first Box among this component's children is used: it must hold a JCheckBox
	 * labelled "Show legend", else IllegalStateException is thrown, and the method returns once
	 * the new checkbox is added.
	 */
	private void addShowLayerNamesUI() {
		for (Component c : getComponents()) {
			if (c instanceof Box) {
				Box box = (Box) c;
				boolean foundLegendCheckbox = false;
				for (Component component : box.getComponents()) {
					if (component instanceof JCheckBox) {
						JCheckBox checkBox = (JCheckBox) component;
						if (checkBox.getText().equals("Show legend")) {
							foundLegendCheckbox = true;
							break;
						}
					}
				}
				if (!foundLegendCheckbox)
					throw new IllegalStateException("Couldn't find show legend panel to add 'show layer names' to.");
				// Captures the model in a final local so the anonymous checkbox below reads and
				// writes this same model.
				final AbstractMetadataLayoutModel layoutModel = model;
				showLayerNames = new SidePanelModelViewSynchronizer.CheckBox("Show layer names") {

					private static final long serialVersionUID = 1L;

					/** {@inheritDoc} */
					@Override
					public void modelChanged() {
						setSelected(layoutModel.getShowLayerNames());
						setVisible(LayerCategoryAssigner.this.getCategory() != null);
					}

					/** {@inheritDoc} */
					@Override
					public void componentChanged() {
						layoutModel.setShowLayerNames(isSelected());
					}
				};
				box.add(showLayerNames);
				return;
			}
		}
		throw new IllegalStateException("An error occured while updateing the user interface.");
	}
}
