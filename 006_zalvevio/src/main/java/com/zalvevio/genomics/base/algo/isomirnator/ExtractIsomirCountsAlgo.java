/*
 * Runs one or more grouped small RNA samples through an IsomirCountExtractor and emits one isomiR
 * count table per sample. The extractor is built first over all samples (40% of progress) so that
 * every table shares the same sequence-to-name map. Each sample is then turned into a table (60%
 * of progress), renamed, given a history entry, and given copies of the sample's metadata
 * associations. All tables are posted together only after the loop, so an exception on any sample
 * means none are posted.
 */
package com.zalvevio.genomics.base.algo.isomirnator;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociation;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataAssociations;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataBridge;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaGroupedSample;
import com.zalvevio.datatypes.bioinformatics.smallrnaanalysis.IsomirCountTable;

import java.util.ArrayList;
import java.util.List;

@NonExclusive
public class ExtractIsomirCountsAlgo extends Algo implements DefaultPermissionController {
    public static final String CLASS_KEY = "extract_isomir_counts";
    public static final String NAME = "Extract IsomiR Counts";
    static final double VERSION = 1.0;
    /**
     * Public mutable static, separate from the double VERSION returned by getVersion.
     */
    public static long algoVersionUID = 7210L;

    public static final ChannelDescription<SmallRnaGroupedSample> INPUT = ChannelDescription.create(
            "SmallRNA Sample",
            SmallRnaGroupedSample.class,
            "input-sample",
            Multiplicity.AT_LEAST_ONE
    );
    public static final ChannelDescription<IsomirCountTable> OUTPUT = ChannelDescription.create(
            "IsomiR Counts Table",
            IsomirCountTable.class,
            "output-table",
            Multiplicity.AT_LEAST_ONE
    );

    public ExtractIsomirCountsAlgo(ApplicationContext applicationContext) {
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
    public void checkParametersAndInput(Target<String> problems) {
        // Validates the input count and the type of the first input object only. Later inputs are
        // cast in calculate without a check here.
        if (getInputObjectsCount() < 1 || !(getInputObjectsIterator().next() instanceof SmallRnaGroupedSample))
            problems.put("Needs at least one input miRNA sample");
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        Activity activity = getActivity();

        List<SmallRnaGroupedSample> samples = getInputs().stream()
                .map(SmallRnaGroupedSample.class::cast)
                .toList();

        IsomirCountExtractor ice = IsomirCountExtractor.from(samples, activity.getChildActivity(0.4));

        Activity sampleActivity = activity.getChildActivity(0.6);
        List<IsomirCountTable> isomirTables = new ArrayList<>();
        int countSamples = 0;
        for(SmallRnaGroupedSample sample : samples) {
            sampleActivity.checkStop();
            // Progress is set before a sample is processed, so the first sample reports 0 of n.
            sampleActivity.setProgress(countSamples++, samples.size());
            handler.postStatus(sample.getName(), this);

            activity.setCurrentActivity(sample.getName());
            // createTable throws AlgoWarningException for a sample whose clusters lack match
            // weights, which ends the whole run.
            IsomirCountTable table = ice.createTable(sample, activity);

            finish(table, sample);

            // Copy the sample's metadata associations to the table
            MetadataAssociations associations = MetadataBridge.instance().associationsFor(sample);
            for(MetadataAssociation association : associations.asList()) {
                MetadataBridge.instance().associate(table, association);
            }

            isomirTables.add(table);
        }
        post(OUTPUT, handler, isomirTables);
    }

    private void finish(IsomirCountTable table, SmallRnaGroupedSample sample) {
        // Renaming and history are wrapped in one no-undo block, and the start and end calls must
        // stay paired.
        table.startNoUndoBlock();
        // The new name is derived from the sample name with the "isomiR counts" tag.
        table.setName(AlgoOutputNamingTools.createRetaggedName(sample.getName(), "isomiR counts"));
        table.addHistory(AlgoHistoryTools.createEnrichedEntry(table, this));
        table.endNoUndoBlock();
    }

    /**
     * For this class, the result is "Extract IsomiR Counts is running."
     */
    public String getReason() {
        return getName() + " is running.";
    }
}
