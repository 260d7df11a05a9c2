/*
 * Counts small RNA matches into groups, either for one sample at a time or for a whole experiment,
 * and turns the counts into an output sample or experiment. setInput first turns every group entry
 * back to its unused form if an earlier input was set. For an experiment it then records the last
 * sample and a fresh map from original to resampled samples. For a single sample it creates a
 * child cluster build manager with one match consumer per grouping reference and starts it
 * consuming. startAnnotatingSample resets the group counts before each sample, and postOutput
 * posts the result or a warning, then disposes of the temporary objects or stops tracking them.
 */
package com.zalvevio.api.genomics.base.algo.rnaseq.smallrna;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterBuildManager;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListSearcher;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.api.genomics.base.io.rnaseq.smallrna.SmallRnaMatch;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.Group;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.data.streams.BytePackable;
import com.zalvevio.data.streams.BytePackingInputStream;
import com.zalvevio.data.streams.BytePackingOutputStream;

import java.io.IOException;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractSmallRnaGrouper<
		E extends Enum<E>,
		G extends Group<E>
	> extends AbstractSmallRnaSampleAnnotator implements SmallRnaGrouper
{
	/**
	 * Factories shared by every grouper, fetched once when the class loads.
	 */
	static final SequenceFactory SEQ_FACTORY = FactoryManager.getInstance().getSequenceFactory();
	static final SequenceListFactory SEQ_LIST_FACTORY = FactoryManager.getInstance().getSequenceListFactory();

	/**
	 * Holds temporary objects; postOutput disposes of results that grouped nothing and deregisters
	 * results that are posted as output.
	 */
	final TemporaryObjectManager tom = new TemporaryObjectManager();

	/**
	 * Shared controller; each single-sample input gets its own child build manager from it.
	 */
	final SequenceClusterBuildManagerController scbmController;
	/**
	 * groupReferences, groups and searcher are not assigned in this class, but setInput,
	 * startAnnotatingSample and search read them, so they must be set first.
	 */
	SequenceList groupReferences;
	IoList<G> groups;
	IoListSearcher<Data> searcher;

	/**
	 * After setInput exactly one mode is active: the experiment branch clears sample, scbm and
	 * annotatedSample, and the sample branch clears experiment, resampling and lastSample.
	 */
	Experiment experiment;
	SmallRnaSample lastSample;
	/**
	 * Maps each original sample to its resampled counterpart; postOutput reads its first value, so
	 * it must hold at least one entry by then or next() throws NoSuchElementException.
	 */
	Map<ExperimentalSample, ExperimentalSample> resampling;

	SmallRnaSample sample;
	SmallRnaGroupedSample annotatedSample;
	SequenceClusterBuildManager scbm;

	AbstractSmallRnaGrouper(
			final ReadCountDistributor rcd,
			final IoList<SmallRnaMatch> matches,
			final ReferenceManager referenceManager,
			final SmallRnaAnnotationStatus status,
			final SmallRnaAnnotationReportBuilder reportBuilder,
			final SequenceClusterBuildManagerController scbmController,
			final ApplicationContext applicationContext)
	{
		super(rcd, matches, referenceManager, status, reportBuilder, applicationContext);
		this.scbmController = scbmController;
	}

	@Override
	public final void setInput(final ClcObject input, final Activity activity)
		throws InterruptedException
	{
		// Reset
		if(experiment != null || sample != null)
		{
			// Earlier counts must not leak into the new input, so every entry is replaced by its
			// unused form; this reset reports through half of the activity.
			groups.modifyAll(
				new IoList.Modifier<G, G>()
				{
					@Override
					public G modify(final int index, final G entry)
					{
						return (G)entry.createUnused();
					}
				},
				0, groups.size(),
				activity.getChildActivity(0.5)
			);
		}

		// Load input
		if(input instanceof Experiment)
		{
			experiment = (Experiment)input;
			// The last element of the sample list; an experiment with no samples would fail here
			// with index -1.
			lastSample = (SmallRnaSample)experiment.getSamples().get(experiment.getSamples().size() - 1);
			resampling = new HashMap<ExperimentalSample, ExperimentalSample>();
			sample = null;
			scbm = null;
			annotatedSample = null;
		}
		else
		{
			experiment = null;
			resampling = null;
			lastSample = null;
			// Any input that is not an Experiment is cast to SmallRnaSample, so other types fail
			// with a ClassCastException.
			sample = (SmallRnaSample)input;
			status.registerSample(sample);
			annotatedSample = null;
			// The child manager is registered with tom so it is cleaned up together with the other
			// temporaries.
			scbm = scbmController.createChild();
			tom.registerCleanupable(scbm);

			// One match consumer per grouping reference sequence
			final int count = groupReferences.size();
			int i = 0;
			// Progress runs from 0 to 0.5 over the references: with 4 references it steps through
			// 0.125, 0.25, 0.375 and 0.5, and with none the loop is skipped, so the division never
			// runs.
			for(final Iterator iterator = groupReferences.asIoListofBasicSequences().iterator(); iterator.hasNext();)
			{
				final BasicSequence ref = (BasicSequence)iterator.next();
				scbm.addMatchConsumer(ref.getLength(), false);

				activity.checkStop();
				activity.setProgress(0.5 * ++i / count);
			}
			// All match consumers must be added before consuming starts.
			scbm.startConsuming();

		}
		activity.setProgress(1.0);
	}

	/**
	 * Recreates every group entry in its reset state so that counting starts from zero for the
	 * given sample; the sample argument itself is not read.
	 */
	@Override
	public final void startAnnotatingSample(
			final SmallRnaSample sample,
			final Activity activity)
		throws InterruptedException
	{
		// Reset (by recreating) the group counts for counting this sample
		groups.modifyAll(
			new IoList.Modifier<G, G>()
			{
				@Override
				public G modify(final int index, final G entry)
				{
					return (G)entry.createReset();
				}
			},
			0, groups.size(),
			activity.getChildActivity(0.5)
		);
	}

	/**
	 * Builds a history entry whose text names the current grouping and which refers back to the
	 * source sample.
	 */
	HistoryEntry getHistoryEntry(
			final AssemblySequenceCluster acs,
			final SmallRnaSample sample)
	{
		final HistoryEntry historyEntry = new HistoryEntry("Created mapping of small RNAs against " + getGrouping()+ " sequence", applicationContext);
		historyEntry.addReferredObject(sample);
		return historyEntry;
	}

	/**
	 * Null right after setInput, because both of its branches clear the field.
	 */
	@Override
	public SmallRnaGroupedSample getAnnotatedSample()
	{
		return annotatedSample;
	}

	@Override
	public final void postOutput(
			final OutputHandler outputHandler,
			final SmallRnaAnnotateAlgo algorithm,
			final Activity activity)
		throws InterruptedException, AlgoException
	{
		// No experiment means single-sample mode, in which annotatedSample must already be set.
		if(experiment == null)
		{
			if(annotatedSample.getRowCount() == 0)
			{
				// Warn that no groups were created from this sample
				outputHandler.postMessage(
					MessageFormat.format(
						"The sample ''{0}'' did not give rise to any groups when grouping on {1}.",
						sample,
						getGrouping()
					),
					algorithm
				);
				// An empty result is disposed of instead of posted.
				tom.disposeClcObject(annotatedSample);
			}
			else
			{
				// Output annotated sample
				postSampleOutput(
					sample,
					annotatedSample,
					getGrouping().outputNamePattern,
					algorithm,
					outputHandler);
				// Once the sample is posted, tom no longer tracks it.
				tom.deregisterClcObject(annotatedSample);
			}
		}
		else
		{
			// Only the first resampled sample's row count decides whether the whole experiment
			// gave any groups.
			if(resampling.values().iterator().next().getRowCount() == 0)
			{
				// Warn that no groups were created from this experiment
				outputHandler.postMessage(
						MessageFormat.format(
							"The experiment ''{0}'' did not give rise to any groups when grouping on {1}.",
							experiment,
							getGrouping()
						),
						algorithm
				);
				// Every resampled sample is disposed of, and no experiment is created.
				tom.disposeClcObjects(resampling.values());
			}
			else
			{
				// Output an annotated experiment
				final Experiment annotatedExperiment =
					ExperimentFactory
					.getInstance()
					.createResampledExperiment(experiment, resampling, activity);
				// The resampled samples are deregistered before the experiment is posted, because
				// they now belong to annotatedExperiment.
				tom.deregisterClcObjects(resampling.values());
				postExperimentOutput(
					experiment,
					annotatedExperiment,
					getGrouping().outputNamePattern,
					algorithm,
					outputHandler);
			}
		}
	}

	/**
	 * Binary search over searcher's list, which must be sorted by feature ID. The probe Data has
	 * null arrays, which works because compareTo reads only featureId. A negative index means no
	 * match and gives null.
	 */
	protected final Data search(final String featureId)
	{
		final int index = searcher.binarySearch(new Data(featureId, null, null));
		if(index < 0)
		{
			return null;
		}
		else
		{
			return searcher.getList().get(index);
		}
	}

	/**
	 * One feature ID with the match and group indices that belong to it; ordering and equality use
	 * the ID alone.
	 */
	protected final static class Data
		implements Serializable, BytePackable, SizeEstimateable, Comparable<Data>
	{
		private static final long serialVersionUID = -3842460191059214661L;

		/**
		 * Fixed estimated overhead plus four references; getEstimatedSizeInBytes adds the variable
		 * part.
		 */
		private static final int BASE_SIZE =
			80 + SizeEstimateable.SizeUnit.REFERENCES.toBytes(4);

		/**
		 * featureId must be non-null, because compareTo and the size estimate both read it; the
		 * arrays must be non-null for the estimate too.
		 */
		String featureId;
		int[] matchIndices;
		int[] groupIndices;

		public Data(
				final String featureId,
				final int[] matchIndices,
				final int[] groupIndices)
		{
			this.featureId = featureId;
			this.matchIndices = matchIndices;
			this.groupIndices = groupIndices;
		}

		@Override
		public int compareTo(final Data o)
		{
			// Compare feature IDs
			return featureId.compareTo(o.featureId);
		}

		@Override
		public int getEstimatedSizeInBytes()
		{
			// For example, an ID of 10 characters with 3 match and 2 group indices is estimated as
			// BASE_SIZE + CHARS(10) + INTS(5).
			return
				BASE_SIZE +
				SizeEstimateable.SizeUnit.CHARS.toBytes(featureId.length()) +
				SizeEstimateable.SizeUnit.INTS.toBytes(matchIndices.length + groupIndices.length);
		}

		/**
		 * No-argument constructor used before unpack fills the fields.
		 */
		private Data()
		{
		}

		@Override
		public void pack(final BytePackingOutputStream s)
			throws IOException
		{
			// Fields are written in the same order that unpack reads them; changing one side
			// breaks stored data.
			s.packUnsharedString(featureId);
			s.packIntArray(matchIndices);
			s.packIntArray(groupIndices);
		}

		@Override
		public void unpack(final BytePackingInputStream s)
			throws IOException, ClassNotFoundException
		{
			featureId = s.unpackUnsharedString();
			matchIndices = s.unpackIntArray();
			groupIndices = s.unpackIntArray();
		}

		@Override
		public String toString()
		{
			return "Data[" + featureId + ", " + Arrays.toString(matchIndices) + ", " + Arrays.toString(groupIndices) + "]";
		}
	}

	/**
	 * Links one match to one group under a feature ID, ordered by ID, then group index, then match
	 * index.
	 */
	protected final static class MatchInGroupRelation
		implements
			Serializable,
			BytePackable, SizeEstimateable, Comparable<MatchInGroupRelation>
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Fixed estimated overhead of two references and two ints; the character count of the ID
		 * is added per instance.
		 */
		private static final int BASE_SIZE =
			48 + SizeEstimateable.SizeUnit.REFERENCES.toBytes(2) +
			SizeEstimateable.SizeUnit.INTS.toBytes(2);

		String featureId;
		int groupIndex;
		int matchIndex;

		public MatchInGroupRelation(
				final String featureId,
				final int groupIndex,
				final int matchIndex)
		{
			this.featureId = featureId;
			this.groupIndex = groupIndex;
			this.matchIndex = matchIndex;
		}

		/**
		 * Entries with equal IDs are ordered by group index and then by match index, by
		 * subtraction: group 2 against group 5 gives -3, so group 2 sorts first.
		 */
		@Override
		public int compareTo(
				final MatchInGroupRelation o)
		{
			// Compare feature IDs
			final int featureCmp = featureId.compareTo(o.featureId);
			if(featureCmp != 0) return featureCmp;

			// Compare group indices
			final int groupCmp = groupIndex - o.groupIndex;
			if(groupCmp != 0) return groupCmp;

			// Compare match indices
			return matchIndex - o.matchIndex;
		}

		@Override
		public int getEstimatedSizeInBytes()
		{
			// Only the ID varies in size; both indices are covered by BASE_SIZE.
			return BASE_SIZE + SizeEstimateable.SizeUnit.CHARS.toBytes(featureId.length());
		}

		/**
		 * No-argument constructor used before unpack fills the fields.
		 */
		private MatchInGroupRelation()
		{
		}

		@Override
		public void pack(final BytePackingOutputStream s)
			throws IOException
		{
			s.packUnsharedString(featureId);
			// Both indices use the non-negative encoding, so they are expected to be zero or
			// greater.
			s.packNonNegativeInt(groupIndex);
			s.packNonNegativeInt(matchIndex);
		}

		@Override
		public void unpack(final BytePackingInputStream s)
			throws IOException, ClassNotFoundException
		{
			featureId = s.unpackUnsharedString();
			groupIndex = s.unpackNonNegativeInt();
			matchIndex = s.unpackNonNegativeInt();
		}

		@Override
		public String toString()
		{
			return "MatchInGroupRelation[" + featureId + ", " + groupIndex + ", " + matchIndex + "]";
		}

	}
}
