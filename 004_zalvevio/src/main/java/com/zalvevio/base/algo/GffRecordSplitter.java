package com.zalvevio.base.algo;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder that collects the fields of one GFF line. Each known attribute tag goes to its own list
 * and every other tag goes to attributes; build() then produces a GffRecord.
 */
final class GffRecordSplitter
{
	
	/** The sequence that this feature should be attached to. */
	private String seqId;

	/** The source of this feature. */
	private String source;

	/** The type of this feature. */
	private String type;

	/** The start position of this feature. */
	private int start;
	
	/** The end position of this feature. */
	private int end;

	/** The score of this feature. */
	private Double score;

	/** The strand of this feature. */
	private Region.Strand strand;

	/** The phase of this feature. */
	private Integer phase;

	/** Optional unique identifier of this feature. */
	private String id;

	/** Optional value of the Name attribute of this feature. */
	private String singleValue;
	
	/** Values of the Alias attribute of this feature. */
	private List<String> names;

	/** Values of the Parent attribute of this feature. */
	private List<String> aliases;

	/** Values of the Target attribute of this feature. */
	private List<String> parents;

	/** Values of the Gap attribute of this feature. */
	private List<String> targets;

	/** Values of the Derives_from attribute of this feature. */
	private List<String> gaps;

	/** Values of the Note attribute of this feature. */
	private List<String> derivesFrom;

	/** Values of the Dbxref attribute of this feature. */
	private List<String> notes;

	/** Values of the Ontology_term attribute of this feature. */
	private List<String> dbxrefs;

	/** Optional Boolean whether this feature is on a circular sequence. */
	private Boolean circular;
	/** Whether a repeated or non-boolean Is_circular attribute has been seen. */
	private boolean circularSet = false;

	/** List of all other attributes found in the input line. */
	private List<Attribute2> attributes;

	public static GffRecordSplitter create()
	{
		return new GffRecordSplitter();
	}

	/**
	 * Copies every field of an existing record. List contents go into this builder's own lists, so
	 * editing the builder leaves the record unchanged. circularSet starts false again.
	 */
	public static GffRecordSplitter fromFeature( final GffRecord feature )
	{
		return create().setSeqId( feature.getSeqId() ).setSource( feature.getSource() ).setType( feature.getType() ).setStart( feature.getStart() ).setEnd( feature.getEnd() ).setScore( feature.getScore() )
				.setStrand( feature.getStrand() ).setPhase( feature.getPhase() ).setId( feature.getId() ).setSingleValue( feature.getSingleValue() ).setNames( feature.getNames() ).setAliases( feature.getAliases() )
				.setParents( feature.getParents() ).setTargets( feature.getTargets() ).setGaps( feature.getGaps() ).setDerivesFrom( feature.getDerivesFrom() ).setNotes( feature.getNotes() )
				.setDbxrefs( feature.getDbxrefs() ).setCircular( feature.getCircular() ).setAttributes( feature.getAttributes() );
	}

	private GffRecordSplitter()
	{
		// Every list starts as an ArrayList, which the cast in trimList depends on.
		names = new ArrayList<String>();
		aliases = new ArrayList<String>();
		parents = new ArrayList<String>();
		targets = new ArrayList<String>();
		gaps = new ArrayList<String>();
		derivesFrom = new ArrayList<String>();
		notes = new ArrayList<String>();
		dbxrefs = new ArrayList<String>();

		attributes = new ArrayList<Attribute2>();
	}

	/**
	 * Populate with sequence.
	 *
	 * @param seqId sequence id
	 * @return this builder
	 */
	public GffRecordSplitter setSeqId( final String seqId )
	{
		this.seqId = internString( seqId );
		return this;
	}

	/**
	 * Populate with source.
	 *
	 * @param source feature source
	 * @return this builder
	 */
	public GffRecordSplitter setSource( final String source )
	{
		this.source = internString( source );
		return this;
	}


	/**
	 * Populate with type.
	 *
	 * @param type feature type
	 * @return this builder
	 */
	public GffRecordSplitter setType( final String type )
	{
		this.type = internString( type );
		return this;
	}

	/**
	 * Populate with start.
	 *
	 * @param start start position
	 * @return this builder
	 */
	public GffRecordSplitter setStart( final int start )
	{
		this.start = start;
		return this;
	}

