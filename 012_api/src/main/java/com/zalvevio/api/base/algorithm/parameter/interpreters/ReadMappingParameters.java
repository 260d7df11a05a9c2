/*
 * Declares the read-mapping algorithm's parameter keys in nested display groups and registers them
 * all in one KeyContainer, which backs the key list, the key-name set and resetting to defaults.
 * Validation works in two layers: validateKeys checks each key's own value and skips the masking
 * track when masking is off, and validateInner checks rules that span keys: the reference count,
 * whether the masking genome is compatible, and that some output is chosen. The key checker
 * enables keys according to the masking mode, the indel mode and whether the input holds paired
 * data. getIgnoredHistoryKeys applies similar rules so that history entries record only the keys
 * that apply. Two static selection constraints limit what may be added as a reference or masking
 * track.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoInputSelection;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.CachingKeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.DoubleKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyChecker;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each key is created with this instance as owner, and the current values are read through the
 * keys' get methods by the checker, validation and history code below.
 */
public class ReadMappingParameters extends AlgoParametersInterpreter {

  /**
   * The key fields are initialized after this super call returns, in declaration order, so they
   * are not yet set while the superclass constructor runs.
   */
  public ReadMappingParameters(AlgoParameters params)
  {
    super(params);
  }

  /**
   * The groups must stay declared above the keys that use them, because a field initializer cannot
   * refer to an instance field declared later. The child groups nest under the two top-level
   * groups.
   */
  private final ParameterGroup topReferenceGroup = ParameterGroup.topLevel("references", "References");
  private final ParameterGroup referenceGroup = ParameterGroup.childOf(topReferenceGroup, "References");
  private final ParameterGroup referenceMaskingGroup = ParameterGroup.childOf(topReferenceGroup, "Reference masking");

  private final ParameterGroup topMappingOptions = ParameterGroup.topLevel("mapping", "Mapping options");
  private final ParameterGroup readAlignmentGroup = ParameterGroup.childOf(topMappingOptions, "Read alignment");
  private final ParameterGroup gapCostGroup = ParameterGroup.childOf(readAlignmentGroup, "Gap cost model");
  private final ParameterGroup nonSpecificMatchHandlingGroup = ParameterGroup.childOf(topMappingOptions, "Non-specific match handling");

  /**
   * Both add constraints are checked whenever an object is offered for this key. ONE_TRACK_ONLY
   * limits a track reference to a single selected object, and NO_READ_LISTS_FOR_REFERENCES rejects
   * large sequence lists that look like reads.
   */
  public final ClcObjectKey references =
          Keys.newClcObjectKey(this, "references")
                  .labelled("References")
                  .describedAs("Reference sequences or genome track")
                  .allowedTypesDescription("single genome track or reference sequences")
                  .allowedTypes(NucleotideSequenceSource.class, SymbolTrack.class)
                  .allowAddWhen(ONE_TRACK_ONLY)
                  .allowAddWhen(NO_READ_LISTS_FOR_REFERENCES)
                  .mandatory()
                  .inGroup(referenceGroup)
                  .done();
  /**
   * Any value other than NO_MASKING enables maskingTrack in the key checker and makes
   * validateInner require a masking track with a compatible genome.
   */
  public final EnumKey<MaskingMode> maskingMode =
          Keys.newEnumKey(this, "maskingMode", MaskingMode.class)
                  .withOptionKey("masking-mode")
                  .labelled("Masking mode")
                  .describedAs("With exclude masking, reads are not mapped to annotated regions. With include masking, reads are mapped to annotated regions only")
                  .defaultsTo(MaskingMode.NO_MASKING)
                  .inGroup(referenceMaskingGroup)
                  .done();
  /**
   * The key is optional on its own. validateInner demands a value only when maskingMode is not
   * NO_MASKING, and validateKeys skips it otherwise.
   */
  public final ClcObjectKey maskingTrack =
          Keys.newClcObjectKey(this, "maskingTrack")
                  .withOptionKey("masking-track")
                  .labelled("Masking track")
                  .describedAs("Annotation track used for masking parts of the reference")
                  .allowedTypesDescription("annotation track")
                  .allowedTypes(FeatureTrack.class)
                  .allowAddWhen(ONE_TRACK_ONLY)
                  .optional()
                  .inGroup(referenceMaskingGroup)
                  .done();
  /**
   * The allowed range and the default of 1 are given as literals here, while the cost keys below
   * take theirs from public constants.
   */
  public final IntegerKey matchScore = Keys.newIntegerKey(this, "matchScore")
                  .withOptionKey("match-cost")
                  .labelled("Match score")
                  .describedAs("Score of a match (1-10)")
                  .minMax(1, 10)
                  .defaultsTo(1)
                  .inGroup(readAlignmentGroup)
                  .done();

