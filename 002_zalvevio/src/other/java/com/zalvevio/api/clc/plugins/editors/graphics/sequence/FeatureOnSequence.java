/*
 * A fixed pairing of a sequence and one feature, with equality and hashing defined on the two
 * parts so it can serve as a set or map key.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public final class FeatureOnSequence
{
  public final Sequence sequence;
  public final Feature feature;

  public FeatureOnSequence(Sequence sequence, Feature feature)
  {
    this.sequence = sequence;
    this.feature = feature;
  }

  @Override
public boolean equals(Object other)
  {
    if (other == this)
      return true;
    if (!(other instanceof FeatureOnSequence))
      return false;
    FeatureOnSequence row = (FeatureOnSequence)other;
    // Both parts are compared by reference, so two pairs are equal only when they hold the very
    // same sequence and feature objects.
    return this.sequence==row.sequence && feature == row.feature;
  }

  @Override
public int hashCode() {
    int hash = 19;
    // Uses the parts' own hash codes, so a null part throws NullPointerException here; with hashes
    // 1 and 2 the result is 31*(31*19+1)+2 = 18292.
    hash = 31 * hash + sequence.hashCode();
    hash = 31 * hash + feature.hashCode();
    return hash;
  }

  @Override
public String toString() {
    return "FeatureOnSequence["+sequence+", "+feature+"]";
  }

}
