package com.zalvevio.progene.base.workflow.metadata.importer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKeyBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadata;
import com.zalvevio.api.clc.base.workflow.metadata.importer.ImportableMetadataException;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataTableUtils;
import com.zalvevio.api.clc.util.EncodingUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Parameters for an import metadata algo that uses a grouping for output channels.
 */
public class ImportMetadataGroupingRuntimeParameters extends AlgoParametersInterpreter {

  /** The class name of the object interpreted by this class. */
  public static final String CLASS_KEY = ImportMetadataGroupingRuntimeParameters.class.getName();
  
  /** Encoded form of metadata values that are an empty string. */
  static final String BLANK = "#";
  
  /** Embedded metadata */
  public final StringKey embedded = ((StringKeyBuilder) Keys.newStringKey(this, "embedded").labelled("Embedded metadata")).mandatory().done();

  /** Class keys of runtime output channels. */
  public final StringKey channelClassKeys = Keys
  .newStringKey(this, "channelClassKeys").withOptionKey("channel-class-keys")
  .labelled("Channels")
  .mandatory()
  .withMultiplicity(1, Integer.MAX_VALUE)
  .done();

  /** Possible metadata values for each channel */
  private final StringKey encodedMetadataValues = Keys
  .newStringKey(this, "encodedMetadataValues").withOptionKey("metadata-values")
  .labelled("Values of metadata")
  .mandatory()
  .withMultiplicity(1, Integer.MAX_VALUE)
  .done();

  /* Metadata values columns in the metadata table. */
  public final StringKey metadataColumns = Keys
  .newStringKey(this, "metadataColumns").withOptionKey("metadata-columns")
  .labelled("Metadata columns")
  .mandatory()
  .withMultiplicity(1, Integer.MAX_VALUE)
  .done();
  
  /** Keys of this class. */
  private final KeyContainer keys = new KeyContainer(new Key<?>[] {embedded, channelClassKeys, encodedMetadataValues, metadataColumns});
  
  /**
   * Sole constructor.
   * 
   * @param parameters the wrapped parameters
   */
  public ImportMetadataGroupingRuntimeParameters(final AlgoParameters parameters) {
    super(parameters);
  }

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

  @Override
  public void setToDefault() {
    keys.setToDefault();
  }

  @Override
  public Set<String> getKeys() {
    return keys.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }
  
  public ImportableMetadata getImportableMetadata() throws ImportableMetadataException {
    final String s = embedded.get();
    // Whitespace-only metadata is rejected as well as null and empty.
    if (StringUtils.isBlank(s)) {
      throw new ImportableMetadataException("Embedded metadata has not been set");
    }
    return new EmbeddedImportableMetadata(s);
  }

  /**
   * Sets the given values as possible metadata values / table or file values for each channel.
   * @param allUnencoded The values for each channel (null or empty elements are stored as blank).
   */
  public void setMetadataValues(final List<List<String>> allUnencoded) {
    final List<String> allEncoded = new ArrayList<>(allUnencoded.size());
    for (final List<String> eachUnencoded : allUnencoded) {
      final String eachEncoded = encodeMetadataValues(eachUnencoded);
      allEncoded.add(eachEncoded);
    }
    // Stored in the same order as the channels; calculate pairs the two lists by index.
    encodedMetadataValues.putAll(allEncoded);
  }

  /**
   * Gets the possible metadata values / table or file values for each channel.
   * @return Values for each channel
   */
  public List<List<String>> getMetadataValues() {
    final List<String> allEncoded = encodedMetadataValues.getAll();
    final List<List<String>> allDecoded = new ArrayList<List<String>>(allEncoded.size());
    for (final String eachEncoded : allEncoded) {
      final List<String> eachDecoded = decodeMetadataValues(eachEncoded);
      allDecoded.add(eachDecoded);
    }
    return allDecoded;
  }
  
  /** Metadata values separator. */
  final static String METADATA_VALUE_SEPARATOR = "-";

  /**
   * Encodes the given list of values in a list-specific way such that decodeMetadataValues returns the same list.
   * @param unencoded The unencoded value.
   * @return The encoded value.
   */
  public static String encodeMetadataValues(final List<String> unencoded) {
    final List<String> encoded = new ArrayList<String>(unencoded.size());
    for (final String eachUnencoded : unencoded) {
      // Null and empty both become BLANK, so both decode to "". A null value does not survive the
      // round trip.
      if (StringUtils.isEmpty(eachUnencoded)) { // This also covers null.
        // Related to use of java properties. Null can not occur (I think).
        encoded.add(BLANK);
        MetadataTableUtils.assertNullsAreTranslatedToBlank();
      } else {
        // Decoding only round-trips if the encoded segment never contains the separator "-".
        // Otherwise it is split into two values.
        encoded.add(EncodingUtil.encode(eachUnencoded));
      }
    }
    // Two empty values give "#-#", which decodes back to ["", ""]. An empty list gives "", which
    // decodes to an empty list.
    return StringUtils.join(encoded, METADATA_VALUE_SEPARATOR);
  }
  
  /**
   * Decodes a list of values encoded by encodeMetadataValues.
   * @param encoded Encoded file or table values of one channel.
   * @return The decoded file or table values.
   */
  public static List<String> decodeMetadataValues(final String encoded) {
    // StringUtils.split merges adjacent separators and drops empty tokens. That is why empty
    // values are written as BLANK instead of being left empty.
    final String[] segments = StringUtils.split(encoded, METADATA_VALUE_SEPARATOR);
    final List<String> result = new ArrayList<String>(segments.length);
    for (final String segment : segments) {
      if (BLANK.equals(segment)) {
        result.add("");
      } else {
        result.add(EncodingUtil.decode(segment));
      }
    }
    return result;
  }
}
