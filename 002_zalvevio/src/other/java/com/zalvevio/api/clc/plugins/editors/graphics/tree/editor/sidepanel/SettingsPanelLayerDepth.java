/*
 * A side-panel row with a labelled slider that edits the layer width the model stores for one
 * category. Slider positions 0 to 100 map linearly to widths through width = 100 + 4 × value, so
 * the slider covers widths 100 to 500 in steps of 4. The slider's change listener writes to the
 * model. The panel's modelChanged forwards to the slider, which reads the width back.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.tree.editor.sidepanel;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JLabel;

/** A panel with a setting for the thickness of the layers of a category */
public class SettingsPanelLayerDepth extends SidePanelModelViewSynchronizer.Panel {
	private static final long serialVersionUID = 1L;
	private final String category;
	private SidePanelModelViewSynchronizer syncer;
	private final AbstractMetadataLayoutModel model;
	private static final int METADATA_SELECTION_WIDTH = 240;

	public SettingsPanelLayerDepth( AbstractMetadataLayoutModel model, String category) {
		super();
		this.category = category;
		this.model = model;
		createUI();
	}

	private void createUI() {
		SidePanelModelViewSynchronizer.Slider slider = new SidePanelModelViewSynchronizer.Slider(0, 100, 0) {
			private static final long serialVersionUID = 1L;

			public void modelChanged() {
				// This inverts the mapping with integer division, so a width of 303 gives (303 -
				// 100) / 4 = 50. If that differs from the current value, the slider's change
				// listener then writes 100 + 4 × 50 = 300 back, which snaps the stored width to a
				// multiple of the step.
				setValue((model.getLayerWidth(category) - 100) / 4);
			}

			public void componentChanged() {
				model.setLayerWidth( category, 100 + 4 * getValue() );
			}
		};
		// Kept so that the panel's modelChanged can forward to the slider.
		syncer = slider;
		slider.setPreferredSize( new Dimension( 80, 18 ) );
		Box layerWidth = Box.createHorizontalBox();
		layerWidth.add(new JLabel("Layer thickness"));
		layerWidth.add( Box.createHorizontalGlue() );
		layerWidth.add(slider);
		layerWidth.setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, layerWidth.getPreferredSize().height));
		add(layerWidth);

		// adjust the size to include all components
		setPreferredSize(new Dimension(METADATA_SELECTION_WIDTH, getPreferredSize().height));
	}

	@Override
	public void modelChanged() {
		syncer.modelChanged();
	}

	@Override
	public void componentChanged() {
	}
}
