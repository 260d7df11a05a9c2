/*
 * Holds the shared strings and defaults that describe the expression track import parameters. Most
 * parameters have a camelCase local key, a hyphenated option key, a label, and sometimes a
 * description and a default. Some have only part of these; for example, the gene-length option has
 * no local key, and the minimum count has no keys at all. The static methods turn a
 * FeatureMatchFailedMode into its help text, and the two Mapper fields expose them for callers
 * that need a Mapper. ExpressionTrackImporterParameters reads its default values from here.
 */
package com.zalvevio.api.genomics.base.expression.importer;

import com.zalvevio.api.base.algorithm.parameter.interpreters.RnaSeqReferenceParameterHelper;
import com.zalvevio.api.base.io.ClcFileFilter;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.util.tabular.TabularFacadeManager;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameters.ExpressionType;
import com.zalvevio.api.genomics.base.expression.importer.ExpressionTrackImporterParameters.FeatureMatchFailedMode;

public class ExpressionTrackImporterParameterConstants
{
    public static final String EXPRESSION_DATA_GROUP = "Expression Data";
    public static final String REFERENCES_GROUP = "References";

    public static final String TABLE_FILE_LOCAL_KEY = "tableFile";
    public static final String TABLE_FILE_OPTION_KEY = "table-file";
    public static final String TABLE_FILE_LABEL = "Table file";
    /**
     * There are two description variants for the table file; which one fits depends on whether
     * columns are specified, since explicit columns lift the rule about the first column.
     */
    public static final String TABLE_FILE_DESCRIPTION_DONT_SPECIFY_COLUMNS = "File with expressions. The first column must be the gene or transcript names.";
    public static final String TABLE_FILE_DESCRIPTION_DO_SPECIFY_COLUMNS = "File with expressions. The first column must be the gene or transcript names unless columns are explicitly specified";
    /**
     * This runs when the class is initialized. String literals, int and boolean constants are
     * inlined at compile time and do not trigger that, but reading any other field does, such as
     * the mode defaults that ExpressionTrackImporterParameters uses, so a failure here fails those
     * reads as well.
     */
    public static final ClcFileFilter TABLE_FILE_FILTER = TabularFacadeManager.getTabularFacade().getImportTabularFileFilter();

    public static final String EXPRESSION_TYPE_LOCAL_KEY = "expressionType";
    public static final String EXPRESSION_TYPE_OPTION_KEY = "expression-type";
    public static final String EXPRESSION_TYPE_LABEL = "Type of values";
    public static final String EXPRESSION_TYPE_DESCRIPTION = "Indicate what the values consist of";
    /**
     * Set to ExpressionType.getDefault(), GENERAL_EXPRESSIONS, which is also what
     * ExpressionTrackImporterParameters.getExpressionType returns by default.
     */
    public static final ExpressionType EXPRESSION_TYPE_DEFAULT = ExpressionType.getDefault();

    public static final String MIN_COUNT_WHEN_COMPUTING_COUNT_LABEL = "Minimum count";
    public static final String MIN_COUNT_WHEN_COMPUTING_COUNT_DESCRIPTION = "When determining counts from RPKM or TPM we need a minimum count as a baseline. This should ideally match the order of magnitudes for the original data if known. Setting this too low can lead to a loss of precision. Setting it too high can give a false sense of precision where genes that are really expressed equally seem to get different counts due to differences in exon lengths.";
    /**
     * ExpressionTrackImporterParameters uses this one value as the default baseline for converting
     * both TPM and RPKM to counts.
     */
    public static final int MIN_COUNT_WHEN_COMPUTING_COUNT_DEFAULT = 1;

    public static final String TABLE_HAS_HEADERS_LOCAL_KEY = "tableHasHeaders";
    public static final String TABLE_HAS_HEADERS_OPTION_KEY = "table-has-headers";
    public static final String TABLE_HAS_HEADERS_LABEL = "Table has headers";
    public static final String TABLE_HAS_HEADERS_DESCRIPTION_DONT_SPECIFY_COLUMNS = "The first row is the headers (sample names)";
    public static final String TABLE_HAS_HEADERS_DESCRIPTION_DO_SPECIFY_COLUMNS = "The first row is the headers (sample names). It can be specified exactly which columns are samples.";
    public static final boolean TABLE_HAS_HEADERS_DEFAULT = true;

    public static final String SPECIFY_COLUMNS_LOCAL_KEY = "specifyColumns";
    public static final String SPECIFY_COLUMNS_OPTION_KEY = "specify-columns";
    public static final String SPECIFY_COLUMNS_LABEL = "Specify columns";
    public static final String SPECIFY_COLUMNS_DESCRIPTION = "Specify which columns contain what. If not specifying then the first column must be the gene or transcript names and subsequent columns will refer to one sample each.";
    /**
     * With false, the first column holds the gene or transcript names and each later column is one
     * sample, so FEATURE_COLUMN and SAMPLE_COLUMNS apply only when this is true.
     */
    public static final boolean SPECIFY_COLUMNS_DEFAULT = false;

    public static final String FEATURE_COLUMN_LOCAL_KEY = "featureColumn";
    public static final String FEATURE_COLUMN_OPTION_KEY = "feature-column";
    public static final String FEATURE_COLUMN_LABEL = "Gene/transcript column";
    public static final String FEATURE_COLUMN_DESCRIPTION = "The name of the column with the gene or transcript names";

