/*
 * Declares the parameters for a fold change graph track: a mandatory control graph track and an
 * optional logarithm base that defaults to base 2. Each key sits in its own child group under one
 * top-level group. The KeyContainer built in the constructor backs the methods that list and reset
 * the keys.
 */
package com.zalvevio.genomics.base.gis.imports.clcobject;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.util.Collection;
import java.util.Set;

public class CreateFoldChangeGraphTrackParameters extends AlgoParametersInterpreter
{  
  /**
   * Field initializers run after super(parameters) returns and before the rest of the constructor
   * body, so these groups exist when the keys below are placed in them.
   */
  private final ParameterGroup topGroup = ParameterGroup.topLevel("fold-change-group", "Control Track");
  private final ParameterGroup controlTrackGroup = ParameterGroup.childOf(topGroup, "Select a control track");
  private final ParameterGroup logarithmGroup = ParameterGroup.childOf(topGroup, "Select a logarithm base");
  public final EnumKey<LogarithmBase> logarithmType;
  public final ClcObjectKey controlTrack;
  private KeyContainer keys;
  
  public CreateFoldChangeGraphTrackParameters(AlgoParameters parameters)
  {
    super(parameters);
    
    logarithmType = Keys.newEnumKey(this, "lnType", LogarithmBase.class).withOptionKey("ln-type").defaultsTo(LogarithmBase.LOG2).labelled("Base of logarithm").describedAs("Select logarithm base").optional().inGroup(logarithmGroup).done();
    // Unlike logarithmType, this key is mandatory and sets no default; its track spec names
    // GraphTrack.
    controlTrack = Keys.newTrackKey(new TypeTrackSpec("Control track", GraphTrack.class), this, "control-track").withOptionKey("control-track").labelled("Control graph track").describedAs("Control graph track").mandatory().inGroup(controlTrackGroup).done();
    
    // The container lists controlTrack before logarithmType, and getKeyObjects, getKeys and
    // setToDefault all delegate to it.
    keys = new KeyContainer(controlTrack, logarithmType);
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
    return "CreateFoldChangeGraphTrackParameters";
  }
  
  public enum LogarithmBase {
    /**
     * Each constant carries a display label that toString returns, so the enum key shows, for
     * example, Log 2 rather than LOG2.
     */
    LOG2("Log 2"), LOG10("Log 10"), LN("Natural logarithm");

    public final String name;

    private LogarithmBase(String name) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }
  }

}
