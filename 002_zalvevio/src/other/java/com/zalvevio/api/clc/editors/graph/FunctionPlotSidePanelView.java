/*
 * Shows three checkboxes on the parameter panel it inherits from DefaultPlotSidePanelView, linked
 * to a FunctionPlotSidePanelModel. A click on a box writes its state to the model, unless the view
 * is being refreshed from the model at that moment. In the other direction, updateViewInternal
 * copies the model's flags back into the boxes and enables each box only when the model allows
 * that option.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * User interface for FunctionPlotSidePanelModel.
 *
 */
public class FunctionPlotSidePanelView extends DefaultPlotSidePanelView {

	private static final long serialVersionUID = 1725277340495488876L;

	/**
	 * Kept with its specific type so that updateViewInternal, whose parameter is only a
	 * SidePanelModel, can call the function-plot getters without a cast.
	 */
	private FunctionPlotSidePanelModel model;
	
	private JCheckBox showAsHistogramBox;
	private JCheckBox xAtZeroBox;
	private JCheckBox yAtZeroBox;
	
	public FunctionPlotSidePanelView(final FunctionPlotSidePanelModel model) {
		super(model);
		this.model = model;
		
		xAtZeroBox = new JCheckBox("X-axis at zero");
		xAtZeroBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				// Skips the write-back while the view is being refreshed, so a refresh never
				// pushes its own values back into the model.
				if (isUpdatingViewFromModel) return;
				model.setHorAxisAtZero(xAtZeroBox.isSelected());
			}
		});
		this.view.addPair(xAtZeroBox);
		
		yAtZeroBox = new JCheckBox("Y-axis at zero");
		yAtZeroBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (isUpdatingViewFromModel) return;
				model.setVerAxisAtZero(yAtZeroBox.isSelected());
			}
		});
		this.view.addPair(yAtZeroBox);
		
		showAsHistogramBox = new JCheckBox("Show as histogram");
		showAsHistogramBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (isUpdatingViewFromModel) return;
				model.setShowAsHistogram(showAsHistogramBox.isSelected());
			}
		});
		this.view.addPair(showAsHistogramBox);
	}

	@Override
	public void updateViewInternal(final SidePanelModel model) {
		// The inherited controls are refreshed before the three boxes added here.
		super.updateViewInternal(model);
		xAtZeroBox.setSelected(this.model.isHorAxisAtZero());
		yAtZeroBox.setSelected(this.model.isVerAxisAtZero());
		// Enabling and selection come from separate model flags, so a box can show as checked but
		// be disabled when the option is not possible.
		xAtZeroBox.setEnabled(this.model.isHorAxisAtZeroPossible());
		yAtZeroBox.setEnabled(this.model.isVerAxisAtZeroPossible());
		showAsHistogramBox.setSelected(this.model.isShowAsHistogram());
		showAsHistogramBox.setEnabled(this.model.isCanShowAsHistogram());
	}
	
}
