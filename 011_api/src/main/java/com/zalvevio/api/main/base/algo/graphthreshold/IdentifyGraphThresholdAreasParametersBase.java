/*
 * Describes the user-facing parameters of a graph threshold search and checks them: a sliding
 * window size, optional lower and upper bounds, and an optional annotation track used to restrict
 * or exclude regions. Each setting is a key built against this interpreter, placed in a nested
 * parameter group and registered in one key container, which backs the key listing and default
 * reset. Validation enforces that at least one bound is active, that the bounds are ordered, and
 * that any region restriction has a track. The key checker hides inputs whose switch is off and
 * runs the whole-set validation on each check.
 */
package com.zalvevio.api.main.base.algo.graphthreshold;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IdentifyGraphThresholdAreasParametersBase extends AlgoParametersInterpreter {
  public IdentifyGraphThresholdAreasParametersBase(AlgoParameters in) {
    super(in);
  }

  /**
   * Field initializers run in textual order after the super call, so each group must be declared
   * above the keys that reference it; moving a group below its keys would pass null to inGroup.
   */
  private final ParameterGroup topGroup = ParameterGroup.topLevel("identify-graph-threshold-parameters", "Parameters");

  private final ParameterGroup thresholdGroup = ParameterGroup.childOf(topGroup, "Threshold parameters");
  /**
   * Accepts 1 to 1000000 and defaults to 1, which tests single positions rather than window
   * averages.
   */
  public final IntegerKey window_size = Keys.newIntegerKey(this, "window_size")
    .withOptionKey("window-size")
    .labelled("Window size")
    .describedAs("A window size of 1 checks if individual positions are within the threshold. A window size of 5 checks if the average value of all neighbouring 5-tuples are within the threshold. Increasing the window size can help you prevent jumps in the data messing up the output intervals, or detect regions that are only different when looked at as an interval.")
    .minMax(1, 1000000)
    .defaultsTo(1)
    .inGroup(thresholdGroup)
    .done();

  private final ParameterGroup lowerGroup = ParameterGroup.childOf(thresholdGroup, "Lower threshold parameters");

  private final ParameterGroup upperGroup = ParameterGroup.childOf(thresholdGroup, "Upper threshold parameters");
  /**
   * The switch sits in the parent threshold group, while the value it controls sits in the lower
   * subgroup.
   */
  public final BooleanKey useLowerThreshold = Keys.newBooleanKey(this, "useLowerThreshold")
    .labelled("Use lower threshold")
    .describedAs("Use a lower threshold")
    .withOptionKey("use-lower-threshold")
    .defaultsTo(true)
    .inGroup(thresholdGroup)
    .done();
  /**
   * The default of 0 applies while the lower switch is on, which it is by default.
   */
  public final DoubleKey lower_threshold = Keys.newDoubleKey(this, "lower_threshold")
    .withOptionKey("lower-threshold")
    .labelled("Lower threshold")
    .describedAs("Include parts of the graph with a counts greater than or equal to this number")
    .defaultsTo((Double)0d)
    .inGroup(lowerGroup)
    .done();
  public final BooleanKey useUpperThreshold = Keys.newBooleanKey(this, "useUpperThreshold")
    .labelled("Use upper threshold")
    .describedAs("Use an upper threshold")
    .withOptionKey("use-upper-threshold")
    .defaultsTo(true)
    .inGroup(thresholdGroup)
    .done();
  /**
   * Together with the default lower value of 0, the defaults give the inclusive range 0 to 1000.
   */
  public final DoubleKey upper_threshold = Keys.newDoubleKey(this, "upper_threshold")
    .withOptionKey("upper-threshold")
    .labelled("Upper threshold")
    .describedAs("Include parts of the graph with a counts less than or equal to this number")
    .defaultsTo((Double)1000d)
    .inGroup(upperGroup)
    .done();

  private final ParameterGroup regionGroup = ParameterGroup.childOf(topGroup, "Region parameters");
  private final ParameterGroup regionTrackGroup = ParameterGroup.childOf(regionGroup, "Region track parameters");

  /**
   * Each constant carries the display text that getName returns.
   */
  public enum RegionMode implements Named {
    NO_REGION("No restriction"),
    EXCLUDE("Exclude annotated"),
    INCLUDE("Include annotated only");
    private final String name;
    RegionMode(String name) { this.name = name; }
    public String getName() { return this.name; }
  }

  /**
   * The key is registered under "maskingMode", not the field name, so stored parameters and the
   * command-line option use that spelling.
   */
  public final EnumKey<RegionMode> regionMode = Keys.newEnumKey(this, "maskingMode", RegionMode.class)
    .withOptionKey("masking-mode")
    .labelled("Masking mode")
    .describedAs("With exclude masking, reads are not mapped to annotated regions. With include masking, reads are mapped to annotated regions only")
    .defaultsTo(RegionMode.NO_REGION)
    .inGroup(regionGroup)
    .done();

  /**
   * Optional at the key level; validateInner makes it required whenever the mode is not NO_REGION.
   */
  public final ClcObjectKey regionTrack = Keys.newClcObjectKey(this, "regionTrack")
    .withOptionKey("region-track")
    .labelled("Region track")
    .describedAs("Annotation track used for masking parts of the reference")
    .allowedTypesDescription("annotation track")
    .allowedTypes(FeatureTrack.class)
    .allowAddWhen(new SingleElementAddConstraint())
    .optional()
    .inGroup(regionTrackGroup)
    .done();

  /**
   * Collects the seven public keys, so a new key must be added here to be listed, defaulted and
   * reported by getKeys.
   */
  private final KeyContainer keys = new KeyContainer(
      window_size
    , useLowerThreshold
    , lower_threshold
    , useUpperThreshold
    , upper_threshold
    , regionMode
    , regionTrack
  );

  public String getClassKey() { return "com.zalvevio.api.genomics.base.algo.graphthreshold.IdentifyGraphThresholdAreasParameters"; }
  public final void setToDefault() { this.keys.setToDefault(); }
  @Override public final List<Key<?>> getKeyObjects() { return this.keys.getKeys(); }
  /**
   * Returns a fresh HashSet, so callers can modify the result without touching the container.
   */
  public final Set<String> getKeys() { return new HashSet<String>(this.keys.getKeySet()); }

  @Override
  protected void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {
    // With NO_REGION the track is never read, so a leftover selection is ignored.
    if (regionMode.get() != RegionMode.NO_REGION) {
      Track<?> maskingTrack = (Track<?>) regionTrack.getClcObject(applicationContext);
      if (maskingTrack == null) {
        // Reported when the mode is EXCLUDE or INCLUDE and the key resolves to no object in this
        // application context.
        validatorHandler.postMissingParameter(regionTrack);
      }
    }
    // The ordering check lives in the else branch, so at most one threshold error is posted per
    // validation.
    if (!useLowerThreshold.get() && !useUpperThreshold.get()) {
      validatorHandler.postInconsistentParameters("Either a lower or upper threshold must be used.", lower_threshold, upper_threshold);
    }
    else if (useLowerThreshold.get() && useUpperThreshold.get() && upper_threshold.get() < lower_threshold.get()) {
        validatorHandler.postInconsistentParameters("Upper threshold must be greater than lower threshold", lower_threshold, upper_threshold);
    }
  }

  @Override
  public KeyChecker createKeyChecker(final ApplicationContext applicationContext) {
    // Built per call around the current parameters, capturing the application context so validate
    // can later resolve the region track.
    return new CachingKeyChecker(this.getAlgoParameters()) {
      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException {

        // Keys are compared by identity against this instance's own fields.
        if (key == regionTrack) {
          return regionMode.get() != RegionMode.NO_REGION;
        }
        if (key == lower_threshold) {
          // A disabled bound keeps its stored value, but validateInner ignores it for the ordering
          // check.
          return useLowerThreshold.get();
        }
        if (key == upper_threshold) {
          return useUpperThreshold.get();
        }
        // Window size, both switches and the region mode are always enabled.
        return true;
      }
      @Override
      public void validate(Collection<? extends Key<?>> affectedKeys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException {
        // The affected keys and input selection are not consulted; every call validates the full
        // parameter set through the outer interpreter.
        IdentifyGraphThresholdAreasParametersBase.this.validate(handler, applicationContext, activity);
      }
    };
  }

}
