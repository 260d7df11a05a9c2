/*
 * Builds, once at construction, a map from every element in a report's tree to the composite that
 * directly contains it. Queries then answer parent and ancestor-caption questions without walking
 * the tree again. Elements added to the report later are not in the map and are rejected as
 * unknown.
 */
package com.zalvevio.api.clc.datatypes.report;

import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportElementsParents {
    /**
     * Top-level elements map to null, which is why getParent uses containsKey rather than a null
     * check to detect unknown elements.
     */
    private final Map<ReportElement, ReportCompositeElement> elementToParent = new HashMap<>();

    public ReportElementsParents(Report report) {
        fillParents(report.getReportElements(), null);
    }

    public ReportCompositeElement getParent(final ReportElement element) {
        if (!elementToParent.containsKey(element)) {
            throw new IllegalArgumentException("Element not found: " + element);
        }
        return elementToParent.get(element);
    }

    public List<String> getAncestorNames(final ReportElement element) {
        final List<String> parentNames = new ArrayList<>();
        ReportCompositeElement parent = getParent(element);
        while (parent != null) {
            parentNames.add(parent.getCaption());
            parent = getParent(parent);
        }
        // Captions are collected innermost first, so reversing gives root-to-leaf order. For
        // example, an element inside Tables inside Summary yields [Summary, Tables].
        Collections.reverse(parentNames);
        return parentNames;
    }

    private void fillParents(final List<ReportElement> elements, final ReportCompositeElement parent) {
        for (final ReportElement element : elements) {
            elementToParent.put(element, parent);
            if (element instanceof ReportCompositeElement) {
                final ReportCompositeElement composite = (ReportCompositeElement) element;
                fillParents(composite.getReportElementList(), composite);
            }
        }
    }
}
