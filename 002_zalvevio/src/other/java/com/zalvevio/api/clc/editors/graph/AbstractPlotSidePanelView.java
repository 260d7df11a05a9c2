/*
 * Builds a side panel of three check boxes bound to a plot side panel model, for lock axes, frame
 * and legend. Each box's listener writes the box state into the model, while updateUI copies model
 * state into the boxes under the isUpdatingViewFromModel flag, so the listeners skip those
 * programmatic changes instead of echoing them back. Subclasses can add rows to the protected
 * panel and extend updateViewInternal.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class AbstractPlotSidePanelView extends SidePanelView {

    private static final long serialVersionUID = 1644440905208761666L;
    
    private DefaultPlotSidePanelModel model;
    
    /** Parameter panel. */
    protected final ParameterPanel view;
    
    /** Lock axes checkbox */
    private final JCheckBox lockAxesBox;
    /** Check box for frame drawing */
    private final JCheckBox frameBox;
    /** Check box for legend */
    private final JCheckBox showLegendBox;
    /** Truth value for updating change states */
    protected boolean isUpdatingViewFromModel;

    /**
     * Constructor.
     * @param model The model for the view.
     */
    public AbstractPlotSidePanelView(final DefaultPlotSidePanelModel model) {
        super(model);
        
        this.model = model;

        view = new ParameterPanel();

        lockAxesBox = new JCheckBox("Lock axes");
        lockAxesBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return; // update comes from model
                }
                model.setLockAxes(lockAxesBox.isSelected());
            }
        });
        view.addPair(lockAxesBox);
        
        frameBox = new JCheckBox("Frame");
        frameBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return; // update comes from model
                }
                model.setFrame(frameBox.isSelected());
            }

        });
        view.addPair(frameBox);
        
        showLegendBox = new JCheckBox("Show legends");
        showLegendBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return; // update comes from model
                }
                model.setShowLegend(showLegendBox.isSelected());
            }
        });
        view.addPair(showLegendBox);

    }
    
    /**
     * @see SidePanelView#getComponent()
     */
    public final JComponent getComponent() {
        return view;
    }
    
    /**
     * @see SidePanelView#updateUI(SidePanelModel)
     */
    public final void updateUI(SidePanelModel panelModel) {
        // The flag must be set before updateViewInternal, because setSelected fires item events at
        // once and would otherwise write the same values straight back into the model.
        isUpdatingViewFromModel = true;
        updateViewInternal(panelModel);
        isUpdatingViewFromModel = false;
    }
    
    protected void updateViewInternal(SidePanelModel panelModel) {
        // Reads the model given to the constructor, not the panelModel argument.
        lockAxesBox.setSelected(model.lockAxes());
        frameBox.setSelected(model.hasFrame());
        showLegendBox.setSelected(model.isShowLegend());
        // The legend box stays visible but can only be toggled when the model allows a legend.
        showLegendBox.setEnabled(model.canShowLegend());
    }
}
