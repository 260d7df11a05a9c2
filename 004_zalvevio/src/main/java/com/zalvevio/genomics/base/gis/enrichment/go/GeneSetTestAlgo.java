/*
 * Runs a GO enrichment gene set test on each input statistical comparison against one chosen GO
 * annotation table, producing one result table per input. For each comparison, calculate has
 * ComparisonGenes split its tags into expressed and differentially expressed gene names. It then
 * feeds the deduplicated sets to a fresh GoTermAnalysis, runs it, and names the table it creates
 * and attaches a history entry. Progress is split evenly among inputs, and within each input 0.4,
 * 0.4 and 0.2 among parsing, testing and table building. All tables are posted to the handler and
 * the output channel only after the loop, so none are emitted if any input fails or the run stops
 * partway.
 */
package com.zalvevio.genomics.base.gis.enrichment.go;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.EffectSizeTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.GeneOntologyIdentifierTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.IntensityTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.PValueTagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.gis.go.GeneSetTestingParameters;
import com.zalvevio.api.genomics.base.gis.go.GoType;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class GeneSetTestAlgo extends Algo {
    public static final String CLASS_KEY = "gene_set_test";
    public static final double VERSION = 1.2D;
    public static final String DISPLAY_NAME = "Gene Set Test";
    public static long serialVersionUID = -2031661727556460966L;

    /**
     * The constructor registers default channels from these two descriptions, and calculate posts
     * its tables to OUTPUT_CHANNEL.
     */
    public static final ChannelDescription<StatisticalComparison> INPUT_CHANNEL =
            (ChannelDescription<StatisticalComparison>) new ChannelDescription("Statistical Comparisons", "Statistical comparisons", StatisticalComparison.class, "input-goterms-annotate");

    public static final ChannelDescription<GeneralClcTabular> OUTPUT_CHANNEL =
            (ChannelDescription<GeneralClcTabular>) new ChannelDescription("Output Table", "GO enrichment analysis output table", GeneralClcTabular.class, "goterms-output-table");


    public GeneSetTestAlgo(ApplicationContext context) {
        super(context);

        addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
        addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
    }


    /**
     * Builds a fresh parameter view over the given AlgoParameters on each call; calculate and
     * getInterpreter both go through it.
     */
    protected GeneSetTestingParameters createParameters(AlgoParameters algoParameters) {
        return new GeneSetTestingParameters(algoParameters);
    }


    /**
     * Returns the same literal as DISPLAY_NAME; getClassKey and getVersion likewise repeat
     * CLASS_KEY and VERSION, so a change must be made in both places.
     */
    @Override
    public String getName() {
        return "Gene Set Test";
    }


    @Override
    public String getClassKey() {
        return "gene_set_test";
    }


    @Override
    public double getVersion() {
        return 1.2D;
    }


    @Override
    public void calculate(OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
        GeneSetTestingParameters params = createParameters(getParameters());
        ApplicationContext ctx = getApplicationContext();

        // Resolved once and shared by every comparison's GoTermAnalysis in the loop below.
        AnnotationArray goaTable = (AnnotationArray) params.goaTable.getClcObject(ctx);
        Activity activity = getActivity();

        List<GeneralClcTabular> resultTables = CreateList.of();
        Iterator<?> inputIterator = getInputObjectsIteratorProvider().iterator();
        while (inputIterator.hasNext()) {
            StatisticalComparison statisticalComparison = (StatisticalComparison) (ClcObject) inputIterator.next();
            // Each input gets an equal share of total progress, e.g. with 4 inputs each child
            // activity covers 0.25 of the run.
            Activity statCompActivity = activity.getChildActivity(1.0D / getInputObjectsCount());


            Activity comparisonGeneActivity = beginStep(statCompActivity, handler, String.format("Parsing statistical comparison \"%s\"", statisticalComparison.getName()), 0.4D);

            ComparisonGenes genes = new ComparisonGenes(params, statisticalComparison, comparisonGeneActivity);
            comparisonGeneActivity.setProgress(1.0D);


            Activity geneSetTestActivity = beginStep(statCompActivity, handler, "Performing gene set testing", 0.4D);

            Boolean ignoreCase = (Boolean) params.ignoreCase.get();

            // A new analyser is built per comparison, so no gene sets or results carry over from
            // one input to the next.
            GoTermAnalysis geneSetTester = new GoTermAnalysis(goaTable, (GoType) params.goType.get(), ((Boolean) params.allowSynonyms.get()).booleanValue(), ((Boolean) params.ieaFilter.get()).booleanValue(), ignoreCase.booleanValue(), new GoTermAnalysis.HandlerForAlgo(handler, this));

            // The expressed list can repeat names; the set removes them. For example, expressed
            // genes [A, B, A] give a set of size 2, and 3 - 2 reports 1 duplicate. The subset
            // below is deduplicated the same way.
            Set<String> uniqueGenes = new HashSet(genes.expressedGenes);
            if (genes.expressedGenes.size() != uniqueGenes.size()) {
                int numDuplicates = genes.expressedGenes.size() - uniqueGenes.size();
                handler.postStatus(String.format("Found %d duplicate gene names in input %s.", new Object[]{
                        Integer.valueOf(numDuplicates), statisticalComparison.getName()}), this);
            }
            geneSetTester.setGenesInUniverse(uniqueGenes);
            geneSetTester.setGenesInSubset(new HashSet<String>(genes.diffExpressedGenes));

            geneSetTester.runTest();
            geneSetTestActivity.setProgress(1.0D);


            Activity resultActivity = beginStep(statCompActivity, handler, "Building results table", 0.2D);

            // The first count is all unique expressed genes; the other two are read from the
            // analyser and are only meaningful after runTest has run.
            String comment = "Total number of expressed genes: " + uniqueGenes.size() + "\n" + "Total number of expressed genes with GO-term(s): " + geneSetTester.getUniversSize() + "\n" + "Total number of differentially expressed genes with GO-term(s): " + geneSetTester.getSublistSize();

            GeneralClcTabular results = geneSetTester.createTable("GO enrichment analysis");

            // Naming and history are set between startNoUndoBlock and endNoUndoBlock, which must
            // stay paired around these edits.
            results.startNoUndoBlock();
            results.setName(statisticalComparison.getName() + " (GO enrichment analysis)");
            results.addHistory(buildHistoryEntry(comment, statisticalComparison, params));
            results.endNoUndoBlock();
            resultTables.add(results);
            resultActivity.setProgress(1.0D);
        }
        // Reached only after every input is processed, posting all tables together to the handler
        // and the output channel.
        handler.postOutputObjects(resultTables, this);
        postToChannel(OUTPUT_CHANNEL, resultTables);
    }

    /**
     * Splits a comparison's tags into two ordered lists of gene names that keep duplicates. A gene
     * counts as expressed when its max group mean is above 0. It counts as differentially
     * expressed when, in addition, its p-value is at most pValueMax, its absolute fold change at
     * least minFoldChange, and its max group mean at least minExpression. For example, p 0.01,
     * fold -3 and mean 5, with thresholds 0.05, 2 and 1, land in both lists.
     */
    private static class ComparisonGenes {
        private ComparisonGenes(GeneSetTestingParameters params, StatisticalComparison statisticalComparison, Activity activity) {
            Iterator<?> tagIterator = statisticalComparison.asTagProvider().getTagIterator();
            while (tagIterator.hasNext()) {

                Tag tag = (Tag) tagIterator.next();

                // Each tag must carry a p-value of the chosen type, a fold change and a max group
                // mean; a null value here fails at unboxing.
                double pValue = ((Double) tag.getValue((PValueTagPropertyEnum) params.pValueType.get())).doubleValue();

                double foldChange = ((Double) tag.getValue(EffectSizeTagPropertyEnum.FOLD_CHANGE)).doubleValue();

                double maxGroupMean = ((Double) tag.getValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS)).doubleValue();

                // Tags with a max group mean of zero or below join neither list, so they are also
                // left out of the test's universe.
                if (maxGroupMean > 0.0D) {

                    String geneName = (String) tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);

                    this.expressedGenes.add(geneName);


                    if (pValue <= ((Double) params.pValueMax.get()).doubleValue()) {

                        // The absolute value lets down-regulated genes pass too: fold -3 meets a
                        // minimum of 2.
                        if (Math.abs(foldChange) >= ((Double) params.minFoldChange.get()).doubleValue()) {

                            if (maxGroupMean >= ((Double) params.minExpression.get()).doubleValue()) {

                                this.diffExpressedGenes.add(geneName);
                            }
                        }
                    }
                }
            }
        }

        private final List<String> expressedGenes = new ArrayList();
        private final List<String> diffExpressedGenes = new ArrayList();
    }

    /**
     * Gives the step the given share of the parent's progress and calls checkStop before any
     * status is posted. It then sets the same status text on the activity and on the handler.
     */
    private final Activity beginStep(Activity activity, OutputHandler handler, String status, double completion) throws InterruptedException {
        Activity step = activity.getChildActivity(completion);
        step.checkStop();
        step.setCurrentActivity(status);
        handler.postStatus(status, this);
        return step;
    }

    /**
     * Records the comparison as the referred object and the count summary as the comment. The
     * parameters then add their own entries and referred objects.
     */
    private HistoryEntry buildHistoryEntry(String comment, ClcObject referredObj1, GeneSetTestingParameters params) {
        HistoryEntry historyEntry = AlgoHistoryTools.createHistoryEntry(this);
        historyEntry.addReferredObject(referredObj1);
        historyEntry.setComment(comment);

        params.enrichHistoryEntryAndAddOtherReferredObj(historyEntry, getApplicationContext());
        return historyEntry;
    }


    /**
     * Supplies a fresh parameter view over the given parameters, the same type calculate uses.
     */
    @Override
    protected AlgoParametersInterpreter getInterpreter(AlgoParameters param) {
        return createParameters(param);
    }

    private static AlgoException toAlgoException(AlgoException e) {
        return e;
    }
}
