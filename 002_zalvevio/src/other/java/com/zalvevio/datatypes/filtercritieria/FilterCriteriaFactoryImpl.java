/*
 * Creates filter criteria and criteria objects, and parses a single criterion from text. Parsing
 * builds one regular expression whose middle group is an alternation of every operator's textual
 * representation. It then maps the matched operator text back to its operator through a lookup
 * map. The text before the operator becomes the field and the text after it becomes the criteria,
 * both trimmed.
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

public class FilterCriteriaFactoryImpl implements FilterCriteriaFactory {

	@Override
	public FilterCriteria createFilterCriteria() {
		return new FilterCriteriaImpl();
	}

	@Override
	public FilterCriteria createFilterCriteria(String field, FilterCriteriaOperator operator, String criteria) {
		return new FilterCriteriaImpl(field, operator, criteria);
	}

	@Override
	public FilterCriteria createFromTextualRepresentation(String value) {
		List<String> representations = CreateList.of();
		Map<String,FilterCriteriaOperator> operatorsByRepresentation = new HashMap<String, FilterCriteriaOperator>();
		for (FilterCriteriaOperator operator : FilterCriteriaOperator.values()) {
			String representation = operator.getTextualRepresentation();
			representations.add(representation);
			operatorsByRepresentation.put(representation, operator);
		}
		// Group 1 is greedy, so when the text holds several operator forms, the rightmost place
		// where one matches is used. At a single position, the first representation in values()
		// order wins.
		Matcher matcher = Pattern.compile(new String("^(.*)(").concat(String.join("|", representations)).concat(")(.*)$")).matcher(value);
		if (matcher.matches() && matcher.groupCount() == 3) {
			String name = matcher.group(1).trim();
			FilterCriteriaOperator operator = operatorsByRepresentation.get(matcher.group(2));
			String criteria = matcher.group(3).trim();
			return new FilterCriteriaImpl(name, operator, criteria);
		} else {
			// Text containing none of the operator representations ends up here.
			return null;
		}
	}

	@Override
	public FilterCriteriaObject createFilterCriteriaObject() {
		return new FilterCriteriaObjectImpl();
	}

}