	/**
	 * Populate with end.
	 *
	 * @param end end position
	 * @return this builder
	 */
	public GffRecordSplitter setEnd( final int end )
	{
		this.end = end;
		return this;
	}


	/**
	 * Populate with score.
	 *
	 * @param score the score associated with the feature
	 * @return this builder
	 */
	public GffRecordSplitter setScore( final Double score )
	{
		this.score = score;
		return this;
	}

	/**
	 * Populate with strand.
	 *
	 * @param strand feature strand
	 * @return this builder
	 */
	public GffRecordSplitter setStrand( final Region.Strand strand )
	{
		this.strand = strand;
		return this;
	}

	/**
	 * Populate with phase.
	 *
	 * @param phase feature phase
	 * @return this builder
	 */
	public GffRecordSplitter setPhase( final Integer phase )
	{
		this.phase = phase;
		return this;
	}

	/**
	 * Populate with a unique id.
	 *
	 * @param id unique id
	 * @return this builder
	 */
	private GffRecordSplitter setId( final String id )
	{
		this.id = id;
		return this;
	}

	/**
	 * Populate with the value of the Name attribute.
	 *
	 * @param singleValue the name provided with the feature
	 * @return this builder
	 */
	private GffRecordSplitter setSingleValue( final String singleValue )
	{
		this.singleValue = singleValue;
		return this;
	}

	/**
	 * Replaces the names list.
	 *
	 * @param names the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setNames( final List<String> names )
	{
		// clear plus addAll keeps the same ArrayList instance, which trimList needs. A null
		// argument throws NullPointerException.
		this.names.clear();
		this.names.addAll(names);
		return this;
	}

	/**
	 * Replaces the aliases list.
	 *
	 * @param aliases the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setAliases( final List<String> aliases )
	{
		this.aliases.clear();
		this.aliases.addAll(aliases);
		return this;
	}

	/**
	 * Replaces the aliases list with a single value (useful for overwriting)
	 *
	 * @param newAlias the value to set
	 * @return this builder
	 */
	public GffRecordSplitter setAlias( final String newAlias )
	{
		// Replaces the aliases list, which addAttribute fills from Parent, with the single value
		// given.
		aliases.clear();
		aliases.add(newAlias);
		return this;
	}

	/**
	 * Replaces the parents list.
	 *
	 * @param parents the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setParents( final List<String> parents )
	{
		this.parents.clear();
		this.parents.addAll(parents);
		return this;
	}

	/**
	 * Replaces the targets list.
	 *
	 * @param targets the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setTargets( final List<String> targets )
	{
		this.targets.clear();
		this.targets.addAll(targets);
		return this;
	}

	/**
	 * Replaces the gaps list.
	 *
	 * @param gaps the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setGaps( final List<String> gaps )
	{
		this.gaps.clear();
		this.gaps.addAll(gaps);
		return this;
	}

	/**
	 * Replaces the derivesFrom list.
	 *
	 * @param derivesFrom the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setDerivesFrom( final List<String> derivesFrom )
	{
		this.derivesFrom.clear();
		this.derivesFrom.addAll(derivesFrom);
		return this;
	}

	/**
	 * Replaces the notes list.
	 *
	 * @param notes the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setNotes( final List<String> notes )
	{
		this.notes.clear();
		this.notes.addAll(notes);
		return this;
	}

	/**
	 * Replaces the dbxrefs list.
	 *
	 * @param dbxrefs the values to store
	 * @return this builder
	 */
	private GffRecordSplitter setDbxrefs( final List<String> dbxrefs )
	{
		this.dbxrefs.clear();
		this.dbxrefs.addAll(dbxrefs);
		return this;
	}

	/**
	 * Populate with the circular sequence value.
	 *
	 * @param circular is the feature circular
	 * @return this builder
	 */
	private GffRecordSplitter setCircular( final Boolean circular )
	{
		this.circular = circular;
		return this;
	}

	/**
	 * Replaces the attributes list.
	 *
	 * @param attributes the attributes provided with the feature
	 * @return this builder
	 */
	private GffRecordSplitter setAttributes( final List<Attribute2> attributes )
	{
		this.attributes.clear();
		this.attributes.addAll(attributes);
		return this;
	}

