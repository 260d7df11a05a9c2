/*
 * Row key that stores metadata row references in the algorithm parameters as string parameters
 * under its unique key. The write methods turn references into asString text and the read methods
 * parse text back with MetadataRowReference.fromString. Both directions go through helpers that
 * keep null as null, so a null reference is stored as a null string and read back as null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKey;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

import java.util.ArrayList;
import java.util.List;

public final class MetadataRowKeyImpl
    extends AbstractKey<MetadataRowReference>
    implements MetadataRowKey
{
  /**
   * Installed by MetadataRowKeyBuilder on newly built keys to render references as text.
   */
  static final Mapper<MetadataRowReference, String> NAME_MAPPER = new Mapper<MetadataRowReference, String>()
  {
    @Override
    public String getMappingOf(MetadataRowReference input)
    {
      return input.asString();
    }
  };

  MetadataRowKeyImpl(MetadataRowKeyBuilder builder)
  {
    super(MetadataRowReference.class, builder);
  }

  @Override
  public MetadataRowReference get()
  {
    // Reads one stored string; a null string gives a null reference without calling fromString.
    return toReference((String)parameters.getStringParameter(uniqueKey).getValue());
  }

  @Override
  public List<MetadataRowReference> getAll()
  {
    List<String> values = parameters.getStringParameter(uniqueKey).getValues();
    // Pre-sized to the stored values; each string maps to one reference in the same order, so
    // three strings give three references.
    List<MetadataRowReference> references = new ArrayList<>(values.size());

    for(String stringValue : values)
    {
      references.add(toReference(stringValue));
    }

    return references;
  }

  @Override
  protected void write(MetadataRowReference value)
  {
    parameters.putStringParameter(
        uniqueKey,
        pf.createStringParameter(option,
            shortDescription,
            longDescription,
            pf.createStringParameterValueDefinition("Metadata row reference"),
            isMandatory,
            toRowReferenceStr(value)));
  }

  protected void writeAll(List<MetadataRowReference> values)
  {
    // Converts every reference first, so the whole list is written in a single string parameter.
    List<String> stringValues = new ArrayList<>(values.size());
    for(MetadataRowReference value : values)
    {
      stringValues.add(toRowReferenceStr(value));
    }

    parameters.putStringParameter(uniqueKey,
                                  pf.createStringParameter(option,
                                      shortDescription,
                                      longDescription,
                                      pf.createStringParameterValueDefinition("Metadata row reference"),
                                      isMandatory,
                                      stringValues));
  }

  private MetadataRowReference toReference(String stringValue)
  {
    return stringValue == null ? null : MetadataRowReference.fromString(stringValue);
  }

  private String toRowReferenceStr(MetadataRowReference value)
  {
    return value == null ? null : value.asString();
  }

}
