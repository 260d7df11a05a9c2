package com.zalvevio.base.algo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum AlleleColumn {
	/**
	 * e.g. allele0Seq, allele1Seq, allele2Seq etc.
	 */
	ALLELE_SEQ("allele(\\d+)Seq"),
	/**
	 * e.g. allele0Score, allele1Score, allele2Score etc.
	 */
	ALLELE_SCORE("allele(\\d+)Score"),
	/**
	 * e.g. allele0HapLink, allele1HapLink, allele2HapLink etc.
	 */
	ALLELE_HAP_LINK("allele(\\d+)HapLink"),
	/**
	 * e.g. allele0ReadCount, allele1ReadCount, allele2ReadCount etc.
	 */
	ALLELE_READ_COUNT("allele(\\d+)ReadCount"),
	/**
	 * e.g. allele0Gene, allele1Gene, allele2Gene etc.
	 */
	ALLELE_GENE("allele(\\d+)Gene");

	private final Pattern pattern;

	private AlleleColumn(String pattern)
	{
		this.pattern = Pattern.compile(pattern);
	}

	/**
	 * Finds the AlleleColumn for the given code.
	 *
	 * @return The corresponding AlleleColumn, or <code>null</code> if none.
	 */
	public static AlleleColumn fromString(String code)
	{
		for (AlleleColumn f : AlleleColumn.values())
		{
			if (f.pattern.matcher(code).matches())
			{
				return f;
			}
		}
		return null;
	}

	/**
	 * Extracts the repeat number from the given value using the pattern of the given column
	 *
	 * @return The repeat number.
	 * @throws IllegalArgumentException
	 *             if allele column could not be parsed
	 */
	public static Integer getRepeatNumber(AlleleColumn column, String value)
	{
		Matcher matcher = column.pattern.matcher(value);
		if (matcher.find() == false)
			throw new IllegalArgumentException("The text '" + value + "' does not match the column pattern '"
					+ column.pattern.toString());
		return Integer.parseInt(matcher.group(1));
	}

	/**
	 * Returns the column title for, e.g. allele1Score or allele2HapLink etc.
	 */
	public String getColumnTitle(int repeat)
	{
		String s = this.pattern.pattern().replace("(\\d+)", Integer.toString(repeat));
		return s;
	}
}