    public static final String SAMPLE_COLUMNS_LOCAL_KEY = "sampleColumns";
    public static final String SAMPLE_COLUMNS_OPTION_KEY = "sample-columns";
    public static final String SAMPLE_COLUMNS_LABEL = "Sample columns";
    public static final String SAMPLE_COLUMNS_DESCRIPTION = "The name of the columns with samples. The samples will be named after the header.";

    public static final String REFERENCE_TYPE_LOCAL_KEY = "referenceType";
    public static final String REFERENCE_TYPE_OPTION_KEY = "reference-type";
    /**
     * The reference type has keys and a label only; its default and description are not defined
     * here.
     */
    public static final String REFERENCE_TYPE_LABEL = "Reference type";

    public static final String GENE_TRACK_LOCAL_KEY = "geneTrack";
    public static final String GENE_TRACK_OPTION_KEY = "gene-track";
    public static final String GENE_TRACK_LABEL = "Gene track";
    /**
     * The track specs come from RnaSeqReferenceParameterHelper, so these parameters accept the
     * same feature and mRNA track types as that helper defines.
     */
    public static final TypeTrackSpec GENE_TRACK_SPEC = RnaSeqReferenceParameterHelper.FEATURE_TYPE_TRACK_SPEC;

    public static final String TRANSCRIPT_TRACK_LOCAL_KEY = "mrnaTrack";
    public static final String TRANSCRIPT_TRACK_OPTION_KEY = "mrna-track";
    public static final String TRANSCRIPT_TRACK_LABEL = "mRNA track";
    public static final TypeTrackSpec TRANSCRIPT_TRACK_SPEC = RnaSeqReferenceParameterHelper.MRNA_TYPE_TRACK_SPEC;

    public static final String FEATURE_NOT_FOUND_MODE_LOCAL_KEY = "featureNotFoundMode";
    public static final String FEATURE_NOT_FOUND_MODE_OPTION_KEY = "feature-not-found-mode";
    public static final String FEATURE_NOT_FOUND_MODE_LABEL = "Unmatched genes/transcripts";
    /**
     * INCLUDE is the default for both unmatched and ambiguous features.
     */
    public static final FeatureMatchFailedMode FEATURE_NOT_FOUND_MODE_DEFAULT = FeatureMatchFailedMode.INCLUDE;
    public static String getFeatureNotFoundDescription(FeatureMatchFailedMode featureNotFoundMode)
    {
        // The not-found texts match FeatureMatchFailedMode.getDescription word for word. A null
        // mode throws NullPointerException from the switch before it reaches default.
        switch(featureNotFoundMode)
        {
            case INCLUDE:
                return "A gene/transcript that could not be found in the provided track will still be included";
            case IGNORE:
                return "The import will ignore an expressed gene/transcript if it could not be found in the provided track";
            case FAIL:
                return "The import will fail if an expressed gene/transcript could not be found in the provided track";
            default:
                // None of the three current constants reaches this branch; it is hit only if
                // FeatureMatchFailedMode gains a new constant that no case handles.
                throw new IllegalArgumentException("Unexpected mode: " + featureNotFoundMode);
        }
    }
    /**
     * The method reference lets any code that takes a Mapper turn each mode into the help text
     * above.
     */
    public static final Mapper<FeatureMatchFailedMode, String> FEATURE_NOT_FOUND_DESCRIPTION_MAPPER = ExpressionTrackImporterParameterConstants::getFeatureNotFoundDescription;

    public static final String FEATURE_AMBIGUOUS_MODE_LOCAL_KEY = "featureAmbiguousMode";
    public static final String FEATURE_AMBIGUOUS_MODE_OPTION_KEY = "feature-ambiguous-mode";
    public static final String FEATURE_AMBIGUOUS_MODE_LABEL = "Ambiguous genes/transcripts";
    public static final FeatureMatchFailedMode FEATURE_AMBIGUOUS_MODE_DEFAULT = FeatureMatchFailedMode.INCLUDE;
    public static String getFeatureAmbiguousDescription(FeatureMatchFailedMode featureAmbiguousMode)
    {
        // Unlike the not-found texts, these speak of unique identification, and INCLUDE adds that
        // such features are kept without genome positions. None of them matches the enum's own
        // description.
        switch(featureAmbiguousMode)
        {
            case INCLUDE:
                return "A gene/transcript that could not be uniquely identified will be included without genome positions";
            case IGNORE:
                return "The import will ignore an expressed gene/transcript if it could not be uniquely identified in the provided track";
            case FAIL:
                return "The import will fail if an expressed gene/transcript could not be uniquely identified in the provided track";
            default:
                throw new IllegalArgumentException("Unexpected mode: " + featureAmbiguousMode);
        }
    }
    public static final Mapper<FeatureMatchFailedMode, String> FEATURE_AMBIGUOUS_DESCRIPTION_MAPPER = ExpressionTrackImporterParameterConstants::getFeatureAmbiguousDescription;

    /**
     * Only an option key and no local key, unlike the other parameters.
     */
    public static final String USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_OPTION_KEY = "use-gene-length-when-no-transcript";
    public static final String USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_LABEL = "Calculate expression for genes without transcripts";
    public static final String USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_DESCRIPTION = "For genes with no corresponding transcripts, create a single-exon transcript for the full gene body, and calculate expression for this as for any other transcript.";
    /**
     * With false, genes that have no transcripts get no single-exon transcript over the gene body.
     */
    public static final boolean USE_GENE_LENGTH_WHEN_NO_TRANSCRIPT_DEFAULT = false;
}
