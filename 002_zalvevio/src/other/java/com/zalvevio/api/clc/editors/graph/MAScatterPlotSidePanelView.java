package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * Class handling the view for the side panel in the MAScatterPlotEditor.
 */
public class MAScatterPlotSidePanelView extends ScatterPlotSidePanelView {

    private static final long serialVersionUID = -4480485688721397987L;

    /** a box switching the {@code y = 0} line on or off */
    private final JCheckBox drawYEqualZeroAxisBox;

    /**
     * Creates a new {@code MAScatterPlotSidePanelView} based on a 
     * {@code MAScatterPlotSidePanelModel}.
     * 
     * @param model the {@code MAScatterPlotSidePanelModel} to base the view on.
     */
    public MAScatterPlotSidePanelView(final MAScatterPlotSidePanelModel model) {
	// The box is created here so the same instance can go to the superclass and into the field.
	this(model, new JCheckBox("y = 0 axis"));
    }

    /**
     * Creates a new {@code MAScatterPlotSidePanelView} based on a 
     * {@code MAScatterPlotSidePanelModel}.
     * 
     * @param model the {@code MAScatterPlotSidePanelModel} to base the view on.
     * @param drawYEqualZeroAxisBox the {@code JCheckBox} used to set the {@code y = 0} 
     * axis drawing on or off
     */
    private MAScatterPlotSidePanelView(final MAScatterPlotSidePanelModel model,
	    final JCheckBox drawYEqualZeroAxisBox) {
	super(model, drawYEqualZeroAxisBox, null);
	this.drawYEqualZeroAxisBox = drawYEqualZeroAxisBox;

	drawYEqualZeroAxisBox.addItemListener(new ItemListener() {
	    /**
	     * Update the model.
	     * 
	     * @param event that occurred
	     */
	    @Override
	    public void itemStateChanged(final ItemEvent event) {
		// Ignore events caused by syncing the box from the model; otherwise the sync would write
		// back to the model and fire another change.
		if (isUpdatingViewFromModel) {
		    return;
		}
		model.setDrawYEqualZeroAxis(drawYEqualZeroAxisBox.isSelected());
	    }
	});
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void updateViewInternal(final SidePanelModel m) {
	super.updateViewInternal(m);

	final MAScatterPlotSidePanelModel model = (MAScatterPlotSidePanelModel) m;

	drawYEqualZeroAxisBox.setSelected(model.isDrawYEqualsZeroLine());
    }
}
