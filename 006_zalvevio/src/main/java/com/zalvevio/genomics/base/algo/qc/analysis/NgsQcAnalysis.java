package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.List;

/**
 * Container class for a NGS-QC analysis result.<br>
 * Sub results for different aspects of the sequence data can be retrieved.
 *
 */
public class NgsQcAnalysis {

    /**
     * Stored as given, not copied.
     */
    private final List<SequenceList> sourceSequenceLists;
    private final int maxConsideredSequenceLength;
    private final int maxSequenceLength;
    /**
     * Long, because summed lengths over all lists can exceed the int range.
     */
    private final long cumSeqLengthsInInputSeqLists;

    private final BasicAnalysis basicAnalysis;
    private final QualityAnalysis qualityAnalysis;
    private final KmerAnalysis kmerAnalysis;
    private final DuplSeqAnalysis duplSeqAnalysis;
    /**
     * Set by the caller. Nothing here derives it from the length fields.
     */
    private final boolean existsLongSequence;


    /**
     * The two int lengths come in the order max, then considered, unlike the field order. Swapped
     * arguments compile without error. Nothing is null-checked, so getters return whatever was
     * passed, including null.
     */
    NgsQcAnalysis(final List<SequenceList> sourceSequenceLists,
                  final int maxSequenceLength,
                  final int maxConsideredSequenceLength,
                  final long cumSeqLengthsInInputSeqLists,
                  final BasicAnalysis basicAnalysis,
                  final QualityAnalysis qualityAnalysis,
                  final KmerAnalysis kmerAnalysis,
                  final DuplSeqAnalysis duplSeqAnalysis,
                  final boolean existsLongSequence) {
        this.sourceSequenceLists = sourceSequenceLists;
        this.maxConsideredSequenceLength = maxConsideredSequenceLength;
        this.maxSequenceLength = maxSequenceLength;
        this.cumSeqLengthsInInputSeqLists = cumSeqLengthsInInputSeqLists;
        this.basicAnalysis = basicAnalysis;
        this.qualityAnalysis = qualityAnalysis;
        this.kmerAnalysis = kmerAnalysis;
        this.duplSeqAnalysis = duplSeqAnalysis;
        this.existsLongSequence = existsLongSequence;
    }


    /**
     * Get the cumulated sequence length of all input sequence lists.
     *
     * @return cummulated sequence length
     */
    public long getCumSeqLengthsInInputSeqLists() {
        return this.cumSeqLengthsInInputSeqLists;
    }


    /**
     * Get the source sequence lists of the analysis.
     *
     * @return list of the sequence list
     */
    public List<SequenceList> getSourceSequenceLists() {
        return this.sourceSequenceLists;
    }


    /**
     * Get the maximum considered sequence length.
     *
     * @return the maximum considered sequence length
     */
    public int getMaxConsideredSequenceLength() {
        return this.maxConsideredSequenceLength;
    }


    /**
     * Get the maximum sequence length present.
     *
     * @return maximum sequence length
     */
    public int getMaxSequenceLength() {
        return this.maxSequenceLength;
    }


    /**
     * Get the basic analysis which consists of sequence composition and length data.
     *
     * @return sequence composition and length statistics
     */
    public BasicAnalysis getBasicAnalysis() {
        return this.basicAnalysis;
    }


    /**
     * Get the quality analysis which contains sequence quality data.
     *
     * @return sequence quality data
     */
    public QualityAnalysis getQualityAnalysis() {
        return this.qualityAnalysis;
    }


    /**
     * Get the k-mer analysis which contains statistics about the sequence k-mers present.
     *
     * @return information about sequence k-mers
     */
    public KmerAnalysis getKmerAnalysis() {
        return this.kmerAnalysis;
    }


    /**
     * Get the result of the duplicates analysis.
     *
     * @return result of the duplicates analysis
     */
    public DuplSeqAnalysis getDuplSeqAnalysis() {
        return this.duplSeqAnalysis;
    }


    /**
     * Tells if a long sequence was found.
     *
     * @return true when a long sequence was found; otherwise false
     */
    public boolean existsLongSequence() {
        return this.existsLongSequence;
    }

}
