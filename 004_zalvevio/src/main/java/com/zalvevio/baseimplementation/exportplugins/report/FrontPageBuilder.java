/*
 * Builds the header of the exported document: an exporter version entry followed by an array
 * holding the content of every top-level front-page string element, in report order.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.clc.datatypes.report.ReportFrontPageStringElement;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FrontPageBuilder {
    
    @SuppressWarnings("unchecked")
    public Map<String, Object> buildFrontPage(Report report) {
        ReportElementMap frontPage = new ReportElementMap();
        // The value is the plugin's VERSION constant, so the header records the number 1.0 under
        // the key "json_exporter_version".
        frontPage.addEntry(ReportKeys.JSON_EXPORTER_VERSION, ReportJsonExportPlugin.VERSION);

        
        List<String> frontPageTitles = new ArrayList<>();

        // The raw List cast lets the element list be iterated as ReportElement; only top-level
        // elements are visited, so front-page elements nested inside composites do not reach the
        // header.
        for (ReportElement element : (List<ReportElement>) (List) report.getReportElements()) {
            if (element instanceof ReportFrontPageStringElement) {
                frontPageTitles.add(((ReportFrontPageStringElement)element).getContent());
            } else {
                continue;
            }
        }
        // With no front-page elements the entry still exists and holds an empty array.
        frontPage.addEntry(ReportKeys.FRONT_PAGE, frontPageTitles.toArray());
        return frontPage.getEntries();
    }
}
