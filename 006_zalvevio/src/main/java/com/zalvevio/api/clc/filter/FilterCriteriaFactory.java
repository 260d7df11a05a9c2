package com.zalvevio.api.clc.filter;

/**
 * This class is responsible for the creation of <code>FilterCriteria</code> objects.
 */
public interface FilterCriteriaFactory {

    /**
     * Creates an uninitialized <code>FilterCriteria</code> object.
     *
     * @return a <code>FilterCriteria</code> object.
     */
    public FilterCriteria createFilterCriteria();

    /**
     * Creates a <code>FilterCriteria</code> object from a textual representation.
     *
     * @param textualRepresentation
     * @return a <code>FilterCriteria</code> object.
     * @throws IllegalArgumentException if the textual representation cannot be parsed.
     */
    public FilterCriteria createFromTextualRepresentation(String textualRepresentation) throws IllegalArgumentException;
}
