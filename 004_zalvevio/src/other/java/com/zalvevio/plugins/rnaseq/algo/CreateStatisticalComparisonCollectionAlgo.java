/*
 * Combines statistical comparisons into one collection that is presented as a Venn diagram.
 * checkParametersAndInput validates only when there is more than one input. It passes
 * StatisticalComparisonValidator an Iterable that opens a new input iterator on each call, since
 * the validator walks the input several times. calculate collects the inputs into an
 * insertion-ordered set and builds the collection with StatisticalComparisonCollectionFactory,
 * turning incompatibility into a warning. It then names the collection, records history, posts a
 * summary message and posts the collection on the output channel.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.IncompatibleStatisticalComparisonException;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollection;
import com.zalvevio.api.main.base.data.statisticalcomparisoncollection.StatisticalComparisonCollectionFactory;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class CreateStatisticalComparisonCollectionAlgo extends Algo {
	/** The name of the plugin group this protocol is placed in. */
	public static final String PLUGIN_GROUP = "genomics";
	/** The version of the protocol. */
	public static final double version = 0.2;
	/** The name of the protocol used to locate it in menus. */
	public static final String displayName = "Create Venn Diagram for RNA-Seq";
	/** A unique String used to identify the protocol. */
	public static final String classKey = "create_venn_diagram_for_rnaseq";
	/** Protocol input channel. */
	public static final ChannelDescription<StatisticalComparison> inputChannel = new ChannelDescription<StatisticalComparison>(
		"Statistical Comparisons", "Statistical comparisons", StatisticalComparison.class,
		"input_statistical_comparisons", Multiplicity.AT_LEAST_ONE);
	/** Protocol output channel. */
	public static final ChannelDescription<StatisticalComparisonCollection> vennDiagramChannel = new ChannelDescription<StatisticalComparisonCollection>(
		"Venn Diagram", "Output Venn diagram", StatisticalComparisonCollection.class, "output_venn_diagram");
	public static long buildStamp = 16834l;

	/** Constructor. */
	public CreateStatisticalComparisonCollectionAlgo(ApplicationContext context) {
		super(context);
		addInputChannel(inputChannel.createDefaultInputChannel());
		addOutputChannel(vennDiagramChannel.createDefaultOutputChannel());
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return displayName;
	}

	/** {@inheritDoc} */
	@Override
	public String getClassKey() {
		return classKey;
	}

	/** {@inheritDoc} */
	@Override
	public double getVersion() {
		return version;
	}

	/** {@inheritDoc} */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
		Activity activity = getActivity();
		StatisticalComparisonCollection collection;
		// The LinkedHashSet keeps the inputs in order and drops any object equal to one already
		// added. Because of this, the count in the final message is the number after
		// deduplication.
		Set<StatisticalComparison> comparisons = new LinkedHashSet<StatisticalComparison>();
		KnownEndIterator<? extends ClcObject> iterator = null;
		try {
			iterator = this.getInputObjectsIterator();

			while (iterator.hasNext()) {
				StatisticalComparison comparison = (StatisticalComparison) iterator.next();
				comparisons.add(comparison);
			}
		} catch (IncompatibleStatisticalComparisonException e) {
			// asCollectionException returns its argument, so the exception is rethrown unchanged.
			throw asCollectionException(e);
		}

		try {

			collection = 
					StatisticalComparisonCollectionFactory.getInstance().createRNAseqComparisonCollection(comparisons, activity);
		}catch (IncompatibleStatisticalComparisonException ex) {
			// An incompatibility found by the factory is raised as an AlgoWarningException
			// carrying the same message.
			throw new AlgoWarningException(ex.getMessage());
		}
		collection.startNoUndoBlock();
		collection.setName("Venn Diagram");
		// History is recorded inside the no-undo block, with references to the objects used.
		collection.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(collection, this));
		collection.endNoUndoBlock();

		// For example, three distinct inputs produce "Venn Diagram of 3 statistical comparisons
		// created."
		handler.postMessage("Venn Diagram of " + comparisons.size() + " statistical comparisons created.", this);
		post(vennDiagramChannel, handler, collection);

	}

	/** {@inheritDoc} */
	@Override
	public void checkParametersAndInput(Target<String> target) {
		super.checkParametersAndInput(target);
		
		// Zero or one input skips the validator entirely, so its "two or more" message is never
		// produced from here.
		if(getInputObjectsCount() <= 1) {
			return;
		}

		Iterable<StatisticalComparison> input = new ComparisonIterable();
		StatisticalComparisonValidator.validateComparisons(input, target);
	}

	private static IncompatibleStatisticalComparisonException asCollectionException(IncompatibleStatisticalComparisonException ex) {
		return ex;
	}
	
	
	/**
	 * Each iterator() call returns a new ComparisonIterator, which gets its own input iterator
	 * from getInputObjectsIterator when it is constructed.
	 */
	private class ComparisonIterable implements Iterable<StatisticalComparison> {

		@Override
		public Iterator<StatisticalComparison> iterator() {
			return new ComparisonIterator();
		}
		
		private class ComparisonIterator implements Iterator<StatisticalComparison> {

			private final KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
			
			@Override
			public boolean hasNext() {
				return inputIterator.hasNext();
			}

			@Override
			public StatisticalComparison next() {
				// Casts each input to StatisticalComparison, the type the input channel is
				// declared with.
				return (StatisticalComparison) inputIterator.next();
			}
			
		}
		
	}
}
