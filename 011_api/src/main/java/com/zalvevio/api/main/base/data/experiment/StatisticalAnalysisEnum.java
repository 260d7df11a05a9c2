/*
 * Declares the statistical analyses as fixed static instances of a CustomAnalysisEnum subclass,
 * one for each test and each kind of expression value. ANOVA, the t-test, Kal's Z-test and
 * Baggerley's test each come in original, transformed and normalized forms, matching the three
 * SampleData choices. The two EDGE tests differ by dispersion instead. The private constructor
 * keeps the set closed, and each constant passes an id, a name and a description to the
 * superclass.
 */
package com.zalvevio.api.main.base.data.experiment;

/** Helper class to avoid lots of static declarations for the statistical analyses. */
public final class StatisticalAnalysisEnum extends CustomAnalysisEnum {
    // Statistical analyses
    // ANOVA
    public static final StatisticalAnalysisEnum ANOVA_ORIGINAL =
            new StatisticalAnalysisEnum("ANOVA_ORIGINAL", "ANOVA original values", "ANOVA original values");
    /**
     * The ANOVA labels have no placeholders, unlike the pairwise tests below.
     */
    public static final StatisticalAnalysisEnum ANOVA_TRANSFORMED =
            new StatisticalAnalysisEnum("ANOVA_TRANSFORMED", "ANOVA transformed values", "ANOVA transformed values");
    public static final StatisticalAnalysisEnum ANOVA_NORMALIZED =
            new StatisticalAnalysisEnum("ANOVA_NORMALIZED", "ANOVA normalized values", "ANOVA normalized values");
    // T-tests
    public static final StatisticalAnalysisEnum TTEST_ORIGINAL =
            new StatisticalAnalysisEnum("TTEST_ORIGINAL", "t-test: {1} vs {0} original values", "t-test: {1} vs {0} original values");
    /**
     * The t-test labels put placeholder {1} before {0}, while the Z-test and Baggerley labels put
     * {0} first. Code that fills them in with the same two groups therefore prints them in
     * opposite orders.
     */
    public static final StatisticalAnalysisEnum TTEST_TRANSFORMED =
            new StatisticalAnalysisEnum("TTEST_TRANSFORMED", "t-test: {1} vs {0} transformed values", "t-test: {1} vs {0} transformed values");
    public static final StatisticalAnalysisEnum TTEST_NORMALIZED =
            new StatisticalAnalysisEnum("TTEST_NORMALIZED", "t-test: {1} vs {0} normalized values", "t-test: {1} vs {0} normalized values");
   // Kal's Z-test
    public static final StatisticalAnalysisEnum KALZPROPTEST_ORIGINAL =
            new StatisticalAnalysisEnum("KALZPROPTEST_ORIGINAL", "Kal''s Z-test: {0} vs {1} original values", "Kal''s Z-test:  {0} vs {1} original values");
    /**
     * The apostrophe is written doubled in both strings; they are stored exactly as written, and
     * whatever formats the {0} and {1} placeholders decides how they render.
     */
    public static final StatisticalAnalysisEnum KALZPROPTEST_TRANSFORMED =
            new StatisticalAnalysisEnum("KALZPROPTEST_TRANSFORMED", "Kal''s Z-test: {0} vs {1} transformed values", "Kal''s Z-test: {0} vs {1} transformed values");
    public static final StatisticalAnalysisEnum KALZPROPTEST_NORMALIZED =
            new StatisticalAnalysisEnum("KALZPROPTEST_NORMALIZED", "Kal''s Z-test:{0} vs {1} normalized values", "Kal''s Z-test: {0} vs {1} normalized values");
    // Baggerley's test
    public static final StatisticalAnalysisEnum BAGGERLEYTEST_ORIGINAL =
            new StatisticalAnalysisEnum("BAGGERLEYTEST_ORIGINAL", "Baggerley''s test: {0} vs {1} original values", "Baggerley''s test: {0} vs {1} original values");
    public static final StatisticalAnalysisEnum BAGGERLEYTEST_TRANSFORMED =
            new StatisticalAnalysisEnum("BAGGERLEYTEST_TRANSFORMED", "Baggerley''s test: {0} vs {1} transformed values", "Baggerley''s test: {0} vs {1} transformed values");
    public static final StatisticalAnalysisEnum BAGGERLEYTEST_NORMALIZED =
            new StatisticalAnalysisEnum("BAGGERLEYTEST_NORMALIZED", "Baggerley''s test: {0} vs {1} normalized values", "Baggerley''s test: {0} vs {1} normalized values"); 
    // EdgeR's tests
    public static final StatisticalAnalysisEnum EDGE_TEST_COMMON =
            new StatisticalAnalysisEnum("EDGER_TEST_COMMON", "EDGE test: {0} vs {1},  common dispersion", "Empirical analysis of differential gene expression, exact test using common dispersion: {0} vs {1}");

    /**
     * The id passed on is EDGER_TEST_TAGWISE rather than the field name, so a lookup by id must
     * use that string. Here the description is longer than the name and spells out the test.
     */
    public static final StatisticalAnalysisEnum EDGE_TEST_TAGWISE =
            new StatisticalAnalysisEnum("EDGER_TEST_TAGWISE", "EDGE test: {0} vs {1}, tagwise dispersions", "Empirical analysis of differential gene expression, exact test using tagwise dispersion: {0} vs {1}");
      
    
    // End of statistical analyses
    
    private StatisticalAnalysisEnum(String id, String name, String description) {
        // Both strings may hold placeholders; nothing in this class fills them in.
        super(id, name, description);
    }

}
