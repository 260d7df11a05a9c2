/*
 * Describes what an expression import reads from its caller. Implementations must supply the table
 * file, reference type and gene and mRNA tracks. All other settings have default methods that
 * return the shared defaults from ExpressionTrackImporterParameterConstants, so changing a
 * constant changes the default for every implementation that does not override it. Column
 * selection is a contract: an implementation whose isSpecifyColumns returns true must also
 * override getFeatureColumn and getSampleColumns, whose defaults throw.
 */
package com.zalvevio.api.genomics.base.expression.importer;

import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.FEATURE_AMBIGUOUS_MODE_DEFAULT;
import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.FEATURE_NOT_FOUND_MODE_DEFAULT;
import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.MIN_COUNT_WHEN_COMPUTING_COUNT_DEFAULT;
import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.SPECIFY_COLUMNS_DEFAULT;
import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.TABLE_HAS_HEADERS_DEFAULT;
import static com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameterConstants.USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_DEFAULT;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;

import java.io.File;
import java.util.List;

public interface ExpressionTrackImporterParameters
{
    File getTableFile();

    /**
     * Defaults to true, so the first row is read as headers unless an implementation overrides
     * this.
     */
    default boolean isTableHasHeaders()
    {
        return TABLE_HAS_HEADERS_DEFAULT;
    }

    default boolean isSpecifyColumns()
    {
        return SPECIFY_COLUMNS_DEFAULT;
    }

    default String getFeatureColumn()
    {
        // Throws UnsupportedOperationException by default; when isSpecifyColumns keeps its default
        // of false, this method is meant not to be called.
        throw new UnsupportedOperationException("getFeatureColumn must be implemented if isSpecifyColumns returns true");
    }

    default List<String> getSampleColumns()
    {
        throw new UnsupportedOperationException("getSampleColumns must be implemented if isSpecifyColumns returns true");
    }

    default ExpressionType getExpressionType()
    {
        return ExpressionType.getDefault();
    }

    ExpressionTrackImporterReferenceType getReferenceType();

    /**
     * Both track getters take the ApplicationContext from the input, so an implementation can
     * resolve its tracks through it.
     */
    FeatureTrack getGeneTrack(ApplicationContext applicationContext);

    FeatureTrack getMrnaTrack(ApplicationContext applicationContext);

    default FeatureMatchFailedMode getFeatureNotFoundMode()
    {
        return FEATURE_NOT_FOUND_MODE_DEFAULT;
    }

    default FeatureMatchFailedMode getFeatureAmbiguousMode()
    {
        return FEATURE_AMBIGUOUS_MODE_DEFAULT;
    }

    /**
     * Both count conversions are off by default; each has its own minimum count getter, and both
     * of those default to 1.
     */
    default boolean isComputeCountsFromTpm()
    {
        return false;
    }

    default int getMinCountWhenComputeCountsFromTpm()
    {
        return MIN_COUNT_WHEN_COMPUTING_COUNT_DEFAULT;
    }

    default boolean isComputeCountsFromRpkm()
    {
        return false;
    }

    default int getMinCountWhenComputeCountsFromRpkm()
    {
        return MIN_COUNT_WHEN_COMPUTING_COUNT_DEFAULT;
    }

    default boolean isUseGeneLengthWhenNoTranscript()
    {
        return USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_DEFAULT;
    }

    /**
     * Both naming flags default to true; which naming scheme they select is decided by the
     * importer implementation.
     */
    default boolean isNameFeaturesAsRnaSeqOnGenes()
    {
        return true;
    }

    default boolean isNameFeaturesAsRnaSeqOnTranscripts()
    {
        return true;
    }

    /**
     * The value kinds a table may hold. The limits in the descriptions, such as non-negative or
     * integer-only, are text for the user, and this enum does not enforce them.
     */
    public enum ExpressionType implements Named, Described
    {
        GENERAL_EXPRESSIONS("Expressions", "The imported values are general expressions (counts, normalized, ...). They must be non-negative."),
        COUNTS_INTEGER("Counts (integer)", "The imported values are counts. They must be non-negative integers."),
        COUNTS("Counts", "The imported values are counts. They must be non-negative. They can be decimals."),
        TPM("TPM", "The imported values are transcripts per million"),
        RPKM("RPKM", "The imported values are reads per kilobase of exon model per million mapped reads");

        private final String name;
        private final String description;

        private ExpressionType(String name, String description)
        {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getDescription()
        {
            return description;
        }

        /**
         * Also used by ExpressionTrackImporterParameterConstants.EXPRESSION_TYPE_DEFAULT, so both
         * defaults stay the same.
         */
        public static ExpressionType getDefault()
        {
            return GENERAL_EXPRESSIONS;
        }
    }

    /**
     * Tells the importer what to do when a feature cannot be matched. The same constants serve the
     * not-found and the ambiguous settings, but the descriptions here are worded for the not-found
     * case. Text for the ambiguous case comes from
     * ExpressionTrackImporterParameterConstants.getFeatureAmbiguousDescription.
     */
    public enum FeatureMatchFailedMode implements Named, Described
    {
        INCLUDE("Include", "A gene/transcript that could not be found in the provided track will still be included"),
        IGNORE("Ignore", "The import will ignore an expressed gene/transcript if it could not be found in the provided track"),
        FAIL("Fail", "The import will fail if an expressed gene/transcript could not be found in the provided track");

        private final String name;
        private final String description;

        private FeatureMatchFailedMode(String name, String description)
        {
            this.name = name;
            this.description = description;
        }

        @Override
        public String getName()
        {
            return name;
        }

        @Override
        public String getDescription()
        {
            return description;
        }
    }
}
