package com.zalvevio.api.genomics.base.expression.importer;

/**
 * Receives each table name that could not be matched, or could not be uniquely matched, against
 * the reference track. The builder defaults to
 * NullExpressionTrackImporterFeatureMatchCallback.NULL_INSTANCE, so a caller supplies an
 * implementation only when it wants these reports.
 */
public interface ExpressionTrackImporterFeatureMatchCallback
{
    /**
     * Callback for when an expressed feature name can't be found in the biological source.
     *
     * @param featureName the feature name which could not be found
     */
    void onExpressedFeatureNotFound(String featureName);

    /**
     * Callback for when an unexpressed feature name can't be found in the biological source.
     *
     * @param featureName the feature name which could not be found
     */
    void onUnexpressedFeatureNotFound(String featureName);

    /**
     * Callback for when an expressed feature name can't be uniquely identified in the biological source.
     *
     * @param featureName the ambiguous feature name
     */
    void onExpressedFeatureAmbiguous(String featureName);

    /**
     * Callback for when an unexpressed feature name can't be uniquely identified in the biological source.
     *
     * @param featureName the ambiguous feature name
     */
    void onUnexpressedFeatureAmbiguous(String featureName);

    /**
     * Callback for when an expressed gene could not be found with transcripts in the biological source.
     * This occurs when an expressed gene is found, but no transcripts can be found for it.
     *
     * @param geneName the name of the gene which had no corresponding transcript
     */
    void onNoTranscriptsForExpressedGene(String geneName);

    /**
     * Callback for when an unexpressed gene could not be found with transcripts in the biological source.
     * This occurs when an unexpressed gene is found, but no transcripts can be found for it.
     *
     * @param geneName the name of the gene which had no corresponding transcript
     */
    void onNoTranscriptsForUnexpressedGene(String geneName);
}
