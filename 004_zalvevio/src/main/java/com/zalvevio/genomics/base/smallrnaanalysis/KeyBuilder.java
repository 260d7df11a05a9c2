/*
 * String-valued parameter key that also exposes a related reference key.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.parameter.keys.Key;

public interface KeyBuilder extends Key<String>
{
   public ReferenceKey getReferenceKey();
}
