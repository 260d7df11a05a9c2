package com.zalvevio.api.clc.search.api;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

/**
 * A class for capturing information about a specified <code>Criterion</code> to search for.
 */
public final class CriterionData implements Replaceable {

    private String criterionName;
    private SearchOperator operator;
    private String value;

    /**
     * No argument constructor required for being
     * a replacable object
     */
    public CriterionData(){
    }

    /**
     * Pojo constructor.
     * @param criterionName The name of the criterion in the criterion definition.
     * @param operator the operator.
     * @param value the value.
     */
    public CriterionData(final String criterionName, final SearchOperator operator, final String value) {
        this.criterionName = criterionName;
        this.operator = operator;
        this.value = value;
    }

    /**
     * Get the criterion name in the criterion definition.
     * @return
     */
    public String getCriterionName() {
        return criterionName;
    }

    /**
     * Get the operator.
     * @return
     */
    public SearchOperator getOperator() {
        return operator;
    }

    /**
     * Get the value.
     * @return
     */
    public String getValue() {
        return value;
    }

    /**
     * Stores the operator by its enum name, not its presentation text, so restoreState can rebuild
     * it with valueOf.
     */
    public Object writeReplace() throws ObjectStreamException {
        CriterionDataValue v = new CriterionDataValue();
        v.criterionName = criterionName;
        // A null operator leaves operatorName unset, and restoreState then leaves the operator
        // null.
        if(operator != null)
            v.operatorName = operator.name();
        v.value = value;
        return v;
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        CriterionDataValue v = (CriterionDataValue)state;
        criterionName = v.criterionName;
        value = v.value;
        // valueOf throws IllegalArgumentException if a stored name matches no SearchOperator
        // constant, so renaming a constant makes older stored criteria unreadable.
        if(v.operatorName != null)
            this.operator = SearchOperator.valueOf(v.operatorName);
    }

    @Override
    public String toString(){
        StringBuilder s = new StringBuilder();
        // Uses the operator's presentation text, e.g. "height >= 180"; null parts print as "null".
        s.append(this.getCriterionName());
        s.append(" ");
        s.append(this.getOperator());
        s.append(" ");
        s.append(this.getValue());
        return s.toString();
    }

}
