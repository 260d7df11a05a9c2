/*
 * Resolves output-name tokens that refer to metadata: {metadata} or {3} look up the Batch
 * identifier column, while {metadata:Col} or {3:Col} look up the named column. Each available
 * column name is normalized with OutputNameFormatter.normalizeToken before comparison, and when no
 * matching column exists the trimmed primary input name is used. That primary name comes from one
 * of two strategies: asking a WorkflowInputNameSource about a given element on each call, or
 * returning a fixed string.
 */
package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowInputNameSource;
import com.zalvevio.api.clc.base.workflow.metadata.ConstantCurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.CurrentMetadataLookup;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowResultConstantMetadataSource;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatContributor;
import com.zalvevio.api.clc.workflow.outputname.OutputNameFormatter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link OutputNameFormatContributor} permitting metadata associated to be referred by their column names.
 * <ul>
 *     <li>{metadata} or {3}: the "Batch identifier" metadata value</li>
 *     <li>{metadata:ColumnName}: Column name with the metadata value</li>
 *     <li>{3:ColumnName}: Column name with the metadata value</li>
 * </ul>
 * When no value is found, the primary input name is used instead.
 */
public class MetadataOutputNameFormatContributor implements OutputNameFormatContributor {
    private static final String INDEX_DELIM = ":";
    private static final String TOKEN_START = "{";
    private static final String TOKEN_END = "}";
    private static final String PLACEHOLDER = TOKEN_START + "metadata" + TOKEN_END;
    private static final String NUMERIC_PLACEHOLDER = TOKEN_START + "3" + TOKEN_END;
    private static final String SELECTED_PLACEHOLDER_BASE = "metadata"; // no {} here so that we only search for a prefix
    /**
     * Evaluates to "{metadata:", and the next constant to "{3:"; an indexed token must start with
     * one of them.
     */
    private static final String PLACEHOLDER_WITH_INDEX_PREFIX = TOKEN_START + SELECTED_PLACEHOLDER_BASE + INDEX_DELIM;
    private static final String NUMERIC_PLACEHOLDER_WITH_INDEX_PREFIX = TOKEN_START + "3" + INDEX_DELIM;

    /**
     * Queried afresh on every replacement, for both its column names and its values.
     */
    private final CurrentMetadataLookup currentMetadataLookup;
    private final PrimaryInputNameStrategy primaryInputNameStrategy;

    /**
     * Uses the input name reported by the input name source for the given element as the primary input name.
     *
     * @param currentMetadataLookup
     * @param inputNameSource
     * @param primaryElement
     */
    public MetadataOutputNameFormatContributor(CurrentMetadataLookup currentMetadataLookup, WorkflowInputNameSource<?> inputNameSource, WorkflowElement primaryElement) {
        this(currentMetadataLookup, new InputNamedSourceAsPrimaryInputNameStrategy(inputNameSource, primaryElement));
    }

    /**
     * Uses a given primary input name.
     *
     * @param currentMetadataLookup
     * @param primaryInputName The main name of the input, used when a metadata value is not found.
     */
    public MetadataOutputNameFormatContributor(CurrentMetadataLookup currentMetadataLookup, String primaryInputName) {
        this(currentMetadataLookup, new GivenPrimaryInputNameStrategy(primaryInputName));
    }

    public MetadataOutputNameFormatContributor(WorkflowResultConstantMetadataSource metadataSource, WorkflowInputNameSource<?> inputNameSource, WorkflowElement primaryElement) {
        this(ConstantCurrentMetadataLookup.of(metadataSource), inputNameSource, primaryElement);
    }


    private MetadataOutputNameFormatContributor(CurrentMetadataLookup currentMetadataLookup, PrimaryInputNameStrategy primaryInputNameStrategy) {
        this.currentMetadataLookup = currentMetadataLookup;
        this.primaryInputNameStrategy = primaryInputNameStrategy;
    }

    /**
     * True for exactly "{metadata}" or "{3}", or for any token starting with "{metadata:" or
     * "{3:"; e.g. "{3:Sample}" is handled, while "{4}" and "{metadata}x" are not.
     */
    @Override
    public boolean canHandleToken(String tokenString) {
        return isBatchIdentifier(tokenString) || isIndexedMetadataPlaceholder(tokenString);
    }

