/*
 * Builds the Swing component for the report side panel: a parameter panel with a "Similarity"
 * heading row followed by a gradient chooser. The chooser edits the gradient model that belongs to
 * the side panel model.
 */
package com.zalvevio.api.clc.editors.report;

import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import javax.swing.JComponent;

public class ReportSidePanelView extends SidePanelView
{
    private static final long serialVersionUID = 8410786411055138754L;
    private ParameterPanel view;
    private GradientChooser gradientChooser;

    public ReportSidePanelView(ReportSidePanelModel model) {
        super(model);
    }

    /**
     * Casts the model to ReportSidePanelModel, so any other model type throws a
     * ClassCastException. The chooser works on the model's own gradient object, so its edits reach
     * the model's listeners directly.
     */
    protected void init(SidePanelModel model)
    {
        view = new ParameterPanel();
        
        gradientChooser = new GradientChooser(((ReportSidePanelModel)model).getColorGradientModel());
        // The heading row has no component, and the chooser row has an empty label, so the chooser
        // appears under the heading.
        view.addPair(new ParameterPair("Similarity", null));
        view.addPair(new ParameterPair("", gradientChooser));
    }
    
    @Override
    public JComponent getComponent()
    {
        return view;
    }

    public void updateUI(SidePanelModel model)
    {

    }
}
