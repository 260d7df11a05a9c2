/*
 * Describes the inputs to variant linkage: one mandatory read-mapping object, a linkage distance
 * from 0 to 10 and a flag that coalesces adjacent variants instead of linking them. The three keys
 * sit in one container to which the interpreter overrides delegate. The static ONE_TRACK_ONLY
 * constraint limits how read-mapping selections may be combined.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingObject;

import java.util.Collection;
import java.util.Set;

public class LinkageParameters extends AlgoParametersInterpreter
{
  /**
   * Accepts ReadMappingObject inputs, and additions to the selection are also checked by
   * ONE_TRACK_ONLY.
   */
  public final ClcObjectKey readMapping
          = Keys.newClcObjectKey(this, "mapping").labelled("Mapping").describedAs("Read mapping track or stand alone mapping").allowedTypesDescription("read mapping track or stand alone mapping").allowedTypes(ReadMappingObject.class).allowAddWhen(ONE_TRACK_ONLY).mandatory().done();
  public final IntegerKey linkageDistance
          = Keys.newIntegerKey(this, "linkageDistance").labelled("Linkage Distance").describedAs("The algorithm will attempt to link variants that are within this distance of each other").minMax(0, 10).defaultsTo(1).mandatory().done();
  public final BooleanKey coalesce
          = Keys.newBooleanKey(this, "coalesce").labelled("Coalesce adjacent variants").describedAs("If set, the algorithm will coalesce adjacent variants into of linking them").defaultsTo(false).mandatory().done();
  /**
   * Declared after the three keys because Java runs field initializers in text order; placed
   * earlier, the container would receive null references.
   */
  private KeyContainer keys
          = new KeyContainer(readMapping, linkageDistance, coalesce);

  public LinkageParameters(AlgoParameters parameters)
  {
    super(parameters);
  }

  @Override
  public Collection<Key<?>> getKeyObjects()
  {
    return keys.getKeys();
  }

  @Override
  public String getClassKey()
  {
    // A short literal rather than a qualified class name.
    return "LinkageParameters";
  }

  @Override
  public void setToDefault()
  {
    keys.setToDefault();
  }

  @Override
  public Set<String> getKeys()
  {
    return keys.getKeySet();
  }

  public static final SelectionAddConstraint ONE_TRACK_ONLY = new SelectionAddConstraint()
  {
    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, ClcObject candidateObject, Target<String> errorMessages)
    {
      // A track may only join an empty selection: with one mapping already chosen, adding a track
      // gives this message.
      if (candidateObject instanceof Track && 0 < selectedObjects.length)
      {
        errorMessages.put("Only one track may be selected");
      }

      // Once a track is the only selection, any further candidate is refused; adding a second
      // track gives both messages.
      if (selectedObjects.length == 1 && selectedObjects[0] instanceof Track)
      {
        errorMessages.put("A readmapping track has already been selected");
      }
    }

  };
}
