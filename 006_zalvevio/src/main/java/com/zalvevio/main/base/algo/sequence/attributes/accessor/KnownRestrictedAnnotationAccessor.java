/*
 * Handles known annotations that have a dedicated parser from SequenceKnownAnnotationParsers. It
 * claims a column only when the inherited mapping turns the column into an annotation name and a
 * parser exists for that name. Values are validated through that parser and converted to its typed
 * value before being added as an annotation on the basic sequence. Parser lookups are cached per
 * annotation name, misses included, and both the multiple-value mode and the separator come from
 * the parser.
 */
package com.zalvevio.main.base.algo.sequence.attributes.accessor;

import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceAnnotationKeys;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.SequenceKnownAnnotationDescriptions;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParser;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.annotations.parse.SequenceKnownAnnotationParsers;

import java.util.HashMap;
import java.util.Map;

/**
 * AttributeGetterSetter that handles the restricted known sequence annotations, i.e.
 * those for which there are specific parsers.
 * Also validates input against those parsers.
 */
public class KnownRestrictedAnnotationAccessor extends AbstractKnownAnnotationGetterSetter
        implements ValidatingSequencePropertySetter {

    /**
     * Cache of parser lookups keyed by annotation name; a null value records that no parser
     * exists, so the registry is not asked again for that name.
     */
    private final Map<String, SequenceKnownAnnotationParser> attributeNameToParser;

    public KnownRestrictedAnnotationAccessor() {
        this.attributeNameToParser = new HashMap<>();
    }

    @Override
    public boolean supportsColumnName(String columnName) {
        String annotationName = getAnnotationName(columnName);
        // A null name means the inherited mapping does not recognize the column as an annotation
        // at all.
        if (annotationName == null) {
            return false;
        }
        SequenceKnownAnnotationParser parser = getParser(annotationName);
        // Known annotations without a parser are declined here and left to later accessors, such
        // as the unrestricted one.
        return parser != null;
    }

    @Override
    public String getDescription(String columnName) {
        String annotationName = getAnnotationName(columnName);
        // Without a stored description, the name is shown with a marker that its values are
        // checked by a parser.
        if (SequenceKnownAnnotationDescriptions.hasDescription(annotationName)) {
            return SequenceKnownAnnotationDescriptions.getDescription(annotationName);
        } else {
            return annotationName + " (attribute with validation rules)";
        }
    }

    @Override
    public String validateValue(String columnName, String value) {
        // Throws IllegalArgumentException instead of returning a message when the column has no
        // parser, so only supported columns should be validated.
        SequenceKnownAnnotationParser parser = getParserByColumnNameOrFail(columnName);
        return parser.validateValue(value);
    }

    @Override
    protected void setAnnotation(SettableSingleSequenceTarget ssst, String annotationName, String stringValue) {
        String annotationKey = SequenceAnnotationKeys.getAnnotationKeyFromName(annotationName);
        SequenceKnownAnnotationParser parser = getParser(annotationName);
        // The parser turns the text into the typed annotation value; this relies on
        // supportsColumnName having accepted the column, since the parser is null otherwise.
        Object value = parser.getAnnotationValue(stringValue);
        // The annotation goes onto the basic sequence copy that the target creates lazily on first
        // set.
        ssst.setOnBasicSequence(bs -> bs.addAnnotation(annotationKey, value));
    }

    @Override
    public MultipleValuesMode getMultipleValuesMode(String columnName) {
        SequenceKnownAnnotationParser parser = getParserByColumnNameOrFail(columnName);
        if (parser.isMultipleValuesSupported()) {
            return MultipleValuesMode.SUPPORTED;
        }

        // the parser does not support multiple values, so an already set value is kept
        return MultipleValuesMode.NOT_SUPPORTED_SKIP_IF_SET;
    }

    @Override
    protected String getSeparatorWhenMultipleValues(String columnName) {
        SequenceKnownAnnotationParser parser = getParserByColumnNameOrFail(columnName);
        return parser.getSeparator();
    }

    /**
     * Used by validation, multiple-value mode and separator lookup; throws
     * IllegalArgumentException for an unrecognized column or one without a parser instead of
     * returning null.
     */
    private SequenceKnownAnnotationParser getParserByColumnNameOrFail(String columnName) {
        String annotationName = getAnnotationName(columnName);
        if (annotationName == null) {
            throw new IllegalArgumentException("Column is not recognized as an annotation: " + columnName);
        }
        SequenceKnownAnnotationParser parser = getParser(annotationName);
        if (parser == null) {
            throw new IllegalArgumentException("No specific parser for annotation: " + annotationName);
        }
        return parser;
    }

    private SequenceKnownAnnotationParser getParser(String annotationName) {
        // containsKey is checked rather than the result of get, so a cached miss (null) is
        // returned without a second registry lookup.
        if (attributeNameToParser.containsKey(annotationName)) {
            return attributeNameToParser.get(annotationName);
        }
        SequenceKnownAnnotationParser parser = findParser(annotationName);
        attributeNameToParser.put(annotationName, parser);
        return parser;
    }

    private SequenceKnownAnnotationParser findParser(String annotationName) {
        if (SequenceKnownAnnotationParsers.hasForAnnotationName(annotationName)) {
            return SequenceKnownAnnotationParsers.getForAnnotationName(annotationName);
        } else {
            return null;
        }
    }

}
