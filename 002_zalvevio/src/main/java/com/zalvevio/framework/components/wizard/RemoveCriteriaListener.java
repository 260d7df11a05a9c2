package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.filter.FilterCriteria;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Removes a criteria from the widget
 */
class RemoveCriteriaListener extends MouseAdapter
{
    final String rowId;
    final JPanel innerPanel;
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new RemoveCriteriaListener
     *
     * @param editor     the filter criteria editor
     * @param rowId      the unique rowId associated to the removed row
     * @param innerPanel the inner row panel that should be removed
     */
    RemoveCriteriaListener(final FilterCriteriaEditor editor, final String rowId, final JPanel innerPanel)
    {
        this.editor = editor;
        this.rowId = rowId;
        this.innerPanel = innerPanel;
    }

    /**
     * Invoked when a mouse button has been pressed and released on a component.
     *
     * @param e MouseEvent
     */
    public void mouseClicked(final MouseEvent e)
    {
        // The last remaining row is never removed, so the panel always keeps at least one row.
        if (editor.criteriaById.size() > 1)
        {
            FilterCriteria criteria = editor.criteriaById.remove(rowId);
            editor.criteriaPanel.remove(innerPanel);
            editor.criteriaPanel.revalidate();
            // The criteria is taken out of the filter object only after its row and map entry are
            // gone.
            editor.criteriaListener.onCriteriaRemoved(criteria);
        }
    }
}
