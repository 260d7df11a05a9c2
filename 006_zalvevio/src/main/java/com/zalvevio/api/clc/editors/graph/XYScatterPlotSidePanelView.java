/*
 * Adds check boxes for the x = y line and for Pearson correlation to the scatter side panel, and
 * keeps each box in step with the model in both directions.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

public class XYScatterPlotSidePanelView extends ScatterPlotSidePanelView {

    private static final long serialVersionUID = 235782700246296675L;
    
    private final JCheckBox drawXEqualYAxisBox;
    private final JCheckBox drawPearsonCorrelationBox;

    public XYScatterPlotSidePanelView(XYScatterPlotSidePanelModel model) {
    	// The boxes are created here and passed through a private constructor, because a
    	// constructor cannot keep new objects in fields before calling super. The x = y box
    	// becomes the box that enables the line widgets, and the Pearson box is placed below them.
    	this(model, new JCheckBox("Draw x = y axis"), new JCheckBox("Show Pearson correlation"));
    }

	private XYScatterPlotSidePanelView(XYScatterPlotSidePanelModel model, final JCheckBox drawXEqualYAxisBox,
			final JCheckBox drawPearsonCorrelationBox) {
		super(model, drawXEqualYAxisBox, drawPearsonCorrelationBox);
		this.drawXEqualYAxisBox = drawXEqualYAxisBox;
		this.drawPearsonCorrelationBox = drawPearsonCorrelationBox;

        drawXEqualYAxisBox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
                // Writes to the model only when isUpdatingViewFromModel is false, since
                // setSelected calls also fire item events, and changes made under that flag are
                // not written back.
                if (isUpdatingViewFromModel)
                    return;
                model.setDrawXEqualsYAxis(drawXEqualYAxisBox.isSelected());
            }
		});
        drawPearsonCorrelationBox.addItemListener(new ItemListener() {
			@Override public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel)
                    return;
                
                model.setDrawPearsonCorrelation(drawPearsonCorrelationBox.isSelected());
            }
		});
	}

    @Override
    protected void updateViewInternal(SidePanelModel model) {
        super.updateViewInternal(model);
        
        XYScatterPlotSidePanelModel spmodel = (XYScatterPlotSidePanelModel) model;
        drawXEqualYAxisBox.setSelected(spmodel.isDrawXEqualsYLine());
        drawPearsonCorrelationBox.setSelected(spmodel.isDrawPearsonCorrelationLabel());
    }
}
