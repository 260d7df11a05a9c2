/*
 * Builds metadata column keys: a new builder is tied to a parameter set and a unique key,
 * defaultsTo records any default references as a list, and done wraps the configured builder in a
 * MetadataColumnKeyImpl.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;

import java.util.Arrays;

/**
 * Implementation of the builder for Metadata keys.
 *
 *
 */
public final class MetadataColumnKeyBuilder
    extends AbstractKeyBuilder<MetadataColumnReference, MetadataColumnKeyBuilder>
{
  MetadataColumnKeyBuilder(AlgoParameters target, String uniqueKey)
  {
    super(target, uniqueKey);
    // Installs the implementation's mapper, so references are rendered as their asString text.
    userFormatter(MetadataColumnKeyImpl.NAME_MAPPER);
  }

  MetadataColumnKeyBuilder(MetadataColumnKey toClone)
  {
    super(toClone, MetadataColumnKeyImpl.class);
  }

  @Override
  public MetadataColumnKeyBuilder defaultsTo(MetadataColumnReference... values)
  {
    setDefaultValues(Arrays.asList(values));
    return this;
  }

  @Override
  public MetadataColumnKey done()
  {
    return new MetadataColumnKeyImpl(this);
  }

}
