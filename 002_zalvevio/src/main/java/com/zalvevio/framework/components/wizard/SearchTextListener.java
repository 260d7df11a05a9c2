package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.filter.FilterCriteria;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Listens to changes to the text search field
 */
class SearchTextListener implements DocumentListener
{
    final FilterCriteria filterCriterion;
    final JTextField searchField;
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new SearchTextListener
     *
     * @param editor   the filter criteria editor
     * @param criteria the FilterCriteria to update
     * @param field    the JTextField to read text from on updates
     */
    SearchTextListener(final FilterCriteriaEditor editor, final FilterCriteria criteria, final JTextField field)
    {
        this.editor = editor;
        this.filterCriterion = criteria;
        this.searchField = field;
    }

    /**
     * Called when text is inserted into the document
     *
     * @param e the event
     */
    public void insertUpdate(final DocumentEvent e)
    {
        applyFilterText();
    }

    /**
     * Called when text is removed from the document
     *
     * @param e the event
     */
    public void removeUpdate(final DocumentEvent e)
    {
        applyFilterText();
    }

    /**
     * Called when text is changed
     *
     * @param e the event
     */
    public void changedUpdate(final DocumentEvent e)
    {
        applyFilterText();
    }

    /**
     * Applies the filter text to the FilterCriteria
     */
    private void applyFilterText()
    {
        // Each insert or removal writes the whole text, so the criteria follows every keystroke. A
        // replace may fire a removal and then an insertion, which writes an intermediate text
        // first.
        editor.criteriaListener.onTextChanged(filterCriterion, searchField.getText());
    }
}