  /**
   * The public bounds feed both minMax and the description text, so the stated range "(1-10)"
   * always matches the enforced one.
   */
  public static final int MIN_MISMATCH_COST = 1;
  public static final int MAX_MISMATCH_COST = 10;
  public static final int DEFAULT_MISMATCH_COST = 2;
  public final IntegerKey mismatchCost =
          Keys.newIntegerKey(this, "mismatchCost")
                  .withOptionKey("mismatch-cost")
                  .labelled("Mismatch cost")
                  .describedAs("Cost of creating a mismatch (" + MIN_MISMATCH_COST + "-" + MAX_MISMATCH_COST + ")")
                  .minMax(MIN_MISMATCH_COST, MAX_MISMATCH_COST)
                  .defaultsTo(DEFAULT_MISMATCH_COST)
                  .inGroup(readAlignmentGroup)
                  .done();
  /**
   * The mode decides which cost keys apply. LINEAR uses insertionCost and deletionCost, and AFFINE
   * uses the four open and extend costs. The checker and getIgnoredHistoryKeys both follow this
   * split.
   */
  public final EnumKey<IndelMode> indelMode =
          Keys.newEnumKey(this, "indelMode", IndelMode.class)
                  .defaultsTo(IndelMode.LINEAR)
                  .describedAs("Insertion and deletions can either have linear or affine gap costs")
                  .inGroup(readAlignmentGroup)
                  .labelled("Cost of insertions and deletions")
                  .withOptionKey("indel-mode")
                  .done();
  /**
   * This key and the three other open and extend keys are enabled only in AFFINE mode and are left
   * out of the history in LINEAR mode.
   */
  public final IntegerKey insertionOpenCost = Keys.newIntegerKey(this, "insertionOpenCost")
          .withOptionKey("insertion-open-cost")
          .labelled("Insertion open cost")
          .describedAs("Cost of starting an insertion (1-10)")
          .minMax(1, 10)
          .defaultsTo(6)
          .inGroup(gapCostGroup)
          .done();

  public final IntegerKey insertionExtendCost = Keys.newIntegerKey(this, "insertionExtendCost")
          .withOptionKey("insertion-extend-cost")
          .labelled("Insertion extend cost")
          .describedAs("Cost of extending an insertion (1, 2, or 3)")
          .minMax(1, 3)
          .defaultsTo(1)
          .inGroup(gapCostGroup)
          .done();

  public final IntegerKey deletionOpenCost = Keys.newIntegerKey(this, "deletionOpenCost")
          .withOptionKey("deletion-open-cost")
          .labelled("Deletion open cost")
          .describedAs("Cost of starting a deletion (1-10)")
          .minMax(1, 10)
          .defaultsTo(6)
          .inGroup(gapCostGroup)
          .done();

  public final IntegerKey deletionExtendCost = Keys.newIntegerKey(this, "deletionExtendCost")
          .withOptionKey("deletion-extend-cost")
          .labelled("Deletion extend cost")
          .describedAs("Cost of extending a deletion (1, 2, or 3)")
          .minMax(1, 3)
          .defaultsTo(1)
          .inGroup(gapCostGroup)
          .done();

