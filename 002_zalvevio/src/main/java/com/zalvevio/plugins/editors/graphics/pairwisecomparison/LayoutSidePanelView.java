/*
 * Displays the layout settings as a Lock headers check box and a sequence label combo box bound
 * directly to the model's formatter pick model. Check box changes call setLockHeaders. updateUI
 * copies the model's flag back with updating set, so that copy is not sent back to the model.
 */
package com.zalvevio.plugins.editors.graphics.pairwisecomparison;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A sidepanel view for the layout.
 */
public final class LayoutSidePanelView extends SidePanelView
{
    
    private static final long serialVersionUID = 1128741125730758765L;
    
    
    private final StandardLayout layout;
    
    private final JCheckBox lockHeadersCheckBox;
    
    private boolean updating = false;
    
    /**
     * Constructor.
     *
     * @param model The model which this
     *              view represents.
     */
    public LayoutSidePanelView(final LayoutSidePanelModel model)
    {
        super(model);
        
        this.layout = new StandardLayout();
        
        this.lockHeadersCheckBox = new JCheckBox("Lock headers");
        this.lockHeadersCheckBox.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(final ItemEvent e)
            {
                // Skips the events raised by updateUI's own call to setSelected.
                if (!updating)
                {
                    model.setLockHeaders(e.getStateChange() == ItemEvent.SELECTED);
                }
            }
        });
        
        this.layout.addComp(this.lockHeadersCheckBox);
        this.layout.addComp(new JLabel("Sequence label"));
        // The combo box shares the model's ComboBoxModel, so its selection follows the model
        // without any help from updateUI.
        this.layout.addComp(new JComboBox(model.getFormatterModel()), StandardLayout.FILL_ACROSS);
    }
    
    @Override
    public JComponent getComponent()
    {
        return this.layout;
    }
    
    @Override
    public void updateUI(final SidePanelModel model)
    {
        final LayoutSidePanelModel layoutModel = (LayoutSidePanelModel)model;
        
        this.updating = true;
        
        this.lockHeadersCheckBox.setSelected(layoutModel.isLockHeaders());
        
        this.updating = false;
    }
}
