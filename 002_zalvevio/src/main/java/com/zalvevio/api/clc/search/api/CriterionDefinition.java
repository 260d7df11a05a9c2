package com.zalvevio.api.clc.search.api;

import java.util.List;

/**
 * Defines a search criterion that you can search on.
 * You create an implementation of this interface and bind it to a
 * field in your data source for conveniently creating a graphical component
 * containing defined operators and a field for entering the actual
 * value.
 */
public interface CriterionDefinition {
    
    /**
     * The name of the criterion (the name of the field on your
     * data source).
     * @return 
     */
    public String getName();
    
    /**
     * A description of the criterion (e.g., "The height of people in the test group").
     * @return
     */
    public String getDescription();
    
    /**
     * The operators allowed to be used in conjunction with this criterion.
     * @return 
     */
    public List<SearchOperator> getOperators();
    
    /**
     * A component for editing the value (e.g a JText Field or a drop down list).
     * @return 
     */
    public ValueComponent createValueComponent();
}
