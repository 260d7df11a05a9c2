/*
 * Builds detail strings for Sankey elements and flows; the element overloads only read each
 * caption and pass it to the string overloads.
 */
package com.zalvevio.api.clc.graphics.sankey.support;

import com.zalvevio.api.clc.graphics.sankey.SankeyPlotElement;

public class SankeyPlotDetailsTools {
    public static String formatElementDetails(SankeyPlotElement element, String description) {
        return formatElementDetails(element.getCaption(), description);
    }
    public static String formatElementDetails(String elementCaption, String description) {
        return elementCaption + ": " + description;
    }
    public static String formatFlowDetails(SankeyPlotElement leftElement, SankeyPlotElement rightElement, String flowDescription) {
        return formatFlowDetails(leftElement.getCaption(), rightElement.getCaption(), flowDescription);
    }
    public static String formatFlowDetails(String leftElementCaption, String rightElementCaption, String flowDescription) {
        // Captions A and B with the description 5 items give "Between A and B: 5 items"; a null
        // caption is concatenated as the text null.
        return "Between " + leftElementCaption + " and " + rightElementCaption + ": " + flowDescription;
    }
}
