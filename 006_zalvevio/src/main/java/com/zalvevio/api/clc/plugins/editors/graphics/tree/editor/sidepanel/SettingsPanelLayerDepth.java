/*
 * Adds a labelled slider that sets the layer thickness of one metadata category. Slider positions
 * 0 to 100 map linearly onto model widths 100 to 500, using width = 100 + 4 × value. The panel's
 * modelChanged forwards to the slider, which reads the width back from the model.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;

public class SettingsPanelLayerDepth extends SidePanelModelViewSynchronizer.Panel {

	private static final long serialVersionUID = 1L;
	
	private final String category;
	
	/**
	 * Holds the slider built in createUI so that modelChanged can reach it; it is set during
	 * construction.
	 */
	private SidePanelModelViewSynchronizer syncer;
	private final AbstractMetadataLayoutModel model;
	private static final int METADATA_SELECTION_WIDTH = 240;
	
	public SettingsPanelLayerDepth(AbstractMetadataLayoutModel model, String category) {
		this.category = category;
		this.model = model;
		createUI();
	}

	
	private void createUI() {
		Slider layerDepthSlider = new Slider(0, 100, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public void modelChanged() {
				// Inverse of the mapping, with integer division: width 260 gives 40, and 262 also
				// gives 40. JSlider's range model clamps results outside 0 to 100.
				setValue((model.getLayerWidth(category) - 100) / 4);
			}

			@Override
			public void componentChanged() {
				// The slider's change listener calls this on every value change, including the
				// setValue in modelChanged. When that call moves the slider, the rounded width is
				// written back, so 262 becomes 260.
				model.setLayerWidth(category, 100 + 4 * getValue());
			}
		
		};
		syncer = layerDepthSlider;
		layerDepthSlider.setPreferredSize(new Dimension(80, 18));
		Box layerDepthSliderBox = Box.createHorizontalBox();
		layerDepthSliderBox.add(new JLabel("Layer thickness"));
		layerDepthSliderBox.add(Box.createHorizontalGlue());
		layerDepthSliderBox.add(layerDepthSlider);
		layerDepthSliderBox.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, layerDepthSliderBox.getPreferredSize().height));
		add(layerDepthSliderBox);
		// Fixes the width at 240 while keeping the computed preferred height.
		setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, this.getPreferredSize().height));
	}
	
	@Override
	public void modelChanged() {
		syncer.modelChanged();
	}

	/**
	 * Left empty because the slider writes its own changes to the model.
	 */
	@Override
	public void componentChanged() {
	}

}
