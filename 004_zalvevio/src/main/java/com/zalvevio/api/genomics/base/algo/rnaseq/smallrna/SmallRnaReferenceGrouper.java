/*
 * Collects the small RNA matches of a set of features into one group per reference and turns the
 * weighted counts into a reference-level sample. The constructor sorts matches by reference and
 * creates a group and a named reference sequence for each distinct reference number. It also
 * builds a sorted list that maps each feature id to its match and group indices. For every sample
 * row, annotateSampleRow adds weighted counts to the groups through updateGroup and, when
 * experiment is null, also feeds match sequences to the per-group consumers of scbm.
 * finishAnnotatingSample then turns the groups into rows of a SmallRnaReferenceSample, with an
 * assembled cluster per row only when experiment is null.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.parameter.interpreters.smallrna.Grouping;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.primitive.ints.IntegerCollections;
import com.zalvevio.api.base.util.primitive.ints.IntegerList;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.ExpressionView;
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
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatchScorer;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceGroup;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;

import java.util.Iterator;
import java.util.List;

import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.EXACT_MATURE;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.EXACT_MATURE_STAR;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.EXACT_OTHER;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.MATURE;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.MATURE_STAR;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.OTHER;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.TOTAL;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_EXACT_MATURE;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_EXACT_MATURE_STAR;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_MATURE;
import static com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSampleBuilder.ReferenceCount.UNIQUE_MATURE_STAR;

/**
 * Both type arguments come from SmallRnaReferenceSampleBuilder: the counts are its ReferenceCount
 * values and each group is a ReferenceGroup, kept in the same order as groupReferences.
 */
