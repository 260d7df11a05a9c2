/*
 * Builds metadata row keys: a new builder is tied to a parameter set and a unique key, defaultsTo
 * records any default references as a list, and done wraps the configured builder in a
 * MetadataRowKeyImpl.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

import java.util.Arrays;

/**
 * Implementation of the builder for Metadata keys.
 *
 *
 */
public final class MetadataRowKeyBuilder
    extends AbstractKeyBuilder<MetadataRowReference, MetadataRowKeyBuilder>
{
  MetadataRowKeyBuilder(AlgoParameters target, String uniqueKey)
  {
    super(target, uniqueKey);
    // Installs the implementation's mapper, so references are rendered as their asString text.
    userFormatter(MetadataRowKeyImpl.NAME_MAPPER);
  }

  MetadataRowKeyBuilder(MetadataRowKey toClone)
  {
    super(toClone, MetadataRowKeyImpl.class);
  }

  @Override
  public MetadataRowKeyBuilder defaultsTo(MetadataRowReference... values)
  {
    setDefaultValues(Arrays.asList(values));
    return this;
  }

  @Override
  public MetadataRowKey done()
  {
    return new MetadataRowKeyImpl(this);
  }

}