	public GffRecordSplitter addAttribute( final String attributeKey, final List<String> attributeValues, final GffParseResult parseResult, final int currentLine, final String line ) throws LineFormatException
	{
		// A line without a tag is reported through parseResult and its values are dropped.
		if (Null.isEmpty( attributeKey ))
		{
			parseResult.recordAttributeWithoutTag( currentLine, line );
			return this;
		}
		// Values are read with get(0) below, so an empty list returns early with nothing recorded.
		if (attributeValues.isEmpty())
			return this;

		switch ( attributeKey )
		{
			case "ID":
				// ID allows exactly one value per line; a second value or a second ID tag throws
				// LineFormatException.
				if (attributeValues.size() > 1)
					throw new LineFormatException( "has more than one value for attribute of type id", currentLine, line );
				else
				{
					if (id != null)
						throw new LineFormatException( "has more than one attribute of type id", currentLine, line );
					// Only one value, so get the first:
					id = attributeValues.get( 0 );
				}
				break;

			case "Name":
				// a Name already set is kept
				if (singleValue != null)
				{
					parseResult.recordMultipleNames( currentLine, line );
					return this;
				}
				if (attributeValues.size() > 1)
					parseResult.recordMultipleNames( currentLine, line );
				singleValue = attributeValues.get( 0 );
				break;

			// Known tags append, so repeated tags accumulate. Each tag goes to the field whose
			// comment names that attribute.
			case "Alias":
				names.addAll( attributeValues );
				break;

			case "Parent":
				aliases.addAll( attributeValues );
				break;

			case "Target":
				parents.addAll( attributeValues );
				break;

			case "Gap":
				targets.addAll( attributeValues );
				break;

			case "Derives_from":
				gaps.addAll( attributeValues );
				break;

			case "Note":
				derivesFrom.addAll( attributeValues );
				break;

			case "Dbxref":
				notes.addAll( attributeValues );
				break;

			case "Ontology_term":
				dbxrefs.addAll( attributeValues );
				break;

			case "Is_circular":
				// Once a conflict is seen, circularSet stays true and circular stays null, so
				// every later Is_circular is reported too. Example: Is_circular=true followed by
				// Is_circular=false leaves null.
				if (attributeValues.size() > 1 || circular != null || circularSet)
				{
					circularSet = true;
					circular = null;
					parseResult.recordMultipleCircular( currentLine, line );
				}
				else
				{
					String value = attributeValues.get( 0 );
					// Case is ignored, so "TRUE" parses to true. A non-boolean value leaves
					// circular null but sets circularSet, so a later valid value counts as a
					// repeat.
					if (!(value.equalsIgnoreCase( "true" ) || value.equalsIgnoreCase( "false" )))
					{
						circularSet = true;
						parseResult.recordNonBooleanCircular( currentLine, line );
					}
					else
					{
						circular = Boolean.parseBoolean( value );
					}
				}
				break;

			default:
				// Unknown tags keep their input order. The key is interned and the values are
				// copied, so the caller may reuse its list.
				attributes.add( new Attribute2( attributeKey.intern(), new ArrayList<String>( attributeValues ) ) );
		}
		return this;
	}

	public GffRecord build()
	{
		// After this, lists that were empty are immutable, and adding to them throws
		// UnsupportedOperationException; use a fresh builder for each record.
		trimLists();

		return new GffRecord( seqId, source, type, start, end, score, strand, phase, id, singleValue, names, aliases, parents, targets, gaps, derivesFrom, notes, dbxrefs, circular, attributes );
	}

	/**
	 * Null-safe intern so that repeated ids, sources and types share one String instance across
	 * records.
	 */
	private String internString( final String str )
	{
		return str != null ? str.intern() : null;
	}

	private void trimLists()
	{
		names = trimList( names );
		aliases = trimList( aliases );
		parents = trimList( parents );
		targets = trimList( targets );
		gaps = trimList( gaps );
		derivesFrom = trimList( derivesFrom );
		notes = trimList( notes );
		dbxrefs = trimList( dbxrefs );

		attributes = trimList( attributes );
	}

	/**
	 * Empty lists become the shared immutable empty list, and the others are trimmed to size in
	 * place. The cast holds only while every list is an ArrayList, as the constructor sets up.
	 */
	private <E> List<E> trimList( final List<E> list )
	{
		if (list.isEmpty())
			return Collections.<E> emptyList();

		( (ArrayList<E>) list ).trimToSize();
		return list;
	}
}
