package com.zalvevio.main.base.algo.sequence.attributes.accessor;

/**
 * AttributeGetterSetter that handles unknown sequence annotations, i.e. those that do not have specific parsers.
 */
public class UnknownAnnotationAccessor extends AbstractSequenceAnnotationGetterSetter {

    @Override
    public boolean supportsColumnName(String columnName) {
        // allow promiscuous matching
        // assumes this one is called last of the annotation matchers
        return true;
    }

    @Override
    public String getDescription(String columnName) {
        String annotationName = getAnnotationName(columnName);
        return annotationName + " (generic annotation)";
    }

    @Override
    protected String getAnnotationName(String columnName) {
        // The whole column name is used as the annotation name.
        return columnName;
    }

    @Override
    public MultipleValuesMode getMultipleValuesMode(String columnName) {
        // Shares the unrestricted mode, so unknown annotations collect multiple values just as
        // known unrestricted ones do.
        return KnownUnrestrictedAnnotationAccessor.MULTIPLE_VALUES_MODE;
    }

    @Override
    protected String getSeparatorWhenMultipleValues(String columnName) {
        return ", ";
    }

}
