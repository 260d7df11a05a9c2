/*
 * Holds one filter criterion as a field, an operator and a value, and renders it in several text
 * forms. Only getTextualRepresentation escapes the parts and wraps the operator text in brackets.
 * That produces the form the factory's bracketed pattern matches and createUnescapedFilterCriteria
 * reverses. Serialization swaps the object for a FilterCriteriaValue that stores the operator by
 * its enum name.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.filtercriteria.FilterCriteriaValue;

import java.io.ObjectStreamException;

import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.LookupTranslator;

public class FilterCriteriaImpl implements FilterCriteria, Replaceable
{
	public final static String OPERATOR_OPEN_BRACKET = "[";
	public final static String OPERATOR_CLOSE_BRACKET = "]";

	/**
	 * Puts a backslash before each bracket and doubles each backslash. For example, field a[b
	 * becomes a\[b and value c\d becomes c\\d.
	 */
	public final static CharSequenceTranslator ESCAPE_CRITERION = new LookupTranslator( new String[][] {
			{OPERATOR_OPEN_BRACKET, "\\["},
			{OPERATOR_CLOSE_BRACKET, "\\]"},
			{"\\", "\\\\"}
	});

	/**
	 * Reverses ESCAPE_CRITERION: c\\d turns back into c\d, and a\[b turns back into a[b.
	 */
	public final static CharSequenceTranslator UNESCAPE_CRITERION = new LookupTranslator( new String[][] {
			{"\\\\", "\\"},
			{"\\]", "]"},
			{"\\[", "["}
	});

	private String field;
	private FilterCriteriaOperator operator;
	private String criteria;

	public FilterCriteriaImpl( final String field,
							   final FilterCriteriaOperator operator,
							   final String value )
	{
		this.field = field;
		this.operator = operator;
		this.criteria = value;
	}

	public FilterCriteriaImpl()
	{
		// Defaults to an empty field and value with the CONTAINS operator.
		this( "", FilterCriteriaOperator.CONTAINS, "" );
	}

	public static FilterCriteriaImpl createUnescapedFilterCriteria(final String field,
							   final FilterCriteriaOperator operator,
							   final String value)
	{
		return new FilterCriteriaImpl(UNESCAPE_CRITERION.translate(field), operator,
				UNESCAPE_CRITERION.translate(value));
	}

	@Override
	public void restoreState( Object state ) throws ObjectStreamException
	{
		final FilterCriteriaValue value = (FilterCriteriaValue) state;
		// The value object's criteriaName holds the field and its criteriaField holds the
		// criterion value. writeReplace uses the same mapping.
		this.field = value.criteriaName;
		// valueOf throws IllegalArgumentException if the stored name matches no operator constant.
		this.operator = FilterCriteriaOperator.valueOf( value.operator );
		this.criteria = value.criteriaField;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final FilterCriteriaValue value = new FilterCriteriaValue();
		value.criteriaField = criteria;
		value.criteriaName = field;
		value.operator = operator.name();
		return value;
	}

	@Override
	public String createHistoryString()
	{
		// Uses the operator's toString rather than its textual representation and escapes nothing,
		// as does formatCriteria.
		return String.format( "'%s %s %s'", field, operator.toString(), criteria );
	}

	@Override
	public String toString()
	{
		return "FilterCriteria [field=" + field + ", operator=" + operator + ", criteria=" + criteria + "]";
	}

	@Override
	public String formatCriteria()
	{
		return this.field + " " + this.operator + " " + this.criteria;
	}

	@Override
	public String getTextualRepresentation()
	{
		return ESCAPE_CRITERION.translate(this.field) + " " +
				OPERATOR_OPEN_BRACKET + this.operator.getTextualRepresentation() + OPERATOR_CLOSE_BRACKET +
				" " + ESCAPE_CRITERION.translate(this.criteria);
	}

	@Override public String getField()
	{
		return field;
	}

	@Override public FilterCriteriaOperator getOperator()
	{
		return operator;
	}

	@Override public String getCriteria()
	{
		return this.criteria;
	}

	@Override public void setField( String field )
	{
		this.field = field;
	}

	@Override public void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	@Override public void setOperator( FilterCriteriaOperator operator )
	{
		this.operator = operator;
	}

}
