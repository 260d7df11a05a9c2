/*
 * Places each row's value editor in the owner's grid and swaps out the previous editor whenever
 * the row's field changes.
 */
package com.zalvevio.plugins.actions.wizards;

import com.zalvevio.api.clc.search.SearchField;
import com.zalvevio.plugins.actions.wizards.SearchWizardPanel.SearchRow;
import com.zalvevio.plugins.actions.wizards.SearchWizardPanel.ValueEditor;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

class ConcreteSearchRow extends SearchRow {
    ConcreteSearchRow(SearchWizardPanel owner, SearchField field, int index) {
        // The qualified super call binds the inner SearchRow to owner, and the SearchRow
        // constructor already calls onEditorChanged, so the first editor lands in the grid during
        // construction.
        owner.super(field, index);
    }
    @Override
    protected void onEditorChanged(SearchRow row, Object field, ValueEditor oldEditor, ValueEditor newEditor) {
        if(oldEditor!=null)getOwner().rowsPanel.remove(((JComponent)oldEditor));
        // The editor goes in column 1 at the row's grid index, between the field selector and the
        // remove button, and takes the spare width.
        getOwner().rowsPanel.add((JComponent)newEditor, 
                new GridBagConstraints(
                        1, row.getIndex(), 
                        1, 1, 
                        1, 0, 
                        GridBagConstraints.WEST, 
                        GridBagConstraints.HORIZONTAL, 
                        new Insets(5, 5, 0, 5), 0, 0
                        )
                );
        getOwner().rowsPanel.revalidate();
        getOwner().rowsPanel.repaint();
        // A second layout pass is queued so sizes settle after pending events.
        SwingUtilities.invokeLater(new RevalidateRowsTask(this));
    }
    
}
