package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.framework.components.ColumnComboComponent;
import com.zalvevio.framework.components.ValueComponent;
import com.zalvevio.framework.components.ValueComponentFactory;

import javax.swing.JComboBox;

/**
 * Provides value components which are based on a list of column names for VariantTrack columns
 */
class ColumnCriteriaProvider extends ValueComponentFactory
{
    final String[] columnNames;
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new ColumnCriteriaProvider
     *
     * @param editor      the filter criteria editor
     * @param columnNames the array of column names to use
     */
    ColumnCriteriaProvider(final FilterCriteriaEditor editor, final String[] columnNames)
    {
        this.editor = editor;
        this.columnNames = columnNames;
    }

    /**
     * Creates a new ColumnComboComponent
     *
     * @param filterCriteria the FilterCriteria instance to create the component for
     * @param operands       the corresponding JComboBox holding operands for the criteria
     * @return the new ValueComponent
     */
    public ValueComponent createComponent(final FilterCriteria filterCriteria, final JComboBox<FilterCriteriaOperator> operands)
    {
        // Column names are fixed when the provider is built. The table model is read from the
        // editor each time a row is created.
        return new ColumnComboComponent(editor.tableModel, columnNames, operands, filterCriteria);
    }
}
