package com.zalvevio.plugins.cnvdetection.algo.report;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;
import com.zalvevio.plugins.cnvdetection.parameters.CnvDetectionParameters;
import com.zalvevio.plugins.cnvdetection.statistics.CnvRegression;
import com.zalvevio.plugins.cnvdetection.statistics.CnvTargetJoiningCalculator;
import com.zalvevio.plugins.cnvdetection.tools.binning.CnvBinSorted;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvChromosomeCoverageInfo;
import com.zalvevio.plugins.cnvdetection.tools.coverage.CnvSampleCoverageInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Interface for the building process of a CNV report.
 */
public interface CnvReportBuilder {

    /**
     * Provides data for first report section. Section title: Normalization and chromosome analysis
     *
     * @param name              Name of report
     * @param coverageInfo      Sample coverage data
     * @param chrCoverageInfo   Chromosome coverage data
     */
    void addNormalizationData(String name, CnvSampleCoverageInfo coverageInfo, CnvChromosomeCoverageInfo chrCoverageInfo);

    /**
     * Provides data for second section. Section title: Prediction of target-level CNVs
     *
     * @param name                  Name of report
     * @param modelData             Target model data for the various kinds of plots
     * @param binData               Data by bins (standard deviation vs. log2-coverage)
     * @param stdModelFunction      Function model fitted for the current bins and modeledData
     * @param p                     CNV detection algorithm parameters
     * @param algo                  The algorithm object
     */
    void addRevisedStatModelData(String name, Collection<CnvTargetModelData> modelData, CnvBinSorted.CnvBinData[] binData, UnivariateFunction stdModelFunction, CnvDetectionParameters p, Algo algo);

    /**
     * Provides the regression of log2-ratios on log2-coverage and per-target data for the
     * adjustment plots of the second section.
     */
    void addStatisticsData(String name, CnvRegression regression, List<CnvTargetModelData> modelData, CnvDetectionParameters p, Algo algo);

    /**
     * Provides per-chromosome BIC values and local maximizer counts at the start and end of
     * optimization, for the section Prediction of region-level CNVs.
     */
    void addSaRAData(String name, CnvTargetJoiningCalculator.ChromosomeBicDataCollector bicDataCollector);

    /**
     * Provides baseline and case coverage per chromosome. Chromosomes outside normalChromosomes
     * are shown as abnormal, and both maps are expected to hold the same chromosomes.
     */
    void addChromosomeCoverageRegressionInformation(String name, Map<Chromosome, Double> controlCoverages, Map<Chromosome, Double> caseCoverages,
                                                    SimpleRegression reg, Set<Chromosome> normalChromosomes, Map<Chromosome, Long> totalNumberOfTargets,
                                                    CnvDetectionParameters p, Algo algo);

    /**
     * Assembles the sections filled by the add methods into the report.
     */
    Report finish();

    /**
     * Provides target- and region-level CNV results per chromosome, together with the genome, for
     * evaluating the results.
     */
    void addResultsEvaluationData(String name, List<CnvTargetModelData> modeledData, CnvChromosomeModelDataMapper<CnvTargetModelData> targeLevelCnvMapper, CnvChromosomeModelDataMapper<CnvRegionModelData> regionLevelCnvMapper, Genome genome, CnvDetectionParameters p, Algo algo);
}