  /**
   * The description text is built from these constants. The middle value is computed as
   * MIN_INSERTION_COST + 1, which gives "(1, 2, or 3)" for bounds 1 and 3. It lists every allowed
   * value only while the range spans exactly three numbers.
   */
  public static final int MIN_INSERTION_COST = 1;
  public static final int MAX_INSERTION_COST = 3;
  public static final int DEFAULT_INSERTION_COST = 3;
  public final IntegerKey insertionCost =
          Keys.newIntegerKey(this, "insertionCost")
                  .withOptionKey("insertion-cost")
                  .labelled("Insertion cost")
                  .describedAs("Cost of creating an insertion ("
                          + MIN_INSERTION_COST + ", "
                          + (MIN_INSERTION_COST + 1) + ","
                          + " or "
                          + MAX_INSERTION_COST + ")")
                  .minMax(MIN_INSERTION_COST, MAX_INSERTION_COST)
                  .defaultsTo(DEFAULT_INSERTION_COST)
                  .inGroup(gapCostGroup)
                  .done();
  /**
   * This key builds its description the same way as insertionCost, giving "(1, 2, or 3)" for
   * bounds 1 and 3.
   */
  public static final int MIN_DELETION_COST = 1;
  public static final int MAX_DELETION_COST = 3;
  public static final int DEFAULT_DELETION_COST = 3;
  public final IntegerKey deletionCost =
          Keys.newIntegerKey(this,"deletionCost")
                  .withOptionKey("deletion-cost")
                  .labelled("Deletion cost")
                  .describedAs("Cost of creating a deletion ("
                          + MIN_DELETION_COST + ", "
                          + (MIN_DELETION_COST + 1) + ","
                          + " or "
                          + MAX_DELETION_COST + ")")
                  .minMax(MIN_DELETION_COST, MAX_DELETION_COST)
                  .defaultsTo(DEFAULT_DELETION_COST)
                  .inGroup(gapCostGroup)
                  .done();
  /**
   * Accepted values run from 1e-5 to 1. With the default of 0.5, half of the alignment length must
   * match the reference.
   */
  public static final double DEFAULT_LENGTH_FRACTION = 0.5;
  public final DoubleKey lengthFraction = Keys.newDoubleKey(this, "lengthFraction")
                  .withOptionKey("length-fraction")
                  .labelled("Length fraction")
                  .describedAs("The minimum fraction of the total alignment length that must match the reference sequence.")
                  .minMax(1e-5, true, 1, true)
                  .inGroup(readAlignmentGroup)
                  .defaultsTo(DEFAULT_LENGTH_FRACTION)
                  .done();
  /**
   * With the default of 0.8, the aligned region of a read must be at least 80 percent identical to
   * the reference.
   */
  public static final double DEFAULT_SIMILARITY_FRACTION = 0.8;
  public final DoubleKey similarityFraction =
          Keys.newDoubleKey(this, "similarityFraction")
                  .withOptionKey("similarity-fraction")
                  .labelled("Similarity fraction")
                  .describedAs("The minimum identity fraction between the aligned region of the read and the reference sequence")
                  .minMax(1e-5, true, 1, true)
                  .defaultsTo(DEFAULT_SIMILARITY_FRACTION)
                  .inGroup(readAlignmentGroup)
                  .done();
  /**
   * The checker enables this key only when the input is not yet known or contains paired sequence
   * data. getIgnoredHistoryKeys drops it from the history when the inputs have no paired data.
   */
  public static final boolean DEFAULT_AUTO_DETECT_PAIRED_DISTANCES = true;
  public final BooleanKey autoDetectPairedDistances = Keys.newBooleanKey(
          this,
          "autoDetectPairedDistances")
          .withOptionKey("auto-detect-paired-distances")
          .labelled("Auto-detect paired distances")
          .describedAs("Determine appropriate paired distance limits automatically by sampling each paired read list." +
                  " If deselected the distance setting on paired read lists is used.")
          .defaultsTo(DEFAULT_AUTO_DETECT_PAIRED_DISTANCES)
          .inGroup(readAlignmentGroup)
          .done();
  public static final boolean DEFAULT_GLOBAL_ALIGNMENT = false;
  public final BooleanKey globalAlignment =
          Keys.newBooleanKey(this, "globalAlignment")
                  .withOptionKey("global-alignment")
                  .labelled("Global alignment")
                  .describedAs("When selected, end gaps are treated as mismatches. Otherwise, end gaps have no cost.")
                  .defaultsTo(DEFAULT_GLOBAL_ALIGNMENT)
                  .inGroup(readAlignmentGroup)
                  .done();
  public final EnumKey<RepeatMode> nonSpecificMatchHandling =
          Keys.newEnumKey(this, "nonSpecificMatchHandling", RepeatMode.class)
                  .withOptionKey("non-specific-match-handling")
                  .labelled("Non-specific match handling")
                  .describedAs("Reads with more than one match may be assigned randomly or ignored")
                  .defaultsTo(RepeatMode.RANDOM)
                  .inGroup(nonSpecificMatchHandlingGroup)
                  .done();
  /**
   * Placed in the hidden group, so it keeps its default STANDARD unless it is set some other way.
   */
  public final EnumKey<ExecutionMode> executionMode = Keys.newEnumKey(this,"executionMode", ExecutionMode.class)
          .withOptionKey("execution-mode")
          .labelled("Execution mode")
          .describedAs("<b>Standard</b> mode runs using standard heuristics for performance."
                  + "<br><b>Sensitive</b> mode searches more potential locations for the best alignment and thus improves quality at lower performance.")
          .defaultsTo(ExecutionMode.STANDARD)
          .inGroup(ParameterGroup.HIDDEN)
          .done();
  public static final int DEFAULT_MIN_SEED_LENGTH = 15;
  /**
   * Unlike the other keys, this one is registered under a hyphenated name and sets no separate
   * option key. Values from 10 to 99 are accepted.
   */
  public final IntegerKey minSeedLength = Keys.newIntegerKey(this,"min-seed-length")
          .labelled("Minimum seed length")
          .describedAs("Minimum seed length used in the seeder phase of the read mapper")
          .defaultsTo(DEFAULT_MIN_SEED_LENGTH)
          .minMax(10, 99)
          .inGroup(ParameterGroup.HIDDEN)
          .done();
  /**
   * Because the key is optional, its value may be null. validateInner rejects that case only when
   * the unmapped-read and report outputs are also off.
   */
  public final EnumKey<OutputMode> outputMode =
          Keys.newEnumKey(this, "outputMode", OutputMode.class)
                  .withOptionKey("output-mode")
                  .labelled("Output mode")
                  .describedAs("Output may be given as a single reads track, or as a set of stand-alone read mapping objects with reference and consensus sequences")
                  .defaultsTo(OutputMode.TRACK)
                  .optional()
                  .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                  .done();
  public final BooleanKey createReport =
          Keys.newBooleanKey(this, "createReport")
                  .withOptionKey("create-report")
                  .labelled("Create report")
                  .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                  .describedAs("Create a summary report with mapping statistics")
                  .defaultsTo(false)
                  .done();
  public final BooleanKey collectUnmapped =
          Keys.newBooleanKey(this,"collectUnmapped")
                  .withOptionKey("collect-unmapped")
                  .labelled("Collect unmapped reads")
                  .describedAs("Collect reads that were not mapped to any reference sequence")
                  .defaultsTo(false)
                  .inGroup(ParameterGroup.OUTPUT_OPTIONS)
                  .done();
  /**
   * A key takes part in getKeyObjects, getKeys, setToDefault, validateKeys and the history entry
   * only if it is listed here. A newly added key field must also be added to this list.
   */
  private final KeyContainer keys = new KeyContainer(
          references, maskingMode, maskingTrack, matchScore, mismatchCost,
          indelMode, insertionCost, deletionCost,
          insertionOpenCost, insertionExtendCost,
          deletionOpenCost, deletionExtendCost,
          lengthFraction, similarityFraction,
          globalAlignment, autoDetectPairedDistances, nonSpecificMatchHandling,
          executionMode, minSeedLength,
          outputMode, createReport, collectUnmapped);

