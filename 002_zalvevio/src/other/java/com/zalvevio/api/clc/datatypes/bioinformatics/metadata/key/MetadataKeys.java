/*
 * Static entry points for the metadata key builders. The new-key overloads take the parameter set
 * from the interpreter and a unique key it derives from the short name, while the clone overloads
 * start a builder from an existing key.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;

/**
 * Factory methods for metadata column and row key builders.
 *
 *
 */
public final class MetadataKeys
{
  /**
   * No instances; only the static methods are used.
   */
  private MetadataKeys()
  {
  }

  public static MetadataColumnKeyBuilder newMetadataColumnKey(AlgoParametersInterpreter target, String shortName)
  {
    return new MetadataColumnKeyBuilder(target.getAlgoParameters(), target.getUniqueKey(shortName));
  }

  public static MetadataColumnKeyBuilder newMetadataColumnKey(MetadataColumnKey toClone)
  {
    return new MetadataColumnKeyBuilder(toClone);
  }

  public static MetadataRowKeyBuilder newMetadataRowKey(AlgoParametersInterpreter target, String shortName)
  {
    return new MetadataRowKeyBuilder(target.getAlgoParameters(), target.getUniqueKey(shortName));
  }

  public static MetadataRowKeyBuilder newMetadataRowKey(MetadataRowKey toClone)
  {
    return new MetadataRowKeyBuilder(toClone);
  }
}
