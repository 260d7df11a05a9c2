package com.zalvevio.api.genomics.base.expression.importer;

/**
 * The default empty implementation of ExpressionTrackImporterFeatureMatchCallback.
 *
 * <p>The null instance is a no operation (NOP) implementation, all callbacks will be ignored.</p>
 *
 */
public class NullExpressionTrackImporterFeatureMatchCallback implements ExpressionTrackImporterFeatureMatchCallback  {
    /**
     * A NOP feature match callback.
     */
    public static final ExpressionTrackImporterFeatureMatchCallback NULL_INSTANCE = new NullExpressionTrackImporterFeatureMatchCallback();

    /**
     * Called when a feature is identified by name in the expression track but that feature is not present in the
     * reference sequences.
     *
     * @param idOrName The name of the feature (identifier) as found in the expression track input.
     */
    @Override
    public void onExpressedFeatureNotFound(String idOrName) {}

    /**
     * Called when a feature is identified by name in the set of features that do not have expression data, and that
     * feature is not present in the reference sequences.
     *
     * @param idOrName The name of the feature (identifier) as found in the expression track input.
     */
    @Override
    public void onUnexpressedFeatureNotFound(String idOrName) {}

    /**
     * Called when an expressed feature cannot be identified singularly by name because there are multiple matches
     * of that name in the reference sequences.
     *
     * @param idOrName The name of the feature (identifier) as found in the expression track input.
     */
    @Override
    public void onExpressedFeatureAmbiguous(String idOrName) {}

    /**
     * Called when a non-expressed feature cannot be identified singularly by name because there are multiple matches
     * of that name in the reference sequences.
     *
     * @param idOrName The name of the feature (identifier) as found in the expression track input.
     */
    @Override
    public void onUnexpressedFeatureAmbiguous(String idOrName) {}

    /**
     * Called when a gene with a known expression value has no transcripts mapped to it.
     * @param geneName gene name
     */
    @Override
    public void onNoTranscriptsForExpressedGene(String geneName) {}

    /**
     * Called when a gene without a known expression value has no transcripts mapped to it.
     *
     * @param geneName gene name
     */
    @Override
    public void onNoTranscriptsForUnexpressedGene(String geneName) {}
}
