/*
 * Checked exception whose message reports a position outside a chromosome's 1-based valid range.
 */
package com.zalvevio.api.clc.formats;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;

public class ChromosomeRangeViolationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ChromosomeRangeViolationException(final Chromosome chromosome, final int position)
	{
		// For position 0 on chromosome chr1 of length 1000, the message ends "chromosome
		// chr1(1..1000)." with no space before the parenthesis.
		super("The position " + position + " is outside the valid range for " + "chromosome " + chromosome.getName() + "(" + 1 + ".." + chromosome.getLength() + ").");
	}

}
