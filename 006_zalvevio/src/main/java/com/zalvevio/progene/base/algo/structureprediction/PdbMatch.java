/*
 * Describes one alignment hit against a PDB chain: accession and chain, the aligned query and hit
 * segments with their start positions, scores (E-value, identity, coverage, template quality) and
 * a description. Only the six alignment fields are serialized, copied through a value object by
 * writeReplace and restoreState. The five score and description fields are transient, so after a
 * round trip they read 0.0 or null. Matches order by accession alone.
 */
package com.zalvevio.progene.base.algo.structureprediction;

import com.zalvevio.data.Replaceable;

import java.io.ObjectStreamException;

public final class PdbMatch implements Replaceable, Comparable<PdbMatch>
{

	private static final long serialVersionUID = 1L;

	private String accession;
	private String chain;

	private String querySegment;
	private String hitSegment;
	private int querySegmentStart;
	private int hitSegmentStart;
	/**
	 * Transient; set only by the longer constructor and absent from the serialized value.
	 */
	private transient double eValue;
	private transient double hitIdentity;
	private transient double coverage;
	private transient double templateQuality;
	private transient String description;

	public PdbMatch()
	{
	}

	/**
	 * Leaves the scores at 0.0 and the description at null.
	 */
	public PdbMatch(final String accession, final String chain, final String querySegment, final String hitSegment, final int querySegmentStart, final int hitSegmentStart)
	{
		this.accession = accession;
		this.chain = chain;
		this.querySegment = querySegment;
		this.hitSegment = hitSegment;
		this.querySegmentStart = querySegmentStart;
		this.hitSegmentStart = hitSegmentStart;
	}

	/**
	 * Callers must pass the scores in the order identity, E-value, template quality, coverage,
	 * which differs from the field order.
	 */
	public PdbMatch(
		final String accession, final String chain, final String querySegment,
		final String hitSegment, final int querySegmentStart, final int hitSegmentStart,
		final String description, final double hitIdentity, final double eValue,
		final double templateQuality, final double coverage)
	{
		// Delegates the alignment fields to the shorter constructor, then fills the transient
		// ones.
		this(accession, chain, querySegment, hitSegment, querySegmentStart, hitSegmentStart);
		this.description = description;
		this.hitIdentity = hitIdentity;
		this.eValue = eValue;
		this.templateQuality = templateQuality;
		this.coverage = coverage;
	}

	public String getAccession()
	{
		return accession;
	}

	public String getChain()
	{
		return chain;
	}

	public String getQuerySegment()
	{
		return querySegment;
	}

	public String getHitSegment()
	{
		return hitSegment;
	}

	public int getQuerySegmentStart()
	{
		return querySegmentStart;
	}

	public int getHitSegmentStart()
	{
		return hitSegmentStart;
	}

	public double getHitIdentity()
	{
		return hitIdentity;
	}

	public double getEvalue()
	{
		return eValue;
	}

	public String getDescription()
	{
		return description;
	}

	public double getTemplateQuality()
	{
		return templateQuality;
	}

	public double getCoverage()
	{
		return coverage;
	}

	@Override
	public String toString()
	{
		// Produces eleven "Label: value" lines, each ending with the platform line separator,
		// including the transient fields.
		final StringBuilder sb = new StringBuilder();
		final String nl = System.lineSeparator();

		sb.append("Accession: " + accession + nl);
		sb.append("Chain: " + chain + nl);
		sb.append("Query segment: " + querySegment + nl);
		sb.append("Hit segment: " + hitSegment + nl);
		sb.append("Query segment start: " + querySegmentStart + nl);
		sb.append("Hit segment start: " + hitSegmentStart + nl);
		sb.append("Hit identity: " + hitIdentity + nl);
		sb.append("E-value: " + eValue + nl);
		sb.append("Description: " + description + nl);
		sb.append("Template quality: " + templateQuality + nl);
		sb.append("Coverage: " + coverage + nl);

		return sb.toString();
	}

	@Override
	public int compareTo(final PdbMatch other)
	{
		// Only the accession is compared, so different chains of one entry compare equal; both
		// accessions must be non-null.
		return accession.compareTo(other.getAccession());
	}

	@Override
	public void restoreState(final Object state) throws ObjectStreamException
	{
		// Only the six alignment fields are restored; the transient scores keep their defaults of
		// 0.0 and null.
		final PdbMatchValue value = (PdbMatchValue)state;
		accession = value.accession;
		chain = value.chain;
		querySegment = value.querySegment;
		hitSegment = value.hitSegment;
		querySegmentStart = value.querySegmentStart;
		hitSegmentStart = value.hitSegmentStart;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException
	{
		final PdbMatchValue value = new PdbMatchValue();
		value.accession = accession;
		value.chain = chain;
		value.querySegment = querySegment;
		value.hitSegment = hitSegment;
		value.querySegmentStart = querySegmentStart;
		value.hitSegmentStart = hitSegmentStart;
		return value;
	}
}
