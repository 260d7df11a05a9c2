package com.zalvevio.api.main.base.data.experiment;

/**
 * A collection of methods wrapping analyses out on columns.
 *
 * Data are saved according to {@link CustomAnalysisEnum}
 */
public interface AnalysisKey extends ColumnKey<Void> {

	/**
	 * A column key with no values (Void) that ties an analysis to an experiment.
	 */
	Experiment getExperiment();

	void setExperiment(Experiment experiment);

	CustomAnalysisEnum getAnalysisEnum();
}
