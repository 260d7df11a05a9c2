/*
 * Declares one mandatory parameter, a gene feature track, and exposes it through a KeyContainer
 * for listing and resetting.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;

import java.util.Collection;
import java.util.Set;

public class CreateTrackFromExperimentalSampleParameters extends AlgoParametersInterpreter
{
  /**
   * This initializer uses this and runs after super(parameters). keyContainer's initializer
   * follows it in text order and so sees geneKey already set. The track spec asks for
   * FeatureTrackType.GENE, and no group is assigned.
   */
  public final ClcObjectKey geneKey = Keys.
          newTrackKey(new TypeTrackSpec("Gene track", FeatureTrackType.GENE), this, "gene-track").
          withOptionKey("gene-track").labelled("Gene track").describedAs("Gene track").mandatory().done();
  
  private final KeyContainer keyContainer = new KeyContainer(geneKey);
  
  public CreateTrackFromExperimentalSampleParameters(AlgoParameters parameters)
  {
    super(parameters);
  }
  
  @Override
  public void setToDefault()
  {
    keyContainer.setToDefault();
  }

  public Set<String> getKeys()
  {
    return keyContainer.getKeySet();
  }
  
  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    return keyContainer.getKeys();
  }

  /**
   * The returned key has no Parameters suffix, while the class keys of the other interpreters keep
   * that suffix.
   */
  public String getClassKey() {
    return "CreateTrackFromExperimentalSample";
  }
}