  /**
   * The returned list is the one held by the container, and validateKeys and enrichHistoryEntry
   * both iterate over it.
   */
  @Override
  public List<Key<?>> getKeyObjects()
  {
    return keys.getKeys();
  }

  /**
   * Each constant carries a display label, returned by getName. MaskingMode, RepeatMode,
   * OutputMode, IndelMode and ExecutionMode all follow this pattern, and the last three also carry
   * a description.
   */
  public enum MaskingMode implements Named {
    NO_MASKING("No masking"),
    EXCLUDE("Exclude annotated"),
    INCLUDE("Include annotated only");
    private final String name;
    MaskingMode(String name) { this.name = name; }
    public String getName() { return name; }
  }

  public enum RepeatMode implements Named {
    RANDOM("Map randomly"),
    IGNORE("Ignore");

    private final String name;
    RepeatMode(String name) { this.name = name; }
    public String getName() { return name; }
  }

  /**
   * TRACK is the default. The description strings are the explanations offered for each choice.
   */
  public enum OutputMode implements Named, Described {
    TRACK("Create reads track", "Recommended when the result is intended for downstream comparative analysis and visualization."),
    CLUSTER("Create stand-alone read mappings", "Recommended when there is a need for attending to details of the mapping and where comparative analysis is not intended.");

