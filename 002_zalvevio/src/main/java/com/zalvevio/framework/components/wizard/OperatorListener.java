package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

/**
 * Fired when the criteria operator is changed
 */
class OperatorListener implements ItemListener
{
    final JComboBox operandBox;
    final FilterCriteria filterCriterion;
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new OperatorListener
     * @param editor the filter criteria editor
     * @param operands the JComboBox which is listened to
     * @param criteria the FilterCriteria to update
     */
    OperatorListener(final FilterCriteriaEditor editor, final JComboBox operands, final FilterCriteria criteria)
    {
        this.editor = editor;
        this.operandBox = operands;
        this.filterCriterion = criteria;
    }

    /**
     * Called whenever an item is selected or deselected in the combo box
     * @param e the item event
     */
    public void itemStateChanged(final ItemEvent e)
    {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one. Only the
        // new one is passed on.
        if (e.getStateChange() == ItemEvent.SELECTED)
        {
            Object selected = operandBox.getSelectedItem();
            // The cast holds because the combo is filled from FilterCriteriaOperator.values().
            editor.criteriaListener.onOperatorChanged(filterCriterion, (FilterCriteriaOperator) selected);
        }
    }
}
