/*
 * Holds the options for turning input objects into tracks. Three booleans choose which tracks to
 * create (sequence, annotation, reads), a multi-valued string lists the annotation types, and a
 * switch sorts the sequences by name. Every key is built by a field initializer and collected into
 * one container, which drives defaults, key listing and history recording. enrichHistoryEntry
 * writes each key's short description and user string into a history entry, and leaves out the
 * annotation types whenever annotation tracks are switched off.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.parameter.keys.StringKey;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Collection;
import java.util.Set;

public class ConvertToTracksParameters
   extends AlgoParametersInterpreter
{
   /**
    * Only featureTypes uses tracksGroup and only sortChromosomes uses genomeGroup. The three
    * create switches sit in the shared OUTPUT_OPTIONS group.
    */
   private final ParameterGroup topGroup                 = ParameterGroup.topLevel("tracks",                                "Select tracks to create");
   private final ParameterGroup tracksGroup              = ParameterGroup.childOf(topGroup, "Tracks");
   private final ParameterGroup genomeGroup              = ParameterGroup.childOf(topGroup, "Genome");

   /**
    * Defaults to true, so a sequence track is created unless the user turns it off.
    */
   public final BooleanKey      createSymbolTrack        = Keys.newBooleanKey(this, "create-sequence-track")
                                                                       .labelled("Create sequence track")
                                                                       .describedAs("Create a reference genome track by extracting sequence data from input objects")
                                                                       .defaultsTo(true)
                                                                       .inGroup(ParameterGroup.OUTPUT_OPTIONS)

                                                                       .done();
   public final BooleanKey      createFeatureTracks       = Keys.newBooleanKey(this, "create-annotation-tracks")
                                                                       .describedAs("Create tracks by extracting annotation data from input objects")
                                                                       .labelled("Create annotation tracks")
                                                                       .defaultsTo(true)
                                                                       .inGroup(ParameterGroup.OUTPUT_OPTIONS)

                                                                       .done();
   /**
    * The multiplicity of 0 to Integer.MAX_VALUE allows an empty list, and each listed type yields
    * its own track.
    */
   public final StringKey       featureTypes             = Keys.newStringKey(this, "annotation-types")
                                                                       .labelled("Annotation types")
                                                                       .describedAs("Types of annotations to extract. Each type will give rise to its own track.")
                                                                       .withMultiplicity(0, Integer.MAX_VALUE)
                                                                       .inGroup(tracksGroup)

                                                                       .done();
   /**
    * Unlike the other two create switches, this one defaults to false.
    */
   public final BooleanKey      createMatchTrack         = Keys.newBooleanKey(this, "create-reads-track")
                                                                       .labelled("Create reads track")
                                                                       .describedAs("Create a reads track by extracting mapping data from input mapping")
                                                                       .defaultsTo(false)
                                                                       .inGroup(ParameterGroup.OUTPUT_OPTIONS)

                                                                       .done();
   public final BooleanKey      sortChromosomes          = Keys.newBooleanKey(this, "sort-chromosomes")
                                                                       .labelled("Sort sequences by name")
                                                                       .describedAs("Sort sequences based on their names, where letters are sorted alphabetically and numbers are sorted numerically")
                                                                       .defaultsTo(true)
                                                                       .inGroup(genomeGroup)

                                                                       .done();

   /**
    * Instance initializers run top to bottom, so every key above is already built here. Moving
    * this line above a key field would put a null into the container.
    */
   private final KeyContainer   keyContainer             = new KeyContainer(createSymbolTrack, createFeatureTracks, featureTypes, createMatchTrack, 
                                                                            sortChromosomes);

   public ConvertToTracksParameters (final AlgoParameters algoParameters)
   {
      super(algoParameters);
   }

   public void setToDefault ()
   {
      keyContainer.setToDefault();
   }

   @Override
   public Set<String> getKeys ()
   {
      // Returns the container's set itself, not a copy.
      return keyContainer.getKeySet();
   }

   @Override
   public Collection<Key<?>> getKeyObjects ()
   {
      return keyContainer.getKeys();
   }

   public String getClassKey ()
   {
      return "com.zalvevio.genomics.base.gis.imports.clcobject.ConvertToTracksParameters";
   }

   /**
    * Records the parameters in the given history entry. For each key in the container it adds one
    * entry pairing the key's short description with its user string.
    */
   public void enrichHistoryEntry (final HistoryEntry entry)
   {
      for (Key<?> key : keyContainer.getKeys())
      {
         // Compares by reference against the featureTypes key. For example, with
         // createFeatureTracks false, four of the five keys are recorded and the annotation types
         // are omitted.
         if ((key == featureTypes) && !createFeatureTracks.get())
            continue;
         entry.addParameterEntry(key.getShortDescription(), key.getUserString());
      }
   }
}
