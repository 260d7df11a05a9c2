/*
 * Defines the parameters for annotating input with overlap information from another track. There
 * are three keys: a mandatory track selection, a duplicate-annotation switch, and a thread count,
 * and all three are registered in one key container. The constructor builds the keys inside the
 * groups declared as fields, then registers them, and the defaults, key listing and key checker
 * all work through that container. The key checker enables every key. After the interpreter's own
 * validation, it compares the genome of each input track with the genome of the selected overlap
 * track.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.MinElementCountDoneConstraint;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AnnotateWithOverlapInformationParameters
   extends AlgoParametersInterpreter
{
   /**
    * Mandatory track key with option key "track". The checker reads the object selected here to
    * get the reference genome for the compatibility check.
    */
   public final ClcObjectKey        key_parameter_track;

   /**
    * Boolean key that defaults to true. When set, an annotation is kept only once even if it
    * overlaps several times.
    */
   public final BooleanKey         noDublicateAnnotations;
   public final IntegerKey          threadCount;
   
   /**
    * The track key goes in annotationTrackGroup and the boolean key goes in annotationOptionGroup,
    * both under topGroup. Field initializers run before the constructor body, so these groups
    * already exist when the keys are built.
    */
   private final ParameterGroup     topGroup              = ParameterGroup.topLevel("overlap-filter-group",          "Overlap track");
   private final ParameterGroup     annotationTrackGroup  = ParameterGroup.childOf(topGroup, "Select an annotation track for overlap comparison");
   private final ParameterGroup     annotationOptionGroup = ParameterGroup.childOf(topGroup, "Annotation options");

   public AnnotateWithOverlapInformationParameters (final AlgoParameters algoParameters)
   {
      super(algoParameters);
      // The spec names feature tracks, and the allowed types add variant, expression and
      // statistical comparison tracks. Additions must share the same genome, and at least one
      // element must be chosen before the selection can be marked done.
      key_parameter_track =    Keys.newTrackKey(new TypeTrackSpec("Select annotation track for overlap comparison", FeatureTrack.class), this, "track")
                                         .allowedTypes(VariantTrack.class, ExpressionTrack.class, StatisticalComparisonTrack.class)
                                             .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
                                             .withOptionKey("track")
                                             .labelled("Overlap track")
                                             .describedAs("Select overlapping annotation track")
                                             .allowDoneWhen(new MinElementCountDoneConstraint(1))
                                             .inGroup(annotationTrackGroup)
                                             .mandatory()

                                             .done();
      noDublicateAnnotations = Keys.newBooleanKey(this, "no-duplicate-annotations")
                                             .defaultsTo(true)
                                             .labelled("Keep only one copy of duplicate annotations")
                                             .describedAs("With this option checked annotation will not be duplicated in case of a multiple overlap")
                                             .inGroup(annotationOptionGroup)

                                             .done();
      threadCount =             AvailableThreadsParameters.newAvailableThreadsKey(this);
      // The container is filled only here. A key left out would be missing from getKeys,
      // getKeyObjects and setToDefault.
      keys.addKeys(key_parameter_track, noDublicateAnnotations, threadCount);
   }

   /**
    * Returns a fixed literal that is not derived from this class's name, so renaming the class
    * leaves it unchanged.
    */
   public String getClassKey ()
   {
      return "com.zalvevio.datatypes.bioinformatics.gis.refiners.OverlapAnnotateParameters";
   }

   /**
    * Although this is declared below the constructor, it is initialized before the constructor
    * body runs, so the addKeys call above sees a non-null container.
    */
   private final KeyContainer keys = new KeyContainer();
   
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
      // Returns a fresh HashSet, so changes a caller makes do not reach the container's own set.
      return new HashSet<>(keys.getKeySet());
   }

   @Override
   public KeyChecker createKeyChecker (final ApplicationContext applicationContext)
   {
      // Anonymous checker bound to this interpreter's AlgoParameters. It captures
      // applicationContext so the selected track can be resolved during validation.
      return new CachingKeyChecker(getAlgoParameters())
      {
         @Override
         public boolean isEnabled (final Key<?> key, final AlgoInputSelection input, final Activity activity)
         {
            // No key depends on another or on the input, so all keys stay enabled.
            return true;
         }

         @Override
         public void validate (final Collection<? extends Key<?>> keys, final AlgoInputSelection input, final ParameterValidationHandler handler, final Activity activity)
            throws InterruptedException
         {
            // Runs the interpreter's general validation first. The genome check below only adds
            // messages to the same handler.
            AnnotateWithOverlapInformationParameters.this.validate(handler, applicationContext, activity);
            
            // The genome check is skipped until the input is known, because there is nothing to
            // compare against yet.
            if (input.isInputKnown())
            {
               // A null result means no overlap track is resolved yet, and then no genome message
               // is posted.
               Track<?> track = (Track<?>)key_parameter_track.getClcObject(applicationContext);
               if (track != null)
               {
                  ClcObject[] inp = input.getAllInput();
                  // Inputs that are not tracks are ignored. Each incompatible input track posts
                  // its own message, so two mismatched tracks produce two messages.
                  for (ClcObject obj : inp)
                  {
                     if (obj instanceof Track)
                     {
                        Track<?> inputTrack = (Track<?>)obj;
                        Genome inpGenome = inputTrack.getGenome();
                        if (!inpGenome.isCompatible(track.getGenome()))
                        {
                           handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES,
                                                              new Key<?>[] { key_parameter_track });
                        }
                     }
                  }
               }
            }
         }
      };
   }
}
