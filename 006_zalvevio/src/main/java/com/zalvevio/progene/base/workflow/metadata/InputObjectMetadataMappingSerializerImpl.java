/*
 * Converts an input-object metadata mapping to a flat delimited string and back. serialize walks
 * each input element, then each indexed input object inside it, then each column/value pair,
 * encoding names and values with EncodingUtil and ending each level with its own delimiter
 * character. deserialize splits the text at the same characters level by level and drives a
 * builder through begin and end calls for each element and each object, then calls finish to
 * produce the mapping. serialize accepts only InputObjectMetadataMappingImpl instances, and values
 * are written and read back as plain string metadata values.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingException;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingSerializer;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.util.EncodingUtil;

import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of the serialization of input object metadata mappings.
 * See {@link InputObjectMetadataMappingSerializer}.
 */
public class InputObjectMetadataMappingSerializerImpl implements InputObjectMetadataMappingSerializer {
    /**
     * Each level has its own character: '.' ends an element, ';' ends the element name and each
     * object, '&' ends the index and each pair, and ':' separates column from value; parsing
     * splits on these raw characters, so encoded names and values must not contain them.
     */
    private static final char PER_INPUT_ELEMENT_DELIMITER_CHAR = '.';
    private static final char PER_INPUT_OBJECT_DELIMITER_CHAR = ';';
    private static final char PER_METADATA_VALUE_DELIMITER_CHAR = '&';
    private static final char COLUMN_VALUE_DELIMITER_CHAR = ':';

    @Override
    public String serialize(InputObjectMetadataMapping mapping) {
        // Any other implementation of the interface fails here with a ClassCastException.
        final InputObjectMetadataMappingImpl cast = (InputObjectMetadataMappingImpl) mapping;
        final StringBuilder sb = new StringBuilder();
        Collection<InputObjectMetadataMappingImpl.InputElementValues> allInputElementValues =
                cast.getAllInputElementValues();
        for (InputObjectMetadataMappingImpl.InputElementValues each: allInputElementValues) {
            // Example: element E holding object 0 with column c = v becomes
            // enc(E);0&enc(c):enc(v)&;. where enc is the EncodingUtil result.
            serialize(each, sb);
        }
        return sb.toString();
    }

    private static void serialize(InputObjectMetadataMappingImpl.InputElementValues inputElementValues,
                                  StringBuilder sb) {
        // The name comes first so that deserializeForInputElement can take token 0 of the ';'
        // split as the name.
        sb.append(encode(inputElementValues.getInputElementName()));
        sb.append(PER_INPUT_OBJECT_DELIMITER_CHAR);
        Collection<InputObjectMetadataMappingImpl.InputObjectValues> allInputObjectValues =
                inputElementValues.getAllInputObjectValues();
        for (InputObjectMetadataMappingImpl.InputObjectValues inputObjectValues: allInputObjectValues) {
            serialize(inputObjectValues, sb);
        }
        // The trailing '.' leaves an empty last token on the way back in, which StringUtils.split
        // drops.
        sb.append(PER_INPUT_ELEMENT_DELIMITER_CHAR);
    }

    private static void serialize(InputObjectMetadataMappingImpl.InputObjectValues inputObjectValues,
                                  StringBuilder sb) {
        // The index is written as plain decimal digits without encoding, and Integer.parseInt
        // reads it back.
        sb.append(inputObjectValues.getIndex());
        sb.append(PER_METADATA_VALUE_DELIMITER_CHAR);
        Collection<MetadataColumnAndValue> columnNameAndValues = inputObjectValues.getColumnNameAndValues();
        for (MetadataColumnAndValue  columnNameAndValue: columnNameAndValues) {
            sb.append(encode(columnNameAndValue.getColumnName()));
            sb.append(COLUMN_VALUE_DELIMITER_CHAR);
            // Only the string form of the value is kept, so any other value type comes back as a
            // string value.
            sb.append(encode(columnNameAndValue.getColumnValue().getStringValue()));
            sb.append(PER_METADATA_VALUE_DELIMITER_CHAR);
        }
        sb.append(PER_INPUT_OBJECT_DELIMITER_CHAR);
    }

    @Override
    public InputObjectMetadataMappingImpl deserialize(String text) throws InputObjectMetadataMappingException {
        // StringUtils.split drops empty tokens and merges runs of delimiters; empty text gives no
        // tokens and an empty mapping.
        final String[] forAllInputElements = StringUtils.split(text, PER_INPUT_ELEMENT_DELIMITER_CHAR);
        final InputObjectMetadataMappingBuilderImpl builder = new InputObjectMetadataMappingBuilderImpl();
        for (String forInputElement: forAllInputElements) {
            if (!StringUtils.isBlank(forInputElement)) {
                deserializeForInputElement(forInputElement, builder);
            }
        }
        InputObjectMetadataMappingImpl mapping = builder.finish();
        return mapping;
    }

