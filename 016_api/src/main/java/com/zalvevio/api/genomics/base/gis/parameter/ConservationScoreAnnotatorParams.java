/*
 * Declares the parameters for annotating with conservation scores. There are two keys: a mandatory
 * track key whose spec names graph tracks, and a thread count. The constructor adds both to the
 * key container, and setToDefault, getKeys and getKeyObjects delegate to that container.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.GraphTrack;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConservationScoreAnnotatorParams
   extends AlgoParametersInterpreter
{
   /**
    * Single group that holds only the track key.
    */
   private final ParameterGroup  conservationTrackGroup = ParameterGroup.singleChildOf("conservation-score-group",  "Conservation score track", "Select conservation score track");

   public final ClcObjectKey     key_parameter_track;
   public final IntegerKey       threadCount;
   
   public ConservationScoreAnnotatorParams (final AlgoParameters algoParameters)
   {
      super(algoParameters);
      // The internal key name is "track", but users see the option key "conservation-score-track";
      // both names identify the same key.
      key_parameter_track =   Keys.newTrackKey(new TypeTrackSpec("a conservation score track from your genome", GraphTrack.class), this, "track")
                                             .withOptionKey("conservation-score-track")
                                             .labelled("Parameter track")
                                             .describedAs("Select conservation score track")
                                             .mandatory()
                                             .inGroup(conservationTrackGroup)

                                             .done();
      threadCount =           AvailableThreadsParameters.newAvailableThreadsKey(this);
      keys.addKeys(key_parameter_track, threadCount);
   }

   /**
    * Declared after the constructor but initialized before its body runs, so addKeys has a
    * container to fill.
    */
   protected final KeyContainer keys = new KeyContainer();

   public final void setToDefault ()
   {
      keys.setToDefault();
   }

   @Override
   public final List<Key<?>> getKeyObjects ()
   {
      return keys.getKeys();
   }

   @Override
   public final Set<String> getKeys ()
   {
      // Hands out a new HashSet, so callers cannot change the container's key set through the
      // result.
      return new HashSet<>(keys.getKeySet());
   }

   public String getClassKey ()
   {
      return "com.zalvevio.genomics.gis.analysis.ConservationScoreAnnotatorParams";
   }
}