class SmallRnaReferenceGrouper extends AbstractSmallRnaGrouper<SmallRnaReferenceSampleBuilder.ReferenceCount,
                                                                   SmallRnaReferenceSampleBuilder.ReferenceGroup>
{
    /**
     * Sets up the state that every later call reads: the sorted matches, the groups with their
     * reference sequences, and the searcher over per-feature Data. It must finish before
     * annotateSampleRow or cleanup runs, because both read groups and searcher.
     */
    SmallRnaReferenceGrouper(ReadCountDistributor rcd, IoList<SmallRnaMatch> matches,
                             ReferenceManager referenceManager,
                             SmallRnaAnnotationStatus status,
                             SmallRnaAnnotationReportBuilder reportBuilder,
                             SequenceClusterBuildManagerController sequenceClusterBuildManager,
                             ApplicationContext ctx,
                             Activity activity) throws InterruptedException
    {
        super(rcd, matches, referenceManager, status, reportBuilder, sequenceClusterBuildManager, ctx);
        // Sorting by reference keeps all matches of one reference next to each other. The loop
        // below opens a new group whenever the reference number changes, so unsorted input would
        // split one reference over several groups.
        matches.sort(SmallRnaMatch.REFERENCE_COMPARATOR,
                     activity.getChildActivity(0.3));

        SequenceListBuilder seqListBuilder = SEQ_LIST_FACTORY.createBuilder();
        IoListBuffer<ReferenceGroup> groups = new IoListBuffer<>(new DefaultIoList<ReferenceGroup>());
        IoListBuffer<MatchInGroupRelation> matchesInGroups
            = new IoListBuffer<>(new DefaultIoList<MatchInGroupRelation>());
        // The builder is registered with tom while it is being filled and deregistered once finish
        // has produced groupReferences, which is registered in its place.
        tom.registerCleanupable(seqListBuilder);
        Iterator<SmallRnaMatch> iter = matches.iterator();
        final int count = matches.size();
        // refNr and groupNr start at -1, so the first match opens group 0 for any reference number
        // other than -1; for reference numbers 4, 4, 7 the matches get groups 0, 0 and 1.
        for (int i = 0, refNr = -1, groupNr = -1; iter.hasNext(); i++)
        {
            final SmallRnaMatch match = iter.next();
            try
            {
                // Stop checks and progress updates run only on every 1024th match, when i+1 is a
                // multiple of 1024; at i = 1023 progress becomes 0.3 * 1024 / count.
                if (((i + 1) & 1023) == 0)
                {
                    activity.checkStop();
                    activity.setProgress(0.3 * (i + 1) / count);
                }
            } catch (InterruptedException ex)
            {
                throw wrapException(ex);
            }
            final int matchRefNr = match.getReferenceNr();
            // Matches are sorted by reference, so a new reference number starts a new group.
            if (matchRefNr != refNr)
            {
                refNr = matchRefNr;
                // The group's reference sequence is named with getName(refNr, true) inside a
                // no-undo block when it is a full Sequence, while the ReferenceGroup below stores
                // getName(refNr, false).
                BasicSequence refSeq
                    = SEQ_FACTORY.createBasicSequence(referenceManager.getSequence(refNr));
                try
                {
                    if (refSeq instanceof Sequence)
                    {
                        Sequence seq = (Sequence) refSeq;
                        seq.startNoUndoBlock();
                    }
                } catch (InterruptedException ex)
                {
                    throw wrapException(ex);
                }
                try
                {
                    refSeq.setName(referenceManager.getName(refNr, true));
                    if (refSeq instanceof Sequence)
                    {
                        Sequence seq = (Sequence) refSeq;
                        seq.endNoUndoBlock();
                    }
                } catch (InterruptedException ex)
                {
                    throw wrapException(ex);
                }
                // groups and seqListBuilder each receive one entry per new reference, in the same
                // order, so groupNr addresses both; finishAnnotatingSample pairs groups.get(i)
                // with entry i of groupReferences.
                groups.add(new ReferenceGroup(referenceManager.getName(refNr, false),
                                              referenceManager.getResource(refNr)));
                seqListBuilder.addSequence(refSeq);
                groupNr++;
            }
            String featureId = match.getFeatureId();
            // One relation is recorded per match, and match.getIndex() is kept so that
            // annotateSampleRow can fetch the match again with matches.get.
            matchesInGroups.add(new MatchInGroupRelation(featureId, groupNr,
                                                   match.getIndex()));
        }
        // Once flushed, groups is read and written by index in annotateSampleRow and disposed in
        // cleanup.
        this.groups = groups.flush().getList();
        tom.registerCleanupable(this.groups);
        groupReferences = seqListBuilder.finish();
        tom.deregisterCleanupable(seqListBuilder);
        tom.registerClcObject(groupReferences);

        IoList<MatchInGroupRelation> relations = matchesInGroups.flush().getList();
        // The merge loop below only joins adjacent relations with equal feature ids, so it relies
        // on this sort to place each feature's relations next to each other.
        relations.sort(null, activity.getChildActivity(0.3));
        IoListBuffer<Data> dataBuffer = new IoListBuffer<>(new DefaultIoList<Data>());
        String current = null;
        IntegerList matchIndices = IntegerCollections.mutableListOf();
        IntegerList groupIndices = IntegerCollections.mutableListOf();

        // Each run of relations with one feature id becomes a single Data holding parallel arrays
        // of match and group indices; relations (a, 3, 0), (a, 9, 1), (b, 4, 1) give Data(a, [3,
        // 9], [0, 1]) and Data(b, [4], [1]).
        for (final MatchInGroupRelation rel : relations)
        {
            final String featureId = rel.featureId;
            if (current == null || !featureId.equals(current))
            {
                try
                {
                    // current is null only on the first relation, so nothing is emitted before a
                    // run has been read; the index lists are cleared after each emit so that runs
                    // do not mix.
                    if (current != null)
                    {
                        dataBuffer.add(new Data(current,
                                                matchIndices.toArray(),
                                                groupIndices.toArray()));
                        matchIndices.clear();
                        groupIndices.clear();
                    }
                } catch (InterruptedException ex)
                {
                    throw wrapException(ex);
                }
                current = featureId;
            }
            matchIndices.add(rel.matchIndex);
            groupIndices.add(rel.groupIndex);
        }
        try
        {
            // The last run has no following feature id to trigger its emit, so it is added here;
            // with no relations, current stays null and dataList stays empty.
            if (current != null)
                dataBuffer.add(new Data(current, matchIndices.toArray(), groupIndices.toArray()));
        } catch (InterruptedException ex)
        {
            throw wrapException(ex);
        }
        // relations is cleared once its contents live in the Data objects.
        relations.clear();
        IoList<Data> dataList = dataBuffer.flush().getList();
        activity.checkStop();
        // The searcher is created over this sorted list, and cleanup later clears that same list
        // through searcher.getList().
        dataList.sort(null, activity.getChildActivity(0.1));

        searcher = IoListSearcher.createSearcher(dataList);
    }

    /**
     * Adds one sample row's weight for a feature to every group the feature matched; when search
     * finds no Data for the feature id, the row adds nothing.
     */
    @Override
    public void annotateSampleRow(
        SmallRnaSample sample,
        String featureId,
        int row)
    {
        Data data = search(featureId);
        if (data == null)
        {
           return;
        }
        for (int matchIndex = 0; matchIndex < data.matchIndices.length; matchIndex++)
        {
            final int index = data.matchIndices[matchIndex];
            final SmallRnaMatch match = matches.get(index);

            final int referenceNr = match.getReferenceNr();
            final int mismatches = match.getMismatches();
            final SmallRnaMatchScorer.Score score = match.getScore();
            // ambiguousness is the number of matches of the feature and is the same in every
            // iteration; with exactly one match the weight also goes into the UNIQUE counts
            // through the unique flag.
            final int ambiguousness = data.matchIndices.length;
            // The weight comes from rcd for this feature, row, match count and the match's
            // position in the Data arrays.
            final int weight = rcd.getWeight(match.getFeatureId(), row, ambiguousness, matchIndex);
            final int groupIndex = data.groupIndices[matchIndex];
            ReferenceGroup rg = groups.get(groupIndex);
            try
            {
                updateGroup(rg, referenceNr, score, mismatches, weight, ambiguousness == 1);
            } catch (IllegalArgumentException ex)
            {
                throw wrapException(ex);
            }
            // The updated ReferenceGroup is stored back at its index in groups after updateGroup
            // has changed it.
            groups.set(groupIndex, rg);
            // With experiment null, each match is also added as a weighted sequence to the
            // consumer of its group, which finishAnnotatingSample later turns into a cluster.
            if (experiment == null)
            {
                // type is referenceManager's type for this reference, score and mismatch count,
                // with " (ambiguous)" appended when the feature has more than one match.
                final String type
                    = referenceManager.getType(referenceNr, score, mismatches)
                    + (ambiguousness == 1 ? "" : " (ambiguous)");
                BasicSequence matchSeqWithWeight = SEQ_FACTORY.createBasicSequence(type,
                                                                                   match.getFeatureId(),
                                                                                   AlphabetTools.DNATYPE);
                MatchWeightAnnotation.setWeight(matchSeqWithWeight, weight);
                CasBuilder.MatchInfo adjustedMatchInfo = match.getMatchInfo().adjustedForTrimming(matchSeqWithWeight);
                // The match sequence is reverse-complemented when the trimming-adjusted match info
                // is reversed, before both are handed to the consumer.
                if (adjustedMatchInfo.isReversed())
                    ReverseTools.reverseComplement(matchSeqWithWeight);
                // Consumers are addressed by groupIndex, which matches how finishAnnotatingSample
                // reads clusterBuilders.get(i) for group i.
                scbm.getMatchConsumer(groupIndex).addMatch(matchSeqWithWeight,
                                                           adjustedMatchInfo);
            }
        }
    }

    /**
     * Turns the accumulated groups into a SmallRnaReferenceSample. With experiment null it sets
     * annotatedSample to a sample with one clustered row per group that got matches; otherwise it
     * stores a sample without clusters in resampling.
     */
    @Override
    public void finishAnnotatingSample(
        SmallRnaSample sample,
        Activity activity,
        ExpressionView.View view) throws InterruptedException
    {
        if (experiment == null)
        {
            // finishConsuming hands back the cluster builders; they are registered individually
            // with tom, while scbm itself is deregistered.
            List<SequenceClusterBuilder> clusterBuilders
                = scbm.finishConsuming();
            tom.deregisterCleanupable(scbm);
            tom.registerCleanupables(clusterBuilders);
            SmallRnaReferenceSampleBuilder refSampleBuilder
                = ExperimentFactory.getInstance().createSmallRnaReferenceSampleBuilder(true);
            tom.registerCleanupable(refSampleBuilder);
            final int count = groups.size();
            // clusterBuilders is read by group index, so it needs at least one builder per group.
            for (int i = 0; i < count; i++)
            {
                final SequenceClusterBuilder builder = clusterBuilders.get(i);
                // A group whose builder received no matches gets no row, and its builder is
                // disposed at once.
                if (0 < builder.getMatchCount())
                {
                    BasicSequence reference
                        = groupReferences.asIoListofBasicSequences().get(i);
                    final Sequence refSeq
                        = SEQ_FACTORY.createSequence(reference);
                    // The builder's main sequence is built from entry i of groupReferences, and
                    // the cluster carries that reference's name, which is also the row name.
                    builder.setMainSequence(refSeq);
                    AssemblySequenceCluster cluster
                        = builder.createUnsortedCluster(reference.getName());
                    tom.deregisterCleanupable(builder);
                    // History, the weight flag and the sorted alignment with consensus are all set
                    // inside one no-undo block. Matches are ordered by a weighted alignment-start
                    // comparator over their overlapping regions, and conflicts are resolved with
                    // VOTE_UNAMBIGUOUS.
                    cluster.startNoUndoBlock();
                    cluster.addHistory(getHistoryEntry(cluster, sample));
                    MatchWeightAnnotation.setMatchesHaveWeights(cluster, true);
                    cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(
                        SmallRnaAnnotateAlgo.getWeightedAlignmentStartComparator(
                            OverlappingRegions.from(cluster.getMatches())),
                        ConflictResolutionMode.VOTE_UNAMBIGUOUS,
                        false,
                        NullActivity.INSTANCE);
                    cluster.endNoUndoBlock();
                    refSampleBuilder.addRow(reference.getName(),
                                            groups.get(i),
                                            cluster);
                    activity.checkStop();
                    // Progress uses 0.7 * i / count and moves only for groups that get a row; the
                    // remaining 0.3 goes to refSampleBuilder.finish.
                    activity.setProgress(0.7 * i / count);
                } else
                {
                    tom.disposeCleanupable(builder);
                }
            }
            SmallRnaReferenceSample result
                = (SmallRnaReferenceSample) refSampleBuilder.finish(activity.getChildActivity(0.3));
            // The registered group count is the number of rows the builder produced for this
            // sample.
            status.registerGroupCount(sample, getGrouping(), result.getRowCount());
            tom.deregisterCleanupable(refSampleBuilder);
            tom.registerClcObject(result);
            annotatedSample = result;
        } else
        {
            // Without clusters, a row is added only for groups where rg.isUsed() holds.
            SmallRnaReferenceSampleBuilder refSampleBuilder
                = ExperimentFactory.getInstance().createSmallRnaReferenceSampleBuilder(false);
            tom.registerCleanupable(refSampleBuilder);
            final int count = groups.size();
            for (int i = 0; i < count; i++)
            {
                BasicSequence reference
                    = groupReferences.asIoListofBasicSequences().get(i);
                ReferenceGroup rg = groups.get(i);
                try
                {
                    if (rg.isUsed())
                    {
                        refSampleBuilder.addRow(reference.getName(),
                                                groups.get(i),
                                                null);
                    }
                } catch (InterruptedException ex)
                {
                    throw wrapException(ex);
                }
                activity.checkStop();
                // Here progress advances for every group and reaches 0.7 at the last one.
                activity.setProgress(0.7 * (i + 1) / count);
            }
            SmallRnaReferenceSample result
                = (SmallRnaReferenceSample) refSampleBuilder.finish(activity.getChildActivity(0.3));
            try
            {
                status.registerGroupCount(sample, getGrouping(), result.getRowCount());
                // The identity check against lastSample also records the row count for experiment
                // once the last sample has been finished.
                if (sample == lastSample)
                    status.registerGroupCount(experiment, getGrouping(), result.getRowCount());
            } catch (InterruptedException ex)
            {
                throw wrapException(ex);
            }
            tom.deregisterCleanupable(refSampleBuilder);
            tom.registerClcObject(result);
            // The result is kept per sample in resampling.
            resampling.put(sample, result);
        }
    }

    /**
     * Adds weight to TOTAL and then to the counts chosen by score and mismatches, plus
     * uniqueWeight to the matching UNIQUE counts. TOTAL is added before the score is checked, so
     * it has already been counted when an unknown score throws IllegalArgumentException.
     */
    public void updateGroup(ReferenceGroup rg, final int referenceNr,
                            final SmallRnaMatchScorer.Score score, final int mismatches,
                            final int weight,
                            final boolean unique)
    {
        // uniqueWeight is weight for a feature with one match and 0 otherwise, so the UNIQUE
        // counts grow only for unambiguous features.
        final int uniqueWeight = unique ? weight : 0;
        // Each score family leaves the switch through the label whose trailing code counts it.
        updateGroup_1:
        {
            updateGroup_2:
            {
                updateGroup_3:
                {
                    updateGroup_4:
                    {
                        updateGroup_5:
                        {
                            try
                            {
                                rg.addCount(TOTAL, weight);
                                // MATURE, OTHER_HIGH or OTHER_LOW with 0 mismatches add
                                // EXACT_MATURE and UNIQUE_EXACT_MATURE, then MATURE and
                                // UNIQUE_MATURE; with mismatches, or for the MATURE_SUB family,
                                // they add only MATURE and UNIQUE_MATURE. MATURE_STAR adds
                                // EXACT_MATURE_STAR and UNIQUE_EXACT_MATURE_STAR when exact, then
                                // MATURE_STAR and UNIQUE_MATURE_STAR; the MATURE_STAR_SUB family
                                // adds only the last two. PRECURSOR adds OTHER and, when exact,
                                // EXACT_OTHER.
                                switch (score)
                                {
                                    case MATURE:
                                    case OTHER_HIGH:
                                    case OTHER_LOW:
                                        if (mismatches != 0)
                                            break updateGroup_1;
                                        break;
                                    case MATURE_SUB:
                                    case MATURE_SUB_SUPER:
                                    case MATURE_SUPER:
                                        break updateGroup_1;
                                    case MATURE_STAR:
                                        break updateGroup_3;
                                    case MATURE_STAR_SUB:
                                    case MATURE_STAR_SUB_SUPER:
                                    case MATURE_STAR_SUPER:
                                        break updateGroup_2;
                                    case PRECURSOR:
                                        break updateGroup_4;
                                    default:
                                        break updateGroup_5;
                                }
                                // For a MATURE score with 0 mismatches, weight 5 and unique false,
                                // TOTAL has already gained 5. This step adds 5 to EXACT_MATURE and
                                // 0 to UNIQUE_EXACT_MATURE, and the jump below then adds 5 to
                                // MATURE and 0 to UNIQUE_MATURE.
                                rg.addCount(EXACT_MATURE, weight);
                                rg.addCount(UNIQUE_EXACT_MATURE, uniqueWeight);
                            } catch (IllegalArgumentException ex)
                            {
                                throw wrapException(ex);
                            }
                            break updateGroup_1;
                        }
                        // This is reached only from the default case, so a score outside the
                        // listed values fails here.
                        throw new IllegalArgumentException("Invalid score: "
                            + score);
                    }
                    try
                    {
                        rg.addCount(OTHER, weight);
                        if (mismatches == 0)
                            rg.addCount(EXACT_OTHER, weight);
                    } catch (IllegalArgumentException ex)
                    {
                        throw wrapException(ex);
                    }
                    // PRECURSOR returns here and so never reaches the mature or mature-star
                    // counts.
                    return;
                }
                try
                {
                    if (mismatches == 0)
                    {
                        rg.addCount(EXACT_MATURE_STAR, weight);
                        rg.addCount(UNIQUE_EXACT_MATURE_STAR, uniqueWeight);
                    }
                } catch (IllegalArgumentException ex)
                {
                    throw wrapException(ex);
                }
            }
            // Both MATURE_STAR and its SUB/SUPER variants end here and return before the MATURE
            // counts below.
            rg.addCount(MATURE_STAR, weight);
            rg.addCount(UNIQUE_MATURE_STAR, uniqueWeight);
            return;
        }
        // The mature family reaches this step directly for inexact or SUB/SUPER matches, and after
        // the exact counts for exact matches.
        rg.addCount(MATURE, weight);
        rg.addCount(UNIQUE_MATURE, uniqueWeight);
    }

    /**
     * Releases the group references and the groups list, asks tom to dispose all objects of class
     * SmallRnaReferenceSample, and empties the Data list behind searcher.
     */
    @Override
    public void cleanup()
    {
        tom.disposeClcObject(groupReferences);
        tom.disposeCleanupable(groups);
        tom.disposeAll(SmallRnaReferenceSample.class);
        searcher.getList().clear();
    }

    /**
     * REFERENCE is the grouping under which registerGroupCount records this grouper's row counts.
     */
    @Override
    public Grouping getGrouping()
    {
        return Grouping.REFERENCE;
    }

    // Returns the exception unchanged so that it can be rethrown by the caller.
    private static <T extends Exception> T wrapException(T ex)
    {
        return ex;
    }
}
