/*
 * Collects extracted reads as nucleotide sequence lists grouped by read group, for
 * AbstractExtractReadsSession to fill. The builder ignores chromosome boundaries. Each match goes
 * into one shared SequenceListBuilderByReadGroup, as a pair when the alignment is paired-end and
 * as a single read otherwise. finish casts the builder's lists to nucleotide lists, and builds one
 * empty list when no read was added, so the result is never an empty collection.
 */
package com.zalvevio.genomics.base.algo.extractoverlappingreads;

import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AlignmentFlag;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.base.algo.extractoverlappingreads.ExtractReadsBasedOnOverlapParameters;
import com.zalvevio.datatypes.bioinformatics.sequencelist.SequenceListBuilderByReadGroupImpl;

import java.util.ArrayList;
import java.util.List;

public class ExtractReadsAsSequenceList extends AbstractExtractReadsSession<List<NucleotideSequenceList>> {

    /**
     * The builder is created first because the private constructor passes it on to super.
     */
    public static ExtractReadsAsSequenceList create(ReadMappingTools.ReadMappingAndGenome input, Activity activity, ExtractReadsBasedOnOverlapParameters params, ApplicationContext applicationContext) {
        ExtractReadsAsSequenceListBuilder extractReadBuilder = new ExtractReadsAsSequenceListBuilder(input);
        return new ExtractReadsAsSequenceList(input, activity, params, applicationContext, extractReadBuilder);
    }

    private ExtractReadsAsSequenceList(ReadMappingTools.ReadMappingAndGenome input, Activity activity, ExtractReadsBasedOnOverlapParameters params, ApplicationContext applicationContext, ExtractReadsAsSequenceListBuilder extractReadBuilder) {
        super(input, activity, params, applicationContext, extractReadBuilder);
    }

    private static class ExtractReadsAsSequenceListBuilder implements ExtractReadsSession.ExtractReadBuilder<List<NucleotideSequenceList>> {
        /**
         * A named null, used as the read group when the empty fallback list is built.
         */
        private final static ReadGroup NO_READ_GROUP = null;
        private SequenceListBuilderByReadGroup builderByReadGroup;

        private final String name;

        public ExtractReadsAsSequenceListBuilder(ReadMappingTools.ReadMappingAndGenome input) {
            // The tagged name is kept in a field because finish reuses it for the empty fallback
            // list.
            name = AlgoOutputNamingTools.createTaggedName(input.readMapping.getObject().getName(), "extracted reads");
            builderByReadGroup = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup(name);
        }

        /**
         * No per-chromosome state is needed, so the tracklet hooks do nothing and reads from all
         * chromosomes go into the same lists.
         */
        @Override
        public void startTracklet(int chrIndex) {
        }

        @Override
        public void endTracklet() {
        }

        @Override
        public void addMatch(ScatteredLocalAlignment match, ReadGroup readGroup) {
            // Only paired-end alignments keep their mates together; every other alignment is
            // stored as a single read.
            if (match instanceof PairedEndLocalAlignment ) {
                PairedEndLocalAlignment matchPair = (PairedEndLocalAlignment) match;
                BasicSequence first;
                BasicSequence second;
                // The mate order is set by the FIRST_SEGMENT flag, not by position. If the left
                // alignment lacks the flag, the right mate is added first, even though it maps
                // further right.
                if (matchPair.getLeftLocalAlignment().hasFlag(AlignmentFlag.FIRST_SEGMENT)) {
                    first = matchPair.getLeftSequence();
                    second = matchPair.getRightSequence();
                } else {
                    first = matchPair.getRightSequence();
                    second = matchPair.getLeftSequence();
                }
                // Each mate is added as the copy from ReverseTools.createCloneOfOriginal, not as
                // the mapped sequence object.
                builderByReadGroup.addPair(readGroup, ReverseTools.createCloneOfOriginal(first), ReverseTools.createCloneOfOriginal(second));
            } else {
                BasicSequence bs = match.getBasicSequence();
                builderByReadGroup.addSingle(readGroup, ReverseTools.createCloneOfOriginal(bs));
            }
        }

        @Override
        public List<NucleotideSequenceList> finish() {
            List<NucleotideSequenceList> nucSeqOutput = new ArrayList<>();
            // The builder gives one SequenceList per group it collected. With no reads this list
            // is empty.
            List<SequenceList> seqLists = builderByReadGroup.finish();

            // If the builder was empty then force an empty NucleotideSequenceList
            if (seqLists.isEmpty()) {
                // A second builder is set up under the same name so the fallback output carries
                // the same tagged name as normal output.
                SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup setup = SequenceListBuilderByReadGroupImpl.SequenceListBuilderByReadGroupSetup.create(name);
                setup.allowEmptyForReadGroup(NO_READ_GROUP, true, false);
                // The first finish turns the setup into a builder, and the second finish turns
                // that builder into its lists.
                seqLists = setup.finish().finish();
            }

            for (SequenceList seqList : seqLists) {
                // The assertion only runs with assertions enabled. Without it, a non-nucleotide
                // list fails at the cast with a ClassCastException.
                assert(seqList instanceof NucleotideSequenceList);
                NucleotideSequenceList nucSeqList = (NucleotideSequenceList)seqList;
                nucSeqOutput.add(nucSeqList);
            }
            return nucSeqOutput;
        }

        @Override
        public void cleanup() {
            // Releases whatever the shared builder holds when the session ends without finish.
            builderByReadGroup.cleanup();
        }
    }
}
