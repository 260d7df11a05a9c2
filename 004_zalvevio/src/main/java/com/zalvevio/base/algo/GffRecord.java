package com.zalvevio.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one parsed GFF line. Fields are set once in the constructor and lists are copied there, so
 * later changes to the builder's lists do not reach the record.
 */
public final class GffRecord implements Serializable
{
	private static final long serialVersionUID = 7087383587887588742L;

	/** The sequence that this feature should be attached to. */
	private String seqId;

	/** The source of this feature. */
	private String source;

	/** The type of this feature. */
	private String type;

	/** The start position of this feature. */
	private final int start;

	/** The end position of this feature. */
	private final int end;

	/** The score of this feature. */
	private final Double score;

	/** The strand of this feature. */
	private final Region.Strand strand;

	/** The phase of this feature. */
	private final Integer phase;

	/** Optional unique identifier of this feature. */
	private final String id;

	/** Optional value of the Name attribute of this feature. */
	private final String singleValue;

	/** Values of the Alias attribute of this feature. */
	private final List<String> names;

	/** Values of the Parent attribute of this feature. */
	private final List<String> aliases;

	/** Values of the Target attribute of this feature. */
	private final List<String> parents;

	/** Values of the Gap attribute of this feature. */
	private final List<String> targets;

	/** Values of the Derives_from attribute of this feature. */
	private final List<String> gaps;

	/** Values of the Note attribute of this feature. */
	private final List<String> derivesFrom;

	/** Values of the Dbxref attribute of this feature. */
	private final List<String> notes;

	/** Values of the Ontology_term attribute of this feature. */
	private final List<String> dbxrefs;

	/** Optional Boolean whether this feature is on a circular sequence. */
	private final Boolean circular;

	/** List of all other attributes for this feature. */
	private final List<Attribute2> attributes;

	public GffRecord( final String seqId, final String source, final String type, final int start, final int end, final Double score, final Region.Strand strand, final Integer phase, final String id, final String singleValue,
			final List<String> names, final List<String> aliases, final List<String> parents, final List<String> targets, final List<String> gaps, final List<String> derivesFrom, final List<String> notes,
			final List<String> dbxrefs, final Boolean circular, final List<Attribute2> attributes )
	{
		this.seqId = seqId;
		this.source = source;
		this.type = type;

		this.start = start;
		this.end = end;
		this.score = score;

		this.strand = strand;
		this.phase = phase;

		this.id = id;
		this.singleValue = singleValue;
		// copyList throws NullPointerException on a null list, so every list argument must be
		// non-null.
		this.names = copyList( names );
		this.aliases = copyList( aliases );
		this.parents = copyList( parents );
		this.targets = copyList( targets );
		this.gaps = copyList( gaps );
		this.derivesFrom = copyList( derivesFrom );
		this.notes = copyList( notes );
		this.dbxrefs = copyList( dbxrefs );
		this.circular = circular;

		this.attributes = copyList( attributes );
	}

	public String getSeqId()
	{
		return seqId;
	}

	public String getSource()
	{
		return source;
	}

	public String getType()
	{
		return type;
	}

	public int getStart()
	{
		return start;
	}

	public int getEnd()
	{
		return end;
	}

	public Double getScore()
	{
		return score;
	}

	public Region.Strand getStrand()
	{
		return strand;
	}

	public Integer getPhase()
	{
		return phase;
	}

	public Boolean getCircular()
	{
		return circular;
	}

	public boolean hasId()
	{
		return id != null;
	}

	public String getId()
	{
		return id;
	}

	public boolean hasSingleValue()
	{
		return singleValue != null;
	}

	public String getSingleValue()
	{
		return singleValue;
	}

	/**
	 * Returns the stored list itself, as do the other list getters, so a caller changing it
	 * changes this record.
	 */
	public List<String> getNames()
	{
		return names;
	}

	/**
	 * True when the aliases list is non-empty; GffRecordSplitter fills that list from Parent
	 * attributes.
	 */
	public boolean hasAliases()
	{
		return !aliases.isEmpty();
	}

	public List<String> getAliases()
	{
		return aliases;
	}

	public List<String> getParents()
	{
		return parents;
	}

	public List<String> getTargets()
	{
		return targets;
	}

	public List<String> getGaps()
	{
		return gaps;
	}

	public List<String> getDerivesFrom()
	{
		return derivesFrom;
	}

	public List<String> getNotes()
	{
		return notes;
	}

	public List<String> getDbxrefs()
	{
		return dbxrefs;
	}

	public List<Attribute2> getAttributes()
	{
		return attributes;
	}

	// returns the same value as getCircular()
	public Boolean getCircularValue()
	{
		return circular;
	}

	private static <T> List<T> copyList( final List<T> list )
	{
		return new ArrayList<T>( list );
	}

	private void readObject( final ObjectInputStream in ) throws ClassNotFoundException, IOException
	{
		in.defaultReadObject();

		// Deserialization creates new strings; interning restores sharing with builder-produced
		// values. The null checks keep records that lack these fields readable.
		if ( seqId != null )
			seqId = seqId.intern();
		if ( source != null )
			source = source.intern();
		if ( type != null )
			type = type.intern();
	}
}
