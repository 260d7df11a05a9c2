/*
 * Defines the settings of local realignment: how reads are realigned, an optional guidance-variant
 * track with three options that depend on it, output choices and a thread count. All nine keys go
 * into one container in the constructor, and the key, default and key-object overrides delegate to
 * it. createKeyChecker wraps the inherited checker so that the three guidance options report as
 * disabled while no guidance track is set. enrichHistoryEntryWithAllEnabledParameters uses that
 * checker to record only enabled keys. GUIDANCE_TRACK_CONSTRAINT refuses a guidance candidate that
 * is not a variant track or whose genome does not match the first input's.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.algorithm.selection.SingleElementAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class LocalRealignmentAlgoParameters extends AlgoParametersInterpreter
{
  /** All parameters */
  public final KeyContainer keys;

  // Parameter groups
  public final ParameterGroup topOptions =
    ParameterGroup.topLevel("realignmentOptions", "Realignment settings");
  /**
   * Child of topOptions holding the two alignment keys; variantOptions below is its sibling under
   * the same top group.
   */
  public final ParameterGroup alignmentOptions =
    ParameterGroup.childOf(topOptions, "Alignment settings");

  // Individual input parameters...

  /** Turn on/off the realignment of reads having unaligned ends also known as soft-clipped */
  public final BooleanKey realignUnalignedEnds =
    Keys.newBooleanKey(this, "realignUnalignedEnds")
      .withOptionKey("realign-unaligned-ends")
      .labelled("Realign unaligned ends")
      .describedAs("Attempt to align any unaligned read ends, also known as " +
            "soft-clipped read ends, in the mapping.")
      .defaultsTo(true)
      .inGroup(alignmentOptions)
      .done();

   /** Number of realignment passes */
   public final IntegerKey realignmentPasses =
     Keys.newIntegerKey(this, "realignmentPasses")
       .withOptionKey("realignment-passes")
       .labelled("Multi-pass realignment")
       .describedAs("How many iterations should the realigner perform.")
       .minMax(1, 10)
       .defaultsTo(2)
       .inGroup(alignmentOptions)
       .done();

  // Guidance options

  public final ParameterGroup variantOptions =
    ParameterGroup.childOf(topOptions, "Guidance-variant settings");

  /** (Optional) track with extrinsic variants */
  public final ClcObjectKey variants
    = Keys.newClcObjectKey(this, "guidanceVariantTrack")
    .withOptionKey("guidance-variant-track")
    .labelled("Guidance-variant track")
    .describedAs("Track of variants used to guide the realignment.")
    .defaultsTo((ClcUrlBean)null)
    .inGroup(variantOptions)
    .allowedType(VariantTrack.class)
    .allowedTypesDescription("guidance-variant track")
    .allowAddWhen(new SingleElementAddConstraint())
    .allowAddWhen(GUIDANCE_TRACK_CONSTRAINT)
    .done();

  // Extrinsic variant options
  public final BooleanKey allowInsertionMismatches =
    Keys.newBooleanKey(this, "allow-insertion-mismatches")
      .labelled("Allow guidance insertion mismatches")
      .describedAs("Allow mismatches in guidance insertions")
      .defaultsTo(true)
      .inGroup(variantOptions)
      .done();

  /**
   * Default 200 within 1 to 100000; like the other guidance options, it is disabled by
   * createKeyChecker while no guidance track is set.
   */
  public final IntegerKey maxExtrinsicVariantLength =
    Keys.newIntegerKey(this, "maxExtrinsicVariantLength")
      .withOptionKey("max-extrinsic-variant-length")
      .labelled("Maximum guidance-variant length")
      .describedAs("Guidance variants longer than threshold length will be ignored")
      .minMax(1, 100000)
      .defaultsTo(200)
      .inGroup(variantOptions)
      .done();

  /**
   * Defaults to off, and is one of the three keys whose enabled state depends on variants being
   * set.
   */
  public final BooleanKey forceVariants =
    Keys.newBooleanKey(this, "forceGuidingVariants")
      .withOptionKey("force-guiding-variants")
      .labelled("Force realignment to guidance-variants")
      .describedAs("Forces reads to be realigned to guidance-variants. Use " +
          "with (intrinsic) variants called on the data set to be realigned. " +
          "Do NOT use with (extrinsic) variants, such as dbSNP / Cosmic annotations.")
      .defaultsTo(false)
      .inGroup(variantOptions)
      .done();

  // Output settings
  public enum OutputMode implements Named, Described
  {
    /**
     * TRACK outputs a reads track, while CLUSTER, the key's default, outputs stand-alone mappings.
     */
    TRACK("Create reads track",
        "Recommended when the result is intended for downstream comparative analysis and visualization."),
    CLUSTER("Create stand-alone read mappings",
        "Recommended when there is a need for attending to details of the mapping " +
        "and/or where comparative analysis is not intended.");
    private final String name;
    private final String description;
    OutputMode(String name, String description)
    {
      this.name = name;
      this.description = description;
    }
    @Override
    public String getName()        {return name;}
    @Override
    public String getDescription() {return description;}
  }

  /**
   * Marked optional, with CLUSTER as the value setToDefault restores.
   */
  public final EnumKey<OutputMode> outputMode =
    Keys.newEnumKey(this, "outputMode", OutputMode.class)
    .withOptionKey("output-mode")
    .labelled("Output mode")
    .describedAs("Whether to output a read-mapping-track or a legacy read-mapping.")
    .defaultsTo(OutputMode.CLUSTER)
    .optional()
    .inGroup(ParameterGroup.OUTPUT_OPTIONS)
    .done();

  public final BooleanKey outputRoiTrack =
    Keys.newBooleanKey(this, "outputRoiTrack")
    .withOptionKey("output-roi-track")
    .labelled("Output track of realigned regions")
    .describedAs("Output a track of regions-of-interest informing about " +
        "where realignment has improved the data set.")
    .defaultsTo(true)
    .inGroup(ParameterGroup.OUTPUT_OPTIONS)
    .done();

  /**
   * Built by AvailableThreadsParameters against this interpreter rather than through Keys like the
   * other keys.
   */
  public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

  // Error messages

  private static final String GUIDANCE_TRACK_INVALID =
      "Guidance track is not a track of variants.";

  /**
   * Added by GUIDANCE_TRACK_CONSTRAINT when the candidate's genome is not compatible with the
   * first input's.
   */
  private static final String GUIDANCE_TRACK_GENOME_MISMATCH_MSG =
      "Guidance track is not compatible with read-mappings.";

  public LocalRealignmentAlgoParameters(AlgoParameters algoParameters)
  {
    super(algoParameters);

    // Field initializers have run by now, so all nine keys exist; a key left out of this list
    // would be skipped by setToDefault, getKeys, getKeyObjects and the history loop.
    keys = new KeyContainer(
        realignUnalignedEnds, realignmentPasses,
        variants, allowInsertionMismatches, maxExtrinsicVariantLength, forceVariants,
        outputMode, outputRoiTrack, threadCount
    );
  }

  @Override
  public Set<String> getKeys()
  {
    return keys.getKeySet();
  }

  @Override
  public void setToDefault()
  {
    keys.setToDefault();
  }

  @Override
  public String getClassKey()
  {
    // A fixed literal that differs from this class's own qualified name; it is what getClassKey
    // reports, independent of where the class lives.
    return "com.zalvevio.localrealignment.algo.LocalRealignmentAlgoParameters";
  }

  @Override
  public List<Key<?>> getKeyObjects()
  {
    return keys.getKeys();
  }

  // Overwritten from AlgoParametersInterpreter to augment the checking
  @Override
  public KeyChecker createKeyChecker(final ApplicationContext applicationContext)
  {
    // Returns an anonymous checker that adds one rule to the inherited checker and forwards
    // everything else to it.
    return new CachingKeyChecker(super.getAlgoParameters())
    {
      // The qualified super call reaches the inherited createKeyChecker; an unqualified call would
      // dispatch back to this override and recurse without end.
      private final KeyChecker superKeyChecker = LocalRealignmentAlgoParameters.super.createKeyChecker(applicationContext);

      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input,
          Activity activity) throws InterruptedException
      {

        // variants option are only enabled if variants have been set
        if (variants.get() == null &&
            (key == allowInsertionMismatches ||  key == maxExtrinsicVariantLength || key == forceVariants))
        {
          // With no guidance track, allowInsertionMismatches, maxExtrinsicVariantLength and
          // forceVariants are reported disabled without asking the inherited checker; variants
          // itself and every other key fall through to it.
          return false;
        }

        return superKeyChecker.isEnabled(key, input, activity);
      }

      @Override
      public void validate(Collection<? extends Key<?>> keys,
          AlgoInputSelection input, ParameterValidationHandler validationHandler,
          Activity activity) throws InterruptedException
      {
        // No extra validation is added; all checks come from the inherited checker.
        superKeyChecker.validate(keys, input, validationHandler, activity);
      }
    };
  }

  public final void enrichHistoryEntryWithAllEnabledParameters(HistoryEntry entry,
      ApplicationContext applicationContext) throws InterruptedException
  {
    // A fresh checker is made per call, so the guidance rule reads the current variants value.
    KeyChecker keyChecker = createKeyChecker(applicationContext);

    // only parameters that are enabled are added to the history entry

    for (Key<?> key : getKeyObjects())
    {
      // Input and activity are passed as null; the guidance rule above uses neither, and other
      // keys are answered by the inherited checker with these nulls.
      if (keyChecker.isEnabled(key, null, null))
      {
        // With no guidance track set, the three guidance options are skipped here; the rest are
        // recorded if the inherited checker reports them enabled.
        enrichHistoryEntryWithParameter(entry, key.getKey(), applicationContext);
      }
    }
  }

  // Constraints

  /** Validates that an added track is a variant track, and has same genome as
   *  the first input object (ie. the mapping)
   */
  public static final SelectionAddConstraint GUIDANCE_TRACK_CONSTRAINT = new SelectionAddConstraint()
  {
    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] currentSelectedObjects,
        ClcObject candidateObject, Target<String> errorMessages) {
      // There is nothing to compare against without a candidate or at least one input, so no
      // message is added.
      if (candidateObject == null || inputObjects == null || inputObjects.length == 0) return;
      if (!(candidateObject instanceof VariantTrack))
      {
        errorMessages.put(GUIDANCE_TRACK_INVALID);
        // Returning here keeps the cast below limited to VariantTrack candidates.
        return;
      }

      Genome variantGenome = ((VariantTrack)candidateObject).getGenome();
      // Only the first input object is used; ReadMappingTools obtains its genome by treating it as
      // a read mapping.
      Genome inputGenome = ReadMappingTools.asReadMappingAndGenome(Arrays.asList(inputObjects[0])).genome;

      // An incompatible genome yields one message; a compatible one leaves errorMessages
      // untouched.
      if (!inputGenome.isCompatible(variantGenome))
      {
        errorMessages.put(GUIDANCE_TRACK_GENOME_MISMATCH_MSG);
        return;
      }
    }
  };

  // Accessors for the parameters

  public final boolean isRealignUnalignedEndsEnabled()
  {
    return realignUnalignedEnds.get();
  }

  public final int getRealignmentPasses()
  {
    return realignmentPasses.get();
  }

  public final VariantTrack getVariants(ApplicationContext appContext)
  {
    // The cast relies on the key's allowed type and on GUIDANCE_TRACK_CONSTRAINT, which both
    // require a VariantTrack.
    return (VariantTrack) variants.getClcObject(appContext);
  }

  public final int getMaxExtrinsicVariantLength()
  {
    return maxExtrinsicVariantLength.get();
  }

  public final boolean isForceVariantsEnabled()
  {
    return forceVariants.get();
  }

  public final boolean allowInsertionMismatches()
  {
    return allowInsertionMismatches.get();
  }

  public final OutputMode getOutputMode()
  {
    return outputMode.get();
  }

  public final boolean isOutputRoiTrackEnabled()
  {
    return outputRoiTrack.get();
  }

  public final int getMaxConcurrentChromos()
  {
    // A fixed value not backed by any key, so it is not in the container, not reset by
    // setToDefault and not recorded in history.
    return 128;
  }

}