    private final String name;
    private final String description;

    OutputMode(String name, String description) {
      this.name = name;
      this.description = description;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDescription() {
      return description;
    }
  }

  /**
   * Picked through indelMode. The selected constant decides which gap-cost keys are enabled and
   * which are left out of the history.
   */
  public enum IndelMode implements Named, Described {
    LINEAR("Linear gap cost", "All insertions and deletions have the same cost."),
    AFFINE("Affine gap cost", "Consecutive insertions and deletions become cheaper.")
    ;
    private final String name;
    private final String desc;
    IndelMode(String name, String desc) { this.name = name; this.desc = desc; }
    public String getName() { return name; }
    public String getDescription() { return desc; }

  }
  public enum ExecutionMode implements Named, Described {
    STANDARD("Standard", "Uses standard heuristics for performance."),
    SENSITIVE("Sensitive", "Searches more potential locations for the best alignment and thus" +
            " improves quality at lower performance.");

    private final String name;
    private final String desc;
    ExecutionMode(String name, String desc) { this.name = name; this.desc = desc; }
    public String getName() { return name; }
    public String getDescription() { return desc; }
  }

  /**
   * Every key registered in the container returns to its declared default, including the hidden
   * keys.
   */
  @Override
  public void setToDefault()
  {
    keys.setToDefault();
  }

  @Override
  public Set<String> getKeys() { return keys.getKeySet(); }

  /**
   * The class name is returned as a literal rather than taken from the class object, so this value
   * stays the same even if the class is renamed or moved.
   */
  @Override
  public String getClassKey() {
    return "com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters";
  }

  /**
   * Used both by the key checker and by getIgnoredHistoryKeys, so the autoDetectPairedDistances
   * key is treated alike in the settings and in the history.
   */
  public boolean canAutoDetectPairedDistances(List<ClcObject> objects) {
    return PairedSequenceListTools.containsPairedSequenceData(objects);
  }

  @Override
  public void validateInner(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext, Activity activity) throws InterruptedException {

    // The reference count stays 0 unless one of the branches below finds references. A zero count
    // is later reported as a missing reference.
    long referenceCount = 0L;
    List<ClcObject> referenceObjects = references.getClcObjects(applicationContext);
    // Only the first object's type is checked. If it is a Track, the whole selection is treated as
    // track-based.
    if (referenceObjects != null && referenceObjects.size() > 0 && referenceObjects.get(0) instanceof Track) {
      // In this branch referenceCount stays 0, so the check that follows also reports references
      // as missing.
      if (referenceObjects.size() > 1) {
        validatorHandler.postInvalidParameter("Only one track-based reference is allowed. "
                + referenceObjects.size()
                + " tracks were provided.", references);
      } else {
        // A single track contributes its genome's size, which is later compared with the masking
        // track's genome size.
        referenceCount = ((Track) referenceObjects.get(0)).getGenome().size();
      }
    } else {
      // For sequence-based references, sequences of every type are counted across all the selected
      // objects.
      referenceCount = SequenceTools.getSequenceCount(SequenceType.ALL, referenceObjects);
    }

    // Masking is checked only once references exist, so a missing masking track is reported only
    // after the references are given.
    if (referenceCount == 0L) {
      validatorHandler.postMissingParameter(references);
    } else if (maskingMode.get() != MaskingMode.NO_MASKING) {
      // The cast to Track relies on the FeatureTrack type allowed for this key.
      Track<?> maskingTrack = (Track<?>) this.maskingTrack.getClcObject(applicationContext);
      if (maskingTrack == null) {
        validatorHandler.postMissingParameter(this.maskingTrack);
      } else {
        boolean compatible;
        // A size mismatch settles the result before the reference genome is built. For example, 3
        // reference sequences against a masking genome of size 2 are flagged at once.
        if (maskingTrack.getGenome().size() != referenceCount) {
          compatible = false;
        } else {
          // The genome is derived from all the reference objects, whether they are a track or
          // sequences, and compared in full with the masking genome.
          Genome refGenome = Genome.getReferenceGenome(referenceObjects);
          compatible = refGenome.isCompatible(maskingTrack.getGenome());
        }

        if (!compatible) {
          validatorHandler.postInconsistentParameters("References and masking track have incompatible genomes",
                                                      references, this.maskingTrack);
        }
      }
    }

    // Since outputMode is optional, a null value together with both flags off would produce
    // nothing at all. That case is reported against all three keys.
    if (outputMode.get() == null && !collectUnmapped.get() && !createReport.get()) {
      validatorHandler.postInconsistentParameters("Some output must be selected", outputMode, collectUnmapped, createReport);
    }
  }

