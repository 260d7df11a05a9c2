/*
 * Populates three shared static info-provider groups with prototype providers for non-interactive
 * rendering, and attaches filters that narrow when some of those prototypes apply. The single
 * static method is the whole flow. Each provider is built by wrapping a model object and added to
 * a group with addInfoProviderPrototype. Where needed, one or more addFilter calls follow that
 * receive the same instance. Residue coloring goes into NON_INTERACTIVE_RESIDUE_INFO, consensus,
 * plot and coloring providers into NON_INTERACTIVE_ALIGNMENT_INFO, and hit coloring into
 * NON_INTERACTIVE_BLAST_INFO, so all effects land in those static groups rather than in a return
 * value.
 */
package com.zalvevio.plugins.init;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.CircularSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.cloning.CloningCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlphabetInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.CanvasRendererContextInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentPlotNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AmbiguousResidueColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.BlastHitColorNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ColorPickNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ColorSchemeNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConsensusNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.ConservationAlignmentPlotInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.DisableInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.DisableNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapAlignmentPlotInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.GapColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMainSequenceColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMainSequenceColorNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMajorityColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.NotMajorityColorNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.PredefinedColorSchemeInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.AssemblyColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.AssemblyColorNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastHitColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastProgramInfoProviderGroupFilter;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.MatchWeightColorInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.MatchWeightColorNonInteractiveInfoProvider;

/**
 * Holds no state of its own and serves only to host the static registration method.
 */
public class NonInteractiveFreeInfoProviderRegistration {
    /**
     * Nothing here guards against a second call: each call constructs fresh provider and filter
     * instances and adds them again, so whether duplicates appear depends on how the groups store
     * them. Groups read before this runs lack every prototype added here.
     */
    public static void registerNonInteractiveInfoProviders() {
        // Registered inline with no local variable because no filter has to refer back to this
        // prototype; the Rasmol scheme on the next line follows the same pattern.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(new ColorPickNonInteractiveInfoProvider(new AmbiguousResidueColorInfoProviderModel()));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(new ColorSchemeNonInteractiveInfoProvider(new PredefinedColorSchemeInfoProviderModel("Rasmol colors", "rasmol")));
        // Kept in a local so the alphabet filter below receives the very instance that was
        // registered; building a second provider for the filter would hand it a different object
        // from the one in the group.
        InfoProvider polarityColorPrototype = new ColorSchemeNonInteractiveInfoProvider<>(new PredefinedColorSchemeInfoProviderModel("Polarity colors", "polarity"));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(polarityColorPrototype);
        // Polarity uses the require-protein factory while trace colors below use the
        // exclude-protein factory, so the two schemes receive opposite alphabet filters.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createRequireProteinInstance(polarityColorPrototype));
        InfoProvider traceColorPrototype = new ColorSchemeNonInteractiveInfoProvider<>(new PredefinedColorSchemeInfoProviderModel("Trace colors", "trace"));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(traceColorPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createExcludeProteinInstance(traceColorPrototype));
        // The allowed-type filter for gap coloring gets an array of two context classes, alignment
        // and assembly, whereas the required-type filters elsewhere in this method take a single
        // class.
        InfoProvider gapColorPrototype = new ColorPickNonInteractiveInfoProvider<>(new GapColorInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(gapColorPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createAllowedTypeInstance(gapColorPrototype, new Class[]{AlignmentCanvasRendererContext.class, AssemblyCanvasRendererContext.class}));
        InfoProvider disablePrototype = new DisableNonInteractiveInfoProvider(new DisableInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(disablePrototype);
        // Two filters are attached to the disable prototype, one required type and one disallowed
        // type; each addFilter call adds a separate filter, so both are registered against the
        // same instance.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(disablePrototype, SequenceCanvasRendererContext.class));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance(disablePrototype, CloningCanvasRendererContext.class));
        InfoProvider assemblyColorPrototype = new AssemblyColorNonInteractiveInfoProvider(new AssemblyColorInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(assemblyColorPrototype);
        // Assembly coloring and match-weight coloring are both tied to
        // AssemblyCanvasRendererContext through the same required-type factory.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(assemblyColorPrototype, AssemblyCanvasRendererContext.class));
        InfoProvider matchWeightColorPrototype = new MatchWeightColorNonInteractiveInfoProvider(new MatchWeightColorInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addInfoProviderPrototype(matchWeightColorPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(matchWeightColorPrototype, AssemblyCanvasRendererContext.class));
        // Unlike every other filter in this method, this one is built without a prototype
        // argument, so it is not bound to the match-weight provider registered just above even
        // though it follows it.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance(CircularSequenceCanvasRendererContext.class));
        // From here on, prototypes go into the alignment group; each of the five gets a blastx
        // filter, and consensus additionally gets a disallowed-type filter for assembly contexts.
        InfoProvider consensusPrototype = new ConsensusNonInteractiveInfoProvider(new ConsensusInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(consensusPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(consensusPrototype));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance(consensusPrototype, AssemblyCanvasRendererContext.class));
        // The conservation and gap-fraction plots share the
        // AlignmentPlotNonInteractiveInfoProvider wrapper and differ only in the model passed in.
        InfoProvider conservationPrototype = new AlignmentPlotNonInteractiveInfoProvider<>(new ConservationAlignmentPlotInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(conservationPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(conservationPrototype));
        InfoProvider gapFractionPrototype = new AlignmentPlotNonInteractiveInfoProvider<>(new GapAlignmentPlotInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(gapFractionPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(gapFractionPrototype));
        // Not-majority and not-main-sequence coloring receive only the blastx filter, the same
        // single filter given to the two plot prototypes above.
        InfoProvider notMajorityPrototype = new NotMajorityColorNonInteractiveInfoProvider(new NotMajorityColorInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(notMajorityPrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(notMajorityPrototype));
        InfoProvider notMainSequencePrototype = new NotMainSequenceColorNonInteractiveInfoProvider(new NotMainSequenceColorInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(notMainSequencePrototype);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(notMainSequencePrototype));
        // The BLAST group receives a single prototype and no filter, so it is constructed inline
        // like the first residue entries.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_BLAST_INFO.addInfoProviderPrototype(new BlastHitColorNonInteractiveInfoProvider(new BlastHitColorInfoProviderModel()));
    }
}
