package com.zalvevio.api.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CompoundAlgo;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.TrackCreatorAlgo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An algorithm that creates one or more tracks from its input objects, one track per
 * {@link TrackCreatorStrategy}. Each chromosome is handled by a child algorithm, whose tracklets are
 * collected into one track builder per strategy.
 */
public abstract class AbstractTrackCreatorStrategyAlgo extends CompoundAlgo implements TrackCreatorAlgo, Cleanupable {

	public AbstractTrackCreatorStrategyAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

    @Override
    public Algo asAlgo() {
        return this;
    }

    /**
	 * Return a description of which strategies will be invoked to create the output tracks
	 * @return the list of strategies.
	 */
	protected abstract List<TrackCreatorStrategy> getStrategies();
	
	/**
	 * Get the genome to use as basis from the input objects. Also return a list of input
	 * objects corresponding to the chromosome iterator of the genome. Note: The list should have the same size as the input chromosomes. 
	 * @param outputHandler the handler for status and messages
	 * @param inputObjectsIteratorProvider the input objects
	 * @return the genome and the input objects, one per chromosome
	 */
	protected abstract Pair<Genome, List<ClcObject>> getGenomeFromInput(
			OutputHandler outputHandler, 
			KnownEndIteratorProvider<? extends ClcObject> inputObjectsIteratorProvider);

	@Override
	public final boolean isSuspendable() {
		return true;
	}

	/**
	 * Children may only run in parallel when there is a single strategy.
	 * @return true iff there is exactly one strategy.
	 */
	@Override
	public final boolean areChildrenParallelizable() {
		// This depends on strategies, which is assigned in getChildAlgoIterator. Called before
		// that, it throws a NullPointerException.
		return strategies.size() == 1;
	}

	@Override
	public HistoryEntry getHistoryEntry(ClcObject target) {
		HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(target, this);
		// add the parameters bypassing the key mechanism
		AlgoParametersInterpreter p = new AlgoParametersInterpreter(getParameters()) {
			@Override
			public void setToDefault() {
			}
			
			@Override
			public Set<String> getKeys() {
				return Collections.emptySet();
			}
			
			@Override
			public String getClassKey() {
				return null;
			}
		};

		p.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
		return entry;
	}


	@Override
	public final KnownEndIterator<Algo> getChildAlgoIterator(OutputHandler outputHandler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Strategies and genome must be set before the builders and children below, because both
		// use them.
		strategies = getStrategies();
		this.outputHandler = outputHandler;
		Pair<Genome, List<ClcObject>> genomeInfo = getGenomeFromInput(outputHandler, getInputObjectsIteratorProvider());
		inputObjects = genomeInfo.right();
		genome = genomeInfo.left();

		// create builders to enable incremental building of all output tracks. One builder per strategy.
		builders = new HashMap<OutputInfo, TrackBuilder<?, ?, ?>>();
		// Lookups in allChildrenDone and Child.postOutputObjects build a new OutputInfo from the
		// strategy id, so they find a builder only when OutputInfo instances with equal ids are
		// equal. Two strategies with the same id end up sharing one map entry.
		for (TrackCreatorStrategy strategy : strategies) {
			OutputInfo outputInfo = new OutputInfo(strategy.getId());
			@SuppressWarnings("unchecked") TrackBuilder<?, ?, ?> builder = strategy.createTrackBuilder(getParameters(), genome);
			builders.put(outputInfo, builder);
		}

		children = new ArrayList<>(genome.size());
		// Input objects are paired with chromosomes in order. If there are more inputs than
		// chromosomes, next() throws NoSuchElementException. If there are fewer, the trailing
		// chromosomes get no child.
		Iterator<Chromosome> chromosomes = genome.iterator();
		for (ClcObject c : inputObjects) {
			children.add(new Child(c, chromosomes.next()));
		}
		algo2Child = new LinkedHashMap<>(genome.size());
		// Child algos are created only as the iterator is consumed. algo2Child therefore knows
		// only the algos already handed out, and getChildOutputHandler returns null for any other
		// algo.
		return new KnownEndIterator<>(IteratorTools.getMappedIterator(children.iterator(), new Mapper<Child, Algo>() {
			@Override
			public Algo getMappingOf(Child c) {
				Algo algo = c.createAlgo();
				algo2Child.put(algo, c);
				return algo;
			}
		}), children.size());
	}

	private List<TrackCreatorStrategy> strategies;
	private List<ClcObject> inputObjects;
	private Genome genome;
	private List<Child> children;
	private Map<Algo, Child> algo2Child;
	private OutputHandler outputHandler;
	private Map<OutputInfo, TrackBuilder<?, ?, ?>> builders;

    @Override
    public double[] getChildAlgoWorkloadFractions() {
        // Each fraction is chromosome length divided by genome length. For example, 50,000,000 of
        // 200,000,000 bases gives 0.25.
        double[] result = new double[children.size()];
        for (int i = 0; i < result.length; ++i)
            result[i] = children.get(i).getWorkloadFraction();
        return result;
    }

