/*
 * Whole-genome coverage-variation analysis built on the shared variant-detection flow. It takes
 * one read-mapping input and declares coverage-track, coverage-table and report outputs. Its
 * coverage parameters are turned into signature finder settings of type COVERAGE, with indel,
 * structural and inter-chromosomal detection off. Only the SIGNATURES result is posted, to the
 * coverage track; the report is posted by the base class.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.CoverageVariationDetectionInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter.AnalysisType;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.localization.ClcLocalizable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.GeneralClcTabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Set;

/**
 *
 * Coverage Analysis Algorithm : reports regions with coverage variations across the genome.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class CoverageAnalysisAlgo extends AbstractVariantDetectionAlgo {

    // ALGO_FILEE: statics
    private static final String ID = "coverage_analysis";
    /**
     * Returned by getVersion.
     */
    private static final double VERSION = 1.4;
    public static long algoVersionUID = 1895538011895906870L;


    // ALGO_FILEE: inputs
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING =
        ChannelDescription.create("Read Mapping", ReadMappingObject.class, "read-mapping");


    // ALGO_FILEE: outputs
    public static final ChannelDescription<FeatureTrack> COVERAGE_TRACK =
        ChannelDescription.create("Coverage variations", FeatureTrack.class, "coverage");

    public static final ChannelDescription<GeneralClcTabular> COVERAGE_TABLE =
        ChannelDescription.create("Coverage table", GeneralClcTabular.class, "coverage-table");


    /**
     * Registers the read-mapping input and three outputs, including the base class's
     * REPORT_OUTPUT.
     */
    public CoverageAnalysisAlgo(ApplicationContext context, ClcLocalizable localizable) {
        super(context, localizable);
        // ALGO_FILEE: add channels, where createDefaultOutputChannel/createDefaultInputChannel may be used.
        addInputChannel(READ_MAPPING.createDefaultInputChannel());
        addOutputChannel(COVERAGE_TRACK.createDefaultOutputChannel());
        addOutputChannel(COVERAGE_TABLE.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    public CoverageAnalysisAlgo(ApplicationContext context) {
        this(context, null);
    }

    /**
     * Switches report and coverage-region generation on only when their output channels are in
     * use; those flags later become the report and signatures settings.
     */
    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> outputChannelsToUse,
                                            Target<String> container) {
        CoverageVariationDetectionInterpreter interpreter =
            new CoverageVariationDetectionInterpreter(getParameters());
        interpreter.report.put(outputChannelsToUse.contains(REPORT_OUTPUT));
        interpreter.coverageRegion.put(outputChannelsToUse.contains(COVERAGE_TRACK));
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    /**
     * Algo version.
     */
    @Override
    public double getVersion() {
        return VERSION;
    }


    public static final String NAME = "Whole Genome Coverage Analysis";


    // ALGO_FILEE: name constant (used in localization)
    public static final String NAME_KEY = "coverage_analysis_name";

    @Override
    public String getName() {
        // Localized name, falling back to NAME when NAME_KEY has no translation.
        return getString(NAME_KEY, NAME);
    }

    /**
     * Get settings interpreters.
     */
    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(final AlgoParameters parameters) {
        return CreateList.of((AlgoParametersInterpreter) new CoverageVariationDetectionInterpreter(parameters));
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor ce) throws AlgoException, InterruptedException {
        CoverageVariationDetectionInterpreter parameters =
            new CoverageVariationDetectionInterpreter(getParameters());
        // The thread count from keyThreads becomes the parallelism of the per-chromosome executor.
        calculateInner(handler, ce, parameters.keyThreads.get());
    }

    @Override
    protected AlgoParameters getSignatureFinderParameters() {

        // A new parameter set is built on every call: defaults first, then the overrides below, so
        // repeated calls from each chromosome give equal settings.
        AlgoParameters algoParameters = new AlgoParameters();
        SignatureFinderInterpreter settings = new SignatureFinderInterpreter(algoParameters);
        CoverageVariationDetectionInterpreter parameters =
            new CoverageVariationDetectionInterpreter(getParameters());

        settings.setToDefault();

        // COVERAGE analysis means the base class creates no inter-chromosomal merger and reports
        // counts as "region".
        settings.analysisType.put(AnalysisType.COVERAGE);
        // Fixed for coverage: no mismatches allowed and at least one read; minLength and pValue
        // come from the user's coverage parameters.
        settings.maxNumberMismatches.put(0);
        settings.minLength.put(parameters.minLength.get());
        settings.pValue.put(parameters.pValue.get());
        settings.report.put(parameters.report.get());
        // Signature output follows coverageRegion, which alignParametersToChannelUse ties to
        // whether COVERAGE_TRACK is used.
        settings.signatures.put(parameters.coverageRegion.get());
        settings.indel.put(false);
        settings.interVariant.put(false);
        settings.structVariant.put(false);
        settings.minNumberOfReads.put(1);
        return algoParameters;
    }


    @Override
    protected String getReportName(String name) {
        // For example, a mapping named "sample1" gets the report "sample1 coverage analysis
        // report".
        return name + " coverage analysis report";
    }

    @Override
    protected void postToChannels(EnumMap<OutputOptions, ClcObject> results, OutputHandler handler)
        throws InterruptedException, AlgoException {
        // The SIGNATURES entry is cast to FeatureTrack and posted to COVERAGE_TRACK; if it is
        // absent, nothing is posted.
        if (results.containsKey(OutputOptions.SIGNATURES)) {
            post(COVERAGE_TRACK, handler, (FeatureTrack)results.get(OutputOptions.SIGNATURES));
        }


    }

    @Override
    protected void addHistoryEntry(ClcObject ko) {
        // Adds a history entry built from this algorithm and the object, for each result and the
        // report.
        ko.addHistory(AlgoHistoryTools.createEnrichedEntry(ko, this));
    }
}
