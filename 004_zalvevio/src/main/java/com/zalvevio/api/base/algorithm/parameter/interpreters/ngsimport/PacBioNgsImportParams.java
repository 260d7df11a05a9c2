/*
 * Defines import parameters for PacBio data: one combined file filter over the SAM/BAM, H5, FASTQ
 * and FASTA PacBio filters, and three extra keys in a "Pac Bio options" child of the top group.
 * The constructor passes the filter up and then registers the keys, and getClassKey returns a
 * fixed identifier.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ParameterGroup;
import com.zalvevio.api.base.algorithm.parameter.keys.BooleanKey;
import com.zalvevio.api.base.algorithm.parameter.keys.EnumKey;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.io.ClcFileFilter;

/**
 * Parameters for defining how to import data from PacBio sequencing machine.
 */
public class PacBioNgsImportParams extends NgsImportParamsInterpreter {

  public static final String CLASS_KEY = "PacBioNgsImportParams";

  public PacBioNgsImportParams(AlgoParameters ap) {
    super(ap, ClcFileFilter.combine("PacBio", new ClcFileFilter[]{
      FileFilters.createSamBamFileFilter(),
      FileFilters.createPacBioH5FileFilter(),
      FileFilters.createPacBioFastqFileFilter(),
      FileFilters.createPacBioFastaFileFilter(),
    }));
    // Though the fields are declared below, Java runs their initializers after super returns, so
    // all three keys exist when they are registered here.
    keys.addKeys(readHqRegions, onlySequencingZmws, qualityScore);
  }


  /**
   * Must stay above the key fields: initializers run in textual order, so a key declared earlier
   * would pass a still-null group to inGroup.
   */
  protected final ParameterGroup pacBioGroup = ParameterGroup.childOf(topGroup, "Pac Bio options");

  public final BooleanKey readHqRegions = Keys.newBooleanKey(this, "readHqRegions")
          .withOptionKey("read-hq-regions")
          .inGroup(pacBioGroup)
          .defaultsTo(false)
          .describedAs("Read HQ regions")
          .labelled("Read HQ regions")
          .done();

  public final BooleanKey onlySequencingZmws = Keys.newBooleanKey(this, "onlySequencingZmws")
          .withOptionKey("only-sequencing-zmws")
          .inGroup(pacBioGroup)
          .defaultsTo(false)
          .describedAs("Read only sequencing ZMWs")
          .labelled("Read only sequencing ZMWs")
          .done();


  /**
   * Reuses the quality score enum from the Illumina parameters, defaulting to SANGER.
   */
  public final EnumKey<IlluminaNgsImportParams.QualityScoreType> qualityScore = Keys.newEnumKey(this, "qualityScore", IlluminaNgsImportParams.QualityScoreType.class)
          .withOptionKey("quality-score")
          .inGroup(pacBioGroup)
          .describedAs("Quality score")
          .labelled("Quality score")
          .defaultsTo(IlluminaNgsImportParams.QualityScoreType.SANGER)
          .done();


  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }

}
