/*
 * Holds one filter criterion as a field, an operator and a criteria value, and renders it as
 * history, display and parseable text. Serialization goes through a FilterCriteriaValue:
 * writeReplace copies the three parts out and restoreState copies them back.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.filtercriteria.FilterCriteriaValue;

import java.io.ObjectStreamException;

public class FilterCriteriaImpl implements FilterCriteria, Replaceable {

	private String field;
	private FilterCriteriaOperator operator;
	private String criteria;

	public FilterCriteriaImpl(String field, FilterCriteriaOperator operator,
			String criteria) {
		super();
		this.field = field;
		this.operator = operator;
		this.criteria = criteria;
	}

	/**
	 * Defaults to an empty field and empty criteria with the CONTAINS operator.
	 */
	@Deprecated
	public FilterCriteriaImpl() {
		field = "";
		criteria = "";
		operator = FilterCriteriaOperator.CONTAINS;
	}
	
	@Override
	public void restoreState(Object state) throws ObjectStreamException {
		FilterCriteriaValue filterCriteriaValue = (FilterCriteriaValue) state;
		field = filterCriteriaValue.criteriaName;
		// The operator is stored by enum name, so a name that is no longer in
		// FilterCriteriaOperator makes valueOf throw IllegalArgumentException.
		operator = FilterCriteriaOperator.valueOf(filterCriteriaValue.operator);
		criteria= filterCriteriaValue.criteriaField;
	}

	public Object writeReplace() throws ObjectStreamException {
		FilterCriteriaValue filterCriteriaValue = new FilterCriteriaValue();
		// The field goes to criteriaName and the criteria goes to criteriaField; restoreState
		// reads them back the same crossed way.
		filterCriteriaValue.criteriaField = criteria;
		filterCriteriaValue.criteriaName = field;
		filterCriteriaValue.operator = operator.name();
		return filterCriteriaValue;
	}

	@Override
	public String createHistoryString() {
		return String.format("'%s %s %s'",field , operator.toString(), criteria);
	}

	@Override
	public String toString() {
		return "FilterCriteria [field=" + field + ", operator=" + operator
				+ ", criteria=" + criteria + "]";
	}
	@Override
	public String formatCriteria() {
		return field + " " + operator + " " + criteria; 
	}

	@Override
	public String getTextualRepresentation() {
		// Joins the parts with single spaces around the operator's textual representation. This is
		// the form createFromTextualRepresentation in the factory splits back apart, where trim
		// removes those spaces again.
		return field + " " + operator.getTextualRepresentation() + " " + criteria;
	}

	public String getField() {
		return field;
	}

	public FilterCriteriaOperator getOperator() {
		return operator;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public void setOperator(FilterCriteriaOperator operator) {
		this.operator = operator;
	}

}
