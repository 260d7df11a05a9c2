/*
 * Merges several read mappings into one output mapping. calculate first calls buildMergeResult. If
 * all inputs are compatible MatchTracks it reuses their shared genome; otherwise it deduplicates
 * every input reference sequence into a new Genome and records each (input, sequence) pair's
 * position there. Then, for each input sequence, calculate looks up that target position, gets a
 * MatchConsumer from a consumer index chosen by the output mode, and clones every alignment into
 * it. Finally the index builds either a stand-alone mapping or a reads track. That object gets a
 * history entry and is posted to the matching output channel.
 */
package com.zalvevio.genomics.base.algo.mappingmerge;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters.OutputMode;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activities;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult.MatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ChromosomeTrackMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.ReferenceAssemblyStrategy;
import com.zalvevio.genomics.base.algo.assembly.cell.ReferenceAssemblyStrategy.ResultMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Algorithm that combines multiple read mappings.
 * <p/>
 * If all inputs are MatchTracks with compatible genomes, that genome is reused as the reference. Otherwise the
 * distinct reference sequences of all inputs are collected into a new genome. In both cases the reads of every input
 * are copied into a single new mapping, either a reads track or a stand-alone read mapping.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class MergeReadMappings extends Algo implements PermissionController {

	public static long serialVersionId = 3519793348L;

	/**
	 * Each input object is read through asSequenceMapping(); in the shared-genome path of
	 * buildMergeResult it is also cast to MatchTrack.
	 */
	public static final ChannelDescription<ReadMappingObject> readMappingsChannel = ChannelDescription.create("Read Mappings", ReadMappingObject.class, "read-mappings");
	/**
	 * alignParametersToChannelUse sets the output mode from which of these two channels is
	 * connected, and calculate posts to exactly one of them.
	 */
	public static final ChannelDescription<AssemblySequenceClusterSource> readMappingChannel = ChannelDescription.create("Read Mapping", AssemblySequenceClusterSource.class, "read-mapping");
	public static final ChannelDescription<MatchTrack> readsTrackChannel = ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");

	@SuppressWarnings("unchecked")
    public MergeReadMappings(ApplicationContext context) {
		super(context);
		addInputChannel(readMappingsChannel.createDefaultInputChannel());
		addOutputChannel(readMappingChannel.createDefaultOutputChannel());
		addOutputChannel(readsTrackChannel.createDefaultOutputChannel());
	}

	@Override
	public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> channels, Target<String> problem) {
		super.alignParametersToChannelUse(channels, problem);
		MergeMappingsParameters mmp = new MergeMappingsParameters(getParameters());
		// Connecting both outputs is reported as a problem and leaves the mode unchanged;
		// connecting neither also keeps the stored mode, which defaults to TRACK.
		if (channels.contains(readMappingChannel) && channels.contains(readsTrackChannel)) {
			problem.put("Only one type of mapping output may be produced");
		} else if (channels.contains(readMappingChannel)) {
			mmp.outputMode.put(OutputMode.CLUSTER);
		} else if (channels.contains(readsTrackChannel)) {
			mmp.outputMode.put(OutputMode.TRACK);
		}
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters aps) {
		return new MergeMappingsParameters(aps);
	}

	@Override
	public void checkParametersAndInput(Target<String> problem) {
		super.checkParametersAndInput(problem);
		// Stops at the first de-novo input, so the problem is reported once however many such
		// inputs there are.
		for (ClcObject input : getInputObjectsIteratorProvider()) {
			if (((ReadMappingObject) input).asSequenceMapping().isDeNovo()) {
				problem.put("De-novo assembly results cannot be merged");
				break;
			}
		}
	}

	@Override
	public void calculate(OutputHandler oh, CallableExecutor ce) throws AlgoException, InterruptedException {
		MergeMappingsParameters mmp = new MergeMappingsParameters(getParameters());
		Activity analysis = startActivity(oh, "Analyzing mappings", .05);
		// The inputs are collected into a list because they are walked twice, once to build the
		// merge result and once to copy reads, and list positions serve as input indices in both
		// passes.
		List<ReadMappingObject> inputs = IteratorTools.getList(IteratorTools.downcast(getInputObjectsIterator()));
		MergeResult mr = buildMergeResult(inputs, analysis);
		finishActivity(analysis);

		Genome genome = mr.getGenome2();
		String genomeString = StringTools.getCountString(genome.size(), "unique reference sequence");
		oh.postStatus("Found " + genomeString, this);
		// One reference sequence names the output after that chromosome, e.g. a single reference
		// named chr1 gives chr1; two or more give Merged.
		String trackName = genome.size() == 1 ? genome.chromosome(0).getName() : "Merged";

		MatchConsumerIndex idx = null;
		// The consumer index type must match the output mode, because the casts that build and
		// post the output object further down depend on it.
		if (mmp.outputMode.get() == OutputMode.CLUSTER)
			idx = new GenomeMatchConsumerIndex(genome, new ReferenceAssemblyStrategy(ResultMode.CLUSTER));
		else
			idx = new ChromosomeTrackMatchConsumerIndex(genome);

		TemporaryObjectManager tom = new TemporaryObjectManager();
		// The index is registered with the manager whose disposeAll runs in finally, and it is
		// deregistered only after the output object has been built from it.
		tom.registerCleanupable(idx);
		try {
			Activity readAccumulation = startActivity(oh, "Copying reads from " + StringTools.getCountString(inputs.size(), "input mapping"), .5);
			long readCount = 0;
			for (int inputIndex = 0, size = inputs.size(); inputIndex < size; inputIndex++) {
				ReadMapping mapping = inputs.get(inputIndex).asSequenceMapping();
				// Each input gets an equal 1/size share of the copying progress, however many
				// reads it holds.
				Activity thisMapping = startChildActivity(readAccumulation, oh, "Copying reads from " + inputs.get(inputIndex).getName(), 1.0 / size);
				for (int mappingIndex = 0, mappingSize = mapping.size(); mappingIndex < mappingSize; mappingIndex++) {
					thisMapping.checkStop();
					thisMapping.setProgress(mappingIndex / (double) mappingSize);
					// Translates this input's sequence index into the merged genome's index. The
					// lookup runs before the null check, so every sequence needs a target even
					// when it has no matches.
					int cid = mr.getTargetIndex(inputIndex, mappingIndex);
					MatchList matches = mapping.getMatchList(mappingIndex);
					// Sequences without a match list add no reads, and no consumer is requested
					// for them.
					if (matches == null)
						continue;
					MatchConsumer cons = idx.getMatchConsumer(cid, null);
					addMatches(cons, matches, Activities.getReadOnlyWrapper(thisMapping));
					// The summed read count goes into the history comment and is passed to the
					// output builders.
					readCount += matches.getReadCount();
				}
				finishActivity(thisMapping);
			}

			finishActivity(readAccumulation);
			HistoryEntry he = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(null, this);
			String readCountString = StringTools.getCountString(readCount, "read");
			he.setComment("Merged " + readCountString + " mapped against " + genomeString);
			// Supplies the reference sequence for each chromosome of the merged genome while the
			// output object is built, delegating to MergeResult.
			Mapper<Chromosome, SymbolSource> sequenceMap = new Mapper<Chromosome, SymbolSource>() {
                @Override
                public SymbolSource getMappingOf(Chromosome chromosome) {
                    return mr.getSequenceFor(chromosome);
                }
            };

			Activity finalization = startActivity(oh, "Finalizing merge result with " + readCountString, .45);

			ReadMappingObject o = null;
			if (mmp.outputMode.get() == OutputMode.CLUSTER)
				o = ((GenomeMatchConsumerIndex) idx).buildMappingObject(sequenceMap, trackName, readCount, he, finalization);
			else
				o = ((TrackMatchConsumerIndex) idx).createTrack(sequenceMap, trackName, readCount, finalization);

			tom.deregisterCleanupable(idx);

			// A clone of the history entry is added inside a no-undo block.
			o.startNoUndoBlock();
			o.addHistory(he.clone());
			o.endNoUndoBlock();
			oh.postOutputObjects(CreateList.of(o), this);
			if (mmp.outputMode.get() == OutputMode.CLUSTER)
				postToChannel(readMappingChannel, (AssemblySequenceClusterSource) o);
			else
				postToChannel(readsTrackChannel, (MatchTrack) o);
		} finally {
			tom.disposeAll();
		}
	}

	/**
	 * If all inputs are MatchTracks with compatible genomes, use that genome directly. Otherwise, collect the
	 * distinct reference sequences of all inputs into a new genome, mapping each input sequence to its index there.
	 */
	static MergeResult buildMergeResult(List<ReadMappingObject> inputs, Activity a) throws InterruptedException {
		// Clusters found so far are grouped by sequence hash, so a new sequence is compared in
		// full only against clusters with the same key.
		MapOfLists<Integer, MappingCluster> mu = MapOfLists.createEmpty();
		int totalClusters = 0;
		boolean allTracks = true;
		for (ReadMappingObject mapping : inputs) {
			// totalClusters is the sequence count over all inputs and serves only as the progress
			// denominator.
			totalClusters += mapping.asSequenceMapping().size();
			if (allTracks && !(mapping instanceof MatchTrack)) {
				allTracks = false;
			}
		}

		// check if all tracks are mapping to the same reference sequences
		if (allTracks) {
			// The first track's genome becomes the reference. Any track whose genome is not
			// compatible with it, or an empty input list, leaves ref null and falls through to
			// deduplication.
			Genome ref = null;
			for (ReadMappingObject mapping : inputs) {
				MatchTrack mt = (MatchTrack) mapping;
				if (ref == null)
					ref = mt.getGenome();
				else if (!ref.isCompatible(mt.getGenome())) {
					ref = null;
					break;
				}
			}

			if (ref != null) {
				// In this case MergeResult keeps the tracks and resolves indices through genome
				// compatibility instead of an index map.
				return new MergeResult(CollectionTools.downCastList(inputs), ref);
			}
		}

		// clusterCounter is the next free position in the merged genome and grows only for new
		// sequences; clusterOffset counts the sequences of earlier inputs, for progress only.
		int clusterCounter = 0;
		int clusterOffset = 0;
		for (int mappingObjectNumber = 0, size = inputs.size(); mappingObjectNumber < size; mappingObjectNumber++) {
			ReadMapping mapping = inputs.get(mappingObjectNumber).asSequenceMapping();
			for (int i = 0, seqCount = mapping.size(); i < seqCount; i++) {
				a.checkStop();
				a.setProgress((clusterOffset + i) / (double) totalClusters);
				// The cluster tentatively takes position clusterCounter; if it is absorbed, that
				// position goes to the next new sequence.
				MappingCluster mc = new MappingCluster(mappingObjectNumber, mapping, i, clusterCounter);
				boolean absorbed = false;
				// Only clusters with the same hash key are candidates, and absorbIfSame then
				// compares full sequences, so different sequences with equal hashes stay separate.
				for (MappingCluster old : mu.get(mc.getKey())) {
					if (old.absorbIfSame(mc)) {
						absorbed = true;
						break;
					}
				}
				// Example: input 0 holds A, B and input 1 holds A, C. A gets 0 and B gets 1; the
				// second A is absorbed into cluster 0; C gets 2, giving a genome A, B, C.
				if (!absorbed) {
					mu.add(mc.getKey(), mc);
					clusterCounter++;
				}
			}

			clusterOffset += mapping.size();
		}

		// The map is keyed by (sequenceIndex, offset), which hold the input index and the sequence
		// index within it. It covers each kept cluster and every duplicate absorbed into it, all
		// pointing to the kept cluster's position.
		Map<DoubleInt, Integer> idx = new LinkedHashMap<>();
		// The list is pre-sized with nulls so each cluster can be stored at its listIndex. Every
		// slot is filled because each kept cluster took a distinct counter value.
		List<MappingCluster> clusterList = new ArrayList<>(Collections.nCopies(clusterCounter, (MappingCluster) null));
		for (Map.Entry<Integer, List<MappingCluster>> e : mu) {
			for (MappingCluster mc : e.getValue()) {
				idx.put(DoubleInt.with(mc.sequenceIndex, mc.offset), mc.listIndex);
				clusterList.set(mc.listIndex, mc);
				for (MappingCluster mc2 : mc.getDuplicates()) {
					idx.put(DoubleInt.with(mc2.sequenceIndex, mc2.offset), mc.listIndex);
				}
			}
		}
		Iterable<SymbolSource> ss = IterableTools.getMappedIterable(clusterList, new Mapper<MappingCluster, SymbolSource>() {
            @Override
            public SymbolSource getMappingOf(MappingCluster mappingCluster) {
                return mappingCluster.getSequence();
            }
        });
		// getSequenceFor indexes clusterList by chromosome position, so it relies on the genome
		// keeping clusterList order.
		Genome g = Genome.fromSequences(ss);
		return new MergeResult(clusterList, idx, g);
	}

	/**
	 * Intermediate result of merge, with functionality to look up sequences and indices in merged result.
	 */
	private static final class MergeResult {

		/**
		 * Only one constructor's fields are set: tracks for the shared-genome case, or clusters
		 * and indexMap for the deduplicated genome.
		 */
		private final List<MatchTrack> tracks;
		private final List<MappingCluster> clusters;
		private final Map<DoubleInt, Integer> indexMap;
		private final Genome genome;

		MergeResult(List<MatchTrack> tracks, Genome genome) {
			this.tracks = tracks;
			this.genome = genome;
			this.clusters = null;
			this.indexMap = null;
		}

		MergeResult(List<MappingCluster> clusters, Map<DoubleInt, Integer> indexMap, Genome genome) {
			this.tracks = null;
			this.clusters = clusters;
			this.indexMap = indexMap;
			this.genome = genome;
		}

		SymbolSource getSequenceFor(Chromosome c) {
			// In the shared-genome case all track genomes were checked compatible, so the first
			// track supplies the sequence.
			if (clusters == null)
				return tracks.get(0).getReferenceSequence(c);
			return clusters.get(genome.indexOf(c)).getSequence();
		}

		Genome getGenome2() {
			return genome;
		}

		int getTargetIndex(int mappingObject, int indexInMapping) {
			if (indexMap == null) {
				Genome mappedTo = ((MatchTrack)tracks.get(mappingObject)).getGenome();
				// A track whose genome is the very same object keeps its indices; other tracks map
				// through the compatible chromosome of the shared genome.
				if (mappedTo == genome)
					return indexInMapping;
				return genome.indexOf(genome.getCompatibleChromosome(mappedTo.chromosome(indexInMapping)));
			}
			// buildMergeResult put every (input, sequence) pair into indexMap, so this lookup
			// yields the merged position.
			return indexMap.get(DoubleInt.with(mappingObject, indexInMapping));
		}
	}

	/**
	 * A reference sequence of one input mapping. Clusters with identical sequences are absorbed as duplicates of the
	 * first one, so that they share one reference in the merged result.
	 */
	private static final class MappingCluster {

		/**
		 * Index of the input mapping this sequence came from.
		 */
		private final int sequenceIndex;
		private final ReadMapping mapping;
		/**
		 * Index of the sequence within that mapping.
		 */
		private final int offset;
		/**
		 * Position in the merged genome. An absorbed duplicate's own value is not used; the
		 * absorbing cluster's listIndex is recorded for it.
		 */
		private final int listIndex;
		/**
		 * Created on the first absorbed duplicate; null means none so far.
		 */
		private List<MappingCluster> duplicates;
		private int cachedKey = -1;

		MappingCluster(int sequenceIndex, ReadMapping mapping, int offset, int listIndex) {
			this.sequenceIndex = sequenceIndex;
			this.mapping = mapping;
			this.offset = offset;
			this.listIndex = listIndex;
		}

		int getKey() {
			// Hash is computed lazily; -1 marks "not computed yet", so a real -1 hash is stored as 0
			if (cachedKey == -1) {
				cachedKey = hashOf(mapping.getMainSequence(offset));
				if (cachedKey == -1)
					cachedKey = 0;
			}

			return cachedKey;
		}

		SymbolSource getSequence() {
			return mapping.getMainSequence(offset);
		}

		boolean absorbIfSame(MappingCluster other) {
			// The cheap key check runs first, so full comparison happens only for equal keys.
			if (this.getKey() != other.getKey() || !sameSequence(this.getSequence(), other.getSequence()))
				return false;
			if (duplicates == null)
				duplicates = new ArrayList<>();
			duplicates.add(other);
			return true;
		}

		Iterable<MappingCluster> getDuplicates() {
			return duplicates == null ? Collections.<MappingCluster>emptyList() : duplicates;
		}

		private static int hashOf(SymbolSource source) {
			// only the first residues are hashed
			byte[] bytes = new byte[Math.min(source.getLength(), 1000)];
			source.getResidueIterator().fill(bytes);
			return Arrays.hashCode(bytes);
		}
	}

	static void addMatches(MatchConsumer mc, MatchList p, Activity a) throws InterruptedException {
		int total = p.getMatchCount();
		List<ReadGroup> readGroups = p.getReadGroups();

		// For every single scattered alignments add to consumer
		int j = 0;
		for (ScatteredLocalAlignment scattered: p.getMatches()) {

			// Find ReadGroup for this scattered alignment
			int index = scattered.getReadGroupIndex();
			// Read group index 0 means no read group, and index n refers to element n-1, e.g.
			// index 2 gives readGroups.get(1).
			ReadGroup rg = index == 0 ? null : readGroups.get(index - 1);

			// Add the alignment
			mc.addCloneOf(scattered, rg);

			// Check cancel every 1024 alignments
			if (++j % (1024) == 0) {
				// j counts copied alignments, so e.g. after 2048 of 4096 the progress is 0.5.
				a.checkStop();
				a.setProgress(j / (double) total);
			}
		}
	}

	private static boolean sameSequence(SymbolSource cs1, SymbolSource cs2) {
		if (cs1.getLength() != cs2.getLength())
			return false;
		int size = cs1.getLength();
		BulkByteIterator iter1 = cs1.getResidueIterator();
		BulkByteIterator iter2 = cs2.getResidueIterator();
		// Sequences are compared in blocks of at most 10000 residues to bound memory; length 25000
		// reads blocks of 10000, 10000, then 5000.
		byte[] bytes1 = new byte[Math.min(size, 10000)];
		byte[] bytes2 = new byte[bytes1.length];
		for (int i = 0; i < size; ) {
			int n = Math.min(size - i, bytes1.length);
			// The last, shorter block gets arrays of exactly n bytes, so Arrays.equals compares
			// only residues from this block.
			if (n < bytes1.length) {
				bytes1 = new byte[n];
				bytes2 = new byte[n];
			}
			iter1.fill(bytes1);
			iter2.fill(bytes2);
			if (!Arrays.equals(bytes1, bytes2))
				return false;

			i += n;
		}

		return true;
	}

	//
	// Accessory goodies
	//

	private Activity startActivity(OutputHandler handler, String description, double proportion) throws InterruptedException {
		// Top-level steps are children of the algorithm's own activity; the proportions .05, .5
		// and .45 used in calculate add up to 1.
		return startChildActivity(this.getActivity(), handler, description, proportion);
	}

	private Activity startChildActivity(Activity a, OutputHandler handler, String description, double proportion) throws InterruptedException {
		// Checks for cancellation before posting the status and starting the child activity.
		a.checkStop();
		handler.postStatus(description, this);
		Activity b = a.getChildActivity(proportion);
		b.setCurrentActivity(description);
		return b;
	}

	private void finishActivity(Activity a) {
		a.setProgress(1);
	}

	@Override
	public String getName() {
		return "Merge Read Mappings";
	}

	@Override
	public boolean isSuspendable() {
		return true;
	}

	//
	// PermissionController implementation
	//
	public Permissions getDeniedPermissions(ClcObject object, Object o) {
		// Alignment changes are denied for any object, while every other permission method returns
		// NO_PERMISSIONS.
		return Permissions.ALIGNMENT_CHANGE_ALIGNMENT;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject object, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	public String getReason() {
		return "Read mapping merge in progress";
	}

	@Override
	public Permissions getReservedPermissions(ClcObject object, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject object, Object o) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public String getClassKey() {
		return "merge_mappings";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

}
