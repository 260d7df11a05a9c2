/*
 * Holds a compact, value-style summary of a sequence cluster: its name, main length, circularity,
 * optional consensus length, read and paired counts, average coverage and optional reference
 * names. Instances come from a full cluster, or from a bare sequence for an empty read mapping or
 * de novo result, and every path ends in one private field-setting constructor. A null reference
 * name marks de novo data and decides the results of isDeNovo, asChromosome and
 * getConsensusLength. Serialization goes through a ClusterDigestValue: writeReplace copies every
 * field out, and restoreState copies them back into an instance made by the no-argument
 * constructor.
 */
package com.zalvevio.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.sequencecluster.table.ClusterDigestValue;

import java.io.ObjectStreamException;

/**
 *
 * This class provides a smaller, more memory efficient subset of the method
 * found in SequenceCluster.
 *
 */
final class ClusterDigest implements Replaceable {

    /**
     * Leaves name null until restoreState runs, and hashCode, equals and asChromosome all
     * dereference name.
     */
    ClusterDigest() {
    } // For deserialzation only.

    /**
     *
     * Creates an instance with data from cluster.
     *
     */
    public static ClusterDigest of(AssemblySequenceCluster cluster) {
        return new ClusterDigest(cluster);
    }

    public static ClusterDigest ofEmptyReadMapping(Sequence sequence) {
        return new ClusterDigest(sequence, false);
    }

    public static ClusterDigest ofEmptyDeNovo(Sequence sequence) {
        return new ClusterDigest(sequence, true);
    }

    private ClusterDigest(AssemblySequenceCluster cluster) {
        // A de novo cluster passes a null consensus length and null reference names, so the digest
        // reports as de novo. The grouped basic sequence count is passed in the paired-match slot.
        this(cluster.getName(), cluster.getMainSequenceLength(), cluster.isCircular(), cluster.isDeNovoResult() ? null : cluster.getConsensus().getSequence().getLength(), cluster.getMatchCount(),
                cluster.getBasicSequenceAccessor().getGroupedBasicSequenceCount(SequenceType.REGULAR, 2),
                cluster.getAverageCoverage(),
                cluster.isDeNovoResult() ? null : cluster.getMainSequence().getName(), cluster.isDeNovoResult() ? null : cluster.getMainSequence().getCommonName(), cluster.isDeNovoResult() ? null : cluster.getMainSequence().getLatinName());
    }

    private ClusterDigest(Sequence sequence, boolean isNew) {
        // Circularity is the inverse of isLinear, counts and coverage start at zero, and the
        // consensus length is null. With isNew true the reference names stay null, so the digest
        // reads as de novo; otherwise the sequence's own names become the reference names.
        this(sequence.getName(), sequence.getLength(), !sequence.isLinear(), null, 0, 0, 0, isNew ? null : sequence.getName(), isNew ? null : sequence.getCommonName(), isNew ? null : sequence.getLatinName());
    }

    private ClusterDigest(String name, int mainSequenceLength, boolean isCircular, Integer consensusLength, long matchCount, long pairedMatchCount, double averageCoverage, String referenceName,
            String referenceSpeciesCommon, String referenceSpeciesLatin) {
        this.name = name;
        this.mainLength = mainSequenceLength;
        this.isCircular = isCircular;
        this.consensusLength = consensusLength;
        // readCount is the sum of both counts, so a cluster with 10 matches and 4 paired matches
        // gives readCount 14 while pairedMatchCount stays 4.
        this.readCount = matchCount + pairedMatchCount;
        this.pairedMatchCount = pairedMatchCount;
        this.averageCoverage = averageCoverage;
        this.referenceName = referenceName;
        this.referenceSpeciesCommon = referenceSpeciesCommon;
        this.referenceSpeciesLatin = referenceSpeciesLatin;
    }

    public boolean isDeNovo() {
        // ofEmptyDeNovo and de novo clusters leave the reference name null, and only that null
        // decides the result.
        return referenceName == null;
    }

