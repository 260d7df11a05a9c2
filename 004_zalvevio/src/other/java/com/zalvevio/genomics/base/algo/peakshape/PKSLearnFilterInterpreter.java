/*
 * Declares the inputs for learning a peak-shape filter and checks them. The inputs are a mandatory
 * positive-region track, an optional negative-region track, and a bin count and bin size that each
 * default to 20. The key container registers the four keys and serves defaults and key lookups.
 * The key checker runs the inherited validation first. It then tests, for each chosen track, that
 * every selected input lies on a genome compatible with the track's genome, and it reports each
 * mismatch to the validation handler.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.Collection;
import java.util.Set;

public final class PKSLearnFilterInterpreter extends AlgoParametersInterpreter {

  ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
  ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Parameters of the algorithms");

  public PKSLearnFilterInterpreter(AlgoParameters protocol) {
    super(protocol);
  }

  @Override
  public void setToDefault() {
    // Resetting reaches only the four keys that were passed to keyContainer.
    keyContainer.setToDefault();
  }

  public String getClassKey() {
    return "peak-shape-learn-filter-interpreter";
  }

  public Set<String> getKeys() {
    return keyContainer.getKeySet();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keyContainer.getKeys();
  }

  /****************************************************************************
   * User input.
   ***************************************************************************/

  public final ClcObjectKey positives = Keys.newClcObjectKey(this, "positives")
      .labelled("Location of positive regions")
      .allowedType(FeatureTrack.class)
      .allowedTypesDescription("Annotation Track")
      .inGroup(parametersGroup)
      .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
      .mandatory()
      .done();

  /**
   * At most one negative track may be chosen, and it may be left empty, unlike positives.
   */
  public final ClcObjectKey negatives = Keys.newClcObjectKey(this, "negatives")
      .labelled("Location of negative regions")
      .allowedType(FeatureTrack.class)
      .allowedTypesDescription("Annotation Track")
      .inGroup(parametersGroup)
      .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
      .withMultiplicity(0, 1)
      .optional()
      .done();

  /**
   * Limited by minMax to 1 to 1000 bins.
   */
  public final IntegerKey numberOfBins = Keys.newIntegerKey(this, "number-of-bins")
      .labelled("Number of bins")
      .describedAs("Number of bins to use for the filter")
      .inGroup(parametersGroup)
      .minMax(1, 1000)
      .defaultsTo(20)
      .done();


  /**
   * Limited by minMax to 1 to 10000 bp per bin.
   */
  public final IntegerKey binSize = Keys.newIntegerKey(this, "binsize")
      .labelled("size of each bin (bp)")
      .labelled("Bin size (bp)")
      .describedAs("Size of each bin (bp)")
      .inGroup(parametersGroup)
      .minMax(1, 10000)
      .defaultsTo(20)
      .done();

  /*
   * The internal container responsible for keeping and reseting the keys
   */
  private final KeyContainer keyContainer = new KeyContainer(positives, negatives, numberOfBins, binSize);


  /**
   * The returned checker captures context, so every track lookup in validate resolves objects
   * through the context given here.
   */
  @Override
  public KeyChecker createKeyChecker(final ApplicationContext context) {
    return new CachingKeyChecker(getAlgoParameters()) {

      @Override
      public void validate(Collection<? extends Key<?>> all, AlgoInputSelection selection, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
        // The outer interpreter's own validation runs before the genome checks, so its messages
        // reach the handler first.
        PKSLearnFilterInterpreter.this.validate(handler, context, activity);

        for (Key<?> key : all) {
          // Keys are matched by their key string, not by identity; that is why the iterated key is
          // cast to ClcObjectKey before its track is read.
          if ((key.getKey().equals(positives.getKey()) || key.getKey().equals(negatives.getKey()))) {
            FeatureTrack featureTrack = (FeatureTrack) ((ClcObjectKey) key).getClcObject(context);
            // An unset negatives key yields no track and is skipped, so an empty optional input
            // posts nothing.
            if (featureTrack != null) {
              Genome g1 = featureTrack.getGenome();

              // every input must be on a genome compatible with the track's
              for (ClcObject clcObject : selection.getAllInput()) {
                // Each input is wrapped as a one-element iterable so its genome can be resolved on
                // its own.
                ReadMappingTools.ReadMappingAndGenome asmAndGenome = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(clcObject));
                if (!g1.isCompatible(asmAndGenome.genome)) {
                  // This posts once for every incompatible input for each track. With both tracks
                  // set and two inputs on another genome, the handler receives four posts.
                  handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
              }
            }
          }
        }
      }

      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
        // Every key stays enabled whatever the selection, so no option is ever greyed out.
        return true;
      }

    };
  }
}
