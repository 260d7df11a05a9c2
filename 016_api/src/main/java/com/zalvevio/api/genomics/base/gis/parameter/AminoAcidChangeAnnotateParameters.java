/*
 * Defines the user-settable inputs for amino acid change annotation: reference tracks, HGVS
 * repositioning, flanking sizes, filtering and translation choices, the output track and the
 * thread count. Each key is built through a fluent builder and bound to this interpreter under a
 * string name. Most keys also carry an option key, a label, a default and a display group. The
 * constructor collects keys into a KeyContainer, which then answers getKeys, getKeyObjects and
 * setToDefault, so a key is handled by those methods only if it is passed to addKeys.
 */
package com.zalvevio.api.genomics.base.gis.parameter;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKey;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKey;
import com.zalvevio.api.base.algorithm.parameter.keys.GeneticCodeKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKey;
import com.zalvevio.api.base.algorithm.parameter.keys.IntegerKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.KeyContainer;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.algorithm.resource.AvailableThreadsParameters;
import com.zalvevio.api.base.algorithm.selection.SelectionAddConstraint;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.spec.TypeTrackSpec;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.SymbolTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

@SuppressWarnings("ConstantConditions")
public class AminoAcidChangeAnnotateParameters extends AlgoParametersInterpreter {

  /**
   * The groups are declared first because instance fields initialize in textual order; a key
   * declared above its group would receive a null group.
   */
  private final ParameterGroup topGroup = ParameterGroup.topLevel("amino-acid-change-group", "Parameters");
  private final ParameterGroup trackGroup = ParameterGroup.childOf(topGroup, "References");

  /**
   * These two groups are public, unlike the track and filter groups, so code outside the class can
   * reach them directly.
   */
  public final ParameterGroup hgvsCompliance = ParameterGroup.childOf(topGroup, "Variant location");

  public final ParameterGroup flankingGroup = ParameterGroup.childOf(topGroup, "Flanking");
  private final ParameterGroup filterAnnotationGroup = ParameterGroup.childOf(topGroup, "Filtering and annotation");
  /**
   * Filled only in the constructor, which runs after every field initializer.
   */
  private final KeyContainer keys = new KeyContainer();
  /**
   * Mandatory, and accepts only feature tracks of the CDS type.
   */
  public final ClcObjectKey cdsTrack = Keys.newTrackKey(new TypeTrackSpec("a CDS track from your genome", FeatureTrackType.CDS), this, "CDSTrack")
          .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
          .withOptionKey("cds-track")
          .labelled("CDS track")
          .describedAs("Select CDS track")
          .mandatory()
          .inGroup(trackGroup)
          .done();
  /**
   * Accepted by class rather than by feature type, so any SymbolTrack qualifies.
   */
  public final ClcObjectKey sequenceTrack = Keys.newTrackKey(new TypeTrackSpec("a sequence track from your genome", SymbolTrack.class), this, "sequenceTrack")
          .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
          .withOptionKey("sequence-track")
          .labelled("Sequence track")
          .describedAs("Select reference sequence track")
          .mandatory()
          .inGroup(trackGroup)
          .done();
  /**
   * Not marked mandatory, unlike the CDS and sequence tracks; both the mRNA and mRNA-like feature
   * types are accepted.
   */
  public final ClcObjectKey transcriptTrack = Keys.newTrackKey(new TypeTrackSpec("transcript (mRNA) track from your genome", FeatureTrackType.MRNA, FeatureTrackType.MRNA_LIKE), this, "mRNATrack")
          .allowAddWhen(SelectionAddConstraint.SAME_GENOME)
          .withOptionKey("mrna-track")
          .labelled("mRNA track")
          .describedAs("Select mRNA track")
          .inGroup(trackGroup)
          .done();
  /**
   * Off by default.
   */
  public final BooleanKey prioritizedTranscript = Keys.newBooleanKey(this, "prioritizedTranscript")
          .withOptionKey("mrna-prioritized")
          .defaultsTo(false)
          .labelled("Use transcript priorities")
          .describedAs("Use priorities on transcripts to select which annotations to add")
          .inGroup(trackGroup)
          .done();

  public final BooleanKey outputHgvsCompliantVariantTrack = Keys.newBooleanKey(this, "outputHgvsCompliantVariantTrack")
          .withOptionKey("output-hgvs-compliant-variant-track")
          .defaultsTo(false)
          .labelled("Move variants from VCF location to HGVS location")
          .describedAs("Move variants with ambiguous positions from their VCF compliant location (left-aligned) to the location reflecting the HGVS standard for annotation (most 3' relative to the transcript orientation).<p>This option does not affect the HGVS annotation that this tool adds to each variant.</p><p>This option is recommended if variants will be uploaded to Ingenuity Variant Analysis or QCI Interpret.</p>")
          .inGroup(hgvsCompliance)
          .done();

