/*
 * Declares and checks the inputs for scoring regions with a peak-shape filter. It takes exactly
 * one filter, which must be a Plot, and exactly one feature track of regions. Both keys live in
 * one KeyContainer that serves defaults and key lookups. The key checker runs the inherited
 * validation first. It then hands the filter to PKSFacade for a consistency check against the
 * selected inputs, and it requires every input to lie on a genome compatible with the regions
 * track.
 */
package com.zalvevio.genomics.base.algo.peakshape;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.clc.algo.peakshape.PKSFacade;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;

import java.util.Collection;
import java.util.Set;

public final class PKSScoreRegionsInterpreter extends AlgoParametersInterpreter {

  ParameterGroup topLevelGroup = ParameterGroup.topLevel("peak-shape", "Peak shape parameters");
  ParameterGroup parametersGroup = ParameterGroup.childOf(topLevelGroup, "Input parameters");

  public PKSScoreRegionsInterpreter(AlgoParameters protocol) {
    super(protocol);
  }

  @Override
  public void setToDefault() {
    // Resetting reaches only filter and regions, the two keys in keyContainer.
    keyContainer.setToDefault();
  }

  public String getClassKey() {
    return "peak-shape-score-regions-interpreter";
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

  public final ClcObjectKey filter = Keys.newClcObjectKey(this, "filter")
      .labelled("Peak shape filter")
      .describedAs("Peak shape filter to apply to the data.")
      .allowedType(Plot.class)
      .allowedTypesDescription("Peak shape filter")
      .inGroup(parametersGroup)
      .withMultiplicity(1, 1)
      .mandatory()
      .done();

  /**
   * Exactly one track is required here, but unlike filter, neither mandatory nor optional is
   * called on this key.
   */
  public final ClcObjectKey regions = Keys.newClcObjectKey(this, "regions")
      .labelled("Regions to score")
      .describedAs("Regions where the peak shape filter should be applied")
      .inGroup(parametersGroup)
      .allowedType(FeatureTrack.class)
      .allowedTypesDescription("Annotation Track")
      .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
      .withMultiplicity(1, 1)
      .done();

  /*
   * The internal container responsible for keeping and reseting the keys
   */
  private final KeyContainer keyContainer = new KeyContainer(filter, regions);


  @Override
  public KeyChecker createKeyChecker(final ApplicationContext context) {
    // The anonymous checker captures context, so both the filter and the regions track are
    // resolved through it.
    return new CachingKeyChecker(getAlgoParameters()) {

      @Override
      public void validate(Collection<? extends Key<?>> all, AlgoInputSelection selection, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
        // The inherited validation posts its messages before the filter and genome checks add
        // theirs.
        PKSScoreRegionsInterpreter.this.validate(handler, context, activity);

        for (Key<?> key : all) {
          if ((key.getKey().equals(filter.getKey()))) {
            // This reads the object from the filter field rather than from the iterated key. The
            // filter key is passed along with the inputs and handler, so PKSFacade can report
            // against that key.
            PKSFacade.getInstance().checkFilterParameterConsistent(filter.getClcObject(context), selection.getAllInput(), handler, filter);
          }
          // This is a separate test rather than an else, and it matches the regions key by its key
          // string.
          if ((key.getKey().equals(regions.getKey()))) {
            FeatureTrack featureTrack = (FeatureTrack) ((ClcObjectKey) key).getClcObject(context);
            // With no track resolved, the genome check is skipped and nothing is posted.
            if (featureTrack != null) {
              Genome g1 = featureTrack.getGenome();

              // every input must be on a genome compatible with the regions track
              for (ClcObject clcObject : selection.getAllInput()) {
                // Each input is wrapped as a one-element iterable so its genome is found
                // separately.
                ReadMappingTools.ReadMappingAndGenome asmAndGenome = ReadMappingTools.asReadMappingAndGenome(IterableTools.getSingletonIterable(clcObject));
                if (!g1.isCompatible(asmAndGenome.genome)) {
                  // This posts once for every incompatible input. With three inputs of which two
                  // are on another genome, the handler gets two posts.
                  handler.postInconsistentParameters(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
                }
              }
            }
          }
        }
      }

      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection algoInputSelection, Activity activity) throws InterruptedException {
        // Both keys stay enabled regardless of the input selection.
        return true;
      }

    };
  }
}
