/*
 * Column key that keeps metadata column references in the algorithm parameters as string
 * parameters stored under the key's unique key. Writing turns each reference into its asString
 * text, and reading parses the stored text with MetadataColumnReference.fromString. Single values
 * and lists go through the same two helpers, so a null reference is stored as a null string and a
 * null string is read back as a null reference.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;

import java.util.ArrayList;
import java.util.List;

public final class MetadataColumnKeyImpl
    extends AbstractKey<MetadataColumnReference>
    implements MetadataColumnKey
{
  /**
   * Shared with MetadataColumnKeyBuilder, which installs it when a new key is built.
   */
  static final Mapper<MetadataColumnReference, String> NAME_MAPPER = new Mapper<MetadataColumnReference, String>()
  {
    @Override
    public String getMappingOf(MetadataColumnReference input)
    {
      return input.asString();
    }
  };

  MetadataColumnKeyImpl(MetadataColumnKeyBuilder builder)
  {
    super(MetadataColumnReference.class, builder);
  }

  @Override
  public MetadataColumnReference get()
  {
    // Reads the one stored string; a null string gives a null reference without calling
    // fromString.
    return toReference((String)parameters.getStringParameter(uniqueKey).getValue());
  }

  @Override
  public List<MetadataColumnReference> getAll()
  {
    // The result is sized to the stored values so entries map one to one in order: two stored
    // strings give two references, and a null entry stays null.
    List<String> values = parameters.getStringParameter(uniqueKey).getValues();
    List<MetadataColumnReference> references = new ArrayList<>(values.size());

    for(String stringValue : values)
    {
      references.add(toReference(stringValue));
    }

    return references;
  }

  @Override
  protected void write(MetadataColumnReference value)
  {
    parameters.putStringParameter(
        uniqueKey,
        pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition("Metadata column reference"),
            isMandatory,
            toColumnReferenceStr(value)));
  }

  protected void writeAll(List<MetadataColumnReference> values)
  {
    List<String> stringValues = new ArrayList<>(values.size());
    for(MetadataColumnReference value : values)
    {
      stringValues.add(toColumnReferenceStr(value));
    }

    parameters.putStringParameter(uniqueKey,
                                  pf.createStringParameter(option,
                                      shortDescription,
                                      longDescription,
                                      pf.createStringParameterValueDefinition("Metadata column reference"),
                                      isMandatory,
                                      stringValues));
  }

  private MetadataColumnReference toReference(String stringValue)
  {
    return stringValue == null ? null : MetadataColumnReference.fromString(stringValue);
  }

  private String toColumnReferenceStr(MetadataColumnReference value)
  {
    return value == null ? null : value.asString();
  }

}
