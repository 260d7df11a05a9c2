package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;

import java.util.Set;

/**
 * Result container of the k-mer analysis.<br>
 * The k-mer analysis stores the k-mers which are found to have highest enrichment
 * and positional distributions of the k-mer coverage.
 *
 */
public class KmerAnalysis {

    private final int kmerLength;
    private final ListPerReadType<KmerAnalysisEntry> kmerAnalysisEntries;
    private final DistributionPerReadType kmerCoverageDistribution;
    private final Set<ReadType> foundTypes;


    KmerAnalysis(final int kmerLength,
                 final ListPerReadType<KmerAnalysisEntry> kmerAnalysisEntries,
                 final DistributionPerReadType kmerCoverageDistribution,
                 final Set<ReadType> foundTypes) {
        // Only the entries and the distribution are checked; foundTypes must also be non-null
        // because getOrdered reads it.
        Null.check(kmerAnalysisEntries, kmerCoverageDistribution);
        this.kmerAnalysisEntries = kmerAnalysisEntries;
        this.kmerCoverageDistribution = kmerCoverageDistribution;
        this.kmerLength = kmerLength;
        // Stored in ReadType order, so combined results and iteration follow that order.
        this.foundTypes = ReadType.getOrdered(foundTypes);
    }


    /**
     * The length of the k-mers found.
     *
     * @return kmer length
     */
    public int getKmerLength() {
        return this.kmerLength;
    }


    /**
     * Get the most enriched k-mers found per read type.
     *
     * @return the most enriched k-mers
     */
    public ListPerReadType<KmerAnalysisEntry> getKmerAnalysisEntries() {
        return this.kmerAnalysisEntries;
    }


    /**
     * Get the distribution over k-mer coverage combined over the found read types.
     *
     * @return combined coverage of the found read types
     */
    public FrequencyDistribution getKmerCoverageDistribution() {
        // Sums only the found types, so types with no reads add nothing.
        return this.kmerCoverageDistribution.asFrequencyDistribution(foundTypes);
    }

    public DistributionPerReadType getKmerCoverageDistributions() {
        // Per-type view with empty distributions dropped.
        return this.kmerCoverageDistribution.getNonEmpty();
    }

    public Set<ReadType> getFoundTypes() {
        return this.foundTypes;
    }

}
