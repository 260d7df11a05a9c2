/*
 * Collects read matches for each chromosome of a genome and turns them into one read mapping
 * object. The constructor registers one lazily created cluster builder per chromosome with a match
 * consumer manager, and getMatchConsumer hands out that manager's proxies while matches arrive.
 * createClusters then flushes the proxies into the real builders, finishes each builder against a
 * fresh copy of its reference through the finish strategy, and names the resulting mapping. The
 * manager is the shared state: createClusters and cleanup both release it and set it to null, so
 * getMatchConsumer and createClusters must not be called after either one.
 */
package com.zalvevio.genomics.base.algo.assembly.cell;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchConsumerManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuilder;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.io.DefaultAssemblySequenceClusterTarget;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.ComposableMatchConsumer;
import com.zalvevio.datatypes.bioinformatics.sequencecluster.MatchConsumerManagers;

import java.util.ArrayList;
import java.util.List;

public class ClusterMatchConsumerIndex implements CasMatchResult.MatchConsumerIndex {

	private final Genome genome;
	private final FinishClusterStrategy finishStrategy;
	private MatchConsumerManager manager;

	public ClusterMatchConsumerIndex(final Genome genome) throws InterruptedException {
		// Without an explicit strategy, reference finishing is used, with the SEQUENCE
		// empty-cluster type.
		this(genome, new FinishReferenceClusterStrategy(FinishReferenceClusterStrategy.EmptyClusterType.SEQUENCE));
	}
	
	public ClusterMatchConsumerIndex(final Genome genome, final FinishClusterStrategy finishStrategy) throws InterruptedException {
		this.genome = genome;
		this.finishStrategy = finishStrategy;
		// Creators are added in genome iteration order, so creator i belongs to chromosome i;
		// createClusters relies on the same order when it pairs each chromosome with
		// builders.next().
		final List<MatchConsumerManagers.MatchConsumerCreator> matchConsumers = new ArrayList<MatchConsumerManagers.MatchConsumerCreator>(genome.size());
		for (final Chromosome c: genome) {
			matchConsumers.add(new MatchConsumerManagers.MatchConsumerCreator() {
				@Override
				public ComposableMatchConsumer create(ReadGroupIndexer readGroupIndexer) {
					// The builder is created only when the manager calls create, and it is sized
					// by this chromosome's length and circularity; the factory's builder must also
					// be a ComposableMatchConsumer, or the cast throws ClassCastException.
					return (ComposableMatchConsumer)FactoryManager.getInstance().getSequenceClusterFactory().createBuilder(c.getLength(), c.isCircular(), readGroupIndexer);
				}
			});
		}
		manager = MatchConsumerManagers.createMatchConsumerManager(matchConsumers);
	}
	
	public MatchConsumer getMatchConsumer(int referenceIndex, MatchCasBuilder.ReadSource readSource) {
		// The read source is ignored, so the proxy depends only on the reference index.
		return manager.getMatchConsumerProxy(referenceIndex);
	}

	public int getReferenceLength(int referenceIndex) {
		return genome.chromosome(referenceIndex).getLength();
	}

	public String getReferenceName(int referenceIndex) {
		return genome.chromosome(referenceIndex).getName();
	}

	/**
	 * The null check lets cleanup run after createClusters or after an earlier cleanup without
	 * touching a released manager.
	 */
	public void cleanup() {
		if (manager != null)
			manager.cleanup();
		manager = null;
	}

	public ClusterBasedReadMappingObject createClusters(Mapper<Chromosome, SymbolSource> references, String baseName, long totalReadCount, HistoryEntry historyEntry, Activity activity) throws InterruptedException {
		SequenceFactory sequenceFactory = FactoryManager.getInstance().getSequenceFactory();
		TemporaryObjectManager tom = new TemporaryObjectManager();
		// The target is told whether the strategy produces de novo results before any cluster is
		// put into it.
		DefaultAssemblySequenceClusterTarget target = new DefaultAssemblySequenceClusterTarget(tom, finishStrategy.isDeNovo());
		target.start(genome.size());
		// With more than 100 consumers, half the activity goes to flushing and half to finishing,
		// tracked by reads consumed so far. With 100 or fewer, flushing gets 0.1 and each
		// chromosome gets a 0.9 share weighted by its read count; for example, 250 of 1000 reads
		// gives a child activity of 0.9 * 250 / 1000 = 0.225.
		if (100 < manager.getConsumerCount()) {
			Activity consumingActivity = activity.getChildActivity(0.5);
			MatchConsumerManager.MatchConsumerIterator builders = manager.flushToRealConsumers(activity.getChildActivity(0.5));
			long done = 0;
			for (Chromosome c: genome) {
				Sequence ref = createReferenceClone(references, sequenceFactory, c, historyEntry);
				// The cast assumes every real consumer is a SequenceClusterBuilder, as the
				// constructor's creators produce.
				SequenceClusterBuilder builder = (SequenceClusterBuilder)builders.next();
				done += builder.getReadCount();
				finishStrategy.finish(target, ref, builder, historyEntry, NullActivity.INSTANCE);
				// Each finish here gets NullActivity, so this check is the only point where the
				// loop can stop between chromosomes.
				activity.checkStop();
				consumingActivity.setProgress(done, totalReadCount);
			}
		}
		else {
			MatchConsumerManager.MatchConsumerIterator builders = manager.flushToRealConsumers(activity.getChildActivity(0.1));
			for (Chromosome c: genome) {
				Sequence ref = createReferenceClone(references, sequenceFactory, c, historyEntry);
				SequenceClusterBuilder builder = (SequenceClusterBuilder)builders.next();
				Activity childActivity = activity.getChildActivity(0.9 * builder.getReadCount() / totalReadCount);
				finishStrategy.finish(target, ref, builder, historyEntry, childActivity);
			}
		}
		// The manager is released here, so a later cleanup call finds null and does nothing.
		manager.cleanup();
		manager = null;
		target.end();
		ClusterBasedReadMappingObject result = target.getClusterSource();
		result.startNoUndoBlock();
		result.setName(baseName + " mapping");
		result.endNoUndoBlock();
		activity.setProgress(1);
		return result;
	}

	/**
	 * Builds a new sequence from the reference's symbols and replaces its history with a clone of
	 * the given entry. It is marked linear unless the chromosome is circular, all within one
	 * no-undo block.
	 */
	private Sequence createReferenceClone(Mapper<Chromosome, SymbolSource> references, SequenceFactory sequenceFactory, Chromosome c, HistoryEntry historyEntry) {
		Sequence ref = sequenceFactory.createSequence(references.getMappingOf(c));
		ref.startNoUndoBlock();
		ref.clearHistory();
		ref.addHistory(historyEntry.clone());
		ref.setLinear(!c.isCircular());
		ref.endNoUndoBlock();
		return ref;
	}

}
