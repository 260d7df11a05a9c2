/*
 * Converts an InputMetadataMapping to a single delimited string and parses it back. Each element
 * is written as its Base64 name and ';', then for each channel its decimal index and '&', followed
 * by Base64 column ':' Base64 value '&' pairs and a closing ';', and finally '.'. The standard
 * Base64 alphabet contains none of the four delimiter characters, so splitting on them cannot cut
 * inside a name or value. Deserializing splits level by level and replays the pieces into a new
 * InputObjectMetadataMappingBuilderImpl, so the builder's duplicate and index checks apply to
 * parsed text too.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMapping;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingException;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingSerializer;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

@ClcObfuscationExclude
public class InputObjectMetadataMappingSerializerImpl implements InputObjectMetadataMappingSerializer {

  /**
   * Delimiters from outermost to innermost: element, channel, pair, and column/value.
   */
  private static final char PER_INPUT_ELEMENT_DELIMITER_CHAR = '.';
  private static final char PER_INPUT_OBJECT_DELIMITER_CHAR = ';';
  private static final char PER_METADATA_VALUE_DELIMITER_CHAR = '&';
  private static final char COLUMN_VALUE_DELIMITER_CHAR = ':';

  @Override
  public String serialize(InputObjectMetadataMapping mapping) {
    // Only InputMetadataMapping instances are supported; any other implementation fails this cast
    // with ClassCastException.
    InputMetadataMapping mappingImpl = (InputMetadataMapping)mapping;

    StringBuilder b = new StringBuilder();

    for (InputMetadataMapping.InputElementMapping inputElementMapping : mappingImpl.getElements()) {
      appendInputElement(inputElementMapping, b);
    }

    return b.toString();
  }

  private static void appendInputElement(InputMetadataMapping.InputElementMapping inputElementMapping, StringBuilder b) {

    b.append(encode(inputElementMapping.getInputElement()));
    // Example: element E with channel 0 holding column C = V is written as "E;0&C:V&;." where E, C
    // and V stand for their Base64 texts.
    b.append(PER_INPUT_OBJECT_DELIMITER_CHAR);

    for (InputMetadataMapping.ChannelMapping inputObjectMapping : inputElementMapping.getChannels()) {
      appendInputObject(inputObjectMapping, b);
    }

    b.append(PER_INPUT_ELEMENT_DELIMITER_CHAR);

  }

  private static void appendInputObject(InputMetadataMapping.ChannelMapping inputObjectMapping, StringBuilder b) {

    // Written as plain decimal, so the all-inputs marker appears as "-1".
    b.append(inputObjectMapping.getChannelIndex());
    b.append(PER_METADATA_VALUE_DELIMITER_CHAR);

    for (MetadataColumnAndValue metadataColumnAndValue : inputObjectMapping.getColumnValues()) {
      final String encodedColumnName = encode(metadataColumnAndValue.getColumnName());
      // Only the string form is kept; deserialize rebuilds every value with
      // MetadataValue.stringValue, so values come back as string values.
      final String metadataValue = metadataColumnAndValue.getColumnValue().getStringValue();
      final String encodedValue = encode(metadataValue);
      b.append(encodedColumnName);
      b.append(COLUMN_VALUE_DELIMITER_CHAR);
      b.append(encodedValue);
      b.append(PER_METADATA_VALUE_DELIMITER_CHAR);
    }

    b.append(PER_INPUT_OBJECT_DELIMITER_CHAR);
  }

  @Override
  public InputMetadataMapping deserialize(String argValue) throws InputObjectMetadataMappingException {

    // StringUtils.split merges adjacent delimiters and drops empty tokens; an empty argument gives
    // no tokens and therefore an empty mapping.
    final String[] inputElements = StringUtils.split(argValue, PER_INPUT_ELEMENT_DELIMITER_CHAR);

    final InputObjectMetadataMappingBuilderImpl builder = new InputObjectMetadataMappingBuilderImpl();

    for (String inputElements1 : inputElements) {
      if (StringUtils.isBlank(inputElements1)) {
        continue;
      }

      parseInputElement(inputElements1, builder);
    }

    return builder.finish();
  }

  private static void parseInputElement(String inputFile, InputObjectMetadataMappingBuilderImpl builder1)
      throws InputObjectMetadataMappingException {
    final String[] split = StringUtils.split(inputFile, PER_INPUT_OBJECT_DELIMITER_CHAR);

    // Reached when the token contains nothing but ';' characters, since split then returns no
    // tokens.
    if (split.length < 1) {
      throw new InputObjectMetadataMappingException("Expected at least an input element name");
    }
    // Base64.getDecoder rejects text that is not valid Base64 with IllegalArgumentException, which
    // is not wrapped in InputObjectMetadataMappingException.
    String elementName = decode2(split[0]);
    final InputObjectMetadataMappingBuilderImpl.InputElementBuilder inputElementBuilder = builder1.beginForInputElement(
        elementName);
    for (int i = 1; i < split.length; i++) {
      String s = split[i];
      if (StringUtils.isBlank(s)) {
        continue;
      }

      parseInputObject(s, inputElementBuilder);
    }

    // If no channel produced values, the builder drops the element instead of recording an empty
    // one.
    inputElementBuilder.endForInputElement();

  }

  private static void parseInputObject(String data,
      InputObjectMetadataMappingBuilderImpl.InputElementBuilder b) throws InputObjectMetadataMappingException {
    String[] split = StringUtils.split(data, PER_METADATA_VALUE_DELIMITER_CHAR);
    if (split.length < 1) {
      throw new InputObjectMetadataMappingException("Expected at least an index");
    }
    final String val = split[0];
    int index;
    try {
      // "-1" parses here and is accepted because beginInputObjectAt is used below rather than
      // beginForInputObject.
      index = Integer.parseInt(val);
    } catch (NumberFormatException nfe) {
      throw new InputObjectMetadataMappingException("Failed to parse index " + val, nfe);
    }

    final InputObjectMetadataMappingBuilder.ForInputObjectBuilder inputObjectBuilder = b
        .beginInputObjectAt(index);

    for (int i = 1; i < split.length; i++) {
      String s = split[i];
      if (StringUtils.isBlank(s)) {
        continue;
      }
      parseMetadataValue(s, inputObjectBuilder);
    }

    inputObjectBuilder.end();
  }

  private static void parseMetadataValue(String item,
      InputObjectMetadataMappingBuilder.ForInputObjectBuilder inputObjectBuilder1)
      throws InputObjectMetadataMappingException {
    String[] split = StringUtils.split(item, COLUMN_VALUE_DELIMITER_CHAR);

    // A pair with a missing or extra ':' fails here; because split merges repeated delimiters,
    // "C::V" still yields two segments.
    if (split.length != 2) {
      throw new InputObjectMetadataMappingException("Expected exactly two segments, got " + Arrays.asList(split));
    }

    String columnName = decode2(split[0]);
    String columnValue = decode2(split[1]);
    inputObjectBuilder1.setMetadataValue(columnName, MetadataValue.stringValue(columnValue));
  }

  /**
   * Uses the platform default charset, as decode2 does when turning bytes back into text.
   */
  private static String encode(final String s) {
    byte[] bytes = s.getBytes();
    return Base64.getEncoder().encodeToString(bytes);
  }

  private static String decode2(String str) {
    final byte[] bytes = Base64.getDecoder().decode(str);
    return new String(bytes);
  }
}
