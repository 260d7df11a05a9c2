/*
 * Defines Sanger import parameters: the inherited orientation and distance keys with a Sanger file
 * filter and a fixed class key, adding no keys of its own.
 */
package com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

/**
 * Specify parameters for importing sanger files
 *
 */
public class SangerNgsImportParams extends NgsImportParamsReadOrientation {

  public SangerNgsImportParams(AlgoParameters ap) {
    super(ap, FileFilters.createSangerFileFilter());
  }

  public static final String CLASS_KEY = "SangerNgsImportParams";

  @Override
  public String getClassKey() {
    return CLASS_KEY;
  }
}
