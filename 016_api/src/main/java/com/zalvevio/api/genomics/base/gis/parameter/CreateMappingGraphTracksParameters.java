/*
 * Builds one optional boolean key for each MappingStats constant and stores it in an EnumMap. Only
 * COVERAGE is on by default, and all the keys share one group. The map's values are added to a key
 * container for defaults and listing. Getters and setters look up a key by its constant, and
 * getSelectedMappingStats collects the constants whose keys are true.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class CreateMappingGraphTracksParameters
   extends AlgoParametersInterpreter
{
   private ParameterGroup                 graphTrackGroup = ParameterGroup.singleChildOf("mapping-graph-track",  "Graph tracks to create", "Graph tracks");
   /**
    * The constructor fills the map for every constant, so a lookup with any non-null MappingStats
    * finds a key.
    */
   private final Map<MappingStats, BooleanKey> keyMap = new EnumMap<>(MappingStats.class);
   private KeyContainer                   keys;

   public CreateMappingGraphTracksParameters (final AlgoParameters algoParameters)
   {
      super(algoParameters);
      // The option key lowercases the constant name and turns underscores into hyphens, so
      // COVERAGE becomes "coverage". The default is true only for COVERAGE.
      for (MappingStats ms : MappingStats.values())
         keyMap.put(ms, Keys.newBooleanKey(this, ms.name())
                               .withOptionKey(ms.name().toLowerCase().replace('_', '-'))
                               .defaultsTo(ms == MappingStats.COVERAGE)
                               .labelled(ms.name)
                               .describedAs("Create " + ms.nameNoCaps + " graph track")
                               .optional()
                               .inGroup(graphTrackGroup)

                               .done());
      // Created after the loop, so it receives every key from the completed map.
      keys = new KeyContainer();
      keys.addKeys(keyMap.values());
   }

   @Override
   public Collection<Key<?>> getKeyObjects ()
   {
      return keys.getKeys();
   }

   public Map<MappingStats, BooleanKey> getKeyMap ()
   {
      // Read-only view of the map. The BooleanKey values themselves can still be changed through
      // put.
      return Collections.unmodifiableMap(keyMap);
   }

   public boolean isCreateMappingStatsTrack (final MappingStats ms)
   {
      return keyMap.get(ms).get();
   }

   public void setCreateMappingStatsTrack (final MappingStats ms, final boolean value)
   {
      keyMap.get(ms).put(value);
   }

   @Override
   public Set<String> getKeys ()
   {
      return keys.getKeySet();
   }

   public void setToDefault ()
   {
      keys.setToDefault();
   }

   public Set<MappingStats> getSelectedMappingStats ()
   {
      // EnumSet keeps declaration order. With default values, the result holds only COVERAGE.
      EnumSet<MappingStats> result = EnumSet.noneOf(MappingStats.class);

      for (MappingStats ms : MappingStats.values())
         if (isCreateMappingStatsTrack(ms))
            result.add(ms);
      return result;
   }

   public String getClassKey ()
   {
      return "CreateMappingGraphTracksParameters";
   }
}
