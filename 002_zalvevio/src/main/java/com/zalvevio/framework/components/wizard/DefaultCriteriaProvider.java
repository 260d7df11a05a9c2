package com.zalvevio.framework.components.wizard;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.framework.components.TextFieldValueComponent;
import com.zalvevio.framework.components.ValueComponent;
import com.zalvevio.framework.components.ValueComponentFactory;

import javax.swing.JComboBox;

/**
 * Default provider used when no tracks have currently been loaded into the component
 */
class DefaultCriteriaProvider extends ValueComponentFactory
{
    final FilterCriteriaEditor editor;

    /**
     * Constructs a new DefaultCriteriaProvider
     *
     * @param editor the filter criteria editor
     */
    DefaultCriteriaProvider(final FilterCriteriaEditor editor)
    {
        this.editor = editor;
    }

    /**
     * Creates a new instance of the component
     *
     * @param filterCriteria the FilterCriteria instance to create the component for
     * @param operands       the corresponding JComboBox holding operands for the criteria
     * @return the new ValueComponent
     */
    public ValueComponent createComponent(final FilterCriteria filterCriteria, final JComboBox<FilterCriteriaOperator> operands)
    {
        // No track is loaded, so there are no column names. The value is free text, and the
        // operator box is not used.
        return new TextFieldValueComponent(filterCriteria);
    }
}
