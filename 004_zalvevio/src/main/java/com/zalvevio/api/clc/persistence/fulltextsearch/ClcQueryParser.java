package com.zalvevio.api.clc.persistence.fulltextsearch;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermRangeQuery;

/**
 * ClcQueryParser is the same as {@link QueryParser} but with two exceptions:
 * <ul>
 * <li>It supports searching on dates and times, like <code>birthDateTime:[2011-10-10T08:00 TO 2011-10-11]</code>
 * as opposed to searching on separate date and time fields, as Lucene does.
 * <li>It supports the length field in any range query such as <code>length:[5 TO 12]</code>
 * </ul>
 */
public class ClcQueryParser extends QueryParser {

	/**
	 * Creates a new {@link ClcQueryParser}.
	 * 
	 * @param defaultField
	 *            The default field for query terms.
	 * @param analyzer
	 *            The analyzer to use
	 */
	public ClcQueryParser(final String defaultField, final Analyzer analyzer) {
		super(defaultField, analyzer);
	}

	/**
	 * Parse a string in the standard Lucene query format. Comparisons can be fuzzy, use range
	 * queries etc and wildcards are supported in several positions. The
	 * string is parsed token by token and synonyms are called as necessary.
	 * 
	 * <b>Date and times</b> in the ISO format, i.e. <code>YYYY-MM-DDTHH:MM</code>, e.g. <code>2011-10-10T08:00</code>,
	 * are supported in strings of the query format.
	 * 
	 * @param query The query to parse
	 * @return The parsed query
	 * @see org.apache.lucene.queryparser.classic.QueryParser#parse(java.lang.String)
	 */
	@Override
	public Query parse(final String query) throws ParseException {
		return super.parse(query);
	}

	/**
	 * For any given field, numbers and dates and times are supported. Other values are analysed.
	 * 
	 * @param field The name of the property to query. Converted to lower case in any case since all property keys in the search
	 * index are indexed as lower case.
	 * @param textBetween text before the TO expression
	 * @param textAfter text after the TO expression
	 * @param inclusive True if the start is inclusive
	 * @param endInclusive True if the end is inclusive
	 */
	@Override
	protected Query getRangeQuery(final String field, final String textBetween, final String textAfter,
			final boolean inclusive, final boolean endInclusive) throws ParseException {

		final String fieldLowerCase = field.toLowerCase();
		Query query;
		try {
			// A numeric range is built only when both bounds parse as int. Terms compare as
			// strings, so both bounds get the same padding that getFieldQuery applies to length.
			final int valueBetween = Integer.parseInt(textBetween);
			final int valueAfter = Integer.parseInt(textAfter);
			query = TermRangeQuery.newStringRange(fieldLowerCase, NumberUtils.pad(valueBetween),
					NumberUtils.pad(valueAfter), inclusive, endInclusive);
		} catch (final NumberFormatException e) {
			
			// We have either a date(time) query or string query
			// Only support length as integer for current version. In future versions, check the type the length field has and possibly pad.
			if ("length".equals(field)) {
				throw new ParseException(e.getMessage());
			}
			
			// Here at least one bound is not an int. Both bounds go into a string range after
			// date-time normalisation.
			query = super.getRangeQuery(fieldLowerCase, getDateTimeSupportingValue(textBetween), getDateTimeSupportingValue(textAfter),
					inclusive, endInclusive);
		}
		return query;
	}

	/**
	 * @param field
	 *            Name of the property to match. Converted to lower case since all property keys are considered lower case.
	 * @param textBetween
	 *            Text of the term, unanalyzed
	 * @param quoted
	 *            True if the term was quoted
	 */
	@Override
	protected Query getFieldQuery(final String field, final String textBetween, final boolean quoted) throws ParseException {

		final String fieldLowerCase = field.toLowerCase();
		if ("length".equals(fieldLowerCase)) {
			try {
				// A length term that is not an int gives a ParseException.
				final int value = Integer.parseInt(textBetween);
				return super.getFieldQuery(fieldLowerCase, NumberUtils.pad(value), quoted);
			} catch (final NumberFormatException e) {
				throw new ParseException(e.getMessage());
			}
		} else {
			return super.getFieldQuery(fieldLowerCase, getDateTimeSupportingValue(textBetween), quoted);
		}	
	}

	/**
	 * <p>
	 * Converts date + time into Lucene ISO format (YYYY-MM-DDTHHmm) by removing the middle ":".
	 * Both " " and "T" are supported between date and time.
	 * </p> 
	 * 
	 * <p>
	 * If <code>text</code> is a plain text word, <code>text</code> is returned.
	 * </p>
	 * 
	 * @param text The text to "sanitize"
	 * @return The transformed date(time) or <code>text</code> if it is not a date(time) string.
	 */
	private String getDateTimeSupportingValue(final String text) {
		// "2011-10-10 08:00" and "2011-10-10T08:00" both become "2011-10-10T0800". Text that does
		// not match the whole pattern is returned unchanged, including a bare date such as
		// "2011-10-10".
		return text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2})( |T)(\\d{2})(:)?(\\d{2})$", "$1T$3$5");
	}
}
