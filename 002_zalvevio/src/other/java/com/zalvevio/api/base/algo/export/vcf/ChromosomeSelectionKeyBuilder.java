package com.zalvevio.api.base.algo.export.vcf;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Arrays;
import java.util.Set;

/**
 * <p/>
 * <b>Builder:</b><br> Choose an optional default value by setting the <code>... {@link #defaultsTo(String...) defaultsTo(String value)}</code> method in
 * the builder. Map this key to a UI element by the <code>... withOptionKey(String optionKey)</code> method. Choose
 * whether this key must be chosen be a user by the <code>... mandatory()</code> method.
 * The returned chromosomeSelectionKey has not yet been attached to the settings object, so for persistence reasons it is recommended 
 * to store this object in a unique (and persistent between versions) guid.
 *
 */
public class ChromosomeSelectionKeyBuilder extends AbstractKeyBuilder<String, ChromosomeSelectionKeyBuilder> {

  /**
   * Package-private so ChromosomeSelectionKeyImpl can copy it; null if derivedFrom is never
   * called.
   */
  ClcObjectKey chromosomeDerivationKey;

  public ChromosomeSelectionKeyBuilder(AlgoParameters p, String key) {
    super(p, key);
  }
  
  /**
   * Accepts the key only if every type it allows is a Track subtype; an empty constraint map
   * passes. The exception is thrown before the field is set, so a rejected key leaves the builder
   * unchanged.
   */
  public ChromosomeSelectionKeyBuilder derivedFrom(final ClcObjectKey chromosomeDerivationKey){
    //check that every type allowed by chromosomeDerivationKey is a Track
    for(Class clazz: (Set<Class>) (Set) chromosomeDerivationKey.getTypeConstraints().keySet()) {
      try {
        if(!Track.class.isAssignableFrom(clazz)) throw new IllegalArgumentException("ClcObjectKey must enforce value to be of type Track");
      }
      catch (IllegalArgumentException e) {
        throw e;
      }
    }
    this.chromosomeDerivationKey = chromosomeDerivationKey;
    return this;
  }

  @Override
  public ChromosomeSelectionKeyBuilder defaultsTo(String... v) {
    // v is cloned, so later changes to the caller's array do not alter the stored defaults.
    setDefaultValues(Arrays.asList(v.clone()));
    return this;
  }

  @Override
  public ChromosomeSelectionKey done() {
    // The built key takes chromosomeDerivationKey as it is now; calling derivedFrom afterwards
    // does not affect it.
    return new ChromosomeSelectionKeyImpl(this);
  }
}