    @Override
    public String getReplacement(String tokenString) throws UnsupportedOperationException {
        if (isBatchIdentifier(tokenString)) {
            // Normalizing "Batch identifier" with the same function applied to each available
            // column in getMetadataValue makes the two sides comparable.
            String normalized = OutputNameFormatter.normalizeToken("Batch identifier");
            return getMetadataValueOrFallback(normalized);
        } else if (isIndexedMetadataPlaceholder(tokenString)) {
            String suffix;
            // The "{metadata:" prefix is tried first; e.g. "{metadata:Sample}" loses its
            // 10-character prefix, leaving "Sample}".
            if (tokenString.startsWith(PLACEHOLDER_WITH_INDEX_PREFIX)) {
                suffix = tokenString.substring(PLACEHOLDER_WITH_INDEX_PREFIX.length());
            } else if (tokenString.startsWith(NUMERIC_PLACEHOLDER_WITH_INDEX_PREFIX)) {
                suffix = tokenString.substring(NUMERIC_PLACEHOLDER_WITH_INDEX_PREFIX.length());
            } else {
                throw new UnsupportedOperationException("Unexpected pattern: " + tokenString);
            }

            // Cuts TOKEN_END's length from the end, so "Sample}" gives column "Sample". The column
            // text is not normalized here, so it matches only when written as the normalized form
            // of a column name.
            String column = suffix.substring(0, suffix.length() - TOKEN_END.length());
            return getMetadataValueOrFallback(column);
        } else {
            throw new UnsupportedOperationException("Unexpectedly asked for replacement for " + tokenString);
        }
    }

    private String getMetadataValue(String columnName) {
        // The first column whose normalized name equals the request wins, so when two columns
        // normalize alike, the earlier one in getColumnNames is used.
        final List<String> columnNames = currentMetadataLookup.getColumnNames();
        for (String curColumnName : columnNames) {
            String normalized = OutputNameFormatter.normalizeToken(curColumnName);
            if (columnName.equals(normalized)) {
                final MetadataValue value = currentMetadataLookup.getValue(curColumnName);
                return value.getStringValue();
            }
        }

        // No match returns null, which getMetadataValueOrFallback turns into the primary input
        // name.
        return null;
    }

    private String getPrimaryInputName() {
        // Trimmed here as well as in one strategy, so a fixed name given with surrounding spaces,
        // or given as null, still comes out trimmed or empty.
        return StringUtils.trimToEmpty(primaryInputNameStrategy.getPrimaryInputName());
    }

    /**
     * Returns the metadata value of the column, or the primary input name if there is none.
     */
    private String getMetadataValueOrFallback(String columnName) {
        // Only a null value falls back; an empty metadata string is returned as it is.
        String value = getMetadataValue(columnName);
        if (value != null) {
            return value;
        } else {
            return getPrimaryInputName();
        }
    }

    /**
     * Exact comparison; the indexed forms are told apart by prefix instead.
     */
    private static boolean isBatchIdentifier(String tokenString) {
        return PLACEHOLDER.equals(tokenString) || NUMERIC_PLACEHOLDER.equals(tokenString);
    }

    private static boolean isIndexedMetadataPlaceholder(String tokenString) {
        return tokenString.startsWith(PLACEHOLDER_WITH_INDEX_PREFIX) || tokenString.startsWith(NUMERIC_PLACEHOLDER_WITH_INDEX_PREFIX);
    }

    /**
     * Supplies the fallback name; the two implementations below either ask an input name source or
     * return a fixed string.
     */
    private interface PrimaryInputNameStrategy {
        /**
         *
         * @return The primary name of the input object
         */
        String getPrimaryInputName();
    }


    /**
     * Asks the input name source about the element on every call rather than storing the answer.
     */
    private static class InputNamedSourceAsPrimaryInputNameStrategy implements PrimaryInputNameStrategy {
        private final WorkflowInputNameSource<?> inputNameSource;
        private final WorkflowElement element;

        public InputNamedSourceAsPrimaryInputNameStrategy(WorkflowInputNameSource<?> inputNameSource, WorkflowElement element) {
            this.inputNameSource = inputNameSource;
            this.element = element;
        }

        @Override
        public String getPrimaryInputName() {
            // trimToEmpty turns a null name from the source into "".
            final String inputName = inputNameSource.getInputNameFor(element);
            return StringUtils.trimToEmpty(inputName);
        }
    }

    /**
     * Returns the stored name as given, possibly null; the outer getPrimaryInputName trims it and
     * maps null to "".
     */
    private static class GivenPrimaryInputNameStrategy implements PrimaryInputNameStrategy {
        private final String primaryInputName;

        public GivenPrimaryInputNameStrategy(String primaryInputName) {
            this.primaryInputName = primaryInputName;
        }

        @Override
        public String getPrimaryInputName() {
            return primaryInputName;
        }
    }

}
