/*
 * Registers four non-interactive sequence plot providers as prototypes in the shared
 * non-interactive protein info group, each one wrapping a plot model. The two window-averaging
 * models get the protein window lengths from InfoProviderConstants. The surface probability and
 * chain flexibility models take no arguments, and each is paired with a filter on the same group
 * that requires a ProteinSequenceCanvasRendererContext. Each filter is built from the exact
 * provider instance that was just added, so a prototype and its filter must be created together.
 */
package com.zalvevio.protein;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.ProteinSequenceCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.CanvasRendererContextInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequencePlotNonInteractiveInfoProvider;
import com.zalvevio.protein.actions.antigenplot.ChainFlexibilityInfoProviderModel;
import com.zalvevio.protein.actions.antigenplot.KolaskarTongaonkarPlotInfoProviderModel;
import com.zalvevio.protein.actions.antigenplot.SurfaceProbabilityInfoProviderModel;
import com.zalvevio.protein.actions.antigenplot.WellingPlotInfoProviderModel;

public class ProteinNonInteractiveInfoProviderRegistration
{
    public static void registerNonInteractiveInfoProviders()
    {
        // Both averaging models get the same window length array, and their createClone methods
        // pass it on through getWindowLengths.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(
                new SequencePlotNonInteractiveInfoProvider(
                        new WellingPlotInfoProviderModel(InfoProviderConstants.PROTEIN_WINDOW_LENGTHS)));
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(
                new SequencePlotNonInteractiveInfoProvider(
                        new KolaskarTongaonkarPlotInfoProviderModel(InfoProviderConstants.PROTEIN_WINDOW_LENGTHS)));

        // these two are only shown in protein sequence renderer contexts
        InfoProvider spnip;
        // The variable is reused for the second provider, so the first filter must be built before
        // the variable is reassigned; otherwise both filters would point at the chain flexibility
        // prototype.
        spnip = new SequencePlotNonInteractiveInfoProvider<>(
                new SurfaceProbabilityInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(spnip);
        // The filter is tied to this particular provider instance as well as to the required
        // context class.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addFilter(
                CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(spnip,
                                                                                        ProteinSequenceCanvasRendererContext.class));

        // The chain flexibility provider goes through the same steps: first the prototype is
        // added, then its own filter.
        spnip = new SequencePlotNonInteractiveInfoProvider<>(
                new ChainFlexibilityInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addInfoProviderPrototype(spnip);
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_PROTEIN_INFO.addFilter(
                CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(spnip,
                                                                                        ProteinSequenceCanvasRendererContext.class));
    }
}
