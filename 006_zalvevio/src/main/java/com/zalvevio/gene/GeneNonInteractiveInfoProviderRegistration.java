/*
 * Registers prototype info providers for non-interactive sequence views in two shared groups on
 * StaticInfoProviderGroupDefinitions. The nucleotide group receives three prototypes: colour-space
 * encoding, a quality-score plot and trace data. The cloning group receives a sequence detail
 * prototype. Each prototype wraps a freshly built model, and the trace and sequence detail models
 * also take a factory for their non-interactive parts.
 */
package com.zalvevio.gene;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.gene.editors.sequence.info.ColorSpaceEncodingInfoProviderModel;
import com.zalvevio.gene.editors.sequence.info.ColorSpaceEncodingNonInteractiveInfoProvider;
import com.zalvevio.gene.editors.sequence.info.QualityScoreInfoProviderModel;
import com.zalvevio.gene.editors.sequence.info.TraceDataInfoProviderModel;
import com.zalvevio.gene.editors.sequence.info.TraceDataInfoProviderNonInteractiveFactory;
import com.zalvevio.gene.editors.sequence.info.TraceDataNonInteractiveInfoProvider;
import com.zalvevio.gene.editors.vectoreditor.info.CloningInfoProviderNonInteractiveFactory;
import com.zalvevio.gene.editors.vectoreditor.info.SequenceDetailInfoProviderModel;
import com.zalvevio.gene.editors.vectoreditor.info.SequenceDetailNonInteractiveInfoProvider;
import com.zalvevio.plugins.editors.graphics.sequence.info.SequencePlotNonInteractiveInfoProvider;

/**
 * Class responsible for registering the InfoProviders to StaticInfoProviderGroupDefinitions.
 *
 */
public class GeneNonInteractiveInfoProviderRegistration {


    /**
     * Register the prototypes for the NonInteractive info providers.
     */
    public static void registerNonInteractiveInfoProviders() {

        // Nucleotide
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO
                .addInfoProviderPrototype(new ColorSpaceEncodingNonInteractiveInfoProvider(new ColorSpaceEncodingInfoProviderModel()));
        // Quality scores reuse the generic sequence plot provider, with the quality-score model
        // choosing what is plotted.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO
                .addInfoProviderPrototype(new SequencePlotNonInteractiveInfoProvider(new QualityScoreInfoProviderModel()));
        // The trace data model is built with a non-interactive factory, matching the
        // non-interactive group it is added to.
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_NUCLEOTIDE_INFO
                .addInfoProviderPrototype(new TraceDataNonInteractiveInfoProvider(new TraceDataInfoProviderModel(
                        new TraceDataInfoProviderNonInteractiveFactory())));

        // Cloning
        StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_CLONING_INFO
                .addInfoProviderPrototype(new SequenceDetailNonInteractiveInfoProvider(new SequenceDetailInfoProviderModel(
                        new CloningInfoProviderNonInteractiveFactory())));
    }

}
