package com.zalvevio.api.clc.base.taxonomy;

/**
 * Enumeration with taxonomy formats.
 * <p>
 * This enumeration can be used to specify different taxonomy formats,
 * for example when parsing taxonomy strings
 * or when formatting taxonomies as strings.
 */
public enum TaxonomyFormat {

    /**
     * The seven step taxonomy format represents taxonomies
     * by strings with seven parts at the zoological taxonomy levels,
     * separated by the ' ; ' string (a semicolon surrounded by spaces).
     */
    SEVEN_STEP,

    /**
     * The QIIME taxonomy format represents taxonomies
     * by strings with seven parts at the zoological taxonomy levels,
     * separated by the ' ; ' string (a semicolon surrounded by spaces).
     * In addition, each part consists of a zoological taxonomy level
     * abbreviation {@link ZoologicalTaxonomyLevel#getShortNameChar()} and
     * an '__' string (two successive underscores), followed by the name.
     * <blockquote>Example: k__Bacteria, p__Proteobacteria</blockquote>
     */
    QIIME;

    /**
     * Returns the default taxonomy format.
     *
     * @return the default taxonomy format.
     */
    public static TaxonomyFormat getDefault() {
        // The normalize and single-argument format methods of TaxonomyFormatter use this format,
        // so changing it changes their output strings.
        return SEVEN_STEP;
    }
}
