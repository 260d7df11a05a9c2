/*
 * Groups small RNA read matches against miRBase references into mature groups, where matches whose
 * references carry the same annotated mature value for the matched arm share one group. From those
 * groups it builds per-sample counts and, when no experiment is set, clusters. The constructor
 * sorts the matches and builds one group record and one group reference sequence per group, in the
 * same order. It also indexes each read's match and group indices for lookup by read name.
 * annotateSampleRow is called for each read of a sample to add weighted counts and feed cluster
 * consumers, then finishAnnotatingSample turns the groups into a mature sample, and cleanup
 * disposes the shared group data.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView.View;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer.Score;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder.MatureCount;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder.MatureGroup;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Index c is used as the same group in groups, in groupReferences and in the builders list from
 * the cluster manager, and every method relies on that pairing.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
class SmallRnaMatureGrouper extends AbstractSmallRnaGrouper<MatureCount, MatureGroup> {

    SmallRnaMatureGrouper(ReadCountDistributor rcd, IoList<SmallRnaMatch> matches, ReferenceManager referenceManager,
                          SmallRnaAnnotationStatus status, SmallRnaAnnotationReportBuilder reporter,
                          SequenceClusterBuildManagerController scbm, ApplicationContext context,
                          Activity activity) throws InterruptedException {
        super(rcd, matches, referenceManager, status, reporter, scbm, context);
        List<BasicSequence> mirBase = referenceManager.getMirBase().asIoListofBasicSequences();
        // Sorting by the differentiator first, then by reference number, places all matches of one
        // group next to each other, which the single pass below needs.
        matches.sort(getMatchSorter(mirBase), activity.getChildActivity(0.3));
        SequenceListBuilder refBuilder = SEQ_LIST_FACTORY.createBuilder();
        IoListBuffer<MatureGroup> groupBuffer = new IoListBuffer<>(new DefaultIoList());
        IoListBuffer<MatchInGroupRelation> relationBuffer = new IoListBuffer<>(new DefaultIoList());
        tom.registerCleanupable(refBuilder);
        Iterator matchIt = matches.iterator();
        Comparator<SmallRnaMatch> diff = getMatchDifferentiator(mirBase);
        int matchCount = matches.size();
        int matchNr = 0;
        int groupIndex = 0;
        IntegerList groupMatches = IntegerCollections.mutableListOf();
        String key = null;
        SmallRnaMatch last = null;
        while (matchIt.hasNext()) {
            SmallRnaMatch match = (SmallRnaMatch)matchIt.next();
            matchNr++;
            // Checks for cancellation and reports progress every 1024 matches; the pass fills the
            // first 30% of the range, e.g. match 2048 of 10240 reports 0.06.
            if ((matchNr & 1023) == 0) {
                activity.checkStop();
                activity.setProgress(0.3D * matchNr / matchCount);
            }
            // Matches to references outside the miRBase list are skipped and get neither a group
            // nor a relation.
            if (mirBase.size() <= match.getReferenceNr()) continue;
            // A change under the differentiator closes the current group, which is added with the
            // key from its first match and the previous match, so groupIndex stays equal to the
            // group's position in groupBuffer.
            if (last != null && diff.compare(last, match) != 0) {
                addGroup((int[])groupMatches.toArray(), mirBase, refBuilder, groupBuffer, key, last);
                groupMatches.clear();
                groupIndex++;
            }
            // The annotation key is taken from the first match of each group; the later matches of
            // that group compare equal to it.
            if (groupMatches.isEmpty())
                key = getAlignedMatureAnnotationKey(match);
            groupMatches.add(match.getReferenceNr());
            // Each relation ties the read's feature id to the group and to the match's own index,
            // so a read's matches can later be gathered across groups.
            relationBuffer.add(new MatchInGroupRelation(match.getFeatureId(), groupIndex, match
                            .getIndex()));
            last = match;
        }

        // The last open group has no following change to close it, so it is added here.
        if (!groupMatches.isEmpty())
            addGroup((int[])groupMatches.toArray(), mirBase, refBuilder, groupBuffer, key, last);
        groups = (IoList<MatureGroup>) groupBuffer.flush().getList();
        tom.registerCleanupable(groups);
        // groupReferences holds the sequences in the order addGroup added them, matching the order
        // of groups.
        groupReferences = refBuilder.finish();
        tom.deregisterCleanupable(refBuilder);
        tom.registerClcObject(groupReferences);
        IoList<MatchInGroupRelation> relations = (IoList<MatchInGroupRelation>) relationBuffer.flush().getList();
        // The relations' natural order is used; the loop below needs all relations of one feature
        // id to be adjacent, since it only checks for a change from the previous id.
        relations.sort(null, activity.getChildActivity(0.3D));
        IoListBuffer<Data> dataBuffer = new IoListBuffer<>(new DefaultIoList());
        IntegerList matchIndices = IntegerCollections.mutableListOf();
        IntegerList groupIndices = IntegerCollections.mutableListOf();
        String readName = null;
        for (Iterator<MatchInGroupRelation> rIt = relations.iterator(); rIt.hasNext(); ) {
            MatchInGroupRelation relation = rIt.next();
            String feature = relation.featureId;
            // A new feature id closes the previous read: its match and group indices, paired by
            // position, become one Data entry.
            if (readName != null && !feature.equals(readName)) {
                dataBuffer.add(new Data(readName, (int[])matchIndices.toArray(), (int[])groupIndices
                        .toArray()));
                matchIndices.clear();
                groupIndices.clear();
            }
            readName = feature;
            matchIndices.add(relation.matchIndex);
            groupIndices.add(relation.groupIndex);
        }
        // Flushes the last read, unless there were no relations at all.
        if (readName != null)
            dataBuffer.add(new Data(readName, (int[])matchIndices.toArray(), (int[])groupIndices.toArray()));
        relations.clear();
        IoList<Data> dataList = (IoList<Data>) dataBuffer.flush().getList();
        activity.checkStop();
        // The Data entries are sorted before the searcher is built over them; search(readName) in
        // annotateSampleRow goes through it.
        dataList.sort(null, activity.getChildActivity(0.1D));
        searcher = IoListSearcher.createSearcher(dataList);
    }

    // Appends one group reference sequence and one MatureGroup record for a group, so both lists
    // grow in step. For a miRBase reference, the first and smallest reference number supplies the
    // annotated value under the given key. The sequence gets the combined name of all refNrs and
    // the padded value as residues, and it keeps the value as an annotation that
    // finishAnnotatingSample uses as the row name. The group type comes from the score of the
    // passed match, the group's last one. Other references are copied from the reference manager
    // and renamed.
    void addGroup(int[] refNrs, List<BasicSequence> mirBase, SequenceListBuilder refBuilder,
                  IoListBuffer<MatureGroup> groupBuffer, String matureAnnotationKey,
                  SmallRnaMatch match) {
        int refNr = refNrs[0];

        if (refNr < mirBase.size()) {

            BasicSequence refSeq = mirBase.get(refNr);
            String reference = (String)refSeq.getAnnotation(matureAnnotationKey);
            BasicSequence groupReference = SEQ_FACTORY.createBasicSequence(referenceManager
                            .getCombinedName(refNrs, true), referenceManager
                            .getPaddedReference(reference), refSeq.getAlphabetType());
            groupReference.addAnnotation(matureAnnotationKey, reference);
            refBuilder.addSequence(groupReference);
            String groupType = match.getScore().getGroup().name;
            groupBuffer.add(new MatureGroup(referenceManager.getCombinedName(refNrs, false),
                            referenceManager.getCombinedResource(refNrs), groupType));
        } else {
            BasicSequence groupReference = SEQ_FACTORY.createBasicSequence(referenceManager
                            .getSequence(refNr));
            // The rename is wrapped in a no-undo block only when the copy is a Sequence.
            if (groupReference instanceof Sequence)
                ((Sequence)groupReference).startNoUndoBlock();
            groupReference.setName(referenceManager.getName(refNr, true));
            if (groupReference instanceof Sequence)
                ((Sequence)groupReference).endNoUndoBlock();
            String groupType = match.getScore().getGroup().name;
            groupBuffer.add(new MatureGroup(referenceManager.getName(refNr, false), referenceManager
                            .getResource(refNr), groupType));
            refBuilder.addSequence(groupReference);
        }
    }

    // Adds one read's weighted counts to each group it matched; reads without a Data entry are
    // ignored. Weights come from the read count distributor per feature, sample, number of matches
    // and match position, and a read counts as unique only with exactly one match.
    @Override
    public void annotateSampleRow(SmallRnaSample sample, String readName, int sampleNr) {
        Data mapping = search(readName);
        if (mapping == null)
            return;
        Map<Integer, BasicSequence> matchConsensi = new HashMap<>();
        for (int matchNrNr = 0; matchNrNr < mapping.matchIndices.length; matchNrNr++) {
            int matchNr = mapping.matchIndices[matchNrNr];
            SmallRnaMatch match = matches.get(matchNr);
            int referenceNr = match.getReferenceNr();
            int mismatches = match.getMismatches();
            Score score = match.getScore();
            int totalMatchCount = mapping.matchIndices.length;
            String feature = match.getFeatureId();
            int weight = rcd.getWeight(feature, sampleNr, totalMatchCount, matchNrNr);
            int groupNr = mapping.groupIndices[matchNrNr];
            MatureGroup group = groups.get(groupNr);
            boolean unique = totalMatchCount == 1;
            updateGroup(group, referenceNr, score, mismatches, weight, unique);
            // Stores the updated group back at its index in groups.
            groups.set(groupNr, group);
            // Cluster consumers are fed only when no experiment is set and the score is special;
            // all other matches only add counts.
            if (experiment != null || !score.isSpecial)
                continue;
            // matchConsensi holds one sequence per group for this read, so a second match of the
            // same read to the same group adds its weight to that sequence instead of adding
            // another match, e.g. weights 3 and 2 give one match of weight 5.
            BasicSequence consensus = matchConsensi.get(Integer.valueOf(groupNr));
            if (consensus != null) {

                MatchWeightAnnotation.setWeight(consensus,
                                MatchWeightAnnotation.getWeight(consensus) + weight);
                continue;
            }

            // The sequence is named by the match type, marked ambiguous when the read has more
            // than one match, and its residues are the feature id.
            String type = referenceManager.getType(referenceNr, score, mismatches)
                            + (unique ? "" : " (ambiguous)");
            consensus = SEQ_FACTORY.createBasicSequence(type, feature, AlphabetTools.DNATYPE);
            MatchWeightAnnotation.setWeight(consensus, weight);
            MatchInfo matchInfo = match.getMatchInfo().adjustedForTrimming(consensus);
            // Reversed matches are reverse-complemented before being placed at the reference
            // position shifted by the mature adjustment for that reference and score.
            if (matchInfo.isReversed())
                ReverseTools.reverseComplement(consensus);
            scbm.getMatchConsumer(groupNr).addMatch(consensus,
                            matchInfo.adjustedReferencePosition(referenceManager.getMatureAdjust(referenceNr, score)));
            matchConsensi.put(Integer.valueOf(groupNr), consensus);
        }
    }

    // Builds the mature sample for one sample from the groups. With no experiment set, it finishes
    // the cluster consumers, builds a weighted cluster on the group reference for each group whose
    // builder received matches, and adds a row. With an experiment set, it adds rows without
    // clusters for groups in use and stores the result in resampling. Rows are named by the
    // reference's 5p_key annotation, else its 3p_key one, and a group with neither gets no row.
    @Override
    public void finishAnnotatingSample(SmallRnaSample sample, Activity activity, View joiningView)
                    throws InterruptedException {
        if (experiment == null) {

            List<SequenceClusterBuilder> builders = scbm.finishConsuming();
            tom.deregisterCleanupable(scbm);
            tom.registerCleanupables(builders);
            SmallRnaMatureSampleBuilder smsb;

            if (joiningView != null) {
                smsb = ExperimentFactory.getInstance().createSmallRnaMatureSampleBuilder(true,
                                joiningView);
            } else {
                smsb = ExperimentFactory.getInstance().createSmallRnaMatureSampleBuilder(true);
            }

            tom.registerCleanupable(smsb);
            int groupCount = groups.size();
            for (int c = 0; c < groupCount; c++) {
                SequenceClusterBuilder builder = builders.get(c);
                if (0 < builder.getMatchCount()) {
                    BasicSequence ref = groupReferences.asIoListofBasicSequences().get(c);
                    builder.setMainSequence(SEQ_FACTORY.createSequence(ref));
                    AssemblySequenceCluster cluster = builder.createUnsortedCluster(ref.getName());
                    tom.deregisterCleanupable(builder);
                    cluster.startNoUndoBlock();
                    cluster.addHistory(getHistoryEntry(cluster, sample));
                    MatchWeightAnnotation.setMatchesHaveWeights(cluster, true);
                    // Orders the matches with a comparator built from their overlapping regions
                    // and installs the alignment and consensus with conflicts resolved in
                    // VOTE_UNAMBIGUOUS mode.
                    cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(
                                    SmallRnaAnnotateAlgo.getWeightedAlignmentStartComparator(OverlappingRegions
                                                    .from(cluster.getMatches())), ConflictResolutionMode.VOTE_UNAMBIGUOUS, false,
                                    NullActivity.INSTANCE);
                    cluster.endNoUndoBlock();
                    if (ref.getAnnotation("5p_key") != null) {
                        String rowReference = (String)ref.getAnnotation("5p_key");
                        smsb.addRow((rowReference == null) ? ref.getName() : rowReference, groups
                                        .get(c), cluster);
                    } else if (ref.getAnnotation("3p_key") != null) {
                        String rowReference = (String)ref.getAnnotation("3p_key");
                        smsb.addRow((rowReference == null) ? ref.getName() : rowReference, groups
                                        .get(c), cluster);
                    }
                    activity.checkStop();
                    // Cluster building takes the first 70% of progress, and finishing the sample
                    // builder takes the remaining 30%.
                    activity.setProgress(0.7D * c / groupCount);
                    continue;
                }

                // Builders that received no matches make no cluster or row and are disposed at
                // once.
                tom.disposeCleanupable(builder);
            }

            SmallRnaMatureSample annotatedSample = (SmallRnaMatureSample)smsb.finish(activity.getChildActivity(0.3D));
            status.registerGroupCount(sample, getGrouping(), annotatedSample.getRowCount());
            tom.deregisterCleanupable(smsb);
            tom.registerClcObject(annotatedSample);
            this.annotatedSample = annotatedSample;
        } else {

            SmallRnaMatureSampleBuilder smsb = ExperimentFactory.getInstance()
                            .createSmallRnaMatureSampleBuilder(false);

            tom.registerCleanupable(smsb);
            int groupCount = groups.size();
            for (int c = 0; c < groupCount; c++) {
                BasicSequence ref = groupReferences.asIoListofBasicSequences().get(c);
                MatureGroup data = groups.get(c);
                // The isUsed check governs the whole 5p/3p row choice below, so groups not in use
                // get no row.
                if (data.isUsed())

                    if (ref.getAnnotation("5p_key") != null) {
                        String rowReference = (String)ref.getAnnotation("5p_key");
                        smsb.addRow((rowReference == null) ? ref.getName() : rowReference, groups
                                        .get(c), null);
                    } else if (ref.getAnnotation("3p_key") != null) {
                        String rowReference = (String)ref.getAnnotation("3p_key");
                        smsb.addRow((rowReference == null) ? ref.getName() : rowReference, groups
                                        .get(c), null);
                    }
                activity.checkStop();
                activity.setProgress(0.7D * (c + 1) / groupCount);
            }

            SmallRnaMatureSample annotatedSample = (SmallRnaMatureSample)smsb.finish(activity.getChildActivity(0.3D));
            status.registerGroupCount(sample, getGrouping(), annotatedSample.getRowCount());
            // The experiment-wide group count is registered once, when the last sample is
            // finished, using that sample's row count.
            if (sample == lastSample)
                status.registerGroupCount(experiment, getGrouping(), annotatedSample.getRowCount());
            tom.deregisterCleanupable(smsb);
            tom.registerClcObject(annotatedSample);
            // The per-sample result is kept in resampling rather than in annotatedSample.
            resampling.put(sample, annotatedSample);
        }
    }

    // Disposes the group references, the group records and all mature samples registered with tom,
    // and clears the searcher's list of read mappings.
    @Override
    public void cleanup() {
        tom.disposeClcObject(groupReferences);
        tom.disposeCleanupable(groups);
        tom.disposeAll(SmallRnaMatureSample.class);
        searcher.getList().clear();
    }

    @Override
    public Grouping getGrouping() {
        return Grouping.MATURE;
    }

    // Adds a match's weight to a group's counts by score; the unique counts get the weight only
    // for a read with one match, and 0 otherwise. Precursor matches add nothing. With 0
    // mismatches, OTHER_HIGH, MATURE, MATURE_STAR and OTHER_LOW also add to the exact counts
    // before falling through, while sub and super variants add only to the mature counts. E.g.
    // weight 5, MATURE, 0 mismatches, read with 2 matches gives EXACT_MATURE +5,
    // UNIQUE_EXACT_MATURE +0, MATURE +5, UNIQUE_MATURE +0. Any other score throws.
    private void updateGroup(MatureGroup group, int referenceNr, Score score, int mismatches,
                             int weight, boolean unique) {
        int uw = unique ? weight : 0;
        switch (score) {
            case PRECURSOR:
                return;
            case OTHER_HIGH:
            case MATURE:
            case MATURE_STAR:
            case OTHER_LOW:
                if (mismatches == 0) {
                    group.addCount(MatureCount.EXACT_MATURE, weight);
                    group.addCount(MatureCount.UNIQUE_EXACT_MATURE, uw);
                }
                // exact or not, these also count as mature
            case MATURE_SUPER:
            case MATURE_SUB:
            case MATURE_SUB_SUPER:
            case MATURE_STAR_SUPER:
            case MATURE_STAR_SUB:
            case MATURE_STAR_SUB_SUPER:
                group.addCount(MatureCount.MATURE, weight);
                group.addCount(MatureCount.UNIQUE_MATURE, uw);
                return;
        }

        throw new IllegalArgumentException("Invalid score: " + score);
    }

    // Orders matches by the differentiator and breaks ties by ascending reference number, which
    // keeps each group contiguous and makes refNrs[0] in addGroup the group's smallest reference
    // number.
    private Comparator<SmallRnaMatch> getMatchSorter(final List<BasicSequence> mirBase) {
        return new Comparator<SmallRnaMatch>() {
            private final Comparator<SmallRnaMatch> diff = getMatchDifferentiator(mirBase);

            @Override
            public int compare(SmallRnaMatch a, SmallRnaMatch b) {
                int delta = this.diff.compare(a, b);
                if (delta != 0) return delta;
                return a.getReferenceNr() - b.getReferenceNr();
            }
        };
    }

    // Compares matches by the annotated mature value of their reference under the key for their
    // score, so matches whose references share that value compare equal and fall into one group.
    // If either reference lies outside the miRBase list, reference numbers decide. A missing
    // annotation sorts after any present one, and two missing ones fall back to reference numbers,
    // so they group only when the reference is the same.
    private Comparator<SmallRnaMatch> getMatchDifferentiator(final List<BasicSequence> mirBase) {
        return new Comparator<SmallRnaMatch>() {
            @Override
            public int compare(SmallRnaMatch a, SmallRnaMatch b) {
                int aRef = a.getReferenceNr();
                int bRef = b.getReferenceNr();
                if (aRef >= mirBase.size() || bRef >= mirBase.size()) return aRef - bRef;
                BasicSequence aSeq = mirBase.get(aRef);
                BasicSequence bSeq = mirBase.get(bRef);
                String aSeqMature = (String)aSeq.getAnnotation(SmallRnaMatureGrouper.this.getAlignedMatureAnnotationKey(a));
                String bSeqMature = (String)bSeq.getAnnotation(SmallRnaMatureGrouper.this.getAlignedMatureAnnotationKey(b));
                if (aSeqMature == null) {
                    if (bSeqMature == null) return aRef - bRef;
                    return 1;
                }
                if (bSeqMature == null) return -1;
                return aSeqMature.compareTo(bSeqMature);
            }
        };
    }

    // Picks the annotation key for the arm a score points to: mature scores use 5p_key, mature
    // star scores use 3p_key, and every other score gives null.
    private String getAlignedMatureAnnotationKey(SmallRnaMatch match) {
        switch (match.getScore()) {
            case MATURE:
            case MATURE_SUB:
            case MATURE_SUB_SUPER:
            case MATURE_SUPER:
                return "5p_key";
            case MATURE_STAR:
            case MATURE_STAR_SUB:
            case MATURE_STAR_SUB_SUPER:
            case MATURE_STAR_SUPER:
                return "3p_key";
        }
        return null;
    }
}
