/*
 * Groups small-RNA matches by the mature miRNA they align to and counts each sample's reads into
 * those groups. The constructor sorts every match so that matches sharing a mature annotation sit
 * next to each other. It emits one MatureGroup and one group reference sequence per run, and
 * builds a searchable table mapping each feature id to the matches and group indices it touches.
 * annotateSampleRow is then called per feature to add weighted counts and, when no experiment is
 * set, to feed reads into per-group cluster builders. finishAnnotatingSample turns the groups into
 * a SmallRnaMatureSample, and cleanup disposes the group references, groups and produced samples.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.annotation.MatchWeightAnnotation;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.genomics.base.algo.assembly.io.CasBuilder.MatchInfo;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder.MatureCount;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSampleBuilder.MatureGroup;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatch;
import com.zalvevio.genomics.base.io.smallrna.SmallRnaMatchScorer.Score;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

class SmallRnaMatureGrouper extends AbstractSmallRnaGrouper<MatureCount, MatureGroup>
{
	SmallRnaMatureGrouper(ReadCountDistributor rcd, IoList<SmallRnaMatch> matches,
	        ReferenceManager referenceManager, SmallRnaAnnotationStatus status,
	        SmallRnaAnnotationReportBuilder reportInfoBuilder,
	        SequenceClusterBuildManagerController scbmController,
	        ApplicationContext appContext, final Activity activity) throws InterruptedException
	{
		super(rcd, matches, referenceManager, status, reportInfoBuilder, scbmController, appContext);

		// The size of this list is the boundary used throughout: a reference number below it has
		// its sequence here, while one at or above it is left out of grouping below.
		final List<BasicSequence> mirBase = referenceManager.getMirBase().asIoListofBasicSequences();
		// sort matches
		matches.sort(getMatchSorter(mirBase), activity.getChildActivity(0.3));
		// start building
		final SequenceListBuilder referenceBuilder = SEQ_LIST_FACTORY.createBuilder();
		// Both buffers fill in step with groupIndex, so a MatureGroup's position in groups equals
		// its reference's position in groupReferences and the index stored in each
		// MatchInGroupRelation.
		final IoListBuffer<MatureGroup> groupBuffer = new IoListBuffer<>(new DefaultIoList<MatureGroup>());
		final IoListBuffer<MatchInGroupRelation> matchesInGroupBuffer = new IoListBuffer<>(new DefaultIoList<MatchInGroupRelation>());
		// Registered with tom so it is cleaned up if building stops early; it is deregistered once
		// finished below.
		tom.registerCleanupable(referenceBuilder);
		// iterate over sorted match list
		final Iterator<SmallRnaMatch> matchIterator = matches.iterator();
		// differ compares only group identity, and the sorter applies it first, so consecutive
		// matches that differ compares as equal belong to the same run.
		final Comparator<SmallRnaMatch> differ = getMatchDifferentiator(mirBase);
		final int todo = matches.size();
		int done = 0;
		int groupIndex = 0;
		// Holds one entry per match of the current run, so a reference hit by several reads
		// appears several times.
		IntegerList referenceNrs = IntegerCollections.mutableListOf();
		String annotationKeyForFirstReference = null;
		SmallRnaMatch prevMatch = null;
		while(matchIterator.hasNext()) {
			final SmallRnaMatch match = matchIterator.next();
			done++;
			// The mask 0x3ff makes the stop check and progress update run once every 1024 matches,
			// e.g. at done = 1024, 2048 and so on.
			if((done & 0x3ff) == 0) {
				activity.checkStop();
				activity.setProgress(0.3*done/todo);
			}
			// skip all pri-mirna matches
			if(mirBase.size() <= match.getReferenceNr())
				continue;
			// check for different group start
			if(prevMatch != null && differ.compare(prevMatch, match) != 0) {
				// add current group
				addGroup(referenceNrs.toArray(),mirBase,referenceBuilder,groupBuffer,annotationKeyForFirstReference,prevMatch);
				// clear for next
				referenceNrs.clear();
				// Incremented only when a group is emitted, so it always names the group the next
				// match will join.
				groupIndex++;
			}
			// update membership
			if(referenceNrs.isEmpty()) {
				// Set from the first match of each run; addGroup uses it to read the mature
				// annotation of the run's first reference.
				annotationKeyForFirstReference = getAlignedMatureAnnotationKey(match);
			}
			referenceNrs.add(match.getReferenceNr());
			// prepare for later joining with data from samples -- AFTER sorting
			matchesInGroupBuffer.add(new MatchInGroupRelation(match.getFeatureId(), groupIndex, match.getIndex()));
			prevMatch = match;
		}
		// The loop emits a run only when the next one starts, so the final run has to be written
		// here.
		if(!referenceNrs.isEmpty()) {
			addGroup(referenceNrs.toArray(),mirBase,referenceBuilder,groupBuffer,annotationKeyForFirstReference,prevMatch);
		}
		// groups and groupReferences are index-aligned: entry i of each describes the same group.
		groups = groupBuffer.flush().getList();
		tom.registerCleanupable(groups);
		groupReferences = referenceBuilder.finish();
		tom.deregisterCleanupable(referenceBuilder);
		tom.registerClcObject(groupReferences);

		// sort matchesInGroup by sequenceId
		final IoList<MatchInGroupRelation> matchesInGroup = matchesInGroupBuffer.flush().getList();
		// The loop below collapses consecutive equal feature ids, so it relies on this
		// natural-order sort bringing all relations of one feature together.
		matchesInGroup.sort(null, activity.getChildActivity(0.3));

		// make lookup table for later
		final IoListBuffer<AbstractSmallRnaGrouper.Data> lookupTableBuffer = new IoListBuffer<>(new DefaultIoList<AbstractSmallRnaGrouper.Data>());
		// install search
		final IntegerList matchIndices = IntegerCollections.mutableListOf();
		final IntegerList groupIndices = IntegerCollections.mutableListOf();
		String currentFeatureId = null;
		// Example: relations (f1, group 0, match 5), (f1, group 2, match 9), (f2, group 0, match
		// 3) yield Data(f1, [5,9], [0,2]) and Data(f2, [3], [0]).
		for(final MatchInGroupRelation mig : matchesInGroup) {
			final String featureId = mig.featureId;
			if(currentFeatureId != null && !featureId.equals(currentFeatureId)) {
				// flush
				lookupTableBuffer.add(new Data(currentFeatureId, matchIndices.toArray(), groupIndices.toArray()));
				matchIndices.clear();
				groupIndices.clear();
			}
			currentFeatureId = featureId;
			matchIndices.add(mig.matchIndex);
			groupIndices.add(mig.groupIndex);
		}
		// currentFeatureId stays null only when there were no relations, so nothing is flushed
		// then.
		if(currentFeatureId != null) {
			// flush
			lookupTableBuffer.add(new Data(currentFeatureId, matchIndices.toArray(), groupIndices.toArray()));
		}
		// The per-match relations are now folded into the lookup table and are no longer needed.
		matchesInGroup.clear();

		// sort lookup table and wrap up into searcher
		final IoList<Data> lookupTable = lookupTableBuffer.flush().getList();
		activity.checkStop();
		// The table is sorted before the searcher is created; search(featureId) in
		// annotateSampleRow depends on this order.
		lookupTable.sort(null, activity.getChildActivity(0.1));
		searcher = IoListSearcher.createSearcher(lookupTable);
	}


	/**
	 * Appends one MatureGroup and one reference sequence at the same index. For a mirBase
	 * reference, the sequence is built from the first reference's mature annotation, padded by
	 * referenceManager and named after all referenceNrs combined. Otherwise it is a renamed copy
	 * of the first reference.
	 */
	void addGroup(int[] referenceNrs,
	        final List<BasicSequence> mirBase,
	        final SequenceListBuilder referenceBuilder,
	        final IoListBuffer<MatureGroup> groupBuffer,
	        final String alignPositionKey,
	        final SmallRnaMatch match)
	{
		final int first = referenceNrs[0];
		if(first < mirBase.size()) {
			final BasicSequence s = mirBase.get(first);
			// The annotation value under the run's key becomes the reference content. It is also
			// copied onto the group reference, so finishAnnotatingSample can find 5p_key or 3p_key
			// on it.
			final String mature = (String) s.getAnnotation(alignPositionKey);
			// create combined reference
			final BasicSequence groupReference = SEQ_FACTORY.createBasicSequence(referenceManager.getCombinedName(referenceNrs, true),
			        referenceManager.getPaddedReference(mature), s.getAlphabetType());
			groupReference.addAnnotation(alignPositionKey, mature);
			referenceBuilder.addSequence(groupReference);
			// The group type comes from the score of the match passed in, which is the last match
			// of the run.
			final String type = match.getScore().getGroup().name;
			final String groupName = referenceManager.getCombinedName(referenceNrs, false);
			final String groupResource = referenceManager.getCombinedResource(referenceNrs);
			final java.util.Optional<String> groupAccession = referenceManager.getCombinedAccession(referenceNrs);
			groupBuffer.add(new MatureGroup(groupName, groupResource, type, groupAccession));
		}
		else {
			// copy reference
			final BasicSequence groupReference = SEQ_FACTORY.createBasicSequence(referenceManager.getSequence(first));
			// The rename is wrapped in a no-undo block only when the copy is a Sequence.
			if(groupReference instanceof Sequence)
				((Sequence) groupReference).startNoUndoBlock();
			groupReference.setName(referenceManager.getName(first, true));
			if(groupReference instanceof Sequence)
				((Sequence) groupReference).endNoUndoBlock();
			final String type = match.getScore().getGroup().name;
			final String groupName = referenceManager.getName(first, false);
			final String groupResource = referenceManager.getResource(first);
			final java.util.Optional<String> groupAccession = referenceManager.getAccession(first);
			groupBuffer.add(new MatureGroup(groupName, groupResource, type, groupAccession));
			referenceBuilder.addSequence(groupReference);
		}
	}

	/**
	 * For every match of the feature, this computes a weight through rcd, adds it to the match's
	 * group counters and writes the group back to groups. In dump mode (experiment null), each
	 * group contributes one read per feature to its cluster builder for special scores.
	 */
	@Override
	public void annotateSampleRow(SmallRnaSample sample, String featureId, int readCount)
	{
		// Features with no recorded match contribute nothing.
		final Data data = search(featureId);
		if(data == null)
			return;
		// Keyed by group index and local to this call, so only matches of the same feature falling
		// into the same group are merged into one read.
		final Map<Integer, BasicSequence> groupsDone = new HashMap<>();
		for(int i = 0 ; i < data.matchIndices.length ; i++) {
			final int matchIndex = data.matchIndices[i];
			final SmallRnaMatch match = matches.get(matchIndex);
			final int referenceNr = match.getReferenceNr();
			final int mismatches = match.getMismatches();
			final Score score = match.getScore();
			// estimate abundance based on number of multi-matches
			final int multiMatchCount = data.matchIndices.length;
			// considering data may have been merged, the reads distributed
			// to each match have a number of reads (weight).
			final int weight = rcd.getWeight(featureId, readCount, multiMatchCount, i);
			// get group as info
			final int groupIndex = data.groupIndices[i];
			final MatureGroup group = groups.get(groupIndex);
			// update group
			final boolean unique = multiMatchCount == 1;
			updateGroup(group, referenceNr, score, mismatches, weight, unique);
			// store changes back into group list
			groups.set(groupIndex, group);
			// if this is a dump job, update cluster builders
			if(experiment == null && score.isSpecial) {
				// A read already added for this group on this feature just gains weight instead of
				// being added again.
				final BasicSequence done = groupsDone.get(groupIndex);
				if(done != null) {
					// group has been registered before. We use this match primarily to take
					// over counts
					final int oldWeight = MatchWeightAnnotation.getWeight(done);
					// Example: two matches into one group with weights 3 and 2 leave a single read
					// annotated with weight 5.
					final int newWeight = oldWeight + weight;
					MatchWeightAnnotation.setWeight(done, newWeight);
				}
				else {
					// Named after the group, with an isomiR suffix describing how the feature
					// aligns to the group reference.
					final String readName = computeReadName(groupIndex, featureId, match);
					final BasicSequence read = SEQ_FACTORY.createBasicSequence(readName,featureId, AlphabetTools.DNATYPE);
					MatchWeightAnnotation.setWeight(read, weight);
					// first fix MatchInfo
					final MatchInfo matchInfo = match.getMatchInfo();
					// Trimming is applied first, then the read is reverse-complemented if the
					// match is reversed, so the read lies in reference orientation before
					// addMatch.
					final MatchInfo mi = matchInfo.adjustedForTrimming(read);
					if(mi.isReversed())
						ReverseTools.reverseComplement(read);
					// then re-align to groupingReference
					final MatchConsumer mc = scbm.getMatchConsumer(groupIndex);
					// The offset shifts the match position from the original reference's
					// coordinates to those of the group reference.
					final int offset = referenceManager.getMatureAdjust(referenceNr, score);
					final MatchInfo adjustedMatchInfo = mi.adjustedReferencePosition(offset);
					mc.addMatch(read, adjustedMatchInfo);
					groupsDone.put(groupIndex, read);
				}
			}
		}
	}

	/**
	 * In dump mode (experiment null), this builds clusters and a row for each group that received
	 * reads, storing the result in annotatedSample. In resampling mode, it builds rows without
	 * clusters for used groups and stores the result in resampling under the sample.
	 */
	@Override
	public void finishAnnotatingSample(final SmallRnaSample sample, final Activity activity, ExpressionView.View view) throws InterruptedException
	{
		if(this.experiment == null) {
			// finish cluster building
			final List<SequenceClusterBuilder> clusterBuilders = scbm.finishConsuming();
			tom.deregisterCleanupable(scbm);
			tom.registerCleanupables(clusterBuilders);
			// prepare experiment building
			final SmallRnaMatureSampleBuilder sampleBuilder;
			if(view != null) {
				sampleBuilder = ExperimentFactory.getInstance().createSmallRnaMatureSampleBuilder(true, view);
			} else {
				sampleBuilder = ExperimentFactory.getInstance().createSmallRnaMatureSampleBuilder(true);
			}
			tom.registerCleanupable(sampleBuilder);
			// add rows of info
			final int n = groups.size();
			for(int i = 0 ; i < n ; i++) {
				final SequenceClusterBuilder clusterBuilder = clusterBuilders.get(i);
				// only generate record if reads are
				// available
				if(0 < clusterBuilder.getMatchCount()) {
					final BasicSequence main = groupReferences.asIoListofBasicSequences().get(i);
					clusterBuilder.setMainSequence(SEQ_FACTORY.createSequence(main));
					final AssemblySequenceCluster cluster = clusterBuilder.createUnsortedCluster(main.getName());
					// The builder is deregistered once its cluster exists.
					tom.deregisterCleanupable(clusterBuilder);
					cluster.startNoUndoBlock();
					cluster.addHistory(getHistoryEntry(cluster, sample));
					MatchWeightAnnotation.setMatchesHaveWeights(cluster, true);
					// Matches are sorted using a weighted start comparator over their overlapping
					// regions. The consensus is then built with VOTE_UNAMBIGUOUS conflict
					// resolution.
					cluster.sortMatchesAndInstallGlobalAlignmentAndConsensus(getWeightedAlignmentStartComparator(OverlappingRegions.from(cluster.getMatches())), ConflictResolutionMode.VOTE_UNAMBIGUOUS, false, NullActivity.INSTANCE);
					cluster.endNoUndoBlock();
					// The row is named after the 5p_key annotation, or else after 3p_key; a
					// reference carrying neither annotation produces no row.
					if(main.getAnnotation("5p_key")!=null){
					  String mature = (String) main.getAnnotation("5p_key");
					  sampleBuilder.addRow(mature == null ? main.getName(): mature, groups.get(i), cluster);
					}else if(main.getAnnotation("3p_key")!=null) {
					  String mature = (String) main.getAnnotation("3p_key");
					  sampleBuilder.addRow(mature == null ? main.getName(): mature, groups.get(i), cluster);	
					}
					activity.checkStop();
					// The row loop takes 70 percent of progress and sampleBuilder.finish takes the
					// remaining 30 percent.
					activity.setProgress(0.7*i/n);
				} // only if cluster not empty
				else {
					// we are not using this -- dispose
					tom.disposeCleanupable(clusterBuilder);
				}
			} // cluster size loop
			// this is a dump job
			final SmallRnaMatureSample result = sampleBuilder.finish(activity.getChildActivity(0.3));
			// The group count recorded for the sample equals the number of rows produced.
			status.registerGroupCount(sample, getGrouping(), result.getRowCount());
			tom.deregisterCleanupable(sampleBuilder);
			tom.registerClcObject(result);
			annotatedSample = result;
		} else {
			// this is a resampling job, no clusters
			// prepare experiment building
			final SmallRnaMatureSampleBuilder sampleBuilder = ExperimentFactory.getInstance().createSmallRnaMatureSampleBuilder(false);
			tom.registerCleanupable(sampleBuilder);
			// add rows of info
			final int n = groups.size();
			for(int i = 0 ; i < n ; i++) {
				final BasicSequence main = groupReferences.asIoListofBasicSequences().get(i);
				final MatureGroup group = groups.get(i);
				// Only groups reporting isUsed get a row.
				if(group.isUsed()) {
					if(main.getAnnotation("5p_key")!=null){
					  String mature = (String) main.getAnnotation("5p_key");
					  sampleBuilder.addRow(mature == null ? main.getName(): mature, groups.get(i),null);
					}else if(main.getAnnotation("3p_key")!=null) {
					  String mature = (String) main.getAnnotation("3p_key");
					  sampleBuilder.addRow(mature == null ? main.getName(): mature, groups.get(i),null);
					}
				}
				activity.checkStop();
				activity.setProgress(0.7*(i+1)/n);
			}
			// this is a resampling job, dispose afterwards
			final SmallRnaMatureSample result = sampleBuilder.finish(activity.getChildActivity(0.3));
			status.registerGroupCount(sample, getGrouping(), result.getRowCount());
			// For the last sample, the same count is also recorded against the experiment.
			if (sample == lastSample) {
				status.registerGroupCount(experiment, getGrouping(), result.getRowCount());
			}
			tom.deregisterCleanupable(sampleBuilder);
			tom.registerClcObject(result);
			resampling.put(sample, result);
		} // resampling
	}


	/**
	 * Disposes the group references, the group list and every SmallRnaMatureSample tracked by tom,
	 * then clears the lookup table behind the searcher.
	 */
	@Override
	public void cleanup()
	{
		tom.disposeClcObject(groupReferences);
		tom.disposeCleanupable(groups);
		tom.disposeAll(SmallRnaMatureSample.class);
		searcher.getList().clear();
	}



	@Override
	public Grouping getGrouping()
	{
		return Grouping.MATURE;
	}

	/**
	 * Adds count to the group's counters by score. uniqueCount is zero unless unique is true.
	 * Exact-match counters are added only for MATURE, MATURE_STAR, OTHER_HIGH and OTHER_LOW with
	 * zero mismatches; these cases then fall through to the MATURE counters. Example: MATURE, 0
	 * mismatches, count 4, unique adds 4 to EXACT_MATURE, UNIQUE_EXACT_MATURE, MATURE and
	 * UNIQUE_MATURE. MATURE_SUB with 1 mismatch and non-unique adds 4 to MATURE only. PRECURSOR
	 * adds nothing, and any other score throws.
	 */
	private void updateGroup(MatureGroup group, int referenceNr, Score score, int mismatches, int count, boolean unique)
	{
		final int uniqueCount = unique ? count : 0;
		switch (score) {
			case MATURE:
			case MATURE_STAR:
			case OTHER_HIGH:
			case OTHER_LOW:
				if(mismatches==0) { // exact match
					group.addCount(MatureCount.EXACT_MATURE, count); 
					group.addCount(MatureCount.UNIQUE_EXACT_MATURE, uniqueCount);
				}
				// fall-through
			case MATURE_SUPER:
			case MATURE_SUB:
			case MATURE_SUB_SUPER:
			case MATURE_STAR_SUPER:
			case MATURE_STAR_SUB:
			case MATURE_STAR_SUB_SUPER:
				group.addCount(MatureCount.MATURE, count);
				group.addCount(MatureCount.UNIQUE_MATURE, uniqueCount);
				break;
			case PRECURSOR:
				// ignore precursor here
				break;
			default:
				throw new IllegalArgumentException("Invalid score: " + score);
		}
	}



	/**
	 * Main sort order for all matches of all reads. Sort order is by group of mature and within a group by reference number.
	 */
	private Comparator<SmallRnaMatch> getMatchSorter(final List<BasicSequence> mirBase)
	{
		// The differentiator is created once per sorter and reused for every comparison.
		return new Comparator<SmallRnaMatch>() {
			private final Comparator<SmallRnaMatch> diff = getMatchDifferentiator(mirBase);

			@Override
			public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
			{
				// Group order decides first; only ties fall through to reference number order.
				int c = diff.compare(o1, o2);
				if(c != 0 )
					return c;
				// within a group, sort by reference number
				return o1.getReferenceNr() - o2.getReferenceNr();					
			}
		};
	}

	/**
	 * Differentiates matches by the mature annotation of their mirBase reference; matches comparing equal
	 * belong to the same group. Matches outside mirBase are ordered by reference number.
	 */
	private Comparator<SmallRnaMatch> getMatchDifferentiator(final List<BasicSequence> mirBase)
	{
		return new Comparator<SmallRnaMatch>() {

			@Override
			public int compare(SmallRnaMatch o1, SmallRnaMatch o2)
			{
				final int refNr1 = o1.getReferenceNr();
				final int refNr2 = o2.getReferenceNr();
				// If either reference lies outside mirBase, only reference numbers are compared;
				// subtraction assumes non-negative reference numbers.
				if(refNr1 < mirBase.size() && refNr2 < mirBase.size()) {
					final BasicSequence bs1 = mirBase.get(refNr1);
					final BasicSequence bs2 = mirBase.get(refNr2);
					final String mature1 = (String) bs1.getAnnotation(getAlignedMatureAnnotationKey(o1));
					final String mature2 = (String) bs2.getAnnotation(getAlignedMatureAnnotationKey(o2));
					// Annotated matches sort before unannotated ones. Unannotated matches differ
					// by reference number, so each such reference forms its own group.
					if(mature1 == null) {
						if(mature2 == null) {
							// sub-sort by reference number
							return refNr1 - refNr2;
						}
						else {
							// first is later
							return 1;
						}
					}
					else {
						if(mature2 == null) {
							// first is earlier
							return -1;
						}
						else {
							// secondary sort by mature name
							return mature1.compareTo(mature2);
						}
					}
				} else
					return refNr1 - refNr2;
			}
		};
	}

	/**
	 * MATURE and its SUPER/SUB variants map to 5p_key, the MATURE_STAR variants map to 3p_key, and
	 * every other score yields null.
	 */
	private String getAlignedMatureAnnotationKey(SmallRnaMatch match)
	{
		switch (match.getScore()) {
			case MATURE:
			case MATURE_SUPER:
			case MATURE_SUB:
			case MATURE_SUB_SUPER:
				return "5p_key";
			case MATURE_STAR:
			case MATURE_STAR_SUPER:
			case MATURE_STAR_SUB:
			case MATURE_STAR_SUB_SUPER:
				return "3p_key";
		}
		return null;
	}

	/**
	 * Result is a base name followed by a suffix, e.g. a base name plus whatever IsomirNaming
	 * derives from the alignment.
	 */
	protected String computeReadName(int groupIndex, CharSequence featureId, SmallRnaMatch match)
	{
		// take baseName after group either
		//   a) from mirBase matched reference or
		//   b) from overall group name
		final int referenceNr = match.getReferenceNr();
		final String baseName = findBaseName(groupIndex, match, referenceNr);
		final String suffix = findNameSuffix(groupIndex, featureId, match, referenceNr);
		return baseName + suffix;
	}

	/**
	 * Reconstruct the way this read was matched to docu for ambiguous reads
	 */
	private String findNameSuffix(int groupIndex, CharSequence featureId, SmallRnaMatch match, int referenceNr)
	{
		// The suffix compares the feature's DNA symbols with the group reference symbols, using
		// the match info and the same mature offset as annotateSampleRow.
		final BasicSequence main = groupReferences.asIoListofBasicSequences().get(groupIndex);
		final byte[] mainSymbols = main.getSymbols();
		final byte[] matchSymbols = AlphabetTools.convertToBytes(featureId, AlphabetTools.getDnaAlphabet());
		final int matureAdjust = referenceManager.getMatureAdjust(referenceNr, match.getScore());
		final String suffix = IsomirNaming.getNameSuffix(mainSymbols, matchSymbols, match.getMatchInfo(), matureAdjust, AlphabetTools.getDnaAlphabet());
		return suffix;
	}

	/**
	 * Get a main part of the expected name.
	 */
	private String findBaseName(int groupIndex, SmallRnaMatch match, int referenceNr)
	{
		// For mirBase references, the preferred 5p or 3p name is chosen by the score's
		// orientation; otherwise the group's own name is used.
		if (referenceManager.isInMirBase(referenceNr)) {
			final boolean is5p = match.getScore().is5p();
			final Optional<String> preferredName = is5p ? referenceManager.getPreferred5pName(referenceNr) : referenceManager.getPreferred3pName(referenceNr);
			// fall back to the reference name if there is no preferred name
			return preferredName.orElseGet(() -> referenceManager.getName(referenceNr, false));
		}
		return this.groups.get(groupIndex).name;
	}
}
