/*
 * Whole-genome coverage analysis built on the shared variant detection run. It declares a
 * read-mapping input and coverage track, coverage table and report outputs, then runs
 * calculateInner with a thread count taken from its own parameters. Its coverage parameters are
 * translated into a fresh set of signature-finder parameters that fix the analysis type to
 * COVERAGE and turn off indel, structural and inter-chromosomal outputs. Of the finished outputs,
 * only the signatures entry is posted, to the coverage track channel.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.CoverageVariationDetectionInterpreter;
import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algorithm.AlgoException;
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

@NonExclusive(minThreads = 1, maxThreads = -1)
public class CoverageAnalysisAlgo extends AbstractVariantDetectionAlgo {

    /*===========================================================
    Static final constants
    ===========================================================*/

    public static final String NAME = "Whole Genome Coverage Analysis";
    public static final String NAME_KEY = "coverage_analysis_name";
    public static final String ID = "coverage_analysis";
    private static final double VERSION = 1.4;
    public static long algoVersionUID = 1895538011895906870L;
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING = ChannelDescription.create("Read Mapping", ReadMappingObject.class, "read-mapping");
    public static final ChannelDescription<FeatureTrack> COVERAGE_TRACK = ChannelDescription.create("Coverage variations", FeatureTrack.class, "coverage");
    public static final ChannelDescription<GeneralClcTabular> COVERAGE_TABLE = ChannelDescription.create("Coverage table", GeneralClcTabular.class, "coverage-table");

    /*===========================================================
    Constructor and static constructor
    ===========================================================*/

    static {
        // Registers the coverage section builder once, when the class is initialised.
        CoverageAnalysisSectionBuilder.registerCoverageAnalysisSectionBuilder();
    }

    public CoverageAnalysisAlgo(ApplicationContext applicationContext, ClcLocalizable localizable) {
        super(applicationContext, localizable);
        // Channel set: one read-mapping input, then the coverage track, the coverage table and the
        // shared report output.
        addInputChannel(READ_MAPPING.createDefaultInputChannel());
        addOutputChannel(COVERAGE_TRACK.createDefaultOutputChannel());
        addOutputChannel(COVERAGE_TABLE.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    public CoverageAnalysisAlgo(ApplicationContext applicationContext) {
        this(applicationContext, null);
    }

    /*===========================================================
    Public methods
    ===========================================================*/

    @Override
    public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> problems) {
        // Switches the report and coverage-region parameters on or off according to whether their
        // channels are in use; problems is not written to.
        CoverageVariationDetectionInterpreter interpreter = new CoverageVariationDetectionInterpreter(getParameters());
        interpreter.report.put(usedChannels.contains(REPORT_OUTPUT));
        interpreter.coverageRegion.put(usedChannels.contains(COVERAGE_TRACK));
    }

    @Override
    public String getName() {
        return getString(NAME_KEY, NAME);
    }

    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        return CreateList.of(new CoverageVariationDetectionInterpreter(parameters));
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected void postToChannels(EnumMap<OutputOptions, ClcObject> variants, OutputHandler handler) throws InterruptedException, AlgoException {
        // Only the SIGNATURES entry is posted. Under COVERAGE analysis it is cast to the coverage
        // track, since getSignatureFinderParameters maps coverageRegion onto the signatures flag.
        if (variants.containsKey(OutputOptions.SIGNATURES)) {
            post(COVERAGE_TRACK, handler, (FeatureTrack)variants.get(OutputOptions.SIGNATURES));
        }
    }

    /*===========================================================
    Calculation
    ===========================================================*/

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        // The thread count comes from the coverage parameters and is passed straight to the shared
        // per-chromosome executor.
        int threadCount = new CoverageVariationDetectionInterpreter(getParameters()).keyThreads.get();
        calculateInner(handler, objectModificationExecutor, threadCount);
    }

    /*===========================================================
    Protected methods
    ===========================================================*/

    @Override
    protected AlgoParameters getSignatureFinderParameters() {
        // Built fresh on every call, so the base class's per-chromosome calls each receive their
        // own parameter set.
        AlgoParameters parameters = new AlgoParameters();
        SignatureFinderInterpreter signatureInterpreter = new SignatureFinderInterpreter(parameters);
        CoverageVariationDetectionInterpreter variantInterpreter = new CoverageVariationDetectionInterpreter(getParameters());

        // Defaults come first, so any finder setting not overwritten below keeps its default
        // value.
        signatureInterpreter.setToDefault();
        // The COVERAGE type makes the base class skip the inter-chromosomal merger and label
        // status counts as regions.
        signatureInterpreter.analysisType.put(SignatureFinderInterpreter.AnalysisType.COVERAGE);
        // Mismatches are fixed at zero here and the minimum read count at one below, whatever the
        // user's coverage settings are.
        signatureInterpreter.maxNumberMismatches.put(0);
        // Minimum length, p-value and report flag are copied directly from the coverage
        // parameters.
        signatureInterpreter.minLength.put(variantInterpreter.minLength.get());
        signatureInterpreter.pValue.put(variantInterpreter.pValue.get());
        signatureInterpreter.report.put(variantInterpreter.report.get());
        // The coverage-region choice controls the signature track, which becomes the coverage
        // output.
        signatureInterpreter.signatures.put(variantInterpreter.coverageRegion.get());
        // Indel, inter-chromosomal and structural outputs are always off for this analysis.
        signatureInterpreter.indel.put(false);
        signatureInterpreter.interVariant.put(false);
        signatureInterpreter.structVariant.put(false);
        signatureInterpreter.minNumberOfReads.put(1);
        return parameters;
    }

    @Override
    protected String getReportName(String name) {
        // Example: an input named Sample1 gives "Sample1 coverage analysis report".
        return name + " coverage analysis report";
    }
}
