/*
 * Assembles the complete export document as an ordered map with four top-level entries: header,
 * data, metadata and history. The front-page, body, metadata and history builders fill them in
 * that order. LinkedHashMap keeps that order when JsonReportWriter serializes the map.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

class ReportDocumentBuilder {
    public Map<String, Object> buildDocument(Report report, ApplicationContext context, MetadataLookup metadataLookup) 
            throws JsonGenerationException, JsonMappingException, IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        
        FrontPageBuilder frontPageBuilder = new FrontPageBuilder();
        document.put(ReportKeys.HEADER, frontPageBuilder.buildFrontPage(report));
        
        ReportBodyBuilder reportBodyBuilder = new ReportBodyBuilder();
        // Top-level front-page elements appear only in the header, because buildSections skips
        // them.
        document.put(ReportKeys.DATA, reportBodyBuilder.buildSections(report));
        
        MetadataBuilder metadataBuilder = new MetadataBuilder();
        document.put(ReportKeys.METADATA, metadataBuilder.buildMetadata(report, context, metadataLookup));
        
        HistoryBuilder historyBuilder = new HistoryBuilder();
        // The Jackson and IO exceptions declared here come from this call's signature.
        document.put(ReportKeys.HISTORY, historyBuilder.buildHistory(report));
        
        return document;
    }
}
