/*
 * Parses a filter-criteria string made of a field, an operator and a value into a FilterCriteria,
 * and also creates empty criteria. A static block collects the textual representation of every
 * operator into a lookup map and builds two regexes from them: one for an operator in square
 * brackets, as FilterCriteriaImpl.getTextualRepresentation writes it, and one for a bare operator.
 * createFromTextualRepresentation tries the bracketed form first, then the bare form, and
 * otherwise throws.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaFactory;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilterCriteriaFactoryImpl implements FilterCriteriaFactory {

  /**
   * Operator strings in enum order; joined with "|" they become the regex alternation in both
   * patterns.
   */
  private static final List<String> OPERATOR_STRINGS = CreateList.<String>of();
  private static final Map<String, FilterCriteriaOperator> OPERATOR_FROM_STRING = new HashMap<>();

  private static final Pattern OPERATOR_ESCAPED_PATTERN;
  private static final Pattern OPERATOR_NOT_ESCAPED_PATTERN;

  static {
    for (FilterCriteriaOperator operator : FilterCriteriaOperator.values()) {
      String operatorString = operator.getTextualRepresentation();
      OPERATOR_FROM_STRING.put(operatorString, operator);
      OPERATOR_STRINGS.add(operatorString);
    }

    // make pattern based on supported operators
    OPERATOR_ESCAPED_PATTERN = Pattern.compile(new String("^(.*?) \\[(").concat(
        String.join("|", OPERATOR_STRINGS)).concat(")\\]{1} (.*)$"));
    OPERATOR_NOT_ESCAPED_PATTERN = Pattern.compile(new String("^(.*?) (").concat(
        String.join("|", OPERATOR_STRINGS)).concat("){1} (.*)$"));
  }

  @Override
  public FilterCriteria createFilterCriteria() {
    return new FilterCriteriaImpl();
  }

  @Override
  public FilterCriteria createFromTextualRepresentation(String textualRepresentation)
      throws IllegalArgumentException {
    // check if the operator is written in escape brackets
    Matcher operatorEscapedMatcher = OPERATOR_ESCAPED_PATTERN.matcher(textualRepresentation);
    // This form is tried first so that a value holding " OP " after a bracketed operator does not
    // move the split: "f [OP] x OP y" yields field "f" and value "x OP y".
    if (operatorEscapedMatcher.matches() && operatorEscapedMatcher.groupCount() == 3) {
      String field = operatorEscapedMatcher.group(1).trim();

      String stringOperator = operatorEscapedMatcher.group(2);
      stringOperator = stringOperator.trim();
      // Group 2 matched one alternation entry, and those entries are exactly the map's keys.
      FilterCriteriaOperator operator = OPERATOR_FROM_STRING.get(stringOperator);

      String value = operatorEscapedMatcher.group(3).trim();

      return FilterCriteriaImpl.createUnescapedFilterCriteria(field, operator, value);
    }

    // fall back to the operator without escape brackets
    Matcher matcher = OPERATOR_NOT_ESCAPED_PATTERN.matcher(textualRepresentation);
    if (matcher.matches() && matcher.groupCount() == 3) {
      String field = matcher.group(1).trim();

      String stringOperator = matcher.group(2);
      stringOperator = stringOperator.trim();
      FilterCriteriaOperator operator = OPERATOR_FROM_STRING.get(stringOperator);

      String value = matcher.group(3).trim();

      // This path does no unescaping, so backslashes in field and value are kept as typed.
      return new FilterCriteriaImpl(field, operator, value);
    }

    throw new IllegalArgumentException("Invalid textual representation");
  }
}
