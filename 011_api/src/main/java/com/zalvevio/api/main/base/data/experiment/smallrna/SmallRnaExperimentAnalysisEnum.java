/*
 * Defines the single small RNA analysis kind as a custom analysis constant. A helper asks the
 * experiment factory singleton for an analysis key that ties a given experiment to that constant.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.ExperimentFactory;

public final class SmallRnaExperimentAnalysisEnum extends CustomAnalysisEnum
{
  public static final SmallRnaExperimentAnalysisEnum SMALL_RNA =
    new SmallRnaExperimentAnalysisEnum("small_rna", "Small RNA", "Small RNA");

  protected SmallRnaExperimentAnalysisEnum(String id, String name, String description)
  {
    super(id, name, description);
  }

  public static AnalysisKey createKey(Experiment experiment)
  {
    return ExperimentFactory.getInstance().createAnalysisKey(experiment, SMALL_RNA);
  }
}
