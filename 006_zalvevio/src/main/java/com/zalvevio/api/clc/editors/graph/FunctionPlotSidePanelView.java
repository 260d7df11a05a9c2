/*
 * Swing panel for function plot settings. It adds three check boxes to the default plot side
 * panel: horizontal axis at zero, vertical axis at zero, and show as histogram. Each box's
 * listener writes the box state into the model, but returns early while isUpdatingViewFromModel is
 * set, so the boxes write only on changes that do not come from a model refresh.
 * updateViewInternal copies the model values into the boxes and enables each box only when the
 * model reports that option as possible.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class FunctionPlotSidePanelView extends DefaultPlotSidePanelView {

    
    
    private static final long serialVersionUID = 1725277340495488876L;


    
    /**
     * Typed reference so the axis-at-zero and histogram methods can be called without casting.
     */
    private FunctionPlotSidePanelModel model;
    
    
    private JCheckBox showAsHistogramBox;
    private JCheckBox xAtZeroBox;
    private JCheckBox yAtZeroBox;
    
    
    public FunctionPlotSidePanelView(FunctionPlotSidePanelModel model) {
        super(model);
        this.model = model;
        
        
        xAtZeroBox = new JCheckBox("X-axis at zero");
        xAtZeroBox.addActionListener( new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                if(isUpdatingViewFromModel) {
                    return;
                }

                // Here model is the constructor parameter captured by the anonymous class; it is
                // the same object as the field.
                model.setHorAxisAtZero(xAtZeroBox.isSelected());
            }
        });

        view.addPair( xAtZeroBox );
        
        yAtZeroBox = new JCheckBox("Y-axis at zero");
        yAtZeroBox.addActionListener( new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                if(isUpdatingViewFromModel) {
                    return;
                }
                model.setVerAxisAtZero(yAtZeroBox.isSelected());
            }
        });

        view.addPair( yAtZeroBox );
        
        
        showAsHistogramBox = new JCheckBox( "Show as histogram" );
        showAsHistogramBox.addActionListener( new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                if(isUpdatingViewFromModel) {
                    return;
                }
                // Names the field explicitly; it is the same object the other two listeners reach
                // through the captured parameter.
                FunctionPlotSidePanelView.this.model.setShowAsHistogram(showAsHistogramBox.isSelected());
            }
        });
        
        view.addPair(showAsHistogramBox);
        
    }

    @Override
    public void updateViewInternal(SidePanelModel model) {
        // Beyond the super call the parameter is not read; the boxes take their values from the
        // typed field.
        super.updateViewInternal(model);
        
        xAtZeroBox.setSelected(this.model.isHorAxisAtZero());
        yAtZeroBox.setSelected(this.model.isVerAxisAtZero());
        
        xAtZeroBox.setEnabled(this.model.isHorAxisAtZeroPossible());
        yAtZeroBox.setEnabled(this.model.isVerAxisAtZeroPossible());
        
        
        showAsHistogramBox.setSelected(this.model.isShowAsHistogram());
        // For a plot that is not a histogram, the box shows unchecked and disabled, because
        // isShowAsHistogram also returns false in that case.
        showAsHistogramBox.setEnabled(this.model.isCanShowAsHistogram());
        
    }
    
    
    
}
