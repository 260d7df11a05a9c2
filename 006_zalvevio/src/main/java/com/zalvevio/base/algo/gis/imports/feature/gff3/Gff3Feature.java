package com.zalvevio.base.algo.gis.imports.feature.gff3;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a feature given by a line in a GFF3 file.
 * 
 * <p>Instances of this class are intended to be read-only; the returned lists
 * should not be modified.</p>
 * 
 */
public final class Gff3Feature implements Serializable {
    
    private static final long serialVersionUID = 7087383587887588742L;

    /**
     * The ID of the landmark used to establish the coordinate system
     * for the current feature, i.e. the 1st column of a line in GFF3.
     */
    private String sequenceId;
    /**
     * The source of the feature, i.e. the 2nd column of a line in GFF3.
     * (can be null)
     */
    private String source;
    /**
     * The type of the feature, i.e. the 3rd column of a line in GFF3.
     */
    private String type;
    /**
     * The 1-based start position (inclusive) of the feature in
     * the sequence with id equal to this feature's {@link #getSequenceId()}.
     * (cannot be greater than {@link #getEnd()})
     */
    private final int start;
    /**
     * The 1-based end position (inclusive) of the feature.
     */
    private final int end;
    /**
     * The score of the feature, i.e. the 6th column of a line in GFF3.
     * (can be null)
     */
    private final Double score;
    /**
     * The strand of the feature, i.e. the 7th column of a line in GFF3.
     */
    private final Region.Strand strand;
    /**
     * The phase of a CDS feature, i.e. the 8th column of a line in GFF3.
     * If this is null, then the phase is undefined.
     * (0 <= value <= 2 if not null)
     */
    private final Integer phase;
    /**
     * The ID of a feature
     * (can be null)
     */
    private final String id;
    /**
     * The display name of a feature
     * (can be null)
     */
    private final String name;
    /**
     * Alternative names of a feature.
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> aliases;
    /**
     * The IDs of the parent features.
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> parentIds;
    /**
     * The targets of an alignment.
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> targets;
    /**
     * The alignments between the feature and its targets.
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> gaps;
    /**
     * The features this feature is derived from.
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> derivesFroms;
    /**
     * Notes on this feature
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> notes;
    /**
     * Database cross references
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> dbxrefs;
    /**
     * Ontological terms related to this feature
     * (cannot be null)
     * (can be empty)
     */
    private final List<String> ontologyTerms;
    /**
     * Whether the feature is circular.
     * (can be null)
     * 
     * @see #isCircular()
     */
    private final Boolean isCircular;
    /**
     * When built by Gff3FeatureBuilder, true means the feature was a zero-length insertion, and
     * start has been moved one past end. For example, 100..100 is stored as start 101, end 100.
     */
    private final boolean isInsertion;
    /**
     * User defined attributes from the 9th column of a line.
     * (cannot be null)
     * (can be empty)
     */
    private final List<Gff3Attribute> attributes;
    
    /**
     * Only start and end are taken as plain values; no range or order check is made here. Each
     * list is copied into a new ArrayList, so later changes to the argument lists do not show
     * through. A null list argument throws NullPointerException from the ArrayList constructor.
     */
    public Gff3Feature(
                    String sequenceId,
                    String source, 
                    String type,
                    int start, 
                    int end,
                    Double score,
                    Region.Strand strand,
                    Integer phase,
                    String id, 
                    String name, 
                    List<String> aliases, 
                    List<String> parentIds, 
                    List<String> targets, 
                    List<String> gaps, 
                    List<String> derivesFroms, 
                    List<String> notes, 
                    List<String> dbxrefs, 
                    List<String> ontologyTerms, 
                    Boolean isCircular, 
                    boolean isInsertion,
                    List<Gff3Attribute> attributes
                    ) {
        this.sequenceId = sequenceId;
        this.source = source;
        this.type = type;
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.phase = phase;
        this.id = id;
        this.name = name;
        this.aliases = copyOf(aliases);
        this.parentIds = copyOf(parentIds);
        this.targets = copyOf(targets);
        this.gaps = copyOf(gaps);
        this.derivesFroms = copyOf(derivesFroms);
        this.notes = copyOf(notes);
        this.dbxrefs = copyOf(dbxrefs);
        this.ontologyTerms = copyOf(ontologyTerms);
        this.isCircular = isCircular;
        this.isInsertion = isInsertion;
        this.attributes = copyOf(attributes);
    }
    
    public String getSequenceId() {
        return sequenceId;
    }
    
    public String getSource() {
        return source;
    }
    
    public String getType() {
        return type;
    }
    
    public int getStart() {
        return start;
    }
    
    public int getEnd() {
        return end;
    }
    
    public Double getScore() {
        return score;
    }
    
    public Region.Strand getStrand() {
        return strand;
    }
    
    public Integer getPhase() {
        return phase;
    }
    
    /**
     * Returns the same value as isCircular(). Null means no usable Is_circular attribute was
     * given.
     */
    public Boolean getIsCircular() {
        return isCircular;
    }

    public boolean getIsInsertion() {
        return isInsertion;
    }
    
    /**
     * True exactly when an ID attribute was given, since the id field is only ever set from one.
     */
    public boolean hasId() {
        return id != null;
    }
    
    public String getId() {
        return id;
    }
    
    public boolean hasName() {
        return name != null;
    }
    
    public String getName() {
        return name;
    }
    
    /**
     * This and the other list getters return the internal list, not a copy, so changes made
     * through it alter this feature.
     */
    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Checks for emptiness rather than null because parentIds is always a non-null list.
     */
    public boolean hasParents() {
        return !parentIds.isEmpty();
    }
    
    public List<String> getParentIds() {
        return parentIds;
    }
    
    public List<String> getTargets() {
        return targets;
    }
    
    public List<String> getGaps() {
        return gaps;
    }
    
    public List<String> getDerivesFroms() {
        return derivesFroms;
    }
    
    public List<String> getNotes() {
        return notes;
    }
    
    public List<String> getDbxrefs() {
        return dbxrefs;
    }
    
    public List<String> getOntologyTerms() {
        return ontologyTerms;
    }
    
    public List<Gff3Attribute> getAttributes() {
        return attributes;
    }
    
    public Boolean isCircular() {
        return isCircular;
    }
    
    /**
     * Always returns a new, modifiable ArrayList, even for an immutable empty list. A null list
     * throws NullPointerException.
     */
    private static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<T>(list);
    }
    
    /**
     * Restores the object and replaces sequence id, source and type with their
     * interned instances to save memory.
     * @param in the stream to read data from in order to restore the object
     * @throws java.lang.ClassNotFoundException is thrown if the class of a serialized object cannot be found.
     * @throws java.io.IOException in case the input stream cannot be read.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        // Source can be null, so each field is null-checked before interning. Features read from a
        // stream then share single instances of repeated sequence ids, sources and types.
        if (sequenceId != null) {
            sequenceId = sequenceId.intern();
        }
        if (source != null) {
            source = source.intern();
        }
        if (type != null) {
            type = type.intern();
        }
    }
}
