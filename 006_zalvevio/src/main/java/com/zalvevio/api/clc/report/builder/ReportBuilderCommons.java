package com.zalvevio.api.clc.report.builder;

import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;

import java.util.Collection;

/**
 * Shared checks for the report and composite containers.
 */
class ReportBuilderCommons {
    /**
     * checks whether the element added asserts that there is no duplicate identifier among the existing elements
     * 
     * @param existingElements the elements already added
     * @param element the element to be added
     */
    public static void checkNewElement(final Collection<ReportElement> existingElements, final ReportElement element) {
        // Elements without an identifier are never checked, so any number of them may be added.
        ReportElementIdentifier elementIdentifier = element.getIdentifier();
        if (elementIdentifier == null) {
            return;
        }
        // Compares only against siblings in the same container, not nested or ancestor containers.
        // Adding n elements costs O(n²) comparisons.
        for (ReportElement each : existingElements) {
            ReportElementIdentifier thatIdentifier = each.getIdentifier();
            if (thatIdentifier != null && thatIdentifier.equals(elementIdentifier)) {
                throw new ReportBuilderDuplicateIdentifierException("Multiple report elements with identifier " + elementIdentifier);
            }
        }
    }
}
