package com.zalvevio.genomics.base.bisulfitesequencing.algo.tools.differentialmethylation;

/**
 * Abstraction for creating <code>SiteTestResult</code>s from <code>MethylationCallMatrix</code> instances.
 */
public interface MatrixConverter {
    /**
     * Convert the given matrix to a <code>SiteTestResult</code>.
     *
     * @param matrix a matrix of methylation calls
     * @return a <code>SiteTestResult</code> for the matrix given.
     */
    SiteTestResult convert(MethylationCallMatrix matrix);
}
