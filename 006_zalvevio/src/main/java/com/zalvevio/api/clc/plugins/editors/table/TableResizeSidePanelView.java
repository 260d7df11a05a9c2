/*
 * Shows the resize modes in a combo box bound to a TableResizeSidePanelModel; the casts mean any
 * other model type fails. A user selection reaches the model through the item listener. updateUI
 * copies the model's mode into the combo box while suppressEvents is set, so that sync is not
 * written back to the model. The constructor sets the initial selection before adding the
 * listener, so building the view writes nothing to the model.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.gui.StandardLayout;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public class TableResizeSidePanelView extends SidePanelView {

    private static final long serialVersionUID = -5819237636123943863L;
    private final StandardLayout panel;

    private final JComboBox<TableResizeMode> resizeModeComboBox;

    private boolean suppressEvents = false;


    public TableResizeSidePanelView(SidePanelModel model) {
        super(model);
        panel = new StandardLayout();

        final TableResizeMode[] resizeModes = TableResizeMode.VALUES.toArray(new TableResizeMode[TableResizeMode.VALUES.size()]);
        resizeModeComboBox = new JComboBox<>(resizeModes);
        resizeModeComboBox.setSelectedItem(((TableResizeSidePanelModel) getModel()).getResizeMode());

        resizeModeComboBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Only SELECTED is handled, because a change of selection also fires DESELECTED
                // for the old item, which would otherwise also reach the model.
                if (!suppressEvents && e.getStateChange() == ItemEvent.SELECTED) {
                    ((TableResizeSidePanelModel) getModel()).setResizeMode((TableResizeMode) e.getItem());
                }
            }
        });

        panel.addComp(resizeModeComboBox);
    }

    @Override
    public JComponent getComponent() {
        return panel;
    }

    /**
     * Reads the mode from getModel() rather than from the argument.
     */
    public void updateUI(SidePanelModel model) {
        // Suppress the item listener so syncing the combo box doesn't write back to the model
        suppressEvents = true;
        resizeModeComboBox.setSelectedItem(((TableResizeSidePanelModel) getModel()).getResizeMode());
        suppressEvents = false;
    }
}
