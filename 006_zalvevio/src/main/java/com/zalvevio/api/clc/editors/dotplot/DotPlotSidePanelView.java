/*
 * Builds the side panel for DotPlotSidePanelModel: a lock-axes checkbox and a gradient chooser
 * bound to the model's ColorGradientModel. Ticking the checkbox writes straight to the model, and
 * updateUI copies the model's flag back into the checkbox.
 */
package com.zalvevio.api.clc.editors.dotplot;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class DotPlotSidePanelView extends SidePanelView {

	private static final long serialVersionUID = -2672616210275698462L;

	private DotPlotSidePanelModel model;

	private JCheckBox lockAxesBox;

	private StandardLayout view;

	private GradientChooser gradientChooser;

	public DotPlotSidePanelView(final DotPlotSidePanelModel model) {
		super(model);
		this.model = model;
	}

	/**
	 * Works through the cast parameter rather than the model field, and the gradient chooser edits
	 * the shared ColorGradientModel directly.
	 */
	protected void init(final SidePanelModel model) {

		view = new StandardLayout();

		lockAxesBox = new JCheckBox("Lock axes");
		lockAxesBox.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(final ItemEvent e) {
				((DotPlotSidePanelModel)model).setLockAxes(lockAxesBox.isSelected());
			}
		});
		view.addComp(lockAxesBox);

		gradientChooser = new GradientChooser(((DotPlotSidePanelModel)model).getColorGradientModel());
		final ParameterPanel subView = new ParameterPanel();
		// The label sits in its own row, with the chooser below it under an empty label.
		subView.addPair(new ParameterPair("Similarity", null));
		subView.addPair(new ParameterPair("", gradientChooser));
		view.addComp(subView);

	}

	@Override
	public JComponent getComponent() {
		return view;
	}

	/**
	 * Only the checkbox is refreshed here; the gradient chooser stays in step through its own link
	 * to the gradient model.
	 */
	public void updateUI(final SidePanelModel model) {
		lockAxesBox.setSelected(this.model.lockAxes());
	}


}