  @Override
  public KeyChecker createKeyChecker(final ApplicationContext applicationContext)
  {
    // Each isEnabled call reads the enclosing keys' current values, so the enabled state follows
    // the latest settings.
    return new CachingKeyChecker(getAlgoParameters()) {
      @Override
      public boolean isEnabled(Key<?> key, AlgoInputSelection input, Activity activity) throws InterruptedException
      {
        if (key == maskingTrack) {
          // The masking track parameter is enabled only if masking is enabled.
          return maskingMode.get() != MaskingMode.NO_MASKING;
        } else if (key == autoDetectPairedDistances) {
          // When the input is not yet known, the key stays enabled. Once the input is known, the
          // key is enabled only if the input contains paired sequence data.
          return !input.isInputKnown() || canAutoDetectPairedDistances(Arrays.asList(input.getAllInput()));
        } else if (key == insertionCost || key == deletionCost) {
          // indelMode falls to the final branch and is always enabled, so the second operand is
          // false and this reduces to indelMode being LINEAR.
          return indelMode.get() == IndelMode.LINEAR
                  || !isEnabled(indelMode, input, activity);

        } else if (key == insertionOpenCost
                || key == insertionExtendCost
                || key == deletionOpenCost
                || key == deletionExtendCost) {
          // A null indelMode disables these four keys, and in that case the linear keys are
          // disabled as well.
          return indelMode.get() == IndelMode.AFFINE;
        } else {
          return true;
        }
      }

      @Override
      public void validate(Collection<? extends Key<?>> keys, AlgoInputSelection input, ParameterValidationHandler handler, Activity activity) throws InterruptedException
      {
        // The keys and input passed in are ignored. The whole enclosing parameter set is validated
        // with the application context captured when the checker was created.
        ReadMappingParameters.this.validate(handler, applicationContext, activity);
      }
    };
  }

  @Override
  protected void validateKeys(ParameterValidationHandler validatorHandler, ApplicationContext applicationContext)
  {
    // The set is built from the key list, and the masking track is removed from this set rather
    // than from the container's list.
    Set<Key<?>> validateKeys = CreateSet.from(getKeyObjects());
    // With masking off, the masking track's current value is not validated, matching the checker,
    // which disables that key in this mode.
    if (maskingMode.get() == MaskingMode.NO_MASKING) {
      validateKeys.remove(maskingTrack);
    }
    for (Key<?> key : validateKeys) {
      key.validateCurrent(validatorHandler, applicationContext);
    }
  }