  /**
   * Optional, so the key can hold no value at all; disableGeneFlanking stores null here. Set
   * values are bounded by minMax(0, 100000).
   */
  public final IntegerKey upstreamFlankingBases = Keys.newIntegerKey(this, "upstreamFlankingBases")
          .defaultsTo(5000)
          .withOptionKey("upstream-flanking-bases")
          .minMax(0, 100000)
          .labelled("Include upstream flanking positions")
          .describedAs("Include this many 5' flanking positions for c. annotation")
          .optional()
          .inGroup(flankingGroup)
          .done();
  public final IntegerKey downstreamFlankingBases = Keys.newIntegerKey(this, "downstreamFlankingBases")
          .defaultsTo(2000)
          .withOptionKey("downstream-flanking-bases")
          .minMax(0, 100000)
          .labelled("Include downstream flanking positions")
          .describedAs("Include this many 3' flanking positions for c. annotation")
          .optional()
          .inGroup(flankingGroup)
          .done();

  /**
   * The key's name is the string filterSynonymousSnps, not the field name.
   */
  public final BooleanKey filterSynonymous =  Keys.newBooleanKey(this, "filterSynonymousSnps")
          .withOptionKey("filter-synonymous")
          .defaultsTo(FALSE)
          .labelled("Filter away synonymous variants")
          .describedAs("Filter away synonymous variants")
          .optional()
          .inGroup(filterAnnotationGroup)
          .done();
  public final BooleanKey filterEmptyCdsRegions = Keys.newBooleanKey(this, "filterEmptyCdsRegions")
          .withOptionKey("filter-empty-cds")
          .defaultsTo(TRUE)
          .labelled("Filter away CDS regions with no variants")
          .describedAs("Filter away CDS regions with no overlapping variants")
          .optional()
          .inGroup(filterAnnotationGroup)
          .done();
  /**
   * Has no option key, unlike its neighbours, and its name uses dashes rather than camel case.
   */
  public final BooleanKey useOneLetterCodon =  Keys.newBooleanKey(this, "one-letter-codon")
          .defaultsTo(FALSE)
          .labelled("Use one letter codon code")
          .describedAs("Use one letter codon code")
          .optional()
          .inGroup(filterAnnotationGroup)
          .done();
  /**
   * On by default, which takes the genetic code from the CDS track; geneticCode below has no
   * default of its own.
   */
  public final BooleanKey autoSelectGeneticCode  =  Keys.newBooleanKey(this, "autoSelectGeneticCode")
          .withOptionKey("auto-select-genetic-code")
          .defaultsTo(TRUE)
          .labelled("Use genetic codes from CDS track")
          .describedAs("Use the genetic code that is specified in the CDS track for amino acid translation")
          .optional()
          .inGroup(filterAnnotationGroup)
          .done();
  /**
   * No default and no label are set for this key.
   */
  public final GeneticCodeKey geneticCode = Keys.newGeneticCodeKey(this, "geneticCode")
          .withOptionKey("genetic-code")
          .describedAs("Genetic code used for amino acid translation.")
          .inGroup(filterAnnotationGroup)
          .done();
  /**
   * Placed in the shared OUTPUT_OPTIONS group, outside the topGroup tree, and on by default.
   */
  public final BooleanKey createAminoAcidTrack =  Keys.newBooleanKey(this, "create-amino-acids")
          .labelled("Create amino acids track")
          .describedAs("Create an amino acids track showing amino acid changes")
          .defaultsTo(true)
          .inGroup(ParameterGroup.OUTPUT_OPTIONS)
          .done();

  /**
   * Built by AvailableThreadsParameters rather than by the Keys builders used above.
   */
  public final IntegerKey threadCount = AvailableThreadsParameters.newAvailableThreadsKey(this);

  public AminoAcidChangeAnnotateParameters(AlgoParameters algoParameters) {
    super(algoParameters);
    // Only the keys passed here are returned by getKeys and getKeyObjects, or reset by
    // setToDefault.
    keys.addKeys(cdsTrack, sequenceTrack, transcriptTrack, prioritizedTranscript, outputHgvsCompliantVariantTrack, upstreamFlankingBases, downstreamFlankingBases, filterSynonymous,
            geneticCode, filterEmptyCdsRegions, useOneLetterCodon, createAminoAcidTrack, threadCount);
  }

  @Override
  public String getClassKey() {
    return "AminoAcidChangeAnnotateParameters";
  }

  /**
   * Returns a fresh HashSet, so callers may change it without touching the container.
   */
  @Override
  public final Set<String> getKeys() {
    return new HashSet<>(keys.getKeySet());
  }

  @Override
  public void setToDefault() {
    // Resets each registered key to its own default.
    keys.setToDefault();
  }

  @Override
  public Collection<Key<?>> getKeyObjects() {
    return keys.getKeys();
  }

  /**
   * Stores null rather than 0 in both flanking keys, which clears them; both keys are declared
   * optional.
   */
  public void disableGeneFlanking() {
    upstreamFlankingBases.put(null);
    downstreamFlankingBases.put(null);
  }
}
