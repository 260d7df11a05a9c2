/*
 * Turns the report's history log into nested maps. buildHistory adds one entry per history entry,
 * keyed by its description; entryMap fills that entry with description, date, user name, software
 * version, a map of normalized parameters and an array of referred objects. The static helpers
 * build the parameter map and the referred-object array, where each referred id is paired with its
 * display name.
 */
package com.zalvevio.baseimplementation.exportplugins.report;

import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.report.Report;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public class HistoryBuilder {
    
    /**
     * Converts the history entries of the report to a map keyed by their description
     *
     * @param report A {@link Report}
     * @return A {@link LinkedHashMap} of history data
     */
    public Map<String, Object> buildHistory(Report report)
            throws JsonGenerationException, JsonMappingException, IOException {
        ReportElementMap history = new ReportElementMap();
        List<HistoryEntry> entries = report.getHistory().getEntries();

        // An empty history returns the still-empty map at once; the loop below would give the same
        // result.
        if (entries.isEmpty()) {
            return history.getEntries();
        }
        
        for (HistoryEntry current : entries) {
            String description = current.getDescription();
            // Descriptions serve as keys, so two history entries with the same description both
            // reach addEntry under one key, and ReportElementMap decides the outcome.
            history.addEntry(description, entryMap(current));
        }
        
        return history.getEntries();
    }
    
    private Map<String, Object> entryMap(HistoryEntry current) throws IOException, JsonGenerationException, JsonMappingException {
        // LinkedHashMap keeps insertion order, so the fields are written in the order they are put
        // here.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("description", current.getDescription());
        entry.put("date", current.getDate());
        entry.put("username", current.getUserName());
        // join produces the key "software_version"; the referred-object key below becomes
        // "referred_objects".
        entry.put(ReportKeys.join("software", "version"), current.getVersionInfo());
        
        entry.put("parameters", parameterMap(current));
        entry.put(ReportKeys.join("referred","objects"), referredObjectArray(current));
        return entry;
    }
    
    @SuppressWarnings("unchecked")
    private static Map<String, Object> parameterMap(HistoryEntry current) {
        ReportElementMap parameterMap = new ReportElementMap();

        for (ParameterEntry pEntry : (List<ParameterEntry>) (List) current.getParameterList()) {
            // Each value goes through ValueNormalizer, so a numeric string such as "12" becomes a
            // number and a non-finite value becomes null.
            parameterMap.addEntry(pEntry.getParameterName(), ValueNormalizer.normalizeValue(pEntry.getParameterValue()));
        }
        return parameterMap.getEntries();
    }

    private static Object[] referredObjectArray(HistoryEntry current) {
        List<String> referred = current.getReferredObjects();
        Map<String, String> nameMapping = current.getReferredObjectsNameMap();
        
        // The array has one slot per referred id and keeps the ids in list order; an id missing
        // from nameMapping gets a null name.
        Object[] result = new Object[referred.size()];

        for (int i = 0; i < referred.size(); i++) {
            String refId = referred.get(i);
            String refName = nameMapping.get(refId);
            result[i] = referredObjectMap(refName, refId);
        }
        return result;
    }
    
    private static Map<String, String> referredObjectMap(String refName, String refId) {
        Map<String, String> ref = new HashMap<>();
        ref.put("name", refName);
        ref.put("id", refId);
        return ref;
    }
}
