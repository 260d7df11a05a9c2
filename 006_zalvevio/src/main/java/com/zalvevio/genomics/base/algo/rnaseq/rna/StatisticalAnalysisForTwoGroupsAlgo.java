/*
 * Runs a two-group differential expression analysis, where the algorithm's inputs form the study
 * group and the control group comes from the parameters. checkParametersAndInput validates
 * housekeeping-gene settings and the expression tracks of both groups together. calculate picks a
 * normalizer (housekeeping genes or TMM), builds a two-group factor structure and runs
 * RnaSeqAnalysisTools against the control group. It then adds history to each result and posts the
 * whole list to the track or table channel. The normalizer field links calculate to
 * addFullHistory, so history must be added after calculate has chosen the normalizer.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algo.parameter.StatisticalAnalysisForTwoGroupsParameters;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Factor;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.Group;
import com.zalvevio.api.clc.datatypes.bioinformatics.experiment.FactorGroupStructure.TwoGroupStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.smallRna.StatisticalComparisonTable;
import com.zalvevio.api.clc.math.stats.glm.StatisticalAnalysisGlmTools;
import com.zalvevio.api.clc.math.stats.glm.TagSpecificInfoContainer;
import com.zalvevio.api.clc.math.stats.normalization.NormalizationStrategy;
import com.zalvevio.api.clc.math.stats.normalization.TmmNormalizationStrategy;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.StatisticalComparison;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagProviderObject;
import com.zalvevio.api.free.datatypes.bioinformatics.expressiondata.ExpressionData;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.base.algo.rnaseq.GeNormNormalizer;
import com.zalvevio.base.algo.rnaseq.RnaSeqAnalysisTools;
import com.zalvevio.plugins.rnaseq.algo.ExpressionTrackValidatorTools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * wrapper algo to interpreter of the statistical analysis algo
 */

@Exclusive()
public final class StatisticalAnalysisForTwoGroupsAlgo extends Algo implements DefaultPermissionController {

    public static final double VERSION = 1.4;
    public static final String NAME = "Differential Expression in Two Groups";
    public static final String CLASSKEY = "differential_expression_two_groups";

    public static final ChannelDescription<ExpressionData> INPUT =
            new ChannelDescription("Expression Track", "Expression track with associated metadata",
                    ExpressionData.class,
                    "input-expression-with-metadata");
    public static final ChannelDescription<StatisticalComparisonTrack> OUTPUT_TRACK =
            new ChannelDescription("Statistical Comparison Tracks", "A number of statistical comparison tracks",
                    StatisticalComparisonTrack.class, "output-comparisons");
    public static final ChannelDescription<StatisticalComparisonTable> OUTPUT_TABLE =
            new ChannelDescription("Statistical Comparison Tables", "A number of statistical comparison tables",
                    StatisticalComparisonTable.class, "output-comparison-table");

    /**
     * Starts as TMM and is replaced at the start of each calculate run; addFullHistory reads it to
     * decide whether to record the housekeeping genes used.
     */
    private NormalizationStrategy normalizer = TmmNormalizationStrategy.INSTANCE;

    public static long algoVersionUID = 7093645657038309259L;

    public StatisticalAnalysisForTwoGroupsAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        this.addInputChannel(INPUT.createDefaultInputChannel());

