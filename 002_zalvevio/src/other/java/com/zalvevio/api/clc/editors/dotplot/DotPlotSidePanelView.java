/*
 * Side panel view with a "Lock axes" check box and a gradient chooser under a "Similarity" label.
 * Toggling the box writes to the model, and updateUI copies the model value back into the box.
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

	public DotPlotSidePanelView(DotPlotSidePanelModel model) {
		super(model);
		this.model = model;
	}

	@Override protected void init(SidePanelModel _model) {
		view = new StandardLayout();
		lockAxesBox = new JCheckBox("Lock axes");
		// setSelected in updateUI fires this listener only when the state actually changes, so
		// copying the model value back does not loop.
		lockAxesBox.addItemListener(new ItemListener(){
			@Override public void itemStateChanged(ItemEvent e) {
				DotPlotSidePanelModel model = (DotPlotSidePanelModel) _model;
				model.setLockAxes(lockAxesBox.isSelected());
			}
		});
		view.addComp(lockAxesBox);
		gradientChooser = new GradientChooser(((DotPlotSidePanelModel) _model).getColorGradientModel());
		ParameterPanel panel = new ParameterPanel();
		// The label pair has no component and the chooser pair has an empty label, which puts the
		// chooser on its own row below the heading.
		panel.addPair(new ParameterPair("Similarity", null));
		panel.addPair(new ParameterPair("", gradientChooser));
		view.addComp(panel);
	}

	@Override
	public JComponent getComponent(){
		return view;
	}

	@Override public void updateUI(SidePanelModel _model) {
		lockAxesBox.setSelected(model.lockAxes());
	}
}
