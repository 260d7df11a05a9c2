/*
 * Detects indels, structural variants and breakpoints from read mappings, on one or more threads,
 * and sends each result to its own output channel. Before a run, alignParametersToChannelUse turns
 * each enabled output channel into an on/off parameter. checkParametersAndInput then rejects
 * non-mapping inputs, mixed mapping kinds and masking tracks on another genome. calculate passes
 * the thread count to the inherited calculateInner. getSignatureFinderParameters converts this
 * algorithm's settings into a signature-finder parameter set, and postToChannels sends results
 * keyed by OutputOptions to the matching channels.
 */
package com.zalvevio.api.base.algo.structuralvariation.algo;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.SignatureFinderInterpreter;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.genomics.base.algo.structuralvariation.StructuralVariantDetectionInterpreter;

import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;

/**
 * Requires at least one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = -1)
public class StructuralVariantDetectionAlgo extends AbstractVariantDetectionAlgo {
    
    public static final String ID = "structural_variant_detection";
    private static final double VERSION = 1.9;
    
    public static final String NAME = "InDels and Structural Variants";

    public static long algoVersionUID = 5988833175851494000L;
    
    /**
     * The single input channel; checkParametersAndInput requires every input object to be a
     * ReadMappingObject.
     */
    public static final ChannelDescription<ReadMappingObject> READ_MAPPING = ChannelDescription
            .create("Read Mapping or Reads Track", ReadMappingObject.class, "read-mapping");
    
    public static final ChannelDescription<FeatureTrack> STRUCTURAL_VARIANTS = ChannelDescription.create(
            "Structural Variants", FeatureTrack.class, "variant-track");
    
    public static final ChannelDescription<VariantTrack> INDEL = ChannelDescription.create("InDels", VariantTrack.class, "indel-track");

    /**
     * Filled from the SIGNATURES entry of the output map, not from an entry named after
     * breakpoints.
     */
    public static final ChannelDescription<FeatureTrack> BREAKPOINTS = ChannelDescription.create(
            "Breakpoints", FeatureTrack.class, "breakpoints");
    
    
    /**
     * Registers one input channel and four output channels, the report channel being inherited
     * from the superclass.
     */
    public StructuralVariantDetectionAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(READ_MAPPING.createDefaultInputChannel());
        addOutputChannel(STRUCTURAL_VARIANTS.createDefaultOutputChannel());
        addOutputChannel(INDEL.createDefaultOutputChannel());
        addOutputChannel(BREAKPOINTS.createDefaultOutputChannel());
        addOutputChannel(REPORT_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public void alignParametersToChannelUse(
            Set<? extends ChannelDescription<?>> enabledOutputChannels, Target<String> errorTarget) {
        // Each flag becomes true only when its output channel is in the set. For example, leaving
        // INDEL out writes false to the indel setting, which getSignatureFinderParameters later
        // copies.
        StructuralVariantDetectionInterpreter p = new StructuralVariantDetectionInterpreter(this.getParameters());
        p.report.put(enabledOutputChannels.contains(REPORT_OUTPUT));
        p.breakpoints.put(enabledOutputChannels.contains(BREAKPOINTS));
        p.structVariants.put(enabledOutputChannels.contains(STRUCTURAL_VARIANTS));
        p.indel.put(enabledOutputChannels.contains(INDEL));
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    
    @Override
    public Collection<StructuralVariantDetectionInterpreter> getInterpreters(AlgoParameters params) {
        return CreateList.of(new StructuralVariantDetectionInterpreter(params));
    }

    @Override
    protected void postToChannels(
            EnumMap<OutputOptions, ClcObject> outputMap, OutputHandler outputHandler)
            throws InterruptedException, AlgoException {
        try {
            // Each result is posted only when its key is present, and the value is cast to the
            // track type its channel expects.
            if(outputMap.containsKey(OutputOptions.SIGNATURES)) {
                post(BREAKPOINTS, outputHandler, (FeatureTrack) outputMap.get(OutputOptions.SIGNATURES));
            }
        }
        catch (InterruptedException e) {
            // interruptOf returns the same exception, so an interrupt here is rethrown unchanged
            // and the indel and structural-variant posts below are skipped.
            throw interruptOf(e);
        }
        try {
            if(outputMap.containsKey(OutputOptions.INDELS)) {
                post(INDEL, outputHandler, (VariantTrack) outputMap.get(OutputOptions.INDELS));
            }
        }
        catch (InterruptedException e) {
            throw interruptOf(e);
        }
        try {
            if(outputMap.containsKey(OutputOptions.STRUCTURAL_VARIANTS)) {
                post(STRUCTURAL_VARIANTS, outputHandler, (FeatureTrack) outputMap.get(OutputOptions.STRUCTURAL_VARIANTS));
            }
        }
        catch (InterruptedException e) {
            throw interruptOf(e);
        }
    }

    @Override
    protected void addHistoryEntry(ClcObject object) {
        object.addHistory(AlgoHistoryTools.createEnrichedEntry(object, this));
    }

    @Override
    public String getClassKey() {
        return ID;
    }
    
    @Override
    public void checkParametersAndInput(Target<String> target) {
        super.checkParametersAndInput(target);
        // Every input must be a ReadMappingObject; the first one that is not adds a single message
        // and stops all further checks.
        for (ClcObject object : getInputObjectsIteratorProvider()) {
            if (!(object instanceof ReadMappingObject)) {
                target.put("Input elements must be read mapping types");
                return;
            }
        }
        // Reached only after every input passed the type check; a mix of reference and de-novo
        // results ends the checks with one message.
        if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
            target.put("Cannot mix reference mappings with de-novo results");
            return;
        }
        // getInterpreters yields one interpreter, so this loop runs once; null entries in the
        // masking track list are skipped.
        for (StructuralVariantDetectionInterpreter p : getInterpreters(getParameters())) {
            List<? extends ClcObject> tracks = p.maskingTrack.getClcObjects(
                    getApplicationContext());
            for (ClcObject track : tracks) {
                if (track != null) {
                    Track t = (Track) track;
                    // Each masking track is compared against the genome built from the read
                    // mapping that getInputObjectsIterator().next() returns. An incompatible track
                    // adds a message but the loop goes on, so several tracks can each add one.
                    ReadMappingObject rmo = (ReadMappingObject) getInputObjectsIterator().next();
                    Genome g = Genome.fromReadMapping(rmo.asSequenceMapping());
                    if (!t.getGenome().isCompatible(g)) {
                        target.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                    }
                }
            }
        }
    }
    
    @Override
    public double getVersion() {
        return VERSION;
    }
    
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callableExecutor) throws AlgoException, InterruptedException {
        StructuralVariantDetectionInterpreter p = new StructuralVariantDetectionInterpreter(this.getParameters());
        // The keyThreads setting is read here and passed as the thread count for calculateInner.
        calculateInner(outputHandler, callableExecutor, p.keyThreads.get());
    }
    
    @Override
    protected AlgoParameters getSignatureFinderParameters() {
        // Builds a fresh parameter set instead of editing this algorithm's own. setToDefault runs
        // first so that every put below overrides a default.
        AlgoParameters p = new AlgoParameters();
        SignatureFinderInterpreter sfp = new SignatureFinderInterpreter(p);
        StructuralVariantDetectionInterpreter svp = new StructuralVariantDetectionInterpreter(this.getParameters());
        sfp.setToDefault();
        // The signature finder always runs in SV mode with minLength 0 and interVariant off,
        // whatever this algorithm's settings are; its signatures output follows the breakpoints
        // flag.
        sfp.analysisType.put(SignatureFinderInterpreter.AnalysisType.SV);
        sfp.maxNumberMismatches.put(svp.maxNumberMismatches.get());
        sfp.minLength.put(0);
        sfp.pValue.put(svp.pValue.get());
        sfp.report.put(svp.report.get());
        sfp.signatures.put(svp.breakpoints.get());
        sfp.indel.put(svp.indel.get());
        sfp.structVariant.put(svp.structVariants.get());
        sfp.ignoreBrokenPairs.put(svp.ignoreBrokenPairs.get());
        sfp.minConsensusCoverage.put(svp.minConsensusCoverage.get());
        sfp.minQScore.put(svp.minQScore.get());
        sfp.interVariant.put(false);
        
        // Without the filter any single read suffices: with filter off and minNumberOfReads 5 the
        // finder gets 1, and with filter on it gets 5.
        int minReadThreshold = 1;
        if (svp.filter.get()) {
            minReadThreshold = svp.minNumberOfReads.get();
        }
        sfp.minNumberOfReads.put(minReadThreshold);
        return p;
    }
    
    @Override
    protected String getReportName(String baseName) {
        // For baseName "sample" this gives "sample structural variants report".
        return baseName + " structural variants report";
    }

    /**
     * Returns its argument unchanged, so each catch in postToChannels rethrows the original
     * InterruptedException.
     */
    private static InterruptedException interruptOf(InterruptedException e) {
        return e;
    }
}
