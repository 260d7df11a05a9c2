/*
 * Registers four non-interactive info providers with the shared static group definitions. An
 * RNA-structures provider goes into the nucleotide-info group, and base-pair probability, unpaired
 * probability and structure annotation providers go into the residue-info group. Each provider is
 * built once as a prototype around a fresh model. Every residue-info prototype is followed by a
 * required-type filter that names that prototype and RnaSecondaryStructureCanvasRendererContext.
 * The nucleotide-info group instead gets a disallowed-type filter for the same context type, and
 * that filter names no prototype.
 */
package com.zalvevio.rna;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.CanvasRendererContextInfoProviderGroupFilter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.rna.editors.rnasecondary.RnaSecondaryStructureCanvasRendererContext;
import com.zalvevio.rna.infoproviders.BasePairProbabilityInfoProviderModel;
import com.zalvevio.rna.infoproviders.BasePairProbabilityNonInteractiveInfoProvider;
import com.zalvevio.rna.infoproviders.RnaStructureAnnotationInfoProviderModel;
import com.zalvevio.rna.infoproviders.RnaStructureAnnotationNonInteractiveInfoProvider;
import com.zalvevio.rna.infoproviders.RnaStructuresInfoProviderModel;
import com.zalvevio.rna.infoproviders.RnaStructuresNonInteractiveInfoProvider;
import com.zalvevio.rna.infoproviders.UnpairedProbabilityInfoProviderModel;
import com.zalvevio.rna.infoproviders.UnpairedProbabilityNonInteractiveInfoProvider;

public class RnaNonInteractiveInfoProviderRegistration {

    /**
     * Holds no state of its own; every effect lands on StaticInfoProviderGroupDefinitions, so
     * callers see these providers only after this method has run.
     */
    public static void registerNonInteractiveInfoProviders() {

        InfoProvider rnaStructuresPrototype = new RnaStructuresNonInteractiveInfoProvider(new RnaStructuresInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO.addInfoProviderPrototype(
                rnaStructuresPrototype);
        // Not shown in secondary structure renderer contexts
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO
                .addFilter(CanvasRendererContextInfoProviderGroupFilter.createDisallowedTypeInstance(
                        RnaSecondaryStructureCanvasRendererContext.class));

        InfoProvider basePairProbabilityPrototype = new BasePairProbabilityNonInteractiveInfoProvider(new BasePairProbabilityInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addInfoProviderPrototype(basePairProbabilityPrototype);
        // The filter is given the prototype instance itself, which ties the context-type
        // requirement to this provider; the nucleotide-group filter above takes no provider
        // argument.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                        basePairProbabilityPrototype,
                        RnaSecondaryStructureCanvasRendererContext.class));
        
        InfoProvider unpairedProbabilityPrototype = new UnpairedProbabilityNonInteractiveInfoProvider(new UnpairedProbabilityInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addInfoProviderPrototype(unpairedProbabilityPrototype);
        // Same pattern as above: a required-type filter bound to the unpaired-probability
        // prototype.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                        unpairedProbabilityPrototype,
                        RnaSecondaryStructureCanvasRendererContext.class));
        
        InfoProvider structureAnnotationPrototype = new RnaStructureAnnotationNonInteractiveInfoProvider(new RnaStructureAnnotationInfoProviderModel());
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addInfoProviderPrototype(structureAnnotationPrototype);
        // Third required-type filter, bound to the structure annotation prototype; the
        // RNA-structures provider in the nucleotide group has no such per-provider filter.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO
                .addFilter(CanvasRendererContextInfoProviderGroupFilter.createRequiredTypeInstance(
                        structureAnnotationPrototype,
                        RnaSecondaryStructureCanvasRendererContext.class));

    }

}
