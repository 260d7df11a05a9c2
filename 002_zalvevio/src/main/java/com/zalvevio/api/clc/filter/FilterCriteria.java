package com.zalvevio.api.clc.filter;

/**
 * One filter condition: a field name, an operator, and the criteria text the field is compared
 * against.
 */
public interface FilterCriteria {

    String createHistoryString();

    String formatCriteria();

    String getTextualRepresentation();

    /**
     * @return the field
     */
    String getField();

    /**
     * @return the operator
     */
    FilterCriteriaOperator getOperator();

    /**
     * @return the criteria
     */
    String getCriteria();

    /**
     * @param string
     *            the criteria to match
     */
    void setCriteria(String string);

    /**
     * @param operator
     *            the operator to set this criteria to
     */
    void setOperator(FilterCriteriaOperator operator);

    /**
     * @param field
     *            the name of the field to match
     */
    void setField(String field);

}
