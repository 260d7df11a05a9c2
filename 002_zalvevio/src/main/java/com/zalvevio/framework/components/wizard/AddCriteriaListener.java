package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.datatypes.bioinformatics.ClcFactoryManager;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.framework.components.ValueComponentFactory;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

/**
 * Adds a new criteria when the plus button is clicked
 */
class AddCriteriaListener extends MouseAdapter
{
    final ValueComponentFactory factory;
    final boolean enabled;
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new AddCriteriaListener
     *
     * @param editor  the filter criteria editor
     * @param factory the factory to use to create new components
     * @param enabled if the components should be initially enabled
     */
    AddCriteriaListener(final FilterCriteriaEditor editor, final ValueComponentFactory factory, final boolean enabled)
    {
        this.editor = editor;
        this.factory = factory;
        this.enabled = enabled;
    }

    /**
     * @param e MouseEvent
     */
    public void mouseClicked(final MouseEvent e)
    {
        // Creates a blank criteria, shows its row, then adds it to the filter object, so rows and
        // object stay in step.
        FilterCriteria criteria = ClcFactoryManager.getInstance().getFilterCriteriaFactory().createFilterCriteria();
        // Uses the factory and enabled state captured from the row whose add icon was clicked.
        JPanel innerPanel = editor.createCriteriaRow(factory, criteria, enabled);
        editor.criteriaPanel.add(innerPanel);
        editor.criteriaPanel.revalidate();
        editor.criteriaListener.onCriteriaChanged(criteria);
    }
}
