/*
 * Immutable record of one observed link between two exons, each end given by an exon number, a
 * five-prime flag, a fusion type and a position, plus a read count and a canonical flag. All
 * fields are set once in the constructor and only read through getters. isFusion and toString
 * derive their results from the two five-prime flags and exon numbers.
 */
package com.zalvevio.genomics.base.algo.fusion.report;

public class ExonConnection
{
	private final int count;
	private final int exonNumber1;
	private final boolean isFivePrime1;
	private final int exonNumber2;
	private final boolean isFivePrime2;
	private final FusionType fusionType1;
	private final FusionType fusionType2;
	private final boolean isCanonical;
	private final int pos1;
	private final int pos2;

	public ExonConnection(int count, int exonNumber1, boolean isFivePrime1, int exonNumber2, boolean isFivePrime2,
						  FusionType fusionType1, FusionType fusionType2, boolean isCanonical, int pos1, int pos2)
	{
		this.count = count;
		this.exonNumber1 = exonNumber1;
		this.isFivePrime1 = isFivePrime1;
		this.exonNumber2 = exonNumber2;
		this.isFivePrime2 = isFivePrime2;
		this.fusionType1 = fusionType1;
		this.fusionType2 = fusionType2;
		this.isCanonical = isCanonical;
		this.pos1 = pos1;
		this.pos2 = pos2;
	}

	public int getCount()
	{
		return count;
	}

	public int getExonNumber1()
	{
		return exonNumber1;
	}

	public boolean isFivePrime1()
	{
		return isFivePrime1;
	}

	public int getExonNumber2()
	{
		return exonNumber2;
	}

	public boolean isFivePrime2()
	{
		return isFivePrime2;
	}

	public FusionType getFusionType1()
	{
		return fusionType1;
	}

	public FusionType getFusionType2()
	{
		return fusionType2;
	}

	public boolean isCanonical()
	{
		return isCanonical;
	}

	public int getPos1()
	{
		return pos1;
	}

	public int getPos2()
	{
		return pos2;
	}

	public boolean isFusion()
	{
		// A connection counts as a fusion only when its two ends lie on different sides, one
		// five-prime and one three-prime; two ends on the same side give false.
		return isFivePrime1 != isFivePrime2;
	}

	/**
	 * Each type carries a donor flag: the two acceptor types report false and the two donor types
	 * report true.
	 */
	public enum FusionType
	{
		ACCEPTOR(false),
		WITHIN_EXON_ACCEPTOR(false),
		WITHIN_EXON_DONOR(true),
		DONOR(true);

		private boolean donor;

		FusionType(boolean donor)
		{
			this.donor = donor;
		}

		public boolean isDonor()
		{
			return donor;
		}
	}

	@Override
	public String toString()
	{
		// Each end is written as its side then its exon number, followed by the count; for example
		// five-prime exon 3 to three-prime exon 7 with count 12 gives 5'3-3'7:12.
		return (isFivePrime1 ? "5'" : "3'") + exonNumber1 + "-" + (isFivePrime2 ? "5'" : "3'") + exonNumber2 + ":" + count;
	}
}
