package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequenceLocator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

/**
 * Special Indexer of SequenceClusters.
 * Typically indexed with either MAIN or CONSENSUS. The MAIN child is untransformed, ungapped sequence.The CONSENSUS
 * child has length equal to the global consensus length, and allows indexing of unaligned regions. See the type
 * SequenceLocator for more details on how to reference MAIN and CONSENSUS.
 */
public interface ConsensusIndexer extends MultiIndexer {

    /**
     * Narrowed so callers get the cluster without a cast.
     */
    @Override
    SequenceCluster getObject();

    /**
     * Narrowed so the concurrent copy still offers the consensus methods.
     */
    @Override
    ConsensusIndexer getConcurrentInstance();

    /**
     * Convenience method for obtaining an indexer for the consensus sequence child member.
     *
     * @return a single indexer for the consensus sequence child member
     */
    BasicIndexer getConsensusIndexer();

    /**
     * @return a special SequenceLocator which refers to the consensus child member
     */
    SequenceLocator getConsensusLocator();

    /**
     * May differ from the cluster's own global alignment, since an indexer can be built with a
     * separately supplied alignment.
     */
    GlobalAlignment getGlobalAlignment();

    /**
     * Two kinds of ConsensusIndexers are available. One has getStart/End for CONSENSUS reporting the typical co-linear
     * coordinate system for the main sequence. The other includes the unaligned ends of the sequences as non-special
     * children. This indexer will always map indices that fall in the end regions to before the first aligned
     * MAIN/CONSENSUS index (if located at the beginning) or after the last aligned MAIN/CONSENSUS index
     * (if located at the end).
     * <p/>
     * Querying a ConsensusIndexer that also maps MATE_PAIR indices will result in different behavior. For an
     * include all ends ConsensusIndexer MATE_PAIR(i)==MAIN(i) so that MATE_PAIR will be processed as normal children
     * with start and end. For an exclude ends indexer, MATE_PAIR(i) will have start/end coordinates spanning the
     * insert region.
     *
     * @return a ConsensusIndexer that will report aligned indices for the child CONSENSUS (with a corresponding
     * getStart/End mapping of the MAIN and MATE_PAIR children) or the ConsensusIndexer that maps indices that fall
     * outside the aligned consensus to before/after the first/last aligned MAIN/CONSENSUS index.
     */
    ConsensusIndexer getExcludeEndsIndexer();
}