        this.addOutputChannel(OUTPUT_TRACK.createDefaultOutputChannel());
        this.addOutputChannel(OUTPUT_TABLE.createDefaultOutputChannel());
    }

    /**
     * Inputs and control objects are merged into one list so the housekeeping-gene check and the
     * track validation see both groups; progress moves from 0.01 to 0.3 across validation.
     */
    public void checkParametersAndInput(Target<String> problems) {
        this.setCurrentActivity("Validating");
        StatisticalAnalysisForTwoGroupsParameters p =
                new StatisticalAnalysisForTwoGroupsParameters(this.getParameters());
        setProgress(0.01);

        super.checkParametersAndInput(problems);

        List<ClcObject> inputAndControlObjects = new ArrayList<>();
        inputAndControlObjects.addAll(getInputs());
        inputAndControlObjects.addAll(p.controlGroup.getClcObjects(getApplicationContext()));

        HousekeepingGenesHelper.checkHousekeepingGenes(problems, p, inputAndControlObjects);

        List<String> problemList = new ArrayList<>();
        // The count 2 is passed to verifyInput for the combined list of inputs plus control
        // objects, not for each group separately.
        int atLeastOneInputAndOneControl = 2;
        ExpressionTrackValidatorTools.verifyInput(inputAndControlObjects, problemList, atLeastOneInputAndOneControl);

        // Problems are gathered in a plain list first and then copied into the caller's Target one
        // by one.
        if (problemList.size() > 0) {
            for (String problem : problemList) {
                problems.put(problem);
            }
        }
        setProgress(0.3);
    }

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

    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
            throws AlgoException, InterruptedException {

        // Results registered with this manager during calculation are disposed in the finally
        // block unless they were deregistered first, so an exception before posting leaves no
        // temporary objects behind.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            calculate(handler, tom);
        }
        finally {
            tom.disposeAll();
        }
    };

    private void calculate(OutputHandler handler, TemporaryObjectManager tom)
            throws AlgoException, InterruptedException {
        setCurrentActivity("Initializing");
        StatisticalAnalysisForTwoGroupsParameters p =
                new StatisticalAnalysisForTwoGroupsParameters(this.getParameters());

        // Status messages from building the housekeeping normalization are forwarded to the output
        // handler with this algo as the source.
        normalizer = p.isUsingHousekeepingGenes() ?
                HousekeepingGenesHelper.getHousekeepingNormalization(x -> handler.postStatus(x, this), p) :
                TmmNormalizationStrategy.INSTANCE;

        List<TagProvider> studyGroup = new ArrayList<>();
        for (Iterator<? extends ClcObject> studyGroupIterator = this.getInputObjectsIterator();
                studyGroupIterator.hasNext();) {
            ClcObject obj = studyGroupIterator.next();
            // Every input is cast to TagProviderObject; an input of another type raises
            // ClassCastException here.
            studyGroup.add(((TagProviderObject) obj).asTagProvider());
        }

        List<TagProvider> controlGroup = new ArrayList<>();
        for (Iterator<? extends ClcObject> controlGroupIterator =
                p.controlGroup.getClcObjects(this.getApplicationContext()).iterator();
                controlGroupIterator.hasNext();) {
            ClcObject obj = controlGroupIterator.next();
            controlGroup.add(((TagProviderObject) obj).asTagProvider());
        }
        // Control samples are added before study samples, so when the control group is non-empty,
        // get(0) below picks the first control sample as the reference.
        List<TagProvider> experimentProvider = new ArrayList<>();
        experimentProvider.addAll(controlGroup);
        experimentProvider.addAll(studyGroup);

        List<Factor> factors = FactorGroupStructure
                .createForTwoGroups(studyGroup, controlGroup).getFactors();
        // The reference factor is looked up by the name "Group", which is the factor
        // createForTwoGroups builds for the two groups.
        Factor referenceFactor = StatisticalAnalysisGlmTools.findReferenceFactor("Group", factors);
        Map<Group, List<Integer>> groupsOfReferenceFactorBySample =
                StatisticalAnalysisGlmTools.getGroupsOfFactorBySample(referenceFactor, experimentProvider);
        List<TagSpecificInfoContainer> tagSpecificInfoContainer =
                StatisticalAnalysisGlmTools.createGeneResults(experimentProvider);

        List<StatisticalComparison> statResultList = new ArrayList<>();
        TagProvider reference = experimentProvider.get(0);

        setProgress(0.6);
        // The child activity covers the remaining 0.4 of progress after the 0.6 already set, so
        // calculation progress runs from 0.6 to 1.0 overall.
        Activity calculationActivity = this.getActivity().getChildActivity(0.4);

        int availableThreads = p.availableThreadsKey.get();
        boolean downweightOutliers = p.downweightOutliers.get();
        boolean useFdrFiltering = p.automaticallyFilterByExpression.get();
        RnaSeqAnalysisTools analysis = new RnaSeqAnalysisTools(referenceFactor, factors,
                experimentProvider, reference, groupsOfReferenceFactorBySample, tagSpecificInfoContainer, normalizer,
                downweightOutliers, useFdrFiltering, availableThreads, calculationActivity, handler, this);
        String controlGroupName = TwoGroupStructure.CONTROL_GROUP.getName();
        // Only the group whose name equals the control group's name is analysed, and the loop
        // stops after the first match. If no name matches, statResultList stays empty and the
        // get(0) below throws.
        for (Group group : referenceFactor.getGroups()) {
            if (group.getName().equals(controlGroupName)) {
                List<StatisticalComparison> performAnalysisAgainstReference =
                        analysis.performAnalysisAgainstReference(group);
                // Results are registered right away so that a failure while adding history
                // disposes them through the outer finally.
                tom.registerClcObjects(performAnalysisAgainstReference);
                statResultList.addAll(performAnalysisAgainstReference);
                break;
            }
        }

        statResultList.forEach(x -> addFullHistory(x));
        calculationActivity.setProgress(1.0);

        // The type of the first result decides the channel for the whole list. Results are
        // deregistered before posting so the finally block's disposeAll does not dispose objects
        // handed to the output.
        if (statResultList.get(0) instanceof StatisticalComparisonTrack) {
            tom.deregisterClcObjects(statResultList);
            post(OUTPUT_TRACK, handler, CollectionTools.downCastList(statResultList));
        }
        else if (statResultList.get(0) instanceof StatisticalComparisonTable) {
            tom.deregisterClcObjects(statResultList);
            post(OUTPUT_TABLE, handler, CollectionTools.downCastList(statResultList));
        }
        else {
            throw new IllegalStateException(
                    "Only statistical comparison tracks and statistical comparison tables are supported.");
        }
    }

    /**
     * Wraps the history change in a no-undo block. It records the algo, its referred objects and
     * the relevant parameters together with the input objects. When the normalizer is a
     * GeNormNormalizer, it also adds a comment listing the housekeeping genes used.
     */
    private void addFullHistory(ClcObject targetObj) {
        targetObj.startNoUndoBlock();
        HistoryEntry h = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(targetObj, this);
        StatisticalAnalysisForTwoGroupsParameters p = getInterpreter(this.getParameters());

        p.enrichHistoryEntryWithRelevantParameters(h, this.getApplicationContext(),
                CreateList.from(this.getInputObjectsIterator()).toArray(new ClcObject[this.getInputObjectsCount()]));
        if (normalizer instanceof GeNormNormalizer) {
            String[] usedHKG = ((GeNormNormalizer) normalizer).getUsedHKG();
            h.setComment("Housekeeping genes used in normalization: " + String.join(", ", usedHKG));
        }
        targetObj.addHistory(h);
        targetObj.endNoUndoBlock();
    }

    @Override
    protected StatisticalAnalysisForTwoGroupsParameters getInterpreter(AlgoParameters parameters) {
        return new StatisticalAnalysisForTwoGroupsParameters(parameters);
    }
}
