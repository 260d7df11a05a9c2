package com.zalvevio.api.clc.search.api;

import javax.swing.JComponent;

/**
 * A component for entering the value of a criterion, made by
 * <code>CriterionDefinition.createValueComponent()</code>. The value is passed on as text in
 * <code>CriterionData</code>.
 */
public interface ValueComponent {

    /**
     * The component shown to the user.
     * @return
     */
    public JComponent getComponent();

    /**
     * The value entered, as text.
     * @return
     */
    public String getValue();

    /**
     * Shows the given value in the component.
     * @param value the value as text, as returned by getValue
     */
    public void setValue(String value);
}
