package com.zalvevio.framework.components.wizard;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listens to changes in match all or any
 */
class MatchAllListener implements ItemListener
{
    /**
     * The filter criteria editor
     */
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new MatchAllListener
     * @param editor the filter criteria editor
     */
    MatchAllListener(final FilterCriteriaEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Called when state is changed on the component
     * @param e the item event
     */
    public void itemStateChanged(final ItemEvent e)
    {
        // Selected means match all; deselected, as when "Match any" is picked, means match any.
        editor.criteriaListener.onEnabledChanged(e.getStateChange() == ItemEvent.SELECTED);
    }
}