  /**
   * Adds one parameter entry (short description and user string) for each registered key not
   * ignored for these inputs. It then records the reference objects and, when masking is on, the
   * masking track as referred objects.
   */
  public void enrichHistoryEntry(HistoryEntry entry, List<ClcObject> inputObjects, ApplicationContext context) {
    Set<Key<?>> ignored = getIgnoredHistoryKeys(inputObjects);
    for (Key<?> key : getKeyObjects()) {
      if (ignored.contains(key)) {
        continue;
      }
      entry.addParameterEntry(key.getShortDescription(), key.getUserString());
    }

    // Bulk add the selected reference objects that are not already inputs
    List<ClcObject> nonDuplicatedReferences = new ArrayList<>(references.getClcObjects(context));
    // The inputs are put into a hash set for the lookups done by removeAll.
    Set<ClcObject> inputObjectSet = new HashSet<>(inputObjects);
    nonDuplicatedReferences.removeAll(inputObjectSet);
    entry.addReferredObjects(nonDuplicatedReferences.toArray(new ClcObject[nonDuplicatedReferences.size()]));

    // The masking track is referred to only when masking is on, matching its removal from the
    // parameter entries in that mode.
    if (maskingMode.get() != MaskingMode.NO_MASKING) {
      entry.addReferredObject(maskingTrack.getClcObject(context));
    }
  }

  /**
   * The rules here follow the key checker. Example: AFFINE mode with masking off and no paired
   * inputs ignores insertionCost, deletionCost, maskingTrack and autoDetectPairedDistances. A null
   * indelMode ignores neither set of cost keys.
   */
  public Set<Key<?>> getIgnoredHistoryKeys(List<ClcObject> inputObjects)
  {
    Set<Key<?>> ignored = new HashSet<>();
    if (!canAutoDetectPairedDistances(inputObjects)) {
      ignored.add(autoDetectPairedDistances);
    }
    if (maskingMode.get() == MaskingMode.NO_MASKING) {
      ignored.add(maskingTrack);
    }
    if (indelMode.get() == IndelMode.LINEAR) {
      ignored.add(insertionOpenCost);
      ignored.add(insertionExtendCost);
      ignored.add(deletionOpenCost);
      ignored.add(deletionExtendCost);
    } else if (indelMode.get() == IndelMode.AFFINE) {
      ignored.add(insertionCost);
      ignored.add(deletionCost);
    }
    return ignored;
  }

  /**
   * Static, so it is already set when the instance key initializers above pass it to allowAddWhen.
   * It is used both for references and for the masking track.
   */
  public static final SelectionAddConstraint ONE_TRACK_ONLY = new SelectionAddConstraint() {
    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, ClcObject candidateObject, Target<String> errorMessages)
    {
      // A track offered after any selection is rejected. For example, with one sequence already
      // selected, adding a track posts "Only one track may be selected".
      if (candidateObject instanceof Track) {
        if (0 < selectedObjects.length) {
          errorMessages.put("Only one track may be selected");
        }
      }
      // Once the only selected object is a track, any further candidate is rejected. A second
      // track triggers both messages.
      if (selectedObjects.length == 1 && selectedObjects[0] instanceof Track) {
        errorMessages.put("A reference track has already been selected");
      }
    }
  };

  /**
   * A sequence list is taken to be a read list if it has many sequences and either has a read group
   * platform or is among the input objects, or if the list is very large. In these cases, the list is
   * rejected. This is not a catch-all test, but should cover the most common cases.
   */
  public static final SelectionAddConstraint NO_READ_LISTS_FOR_REFERENCES = new SelectionAddConstraint() {
    // Lists of 100,000 sequences or fewer are never flagged. For example, 200,000 sequences with a
    // read-group platform are rejected, 200,000 with no platform that are not among the inputs are
    // accepted, and more than 50,000,000 are always rejected.
    @Override
    public void check(ClcObject[] inputObjects, ClcObject[] selectedObjects, ClcObject candidateObject, Target<String> errorMessages) {
      boolean candidateAppearsToBeReads = false;
      if (candidateObject instanceof SequenceList) {
        SequenceList list = (SequenceList) candidateObject;
        // many sequences
        if (100_000 < list.size()) {
          if (list.getReadGroup() != null && list.getReadGroup().getPlatform() != null) {
            candidateAppearsToBeReads = true;
          } else if (inputObjects != null && 0 <= ArrayTools.indexOfEquals(inputObjects, candidateObject)) {
            candidateAppearsToBeReads = true;
          }
        }
        // very large list
        if (50_000_000 < list.size()) {
          candidateAppearsToBeReads = true;
        }
      }
      // A single message is posted even when both the size rule and the platform or input rule
      // apply.
      if (candidateAppearsToBeReads) {
        errorMessages.put("Read lists may not be selected");
      }
    }
  };
}
