/*
 * Reads and writes a sequence's taxonomy under the "Taxonomy" column, normalizing each value with
 * TaxonomyParseTool both to validate it and before storing it. A taxonomy holds a single value, so
 * once it is set, an added value is skipped.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.clc.base.taxonomy.TaxonomyParseException;
import com.zalvevio.api.clc.base.taxonomy.format.TaxonomyParseTool;
import com.zalvevio.main.base.algo.sequence.attributes.ColumnNames;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

public class TaxonomyAccessor extends AbstractSequencePropertyGetterSetter
        implements ValidatingSequencePropertySetter {
    private static final String COLUMN_NAME = "Taxonomy";

    @Override
    public boolean supportsColumnName(String columnName) {
        return ColumnNames.matches(COLUMN_NAME, columnName);
    }

    @Override
    public String getDescription(String columnName) {
        return COLUMN_NAME;
    }

    @Override
    public String validateValue(String columnName, String value) {
        // Validation runs the normalization and discards its result, so the parse error message
        // becomes the validation message.
        try {
            TaxonomyParseTool.normalize(value);
            return null;
        } catch (TaxonomyParseException e) {
            return e.getMessage();
        }
    }

    @Override
    protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
        String normalized;
        try {
            normalized = TaxonomyParseTool.normalize(value);
        } catch (TaxonomyParseException e) {
            // The parse exception is replaced here, so its detailed message only reaches callers
            // through validateValue.
            throw new IllegalArgumentException("Invalid taxonomy value " + value);
        }
        // The normalized form, not the raw input, is stored on the basic sequence.
        ssst.setOnBasicSequence(bs -> bs.setTaxonomy(normalized));
    }

    @Override
    public String getValue(SingleSequenceSource sss, String columnName) {
        return sss.getFromBasicSequence(bs -> bs.getTaxonomy());
    }

    @Override
    public MultipleValuesMode getMultipleValuesMode(String columnName) {
        return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
    }

}
