/*
 * Declares the single parameter of the GC content graph track algorithm, the window size, inside
 * one group. The interpreter lists and resets that parameter through a KeyContainer.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Set;

public class CreateGcContentsGraphTrackParameters extends AlgoParametersInterpreter
{
  private final ParameterGroup windowSizeGroup = ParameterGroup.singleChildOf("gc-content-group", "Parameters", "Window size");
  public final IntegerKey windowSize;

  private KeyContainer keys;

  public CreateGcContentsGraphTrackParameters(AlgoParameters parameters)
  {
    super(parameters);

    // The default of 25 and the bounds 1 and 1001 are all odd, in line with the requirement stated
    // in the description.
    windowSize = Keys.newIntegerKey(this, "windowSize").withOptionKey("window-size").defaultsTo(25).minMax(1, 1001).labelled("Window size").describedAs("Size of window around central base in which to calculate GC contents. Must be odd.").optional().inGroup(windowSizeGroup).done();

    // getKeyObjects, getKeys and setToDefault all act on this container, so a key not added here
    // would not be listed or reset by them.
    keys = new KeyContainer(windowSize);
  }

  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    return keys.getKeys();
  }
  
  public Set<String> getKeys()
  {
    return keys.getKeySet();
  }
  
  @Override
  public void setToDefault()
  {
    keys.setToDefault();
  }
  
  public String getClassKey() {
    return "CreateGcContentsGraphTrackParameters";
  }
}
