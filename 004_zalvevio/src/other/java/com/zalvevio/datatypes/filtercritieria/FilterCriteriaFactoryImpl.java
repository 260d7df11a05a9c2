/*
 * Creates filter criteria and criteria objects, and parses a criterion back from its one-line text
 * form. Parsing builds a regex alternation from each operator's textual representation and tries
 * two shapes in turn. The first is a bracketed operator, whose field and value are unescaped. The
 * second is a bare operator, whose parts are kept as written. Text that matches neither shape
 * raises IllegalArgumentException.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaObject;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCriteriaFactoryImpl implements FilterCriteriaFactory
{

	@Override
	public FilterCriteria createFilterCriteria()
	{
		return new FilterCriteriaImpl();
	}

	@Override
	public FilterCriteria createFromTextualRepresentation( final String textualRepresentation )
			throws IllegalArgumentException
	{
		final List< String > operatorsText = CreateList.of();
		// Maps each operator's text back to its enum constant, so the matched operator group can
		// be turned into an operator.
		final Map<String, FilterCriteriaOperator> operatorsMap = new HashMap<>();

		for ( FilterCriteriaOperator operator : FilterCriteriaOperator.values() )
		{
			final String operatorText = operator.getTextualRepresentation();
			operatorsMap.put( operatorText, operator );
			operatorsText.add( operatorText );
		}

		// Operator in brackets: field and criteria are escaped
		final Matcher matcherOperatorOpenClose = Pattern.compile(
				"^(.*?) \\[(" + String.join( "|", operatorsText ) + ")\\]{1} (.*)$"
		).matcher( textualRepresentation );
		// The lazy first group ends at the first " [op] " in the text. For "a [X] b [X] c", where
		// X is one operator's text, the field is "a" and the value is "b [X] c".
		if ( matcherOperatorOpenClose.matches() && matcherOperatorOpenClose.groupCount() == 3 )
		{
			// Groups are trimmed before unescaping. This bracketed shape is the one
			// FilterCriteriaImpl.getTextualRepresentation writes.
			return FilterCriteriaImpl.createUnescapedFilterCriteria(
					matcherOperatorOpenClose.group( 1 ).trim(),
					operatorsMap.get( matcherOperatorOpenClose.group( 2 ).trim() ),
					matcherOperatorOpenClose.group( 3 ).trim()
			);
		}

		// Operator without brackets: field and criteria are taken as they are
		final Matcher matcherOperator = Pattern.compile(
				"^(.*?) (" + String.join( "|", operatorsText ) + "){1} (.*)$"
		).matcher( textualRepresentation );
		// Reached only when no bracketed operator matched. The operator text needs a space on both
		// sides.
		if ( matcherOperator.matches() && matcherOperator.groupCount() == 3 )
		{
			final String field = matcherOperator.group( 1 ).trim();
			final FilterCriteriaOperator operator = operatorsMap.get( matcherOperator.group( 2 ).trim() );
			final String value = matcherOperator.group( 3 ).trim();
			return new FilterCriteriaImpl( field, operator, value );
		}

		throw new IllegalArgumentException( "Invalid textual representation" );
	}

	@Override
	public FilterCriteriaObject createFilterCriteriaObject()
	{
		return new FilterCriteriaObjectImpl();
	}

}
