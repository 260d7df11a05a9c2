/*
 * Describes one plot: its element identifier, an optional source element identifier, a title
 * suffix, a Y-axis title and explanation lines. Instances start from of. withSource and
 * withTitleSuffix each return a new copy with one field replaced and leave the original unchanged.
 * All fields are final.
 */
package com.zalvevio.api.clc.report.combine.support;

import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.List;

public class SubsectionPlotDefinition {

    private final ReportElementIdentifier elementIdentifier;
    private final ReportElementIdentifier sourceElementIdentifier;
    private final String titleSuffix;
    private final String yTitle;
    private final List<String> explanations;

    /**
     * Private, so every instance comes from of or from one of the with-methods.
     */
    private SubsectionPlotDefinition(ReportElementIdentifier elementIdentifier,
            ReportElementIdentifier sourceElementIdentifier, String titleSuffix, String yTitle,
            List<String> explanations) {
        this.elementIdentifier = elementIdentifier;
        this.sourceElementIdentifier = sourceElementIdentifier;
        this.titleSuffix = titleSuffix;
        this.yTitle = yTitle;
        this.explanations = explanations;
    }

    public ReportElementIdentifier getElementIdentifier() {
        return elementIdentifier;
    }

    /**
     * The source is null after of until withSource supplies it. Reading it earlier throws
     * IllegalStateException instead of returning null.
     */
    public ReportElementIdentifier getSourceElementIdentifier() {
        if (sourceElementIdentifier == null) {
            throw new IllegalStateException("Source identifier has not been supplied");
        }

        return sourceElementIdentifier;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public String getYTitle() {
        return yTitle;
    }

    public List<String> getExplanations() {
        return explanations;
    }

    /**
     * Copies every other field. The explanations list and the identifiers are shared with the
     * original, not duplicated.
     */
    public SubsectionPlotDefinition withSource(ReportElementIdentifier sourceElementIdentifier) {
        return new SubsectionPlotDefinition(elementIdentifier, sourceElementIdentifier, titleSuffix, yTitle,
                explanations);
    }

    public SubsectionPlotDefinition withTitleSuffix(String titleSuffix) {
        return new SubsectionPlotDefinition(elementIdentifier, sourceElementIdentifier, titleSuffix, yTitle,
                explanations);
    }

    /**
     * Starts with no source and an empty title suffix. The varargs go through List.of, which
     * rejects null elements and gives an unmodifiable list, so of(id, "Count") yields an empty
     * explanation list.
     */
    public static SubsectionPlotDefinition of(
            ReportElementIdentifier elementIdentifier, String yTitle, String... explanations) {
        return new SubsectionPlotDefinition(elementIdentifier, null, "", yTitle,
                List.of(explanations));
    }

}