    private static void deserializeForInputElement(String forInputElement,
                                                   InputObjectMetadataMappingBuilderImpl target)
                throws InputObjectMetadataMappingException {
        final String[] forAllInputObjects = StringUtils.split(forInputElement, PER_INPUT_OBJECT_DELIMITER_CHAR);
        // Input that is not blank always yields at least one token, so this check only guards the
        // name lookup below.
        if (forAllInputObjects.length < 1) {
            throw new InputObjectMetadataMappingException("Expected at least an input element name");
        }
        final String inputElementName = decode(forAllInputObjects[0]);
        InputObjectMetadataMappingBuilderImpl.ForInputElementBuilderImpl inputElementBuilder =
                target.beginForInputElement(inputElementName);
        // Starts at 1 because token 0 is the element name; each later token is one input object.
        for (int i = 1; i < forAllInputObjects.length; i++) {
            String forInputObject = forAllInputObjects[i];
            if (!StringUtils.isBlank(forInputObject)) {
                deserializeForInputObject(forInputObject, inputElementBuilder);
            }
        }
        // Closes the element on the builder, and only after all of its objects have been added.
        inputElementBuilder.endForInputElement();
    }

    private static void deserializeForInputObject(String forInputObject,
                                                  InputObjectMetadataMappingBuilderImpl.ForInputElementBuilderImpl target)
            throws InputObjectMetadataMappingException {
        final String[] segments = StringUtils.split(forInputObject, PER_METADATA_VALUE_DELIMITER_CHAR);
        if (segments.length < 1) {
            // A segment that is not blank always splits into at least one token, so index 0 below
            // exists.
            throw new InputObjectMetadataMappingException("Expected at least an index");
        }
        final String indexString = segments[0];
        final int index;
        try {
            index = Integer.parseInt(indexString);
        } catch (NumberFormatException e) {
            // A token that is not a number, such as "x1", ends the whole parse with the parse
            // error as its cause.
            throw new InputObjectMetadataMappingException("Failed to parse index " + indexString, e);
        }
        // Token 0 is the index; tokens 1 and later are column:value pairs added to this object
        // before end() closes it.
        InputObjectMetadataMappingBuilder.ForInputObjectBuilder inputObjectBuilder = target.beginFor(index);
        for (int i = 1; i < segments.length; i++) {
            final String segment = segments[i];
            if (!StringUtils.isBlank(segment)) {
                deserializeForMetadataValue(segment, inputObjectBuilder);
            }
        }
        inputObjectBuilder.end();
    }

    private static void deserializeForMetadataValue(String segment,
                                                    InputObjectMetadataMappingBuilder.ForInputObjectBuilder target)
            throws InputObjectMetadataMappingException {
        final String[] columnAndValue = StringUtils.split(segment, COLUMN_VALUE_DELIMITER_CHAR);
        // Empty tokens are dropped by the split, so "c:" or ":v" gives one part and is rejected
        // here, as is a value holding a raw ':'.
        if (columnAndValue.length != 2) {
            throw new InputObjectMetadataMappingException(
                    "Expected exactly two segments, got " + Arrays.asList(columnAndValue));
        }
        final String columnName = decode(columnAndValue[0]);
        final String stringValue = decode(columnAndValue[1]);
        // Every value is rebuilt as a string value, which matches what serialize writes.
        final MetadataValue columnValue = MetadataValue.stringValue(stringValue);
        target.setMetadataValue(columnName, columnValue);
    }

    /**
     * Returns a new array of the four delimiter characters each time.
     */
    static char[] getMagicCharacters() {
        return new char[] {
                PER_INPUT_ELEMENT_DELIMITER_CHAR,
                PER_INPUT_OBJECT_DELIMITER_CHAR,
                PER_METADATA_VALUE_DELIMITER_CHAR,
                COLUMN_VALUE_DELIMITER_CHAR
        };
    }

    /**
     * Names and values pass through EncodingUtil on both sides, so serialize and deserialize must
     * use the same pair of calls.
     */
    private static String encode(String value) {
        return EncodingUtil.encode(value);
    }

    private static String decode(String value) {
        return EncodingUtil.decode(value);
    }
}
