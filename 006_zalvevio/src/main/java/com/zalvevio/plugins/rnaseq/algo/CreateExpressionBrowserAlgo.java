/*
 * Combines one or more expression data inputs into a single expression browser. calculate gathers
 * the inputs and looks up their metadata. It reads optional statistical comparisons and an
 * annotation table from the parameters, and has the browser factory build the browser. It then
 * names the browser, adds a history entry and posts it to the output channel.
 * checkParametersAndInput validates first: when the first input is an expression track, it checks
 * each chosen comparison against that track's view and feature names. It then runs the shared
 * track validation, reports each problem to the given target and updates progress as it goes.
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
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.algorithms.OutputHandlerPoster;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataTable;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableAlgo;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSettableHelper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookupSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.tools.MetadataSnapshotTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowser;
import com.zalvevio.api.main.base.data.expressionbrowser.ExpressionBrowserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Limits this algorithm to exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public final class CreateExpressionBrowserAlgo extends Algo implements MetadataLookupSettableAlgo, DefaultPermissionController {

    public static final String PLUGIN_GROUP = "genomics";
    public static long algoVersionUID = 3891543958L;
    public static final double VERSION = 1.1;
    public static final String NAME = "Create Expression Browser";
    public static final String CLASS_KEY = "create_expression_browser";
    /**
     * Accepts expression data and requires at least one input object.
     */
    public static final ChannelDescription<ExpressionData> INPUT = new ChannelDescription<ExpressionData>("Expression Data",
            "Expression data", ExpressionData.class, "input_expression_tracks", Multiplicity.AT_LEAST_ONE);
    public static final ChannelDescription<ExpressionBrowser> OUTPUT = new ChannelDescription<ExpressionBrowser>("Expression Browser",
            "Output Expression browser", ExpressionBrowser.class, "output_expression_browser");

    /**
     * Set from outside through setMetadataLookupSource. calculate passes it to the lookup helper
     * as it is, even if it was never set.
     */
    private MetadataLookupSource metadataLookupSource;

    public CreateExpressionBrowserAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void setMetadataLookupSource(MetadataLookupSource metadataLookupSource) {
        this.metadataLookupSource = metadataLookupSource;
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        List<ExpressionData> expressionData = new ArrayList<>();
        KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();
        while (inputIterator.hasNext()) {
            // Every input is cast to ExpressionData, the type the input channel is declared for.
            expressionData.add((ExpressionData)inputIterator.next());
        }
        // Raw casts let the list of expression data be passed where the helpers expect collections
        // of a different element type.
        MetadataLookup metadataLookup = MetadataLookupSettableHelper.getMetadataLookup(metadataLookupSource, getApplicationContext(), (Collection) expressionData);
        MetadataTable metadata = MetadataSnapshotTools.getMetadata(metadataLookup, (List) expressionData);

        CreateExpressionBrowserParameters parameters = getInterpreter(getParameters());
        List<StatisticalComparison> statisticalComparisons = parameters.getStatisticalComparisons(getApplicationContext());
        Tabular annotationTable = null;
        // The annotation table is optional. When none is loaded, null is passed on to the factory.
        if(parameters.annotationTableKey != null) {
            annotationTable = (Tabular) parameters.annotationTableKey.getClcObject(getApplicationContext());
        }
        // The browser gets a child activity weighted 0.6 for its own progress, and an output
        // poster tied to this algorithm and handler.
        ExpressionBrowser expressionBrowser = ExpressionBrowserFactory.getInstance().create(expressionData, metadata, statisticalComparisons, annotationTable,
                new OutputHandlerPoster(this, handler),
                getActivity().getChildActivity(0.6));

        // Naming and the history entry are applied inside one no-undo block, and this happens
        // before the browser is posted.
        expressionBrowser.startNoUndoBlock();
        expressionBrowser.setName("Expression Browser");
        HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(expressionBrowser, this);
        expressionBrowser.addHistory(historyEntry);
        expressionBrowser.endNoUndoBlock();
        post(OUTPUT, handler, expressionBrowser);
    }

    @Override
    public void checkParametersAndInput(Target<String> problems) {
        setCurrentActivity("Validating input");
        super.checkParametersAndInput(problems);
        // Share of the progress bar used while validating comparisons. Progress is set to this
        // value at the end whether or not any checks ran.
        double totalProgress = 0.4;
        List<String> problemList = new ArrayList<>();
        List inputs = IteratorTools.getList(getInputObjectsIterator());

        // Comparison checks run only when the first input is an ExpressionTrack, and that first
        // track stands in for all inputs. Other kinds of expression data go straight to the shared
        // validation.
        if(!inputs.isEmpty() && inputs.get(0) instanceof ExpressionTrack) {
            ExpressionTrack firstExpressionTrack = (ExpressionTrack) inputs.get(0);
            String expressionView = firstExpressionTrack.getView();
            // The feature names of the first track, which every comparison must match.
            List<String> tags = firstExpressionTrack.asTagProvider().getNames();

            final CreateExpressionBrowserParameters parameters = getInterpreter(getParameters());
            final List<StatisticalComparison> statisticalComparisons = parameters.getStatisticalComparisons(getApplicationContext());

            // Example: 2 comparisons and 3 inputs give 0.4 / 5 = 0.08 per comparison, so the loop
            // reaches 0.16 before the final jump to 0.4. inputs is non-empty here, so the divisor
            // is at least 1.
            double progressPerStatisticalComparison = totalProgress / (statisticalComparisons.size() + inputs.size());
            int indexOfStatisticalComparison = 0;

            for (StatisticalComparison statisticalComparison : statisticalComparisons) {
                indexOfStatisticalComparison++;

                // Check that expression and statistical comparisons are on same level
                if(!expressionView.equals(statisticalComparison.getView())) {
                    problems.put(String.format("'%s': Expression tracks and statistical comparisons must all be either transcript-level, gene-level or from an unknown source.", statisticalComparison.getName()));
                }

                // -> Check for same names
                List<String> statscompTags = statisticalComparison.asTagProvider().getNames();
                // List equality needs the same names in the same order, not just the same set of
                // names.
                if(!tags.equals(statscompTags)) {
                    problems.put(String.format("'%s': Expression tracks and statistical comparisons must contain the same features.", statisticalComparison.getName()));
                }

                setProgress(indexOfStatisticalComparison * progressPerStatisticalComparison);
            }


        }

        // Problems from the shared validator are collected in a local list and then copied into
        // the target one by one.
        ExpressionTrackValidatorTools.verifyInput(inputs, problemList, 1);
        for (String problem : problemList) {
            problems.put(problem);
        }

        setProgress(totalProgress);
    }

    @Override
    protected final CreateExpressionBrowserParameters getInterpreter(final AlgoParameters parameters) {
        // Each call wraps the current parameters in a new interpreter.
        return new CreateExpressionBrowserParameters(parameters);
    }

}
