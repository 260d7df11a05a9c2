/*
 * Defines the built-in accessors for fixed sequence columns, and getAll returns one new instance
 * of each. Each accessor matches its column with ColumnNames.matches against a fixed label, which
 * also serves as its description. The name accessor only reads, Linear only writes and does its
 * own change check, and Size and Modified only claim their columns. The remaining accessors extend
 * the shared getter-setter base and differ in which sequence field they touch and how repeated
 * values are merged.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.main.base.algo.sequence.attributes.ColumnNames;
import com.zalvevio.main.base.algo.sequence.common.SingleSequenceSource;

import java.util.Arrays;
import java.util.List;

class CoreSequencePropertyAccessors {

    /**
     * Implements only the getter, so the name column can be read but not written through this
     * accessor.
     */
    private static class NameAccessor implements SequencePropertyGetter {
        private static final String COLUMN_NAME = "Name";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }

        @Override
        public String getValue(SingleSequenceSource sss, String columnName) {
            // Reads through the basic-sequence view rather than through getFromSequence like the
            // getter-setters below.
            return sss.getFromBasicSequence(bs -> bs.getName());
        }
    }

    private static class CommonNameAccessor extends AbstractSequencePropertyGetterSetter {
        private static final String COLUMN_NAME = "Common name";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }


        @Override
        protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
            // The base setValue calls this only after finding that value differs from the current
            // common name.
            ssst.setOnSequence(sequence -> sequence.setCommonName(value));
        }

        @Override
        public String getValue(SingleSequenceSource sss, String columnName) {
            return sss.getFromSequence(sequence -> sequence.getCommonName());
        }

        @Override
        public MultipleValuesMode getMultipleValuesMode(String columnName) {
            // Skip-if-set routes addValue to the tools' skip-if-set path instead of joining values
            // with a separator.
            return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
        }
    }

    private static class LatinNameAccessor extends AbstractSequencePropertyGetterSetter {
        private static final String COLUMN_NAME = "Latin name";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }

        @Override
        protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
            ssst.setOnSequence(sequence -> sequence.setLatinName(value));
        }

        @Override
        public String getValue(SingleSequenceSource sss, String columnName) {
            return sss.getFromSequence(sequence -> sequence.getLatinName());
        }

        @Override
        public MultipleValuesMode getMultipleValuesMode(String columnName) {
            return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
        }
    }

    private static class DescriptionAccessor extends AbstractSequencePropertyGetterSetter {
        private static final String COLUMN_NAME = "Description";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }

        @Override
        protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
            ssst.setOnSequence(sequence -> sequence.setDescription(value));
        }

        @Override
        public String getValue(SingleSequenceSource sss, String columnName) {
            return sss.getFromSequence(sequence -> sequence.getDescription());
        }

        @Override
        public MultipleValuesMode getMultipleValuesMode(String columnName) {
            // Unlike the name and accession columns, description uses SUPPORTED mode, so added
            // values go through the join path with the default ", " separator.
            return MultipleValuesMode.SUPPORTED;
        }
    }

    private static class AccessionAccessor extends AbstractSequencePropertyGetterSetter {
        private static final String COLUMN_NAME = "Accession";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }

        @Override
        protected void doSetValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
            ssst.setOnSequence(sequence -> sequence.setAccession(value));
        }

        @Override
        public String getValue(SingleSequenceSource sss, String columnName) {
            return sss.getFromSequence(sequence -> sequence.getAccession());
        }

        @Override
        public MultipleValuesMode getMultipleValuesMode(String columnName) {
            return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
        }
    }

    /**
     * Has no getter, so setValue cannot use the base-class comparison; it reads the existing flag
     * from the original source's basic sequence instead.
     */
    private static class LinearAccessor implements SequencePropertySetter {
        private static final String COLUMN_NAME = "Linear";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }

        @Override
        public boolean setValue(SettableSingleSequenceTarget ssst, String columnName, String value) {
            SingleSequenceSource sss = ssst.getOriginalSingleSequenceSource();
            boolean existingLinear = sss.getFromBasicSequence(bs -> bs.isLinear());
            boolean linear = isLinear(value);
            // Writes only on a real change: the value "true" on a sequence that is already linear
            // returns false and leaves it untouched.
            if (existingLinear != linear) {
                ssst.setOnSequence(sequence -> sequence.setLinear(linear));
                return true;
            }
            else {
                return false;
            }
        }

        @Override
        public SequencePropertyAddOutcome addValue(SettableSingleSequenceTarget ssst, String columnName, String value) throws IllegalArgumentException {
            // Matches the overwrite-if-set mode reported below, since this class does not inherit
            // the base addValue dispatch.
            return SequencePropertySetterAddValueTools.addWhenMultipleNotSupportedOverwriteIfSet(this, ssst, columnName, value);
        }

        @Override
        public MultipleValuesMode getMultipleValuesMode(String columnName) {
            return MultipleValuesMode.NOT_SUPPORTED_OVERWRITE_IF_SET;
        }

        /**
         * Anything other than "false" or "Circular", compared ignoring case, counts as linear. So
         * "no", "0" and null all give true, because equalsIgnoreCase(null) is false.
         */
        private static boolean isLinear(String value) {
            if (Boolean.FALSE.toString().equalsIgnoreCase(value)) {
                return false;
            }
            if ("Circular".equalsIgnoreCase(value)) {
                return false;
            }
            return true;
        }
    }

    /**
     * Claims the column so it is recognized, but offers neither read nor write access.
     */
    private static class SizeAccessor implements SequencePropertyIgnorer {
        private static final String COLUMN_NAME = "Size";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }
    }

    private static class ModifiedAccessor implements SequencePropertyIgnorer {
        private static final String COLUMN_NAME = "Modified";

        @Override
        public boolean supportsColumnName(String columnName) {
            return ColumnNames.matches(COLUMN_NAME, columnName);
        }

        @Override
        public String getDescription(String columnName) {
            return COLUMN_NAME;
        }
    }




    /**
     * Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. Each call
     * builds fresh instances in the order listed here.
     */
    public static List<SequencePropertyAccessor> getAll() {
        return Arrays.asList(
            new NameAccessor(),
            new CommonNameAccessor(),
            new LatinNameAccessor(),
            new DescriptionAccessor(),
            new AccessionAccessor(),
            new TaxonomyAccessor(),
            new LinearAccessor(),
            new SizeAccessor(),
            new StartOfSequenceAccessor(),
            new ModifiedAccessor()
        );
    }
}
