/*
 * Holds one parsed feature record: the standard GFF columns, the variant-specific attribute lists
 * (alleles, reads, read counts, samples, qualities, filters), the remaining attributes, a circular
 * flag and named value groups. Every field is set once in the constructor and returned as stored,
 * without copies. When deserialized, the id, type and source strings are interned so repeated
 * values share one instance.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;

final class VariantRecord implements Serializable {
    private static final long serialVersionUID = 7087383587887588742L;
    //mandatory
    private String featureId;
    private String featureType;
    private String source;
    private final int start;
    private final int end;
    /**
     * Score, phase and the circular flag are boxed so they can be null, unlike start and end.
     */
    private final Double score;
    private final Region.Strand strand;
    private final Integer phase;
    private final String note;
    private final String dbxref;
    private final List<String> parents;
    //variant fields
    private final List<String> alleles;
    private final List<String> reads;
    private final List<String> readCounts;
    private final List<String> samples;
    private final List<String> qualities;
    private final List<String> filters;


    //the rest
    private final List<String> attributes;
    private final Boolean circular;
    private final List<NamedValues> groups;

    /**
     * Stores every argument as given, with no null checks or copying.
     */
    public VariantRecord(String featureId, String featureType, String source, int start, int end, Double score, Region.Strand strand, Integer phase, String note, String dbxref, List<String> parents, List<String> alleles, List<String> reads, List<String> readCounts, List<String> samples, List<String> qualities, List<String> filters, List<String> attributes, Boolean circular, List<NamedValues> groups) {
        this.featureId = featureId;
        this.featureType = featureType;
        this.source = source;
        this.start = start;
        this.end = end;
        this.score = score;
        this.strand = strand;
        this.phase = phase;


        this.note = note;
        this.dbxref = dbxref;
        this.parents = parents;
        this.alleles = alleles;
        this.reads = reads;
        this.readCounts = readCounts;
        this.samples = samples;
        this.qualities = qualities;
        this.filters = filters;
        this.attributes = attributes;
        this.circular = circular;
        this.groups = groups;
    }

    public String getFeatureId() {
        return this.featureId;
    }

    public String getFeatureType() {
        return this.featureType;
    }

    public String getSource() {
        return this.source;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    public Double getScore() {
        return this.score;
    }

    public Region.Strand getStrand() {
        return this.strand;
    }

    public Integer getPhase() {
        return this.phase;
    }

    public Boolean isCircular() {
        return this.circular;
    }

    /**
     * hasNote and hasDbxref test only for null, so an empty string counts as present.
     */
    public boolean hasNote() {
        return this.note != null;
    }

    public String getNote() {
        return this.note;
    }

    public boolean hasDbxref() {
        return this.dbxref != null;
    }

    public String getDbxref() {
        return this.dbxref;
    }

    public List<String> getParents() {
        return this.parents;
    }

    /**
     * Requires alleles to be non-null; an empty list gives false.
     */
    public boolean hasAlleles() {
        return !this.alleles.isEmpty();
    }

    public List<String> getAlleles() {
        return this.alleles;
    }

    public List<String> getReads() {
        return this.reads;
    }

    public List<String> getReadCounts() {
        return this.readCounts;
    }

    public List<String> getSamples() {
        return this.samples;
    }

    public List<String> getQualities() {
        return this.qualities;
    }

    public List<String> getFilters() {
        return this.filters;
    }

    public List<String> getAttributes() {
        return this.attributes;
    }

    public List<NamedValues> getGroups() {
        return this.groups;
    }

    /**
     * Returns the same field as isCircular.
     */
    public Boolean getCircularFlag() {
        return this.circular;
    }

    /**
     * After the default read, non-null id, type and source strings are interned; null values are
     * left as they are.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        if (this.featureId != null) {
            this.featureId = this.featureId.intern();
        }

        if (this.featureType != null) {
            this.featureType = this.featureType.intern();
        }

        if (this.source != null) {
            this.source = this.source.intern();
        }
    }
}
