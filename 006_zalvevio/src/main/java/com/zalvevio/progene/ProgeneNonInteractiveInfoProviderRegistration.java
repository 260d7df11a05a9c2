package com.zalvevio.progene;

import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.circular.CircularSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlphabetInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.CanvasRendererContextInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.AssemblyCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.SequenceClusterCanvasRendererContext;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentPlotNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.AlignmentSequenceTranslateInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.GcContentSequenceInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.LogoInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.LogoNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequencePlotNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequenceTranslateInfoProviderModel;
import com.zalvevio.plugins.editors.graphics.sequence.info.TranslateNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.BlastProgramInfoProviderGroupFilter;
import com.zalvevio.plugins.editors.graphics.sequencecluster.info.SequenceClusterTranslateInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.CoverageInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.DoubleMatchInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.NonPerfectMatchInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.PairedEndDistanceInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.PairedEndSingleReadsInfoProviderModel;
import com.zalvevio.progene.editors.sequencecluster.info.SplicedMatchInfoProviderModel;
import com.zalvevio.progene.hydroplot.CornetteHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.EisenbergHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.EngelmanHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.HoppWoodsHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.JaninHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.KyteDoolittleHydroPlotInfoProviderModel;
import com.zalvevio.progene.hydroplot.RoseHydroPlotInfoProviderModel;

/**
 * Holds only static registration; an instance has no state. Each call to
 * registerNonInteractiveInfoProviders builds new provider instances and adds them to shared static
 * groups, and nothing here guards against a second call.
 */
public class ProgeneNonInteractiveInfoProviderRegistration
{

    /**
     * Registers the non-interactive info provider prototypes and their filters.
     */
    public static void registerNonInteractiveInfoProviders()
    {
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (1 of 6):
        {
            // Means nucleotide info for sequence canvas renderer and
            // sequence list can show a translation
            final InfoProvider infoProvider = new TranslateNonInteractiveInfoProvider<>(new SequenceTranslateInfoProviderModel());
            // The nucleotide group gets three translation prototypes, one per renderer kind. Each
            // needs its own model and its own context filter, so no two of them apply to the same
            // renderer.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addInfoProviderPrototype(infoProvider);
            // The filter is built from the same instance just added as a prototype, so the
            // restriction follows that prototype. When copying a block, pass the same variable to
            // both calls. Unlike the later blocks, this one allows a list of two context types
            // rather than requiring a single one.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createAllowedTypeInstance(
                    infoProvider, new Class[]
                    {
                        SequenceCanvasRendererContext.class, SequenceListCanvasRendererContext.class
                    }));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (2 of 6):
        {
            // Means nucleotide info for sequence cluster canvas renderer can show a translation
            final InfoProvider infoProvider = new TranslateNonInteractiveInfoProvider<>(new SequenceClusterTranslateInfoProviderModel());
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addInfoProviderPrototype(infoProvider);
            // The cluster translation model is limited to sequence cluster renderers. The plain
            // sequence model above does not list this context, so the two do not overlap.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, SequenceClusterCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (3 of 6):
        {
            // Means nucleotide info for alignment canvas renderer can show a translation
            final InfoProvider infoProvider = new TranslateNonInteractiveInfoProvider<>(new AlignmentSequenceTranslateInfoProviderModel());
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addInfoProviderPrototype(infoProvider);
            // The alignment translation uses its own model and is limited to alignment renderers,
            // which the first block does not allow.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AlignmentCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (4 of 6):
        {
            // Means nucleotide info includes a GC content plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new GcContentSequenceInfoProviderModel(
                    InfoProviderConstants.NUCLEOTIDE_WINDOW_LENGTHS));
            // No per-provider filter follows, so this GC plot is limited only by the group-wide
            // filters added in the next two blocks. It needs an alphabet that is not protein and a
            // renderer that is not circular. It uses NUCLEOTIDE_WINDOW_LENGTHS, while the protein
            // plots use PROTEIN_WINDOW_LENGTHS.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (5 of 6):
        {
            // Means nucleotide info should not be enabled
            // if the alphabet is of protein.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addFilter(AlphabetInfoProviderGroupFilter.createExcludeProteinInstance());
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO (6 of 6):
        {
            // Means nucleotide info for circular sequence canvas renderer should not be enabled
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance(CircularSequenceCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (1 of 8):
        {
            // Means protein info includes a Kyte-Doolittle plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new KyteDoolittleHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            // The seven plot prototypes in this group share PROTEIN_WINDOW_LENGTHS, and none has a
            // filter of its own. The single group-wide filter at the end, which requires a protein
            // alphabet, controls whether all of them are shown.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (2 of 8):
        {
            // Means protein info includes a Cornette plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new CornetteHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (3 of 8):
        {
            // Means protein info includes a Engelman plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new EngelmanHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (4 of 8):
        {
            // Means protein info includes a Eisenberg plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new EisenbergHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (5 of 8):
        {
            // Means protein info includes a Rose plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new RoseHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (6 of 8):
        {
            // Means protein info includes a Janin plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new JaninHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (7 of 8):
        {
            // Means protein info includes a Hopp-Woods plot viewer.
            final InfoProvider infoProvider = new SequencePlotNonInteractiveInfoProvider(new HoppWoodsHydroPlotInfoProviderModel(
                    InfoProviderConstants.PROTEIN_WINDOW_LENGTHS));
            // A further plot for this group follows the same pattern: a new model with
            // PROTEIN_WINDOW_LENGTHS, added as a prototype with no filter of its own.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(infoProvider);
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO (8 of 8):
        {
            // Means protein info can only be used if the current alphabet is of protein type.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addFilter(AlphabetInfoProviderGroupFilter.createRequireProteinInstance());
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (1 of 7):
        {
            // Means Blastx alignment list will include a logo
            final InfoProvider infoProvider = new LogoNonInteractiveInfoProvider(new LogoInfoProviderModel(false));
            // This is the only prototype in the alignment group that is not tied to the assembly
            // renderer.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            // This prototype is limited by the Blast program rather than by renderer type. The
            // filter again takes the same instance that was just registered.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(BlastProgramInfoProviderGroupFilter.createBlastxInstance(infoProvider));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (2 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // coverage plot viewer.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new CoverageInfoProviderModel());
            // The alignment group has no group-wide filter in this method. Each prototype below is
            // limited only by its own filter, here one that requires an assembly renderer. A
            // prototype added without such a filter would get no restriction from this method.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (3 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // Pair ended read distance plot viewer.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new PairedEndDistanceInfoProviderModel());
            // Same assembly-only rule as the coverage plot, applied to this prototype's own
            // instance.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (4 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // Pair ended read distance for single sided reads.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new PairedEndSingleReadsInfoProviderModel());
            // Registered separately from the paired distance plot above, so each one carries its
            // own assembly filter.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (5 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // Double match read plot viewer.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new DoubleMatchInfoProviderModel());
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (6 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // Mismatched reads plot viewer.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new NonPerfectMatchInfoProviderModel());
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
        // BLOCK: StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO (7 of 7):
        {
            // Means alignment info for assembly canvas renderer includes a
            // Spliced read match plot viewer.
            final InfoProvider infoProvider = new AlignmentPlotNonInteractiveInfoProvider<>(new SplicedMatchInfoProviderModel());
            // All five assembly plots use the same required-type filter. If the assembly context
            // class changes, update every one of these blocks together.
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addInfoProviderPrototype(infoProvider);
            StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO.addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                    infoProvider, AssemblyCanvasRendererContext.class));
        }
    }
    /**
     * Default constructor.
     */
    public ProgeneNonInteractiveInfoProviderRegistration()
    {
    };
}
