/*
 * Builds the top-level map of a report's JSON form by calling one fresh generator per part:
 * header, data, metadata and history, each reading the same report. Only the metadata part also
 * receives the application context and metadata lookup. The result is plain maps, arrays and
 * values that ReportJsonGenerator hands to Jackson.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import static com.zalvevio.baseimplementation.exportplugins.report.map.ExportJsonUtils.DATA;
import static com.zalvevio.baseimplementation.exportplugins.report.map.ExportJsonUtils.HEADER;
import static com.zalvevio.baseimplementation.exportplugins.report.map.ExportJsonUtils.HISTORY;
import static com.zalvevio.baseimplementation.exportplugins.report.map.ExportJsonUtils.METADATA;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.query.MetadataLookup;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.baseimplementation.exportplugins.report.map.DataMapGenerator;
import com.zalvevio.baseimplementation.exportplugins.report.map.HeaderMapGenerator;
import com.zalvevio.baseimplementation.exportplugins.report.map.HistoryMapGenerator;
import com.zalvevio.baseimplementation.exportplugins.report.map.MetadataMapGenerator;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

class ReportMapGenerator {

    public Map<String, Object> createReportMap(Report report, ApplicationContext applicationContext,
            MetadataLookup metadataLookup) throws JsonGenerationException, JsonMappingException, IOException {
        // LinkedHashMap keeps insertion order, so the JSON object lists header, data, metadata and
        // history in exactly that order.
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(HEADER, new HeaderMapGenerator().createHeader(report));
        result.put(DATA, new DataMapGenerator().createData(report));
        result.put(METADATA, new MetadataMapGenerator().createMetadata(report, applicationContext, metadataLookup));
        result.put(HISTORY, new HistoryMapGenerator().createHistory(report));
        return result;
    }

}
