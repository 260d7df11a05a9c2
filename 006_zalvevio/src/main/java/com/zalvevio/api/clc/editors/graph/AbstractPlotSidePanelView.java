/*
 * Puts three check boxes for axis locking, frame and legend into a ParameterPanel and binds them
 * both ways to a DefaultPlotSidePanelModel. When the user ticks a box, its item listener writes
 * the new state into the matching model setter. updateUI works the other way: it copies model
 * values into the boxes while isUpdatingViewFromModel is true, so the listeners skip the events
 * that setSelected raises and no value is echoed back. Subclasses can add rows to the protected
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
    protected final ParameterPanel view;
    private final JCheckBox lockAxesBox;
    private final JCheckBox frameBox;
    private final JCheckBox showLegendBox;
    /**
     * True only while updateUI is copying model values into the boxes, so the listeners can tell
     * those changes from user clicks.
     */
    protected boolean isUpdatingViewFromModel;

    public AbstractPlotSidePanelView(DefaultPlotSidePanelModel model) {
        super(model);
        this.model = model;

        this.view = new ParameterPanel();

        this.lockAxesBox = new JCheckBox("Lock axes");
        this.lockAxesBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // setSelected during updateUI fires this listener too, so without this guard the
                // model would be written back and fire change events while it is being read.
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setLockAxes(lockAxesBox.isSelected());
            }
        });
        this.view.addPair(this.lockAxesBox);

        this.frameBox = new JCheckBox("Frame");
        this.frameBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setFrame(frameBox.isSelected());
            }
        });
        this.view.addPair(this.frameBox);

        this.showLegendBox = new JCheckBox("Show legends");
        this.showLegendBox.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (isUpdatingViewFromModel) {
                    return;
                }
                model.setShowLegend(showLegendBox.isSelected());
            }
        });
        this.view.addPair(this.showLegendBox);
    }

    @Override
    public final JComponent getComponent() {
        return this.view;
    }

    public final void updateUI(SidePanelModel model) {
        isUpdatingViewFromModel = true;
        updateViewInternal(model);
        isUpdatingViewFromModel = false;
    }

    /**
     * Reads from the model kept by the constructor rather than from the argument, so the boxes
     * always show that one model.
     */
    protected void updateViewInternal(SidePanelModel spm) {
        lockAxesBox.setSelected(model.lockAxes());
        frameBox.setSelected(model.hasFrame());
        showLegendBox.setSelected(model.isShowLegend());
        // The legend box is greyed out when the model reports that legends cannot be shown, for
        // example when the plot has more than 100 series.
        showLegendBox.setEnabled(model.canShowLegend());
    }
}
