/*
 * Holds one filter condition (field, operator, criteria) and renders it three ways: a quoted
 * history string using the operator's user representation, a plain space-joined form, and an
 * escaped form "field [op] criteria" that FilterCriteriaFactoryImpl parses back. Two
 * LookupTranslators escape and unescape brackets and backslashes so that field and criteria text
 * cannot be read as the bracketed operator.
 */
package com.zalvevio.datatypes.filtercritieria;

import com.zalvevio.api.clc.filter.FilterCriteria;
import com.zalvevio.api.clc.filter.FilterCriteriaOperator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.LookupTranslator;

public class FilterCriteriaImpl implements FilterCriteria {

  public static final String INITIAL_VALUE = "";

  // these define how filter criteria operators and criteria are represented as a String
  public static final String OPERATOR_OPEN_BRACKET = "[";
  public static final String OPERATOR_CLOSE_BRACKET = "]";
  /**
   * Each "[", "]" and "\" gains a backslash: "a[b]" becomes "a\[b\]" and "x\y" becomes "x\\y".
   * After escaping, every "[" in field or criteria follows a backslash, so the factory's " ["
   * separator can only come from the operator.
   */
  public static final CharSequenceTranslator ESCAPE_CRITERION = new LookupTranslator(mapOf(
          OPERATOR_OPEN_BRACKET, "\\[",
          OPERATOR_CLOSE_BRACKET, "\\]",
          "\\", "\\\\"
  ));
  /**
   * Reverses ESCAPE_CRITERION, so "a\[b\]" goes back to "a[b]". Text that matches none of the
   * two-character keys passes through unchanged.
   */
  public static final CharSequenceTranslator UNESCAPE_CRITERION = new LookupTranslator(mapOf(
          "\\\\", "\\",
          "\\]", "]",
          "\\[", "["
  ));

    /**
     * Reads the arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
     * when it reaches the last key.
     */
    private static Map<CharSequence, CharSequence> mapOf(String ... strings) {
        Map<CharSequence, CharSequence> map = new HashMap<>();
        for (int i = 0; i < strings.length; i+=2) {
            map.put(strings[i], strings[i+1]);
        }
        return map;
    }

  public static final String HISTORY_QUOTES = "'";
  /**
   * Wraps the whole "field op criteria" in single quotes, e.g. 'name OP x'.
   */
  private static final String CRITERIA_FILTER = HISTORY_QUOTES + "%s %s %s" + HISTORY_QUOTES;

  private String field;
  private FilterCriteriaOperator operator;
  private String criteria;

  public FilterCriteriaImpl(String field, FilterCriteriaOperator operator, String criteria) {
    this.field = field;
    this.operator = operator;
    this.criteria = criteria;
  }

  /**
   * Starts with an empty field and empty criteria and the CONTAINS operator.
   */
  public FilterCriteriaImpl() {
    this(INITIAL_VALUE, FilterCriteriaOperator.CONTAINS, INITIAL_VALUE);
  }

  /**
   * Factory method for creating a FilterCriteria from an escaped textual representation.
   */
  public static FilterCriteriaImpl createUnescapedFilterCriteria(String escapedField, FilterCriteriaOperator operator, String escapedCriteria) {
    // Applies the reverse of getTextualRepresentation's escaping, so a parsed "a\[b" field is
    // stored as "a[b".
    return new FilterCriteriaImpl(
        UNESCAPE_CRITERION.translate(escapedField),
        operator,
        UNESCAPE_CRITERION.translate(escapedCriteria));
  }

  @Override
  public String createHistoryString() {
    return String.format(CRITERIA_FILTER, field, operator.getUserRepresentation(), criteria);
  }

  @Override
  public String toString() {
    return "FilterCriteria [field=" + field + ", operator=" + operator + ", criteria=" + criteria
        + "]";
  }

  @Override
  public String formatCriteria() {
    // Uses the operator's toString rather than its textual or user representation, and applies no
    // escaping.
    return field + " " + operator + " " + criteria;
  }


  @Override
  public String getTextualRepresentation() {
    // Builds exactly the shape that the factory's bracketed pattern expects: escaped field, space,
    // bracketed operator, space, escaped criteria.
    return
        ESCAPE_CRITERION.translate(field)
            + " "
            + OPERATOR_OPEN_BRACKET
            + operator.getTextualRepresentation()
            + OPERATOR_CLOSE_BRACKET
            + " "
            + ESCAPE_CRITERION.translate(criteria);
  }

  @Override
  public String getField() {
    return field;
  }

  @Override
  public FilterCriteriaOperator getOperator() {
    return operator;
  }

  @Override
  public String getCriteria() {
    return criteria;
  }

  @Override
  public void setField(String field) {
    this.field = field;
  }

  @Override
  public void setCriteria(String criteria) {
    this.criteria = criteria;
  }

  @Override
  public void setOperator(FilterCriteriaOperator operator) {
    this.operator = operator;
  }
}
