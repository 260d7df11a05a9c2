/*
 * Runs a GO enrichment gene set test on each input statistical comparison and produces one results
 * table per input. For each comparison, GeneSet splits the tagged genes into a universe of
 * expressed genes and a subset of differentially expressed genes, using the threshold parameters.
 * GoTermAnalysis receives both sets together with the GO annotation table, runs the test and
 * builds the table, which is then named and given a history entry. Each input gets an equal share
 * of progress, divided 0.4/0.4/0.2 between reading, testing and saving. All tables are posted
 * together only after every input has been processed.
 */
package com.zalvevio.genomics.base.gis.enrichment.go;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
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
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.genomics.base.gis.go.GeneSetTestingParameters;
import com.zalvevio.api.genomics.base.gis.go.GoType;
import com.zalvevio.api.main.base.data.experiment.AnnotationArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public final class GeneSetTestingAlgo extends Algo implements DefaultPermissionController {

    public static final String CLASSKEY = "gene_set_test";

    public static final double VERSION = 1.3;

    public static final String NAME = "Gene Set Test";

    public static long algoVersionUID = -2031661727556443302L;

    public static final ChannelDescription<StatisticalComparison> INPUT_TRACK = new ChannelDescription<>(
            "Statistical Comparisons", "Statistical comparisons", StatisticalComparison.class,
            "input-goterms-annotate");
    public static final ChannelDescription<GeneralClcTabular> OUTPUT_TABLE = new ChannelDescription<>(
            "Output Table", "GO enrichment analysis output table", GeneralClcTabular.class, "goterms-output-table");

    /**
     * These three fractions add up to 1.0, so the three child activities fill exactly the share
     * that each input object is given.
     */
    private static final double READ_STATS_TRACK_FRACTION = 0.4;
    private static final double TEST_FRACTION = 0.4;
    private static final double SAVE_FRACTION = 0.2;

    public GeneSetTestingAlgo(final ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT_TRACK.createDefaultInputChannel());
        addOutputChannel(OUTPUT_TABLE.createDefaultOutputChannel());
    }

    @Override
    protected GeneSetTestingParameters getInterpreter(final AlgoParameters parameters) {
        return new GeneSetTestingParameters(parameters);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getClassKey() {
        return CLASSKEY;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    public void calculate(final OutputHandler handler, final CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        // Prepare parameters
        GeneSetTestingParameters params = getInterpreter(getParameters());
        // The GO annotation table is resolved once and shared by the GoTermAnalysis of every
        // input.
        AnnotationArray goa = params.goaTable.getClcObject(getApplicationContext());

        Activity act = this.getActivity();

        final List<GeneralClcTabular> tables = CreateList.of();

        // Loop through each input statistical comparison
        KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = getInputObjectsIteratorProvider();
        Iterator iterator = iteratorProvider.iterator();
        while (iterator.hasNext()) {
            ClcObject o = (ClcObject) iterator.next();
            StatisticalComparison obj = (StatisticalComparison) o;

            // Every input gets an equal slice of the overall progress. With 4 inputs each gets
            // 0.25, so the read phase (0.4 of it) accounts for 0.1 of the total.
            Activity objAct = act.getChildActivity(1d / getInputObjectsCount());

            // Read the gene sets from the statistical comparison
            final Activity readStatsTrackActivity = startActivity(objAct, handler,
                    String.format("Parsing statistical comparison \"%s\"", obj.getName()), READ_STATS_TRACK_FRACTION);

            // All tag scanning and filtering happen inside the GeneSet constructor, so the read
            // phase is complete once it returns.
            final GeneSet geneSet = new GeneSet(params, obj, readStatsTrackActivity);

            readStatsTrackActivity.setProgress(1.0);

            final Activity testActivity = startActivity(objAct, handler, "Performing gene set testing",
                    TEST_FRACTION);

            // Pass gene sets to go-term analysis
            Boolean ignoreCase = params.ignoreCase.get();
            final GoTermAnalysis gota = new GoTermAnalysis(goa, params.goType.get(), params.allowSynonyms.get(),
                    params.ieaFilter.get(), ignoreCase,
                    new GoTermAnalysis.HandlerForAlgo(handler, this));
            // Unique gene names
            Set<String> universeSet = new HashSet<>(geneSet.universe);
            // Duplicates are only reported, never rejected. For example, a universe list of 10
            // identifiers with 8 distinct ones posts "Found 2 duplicate gene names".
            if (geneSet.universe.size() != universeSet.size()) {
                handler.postStatus(
                        String.format("Found %d duplicate gene names in input %s.",
                                geneSet.universe.size() - universeSet.size(), obj.getName()),
                        this);
            }
            // Both the universe and the subset are passed as sets, so repeated identifiers count
            // once in the test.
            gota.setGenesInUniverse(universeSet);
            gota.setGenesInSubset(new HashSet<>(geneSet.differentiallyExpressed));
            gota.runTest();

            testActivity.setProgress(1.0);

            final Activity saveActivity = startActivity(objAct, handler, "Building results table", SAVE_FRACTION);

            // Add history entry
            String comment = "Total number of expressed genes: " + universeSet.size() + "\nTotal number of expressed genes with GO-term(s): " + gota.getUniversSize()
                    + "\nTotal number of differentially expressed genes with GO-term(s): " + gota.getSublistSize();

            GeneralClcTabular table = gota.createTable("GO enrichment analysis");
            // The name and history changes are wrapped in a no-undo block, so they are applied to
            // the new table without being recorded as undoable edits.
            table.startNoUndoBlock();
            table.setName(obj.getName() + " (GO enrichment analysis)");
            table.addHistory(getHistoryEntry(comment, obj, params));
            table.endNoUndoBlock();
            tables.add(table);

            saveActivity.setProgress(1.0);
        }

        // Output is posted only after the loop ends. If a stop is requested during any input,
        // InterruptedException propagates and no tables are posted at all.
        handler.postOutputObjects(tables, this);
        postToChannel(OUTPUT_TABLE, tables);
    }

    /**
     * checkStop runs before each phase, so a cancellation request raises InterruptedException at
     * the next phase boundary instead of after the whole input.
     */
    private final Activity startActivity(final Activity inputActivity, final OutputHandler handler,
            final String message, final double fraction) throws InterruptedException {
        Activity pm = inputActivity.getChildActivity(fraction);
        pm.checkStop();
        pm.setCurrentActivity(message);
        handler.postStatus(message, this);
        return pm;
    }

    /**
     * The entry refers to the input comparison, and the parameters can add further referred
     * objects and details to the same entry.
     */
    private HistoryEntry getHistoryEntry(final String comment, ClcObject inputObject, GeneSetTestingParameters params) {
        final HistoryEntry historyEntry = AlgoHistoryTools.createHistoryEntry(this);
        historyEntry.addReferredObject(inputObject);
        historyEntry.setComment(comment);

        params.enrichHistoryEntryAndAddOtherReferredObj(historyEntry, getApplicationContext());
        return historyEntry;
    }

    /**
     * Gene identifiers (from the GO-term annotation) for all genes differentially expressed and tested for.
     */
    private static class GeneSet {

        /**
         * Gene identifiers (from the GO-term annotation) for ALL TESTED GENES.
         */
        private final List<String> universe = new ArrayList<>();
        /**
         * Gene identifiers (from the GO-term annotation) for all genes differentially expressed.
         */
        private final List<String> differentiallyExpressed = new ArrayList<>();

        /**
         * Only tags with a maximum group mean above zero enter the universe. A tag joins
         * differentiallyExpressed when its p-value is at most pValueMax, its absolute fold change
         * is at least minFoldChange, and its mean is at least minExpression. With limits 0.05, 2
         * and 1, a tag with p=0.01, fold -3 and mean 5 goes into both lists. A tag with p=0.2 goes
         * into the universe only, and a tag with mean 0 goes into neither.
         */
        private GeneSet(final GeneSetTestingParameters parameters, StatisticalComparison scp, Activity activity) {

            // Extract column for p-value-type, effect-size and intensity
            Iterator<Tag> iter = scp.asTagProvider().getTagIterator();

            while (iter.hasNext()) {
                Tag tag = iter.next();

                double pValue = tag.getValue(parameters.pValueType.get());
                double foldChange = tag.getValue(EffectSizeTagPropertyEnum.FOLD_CHANGE);
                double maxGroupMean = tag.getValue(IntensityTagPropertyEnum.MAX_GROUP_MEANS);
                if (maxGroupMean > 0) {
                    String identifier = tag.getValue(GeneOntologyIdentifierTagPropertyEnum.GENE_ONTOLOGY_IDENTIFIER);

                    universe.add(identifier);

                    // Selection criterion
                    if (pValue <= parameters.pValueMax.get()
                            && Math.abs(foldChange) >= parameters.minFoldChange.get()) {
                        if (maxGroupMean >= parameters.minExpression.get()) {
                            differentiallyExpressed.add(identifier);
                        }
                    }
                }
            }
        }
    }

}