    public Chromosome asChromosome() {
        if (referenceName == null) {
            // For de novo digests a trailing " mapping" is cut from the name, so "chr1 mapping"
            // becomes chromosome "chr1" and "chr1" stays unchanged; otherwise the reference name
            // is used.
            return name.endsWith(" mapping") ? new Chromosome(name.substring(0, name.lastIndexOf(" mapping")), mainLength, isCircular) : new Chromosome(name, mainLength, isCircular);
        }
        return new Chromosome(referenceName, mainLength, isCircular);
    }

    public int getConsensusLength() {
        // De novo digests report the main length as the consensus length; otherwise a missing
        // consensus length reads as 0.
        return isDeNovo() ? mainLength : consensusLength == null ? 0 : consensusLength;
    }

    @Override
    public int hashCode() {
        int hash = 19;
        hash = 31 * hash + name.hashCode();
        hash = 31 * hash + mainLength;
        hash = 31 * hash + (isCircular ? 1 : 0);
        hash = 31 * hash + Null.hashCode(consensusLength);
        // Each long is folded into an int by XOR of its high and low 32 bits, the same as
        // Long.hashCode.
        hash = 31 * hash + (int) (readCount ^ (readCount >>> 32));
        hash = 31 * hash + (int) (pairedMatchCount ^ (pairedMatchCount >>> 32));
        hash = 31 * hash + Double.hashCode(averageCoverage);
        hash = 31 * hash + Null.hashCode(referenceName);
        hash = 31 * hash + Null.hashCode(referenceSpeciesCommon);
        hash = 31 * hash + Null.hashCode(referenceSpeciesLatin);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ClusterDigest)) {
            return false;
        }
        ClusterDigest other = (ClusterDigest) o;
        // Checks the same ten fields that hashCode mixes.
        return name.equals(other.name) && mainLength == other.mainLength && isCircular == other.isCircular
                && Null.equals(consensusLength, other.consensusLength)
                && readCount == other.readCount && pairedMatchCount == other.pairedMatchCount && averageCoverage == other.averageCoverage && Null.equals(referenceName, other.referenceName)
                && Null.equals(referenceSpeciesCommon, other.referenceSpeciesCommon) && Null.equals(referenceSpeciesLatin, other.referenceSpeciesLatin);
    }

    @Override
    public String toString() {
        return "ClusterDigest[" + name + ", " + mainLength + ", " + isCircular + ", " + consensusLength + ", " + readCount + ", " + pairedMatchCount + ", " + averageCoverage + ", " + referenceName
                + ", " + referenceSpeciesCommon + ", " + referenceSpeciesLatin + "]";
    }

    // *** Fields ***
    public String name;
    public int mainLength;
    public boolean isCircular;
    /**
     * Null when the digest came from a de novo cluster or from a bare sequence; getConsensusLength
     * turns it into an int.
     */
    private Integer consensusLength;

    /**
     * Set at construction to match count plus paired match count.
     */
    public long readCount;
    public long pairedMatchCount;

    public double averageCoverage;

    // ** Nullable fields **
    public String referenceName;
    public String referenceSpeciesCommon;
    public String referenceSpeciesLatin;

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // Expects the ClusterDigestValue built by writeReplace; any other state type fails the
        // cast with ClassCastException.
        ClusterDigestValue value = (ClusterDigestValue) state;
        name = value.name;
        mainLength = value.mainLength;
        isCircular = value.isCircular;
        consensusLength = value.consensusLength;

        readCount = value.readCount;
        pairedMatchCount = value.pairedMatchCount;
        averageCoverage = value.averageCoverage;

        referenceName = value.referenceName;
        referenceSpeciesCommon = value.referenceSpeciesCommon;
        referenceSpeciesLatin = value.referenceSpeciesLatin;
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        // Copies every field, including the nullable ones, so restoreState brings back the same
        // values.
        ClusterDigestValue value = new ClusterDigestValue();
        value.name = name;
        value.mainLength = mainLength;
        value.isCircular = isCircular;
        value.consensusLength = consensusLength;

        value.readCount = readCount;
        value.pairedMatchCount = pairedMatchCount;
        value.averageCoverage = averageCoverage;

        value.referenceName = referenceName;
        value.referenceSpeciesCommon = referenceSpeciesCommon;
        value.referenceSpeciesLatin = referenceSpeciesLatin;

        return value;
    }

}
