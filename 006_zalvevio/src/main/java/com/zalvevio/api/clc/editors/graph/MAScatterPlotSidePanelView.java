package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Creates a side panel view for an MA scatter plot.
 */
public class MAScatterPlotSidePanelView extends ScatterPlotSidePanelView {

	private static final long serialVersionUID = -4480485688721397987L;

	/** Should the y=0 line be drawn ? */
    private final JCheckBox drawYEqualZeroAxisBox;

    /** Constructor forwarding to a more general one. */
    public MAScatterPlotSidePanelView(
    		final MAScatterPlotSidePanelModel model) {
    	// The check box is created here
    	this(model, new JCheckBox("y = 0 axis"));
    }
    /** General constructor taking the check box. */
    private MAScatterPlotSidePanelView(
    		final MAScatterPlotSidePanelModel model,
    		final JCheckBox drawYEqualZeroAxisBox) {
    	// The same box goes to the superclass, so it must exist before super runs; a field cannot
    	// be built before then, hence the delegating constructor.
    	super(model, drawYEqualZeroAxisBox, null);
    	this.drawYEqualZeroAxisBox = drawYEqualZeroAxisBox;
		drawYEqualZeroAxisBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(final ItemEvent e) {
				// Ignore changes made while updating from the model.
				if (isUpdatingViewFromModel) { return; }
				// User clicks go straight into the model.
				model.setDrawYEqualZeroAxis(drawYEqualZeroAxisBox.isSelected());
			}
        });
    }

	@Override
	protected void updateViewInternal(final SidePanelModel model) {
    	super.updateViewInternal(model);
    	final MAScatterPlotSidePanelModel spmodel =
    		(MAScatterPlotSidePanelModel) model;
    	// setSelected fires an ItemEvent when the state changes; the listener above drops it only
    	// while isUpdatingViewFromModel is set.
    	drawYEqualZeroAxisBox.setSelected(spmodel.isDrawYEqualsZeroLine());
    }
}
