/*
 * Adds two checkboxes to the scatter side panel view and keeps them in step with
 * XYScatterPlotSidePanelModel in both directions. User clicks call the model setters, and
 * updateViewInternal copies the model's flags back into the boxes.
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

    public XYScatterPlotSidePanelView(final XYScatterPlotSidePanelModel model) {
        // The boxes are created here and handed to the private constructor, so the same instances
        // reach both the superclass and this class's fields.
        this(model, new JCheckBox("Draw x = y axis"), new JCheckBox("Show Pearson correlation"));

    }

    private XYScatterPlotSidePanelView(final XYScatterPlotSidePanelModel model, JCheckBox drawXEqualYAxisBox, JCheckBox drawPearsonCorrelationBox) {
        super(model, drawXEqualYAxisBox, drawPearsonCorrelationBox);
        this.drawXEqualYAxisBox = drawXEqualYAxisBox;
        this.drawPearsonCorrelationBox = drawPearsonCorrelationBox;
        drawXEqualYAxisBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // No model write happens while the inherited isUpdatingViewFromModel flag is set,
                // so selection changes made while copying model values into the view are not sent
                // back.
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setDrawXEqualsYAxis(drawXEqualYAxisBox.isSelected());
            }
        });
        drawPearsonCorrelationBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setDrawPearsonCorrelation(drawPearsonCorrelationBox.isSelected());
            }
        });
    }

    @Override
    protected void updateViewInternal(SidePanelModel model) {
        super.updateViewInternal(model);
        XYScatterPlotSidePanelModel spModel = (XYScatterPlotSidePanelModel) model;
        // setSelected fires the item listeners above whenever the state changes, which is why they
        // check the update flag.
        drawXEqualYAxisBox.setSelected(spModel.isDrawXEqualsYLine());
        drawPearsonCorrelationBox.setSelected(spModel.isDrawPearsonCorrelationLabel());
    }
}