    @Override
	public final OutputHandler getChildOutputHandler(Algo algo) {
		return algo2Child.get(algo);
	}

	@Override
	public final void childDone(Algo child, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// do nothing
	}

	@Override
	public final void allChildrenDone(CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// With an empty genome, no track is posted and the channel is never started.
		if (genome.size() == 0)
			return;
		
		ChannelDescription<? extends Track<?>> trackChannelDescription = getTrackOutputDescription();
		OutputChannel<? extends Track<?>> trackOutputChannel = null;
		// The channel is started once before all tracks and ended once after them.
		if (trackChannelDescription != null) {
			trackOutputChannel = getOutputChannel(trackChannelDescription);
			trackOutputChannel.startPosting();
		}
		
		for (TrackCreatorStrategy strategy : strategies) {
			OutputInfo outputInfo = new OutputInfo(strategy.getId());
			OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo(outputInfo).finish();
			@SuppressWarnings("unchecked") TrackBuilder<?, ?, ?> builder = (TrackBuilder<?, ?, ?>) builders.get(outputInfo);

			String activityDescription = strategy.getFinishTrackActivityDescription(getParameters(), builder);
			// Checking here lets a stop request take effect between strategies, before the next
			// track is finished.
			getActivity().checkStop();
			getActivity().setCurrentActivity(activityDescription);
			outputHandler.postStatus(activityDescription, this);
			TrackBuilder<?, ?, ?> b = builder;
			Track<?> track = strategy.finishTrack(getParameters(), b);

			// Renaming and adding history happen inside one no-undo block.
			track.startNoUndoBlock();
			String baseName;
			// With one input, the output is named after that input; otherwise it is named after
			// the genome. Either name is retagged with the track's own name.
			if (getInputObjectsCount() == 1) {
				// a single input names the output
				baseName = getInputObjectsIterator().next().getName();
			} else {
				// with several inputs, the genome names the output
				baseName = genome.getName();
			}
			track.setName(AlgoOutputNamingTools.createRetaggedName(baseName, track.getName()));

			HistoryEntry historyEntry = getHistoryEntry(track);
			AlgoParametersInterpreter p = getInterpreter(getParameters());
			p.enrichHistoryEntryWithAllParameters(historyEntry, getApplicationContext());
			track.addHistory(historyEntry);

			track.endNoUndoBlock();

			outputHandler.postOutputObjects(CreateList.of(track), this, outputPostingInfo);
			if (trackOutputChannel != null) {
                postToChannel(track);
            }
		}
		
		if (trackOutputChannel != null) {
			trackOutputChannel.endPosting();
		}
	}
	
	/**
	 * Override, if there is a channel to which the resulting track should be posted.
	 */
	protected ChannelDescription<? extends Track<?>> getTrackOutputDescription() {
		return null;
	}
	
	/**
	 * Called for each resulting track when {@link #getTrackOutputDescription()} returns a channel.
	 * @param track the finished track
	 */
    protected void postToChannel(Track<?> track) {
    }

    private final class Child implements OutputHandler {
        final ClcObject clcObject;
        final Chromosome chromosome;

        public Child(ClcObject c, Chromosome chromosome) {
            this.clcObject = c;
            this.chromosome = chromosome;
        }

        public double getWorkloadFraction() {
            // The cast avoids integer division, which would give 0 for every chromosome shorter
            // than the genome.
            return (double) chromosome.getLength() / genome.getLength();
        }

        public Algo createAlgo() {
            MultiStrategyTrackletCreatorAlgo algo = new MultiStrategyTrackletCreatorAlgo(getApplicationContext(), chromosome,
                    strategies);
            algo.setInputObjectsIteratorProvider(KnownEndIteratorProvider.of(clcObject));
            algo.setParameters(getParameters());
            return algo;
        }


        @Override
        public synchronized void postOutputObjects(List<? extends ClcObject> objects, Algo producer, OutputPostingInfo info) {
            OutputInfo outputInfo = info.getOutputInfo();
            @SuppressWarnings({"unchecked", "rawtypes"}) TrackBuilder builder = builders.get(outputInfo);
            builder.putAtChromosomePosition((Tracklet) objects.get(0));
        }

        @Override
        public void postStatus(String status, Algo producer) {
            String n = getClcObjectName();
            outputHandler.postStatus(n + ": " + status, AbstractTrackCreatorStrategyAlgo.this);
        }


        @Override
        public void postMessage(String message, Algo producer) {
            String n = getClcObjectName();
            outputHandler.postMessage(n + ": " + message, AbstractTrackCreatorStrategyAlgo.this);
        }

        private String getClcObjectName() {
            // For a tracklet input, the chromosome name is used in status and messages.
            String n = (clcObject instanceof Tracklet) ? ((Tracklet) clcObject).getChromosome().getName() : clcObject.getName();
            return n;
        }

    }

	@Override
	public void cleanup() {
		// builders is null if getChildAlgoIterator never ran.
		if (builders != null) {
			for (TrackBuilder<?, ?, ?> builder : this.builders.values()) {
				builder.cleanup();
			}
		}
	}

}
