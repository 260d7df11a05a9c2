/*
 * Holds the single parameter for fetching the sequence-to-structure database, a free-text download
 * location. The constructor registers that key in a KeyContainer and every interpreter method
 * delegates to it, in the same way as the create parameters.
 */
package com.zalvevio.progene.base.algo.pdbblastdb;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class DownloadSequenceToStructureDatabaseParameters extends AlgoParametersInterpreter {

   public static final String ID = "download_sequence_to_structure_database_parameters";
   private final KeyContainer keys;

   public DownloadSequenceToStructureDatabaseParameters(AlgoParameters params) {
      super(params);
      // Field initializers have already run at this point, so downloadLocation is non-null when it
      // is registered.
      keys = new KeyContainer(downloadLocation);
   }

   @Override
   public void setToDefault() {
      keys.setToDefault();
   }

   public String getClassKey() {
      return ID;
   }

   public Set<String> getKeys() {
      return keys.getKeySet();
   }

   @Override
   public Collection<Key<?>> getKeyObjects() {
      return keys.getKeys();
   }

   public void enrichHistoryEntry(HistoryEntry entry) {
      keys.enrichHistoryEntry(entry);
   }

   private final ParameterGroup topGroup = ParameterGroup.topLevel("DownloadSequenceToStructureDatabaseParameters", "Parameters");

   /**
    * This is a plain string key rather than a file key, so no directory check applies. No default,
    * mandatory or optional call is made, and its option key differs from its internal name.
    */
   public final StringKey downloadLocation = Keys
           .newStringKey(this, "downloadlocation")
           .withOptionKey("database-location")
           .labelled("Download location")
           .describedAs("Location used for storing downloaded database")
           .inGroup(topGroup)
           .done();
}
