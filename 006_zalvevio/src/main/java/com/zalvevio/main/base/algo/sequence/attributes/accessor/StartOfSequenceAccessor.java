package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.main.base.algo.sequence.attributes.ColumnNames;
import com.zalvevio.main.base.algo.sequence.attributes.TableFileSequenceValuesAccessor;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

/**
 * A marker property that is not really a property: the "Start of sequence" column name is recognized
 * so that it can be handled explicitly by {@link TableFileSequenceValuesAccessor}. Getting its value
 * through this accessor is not supported.
 */
public class StartOfSequenceAccessor implements SequencePropertyGetter {

    private static final String COLUMN_NAME = "Start of sequence";

    @Override
    public boolean supportsColumnName(String columnName) {
        // Claimed only so that lookup recognises the column. Its value is handled by
        // TableFileSequenceValuesAccessor.
        return ColumnNames.matches(COLUMN_NAME, columnName);
    }

    @Override
    public String getDescription(String columnName) {
        return COLUMN_NAME;
    }

    @Override
    public String getValue(SingleSequenceSource sss, String columnName) {
        // Reaching this means the caller did not handle this column explicitly.
        throw new UnsupportedOperationException(TableFileSequenceValuesAccessor.class.getSimpleName()
                + " should have explicitly handled this");
    }

}
