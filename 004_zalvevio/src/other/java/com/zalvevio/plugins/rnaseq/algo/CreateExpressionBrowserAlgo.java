/*
 * Builds an Expression Browser from one or more expression data inputs, optionally adding
 * statistical comparisons and an annotation table chosen through
 * CreateExpressionBrowserParameters. checkParametersAndInput first validates the inputs: for track
 * inputs, each selected comparison must match the first track's view and feature names, and
 * ExpressionInputValidator.validateCount then checks the count and compatibility. calculate
 * gathers the inputs, snapshots their metadata using the lookup source supplied through
 * setMetadataLookupSource, and has ExpressionBrowserFactory build the browser. It then names the
 * browser, records history and posts it on the output channel. Validation reports progress up to
 * 0.4, and browser creation is given a child activity of 0.6.
 */
package com.zalvevio.plugins.rnaseq.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools.MetadataSnapshotTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Algorithm that creates an Expression Browser from expression data.
 *
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class CreateExpressionBrowserAlgo extends Algo implements MetadataLookupSettableAlgo {

	public static final String PLUGIN_GROUP = "genomics";
	public static long bdate = 3891543958l;
	public static final double version = 1.1;
	
	/** The name of the protocol used to locate it in menus. */
	public static final String displayName = "Create Expression Browser";

	/** A unique String used to identify the protocol. */
	public static final String classKey = "create_expression_browser";
	
	/** Protocol input channel. */
	public static final ChannelDescription<ExpressionData> expressionDataChannel = new ChannelDescription<ExpressionData>("Expression Data", "Expression data", ExpressionData.class,  "input_expression_tracks", Multiplicity.AT_LEAST_ONE);
	
	/** Protocol output channel. */
	public static final ChannelDescription<ExpressionBrowser> expressionBrowserChannel = new ChannelDescription<ExpressionBrowser>("Expression Browser", "Output Expression browser", ExpressionBrowser.class,  "output_expression_browser");
	
	/**
	 * Stays null until setMetadataLookupSource is called, and is passed as is to
	 * MetadataLookupSettableHelper in calculate.
	 */
	private MetadataLookupSource metadataLookupSource;
	
	/** Constructor. */
	public CreateExpressionBrowserAlgo(ApplicationContext context) {
		super(context);
		// Registers one input channel, which takes at least one ExpressionData, and one output
		// channel for the browser.
		addInputChannel( expressionDataChannel.createDefaultInputChannel() );
		addOutputChannel(expressionBrowserChannel.createDefaultOutputChannel());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName() {
		return displayName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClassKey() {
		return classKey;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public double getVersion() {
		return version;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setMetadataLookupSource(MetadataLookupSource lookupSource){
		metadataLookupSource = lookupSource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void calculate(final OutputHandler handler, final CallableExecutor executor) throws AlgoException, InterruptedException {
		KnownEndIterator<? extends ClcObject> iterator = null;
		List<ExpressionData> samples = new ArrayList<ExpressionData>();
		try {
			iterator = this.getInputObjectsIterator();
			while(iterator.hasNext()){
				// Every input is cast to ExpressionData, the type the input channel is declared
				// with.
				samples.add((ExpressionData) iterator.next());
			}
		} catch (AlgoException ex) {
			// toAlgoException returns its argument, so the exception is rethrown unchanged.
			throw toAlgoException(ex);
		}

		// Takes a metadata table for exactly the collected samples, and this table goes to the
		// factory alongside them.
		MetadataTable table = MetadataSnapshotTools.getMetadata(MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, getApplicationContext(), samples), samples);
		
		CreateExpressionBrowserParameters parameters = createParameters(getParameters());
		List<StatisticalComparison> comparisons = parameters.getStatisticalComparisons(getApplicationContext());
		
		Tabular annotationTable = null;
		// The annotation resource is optional, so annotationTable may still be null when it
		// reaches the factory.
		if(parameters.annotationTableKey != null){
			annotationTable = (Tabular) parameters.annotationTableKey.getClcObject(getApplicationContext());
		}
		ExpressionBrowserFactory factory = ExpressionBrowserFactory.getInstance();
		// The OutputHandlerPoster lets the factory post through this algorithm's handler. Creation
		// takes the 0.6 share of progress left over after validation's 0.4.
		ExpressionBrowser expressionBrowser = factory.create(samples, table, comparisons, annotationTable, new OutputHandlerPoster(this, handler), this.getActivity().getChildActivity(0.6));
		// Naming and history are set between the matching startNoUndoBlock and endNoUndoBlock
		// calls, before the browser is posted.
		expressionBrowser.startNoUndoBlock();
		expressionBrowser.setName("Expression Browser");
		expressionBrowser.addHistory(AlgoHistoryTools.createEnrichedEntry(expressionBrowser, this));
		expressionBrowser.endNoUndoBlock();
		post(expressionBrowserChannel, handler, expressionBrowser);
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void checkParametersAndInput(Target<String> result){
		setCurrentActivity("Validating input");
		super.checkParametersAndInput(result);
		final double validatingInputFraction = 0.4;
		List<String> messages = new ArrayList<String>();

		// Reads every input object into a raw list, which is used both for the track checks and
		// for validateCount.
		List list = IteratorTools.getList(this.getInputObjectsIterator());
		// Comparisons are checked only when the first input is an ExpressionTrack, and each is
		// checked against that first track's view and feature names.
		if(!list.isEmpty() && list.get(0) instanceof ExpressionTrack){
			ExpressionTrack expressionTrack = (ExpressionTrack) list.get(0);
			String view = expressionTrack.getView();
			List<String> names = expressionTrack.asTagProvider().getNames();
			CreateExpressionBrowserParameters parameters = createParameters(getParameters());
			final List<StatisticalComparison> comparisons = parameters.getStatisticalComparisons(getApplicationContext());
			// The list is non-empty here, so the divisor is at least 1. For example, 2 comparisons
			// and 3 inputs give 0.4 / 5 = 0.08, so progress reaches 0.16 after the loop and then
			// jumps to 0.4 at the end.
			final double perComparison = validatingInputFraction / (comparisons.size() + list.size());
			int i = 0;
			for (StatisticalComparison comparison : comparisons) {
				i++;
				if (!view.equals(comparison.getView())) {
					result.put(String.format("'%s': Expression tracks and statistical comparisons must all be either transcript-level, gene-level or from an unknown source.", comparison.getName()));
				}
				// The names are compared with List.equals, so the same features in a different
				// order are reported as a mismatch.
				if (!names.equals(comparison.asTagProvider().getNames())) {
					result.put(String.format("'%s': Expression tracks and statistical comparisons must contain the same features.", comparison.getName()));
				}
				setProgress(i*perComparison);
			}	
		}
		
		// A minimum of 1 means an empty input list gets the "Too few samples" message. The
		// collected messages are then copied into result.
		ExpressionInputValidator.validateCount(list, messages, 1);
		for (String message : messages) {
			result.put(message);
		}
		setProgress(validatingInputFraction);
	}


	/** Gets an AlgoParametersInterpreter for the parameter set. */
	protected final CreateExpressionBrowserParameters createParameters(AlgoParameters parameters){
		return new CreateExpressionBrowserParameters(parameters);
	}
	
	/** 
	 * {@inheritDoc}
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters){
		return createParameters(parameters);
	}




	private static AlgoException toAlgoException(AlgoException e) {
		return e;
	}
}
