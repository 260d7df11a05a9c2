/*
 * Turns a report's history into nested maps for export. createHistory walks the history entries in
 * order and stores each entry's map under its description, using UniqueKeyMap so that repeated
 * descriptions get distinct, sanitized keys. Each entry map holds the description, date, user
 * name, version info, a parameter map and an array of referred objects, in that order because it
 * is a LinkedHashMap. Parameter names also pass through UniqueKeyMap, with values converted by
 * Converter. Each referred object pairs an id with the name looked up for it in the entry's name
 * map.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

import com.zalvevio.api.free.datatypes.framework.history.History;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;
import com.zalvevio.api.free.datatypes.report.Report;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HistoryMapGenerator {
    

    /**
     * Two entries both described "Import" sanitize to the same key, so they are stored under that
     * key merged with "1" and "2" instead of one overwriting the other.
     */
    public Map<String, Object> createHistory(Report report) throws JsonGenerationException, JsonMappingException, IOException {
        UniqueKeyMap historyMap = new UniqueKeyMap();
        History history = report.getHistory();
        List<HistoryEntry> entries = history.getEntries();

        // An empty history yields an empty map, which is the same result the loop would give.
        if (entries.isEmpty()) {
            return historyMap.getMap();
        }

        for (HistoryEntry entry : entries) {
            String entryKey = entry.getDescription();
            Map<String, Object> entryMap = createEntryMap(entry);
            historyMap.put(entryKey, entryMap);
        }

        return historyMap.getMap();

    }

    private Map<String, Object> createEntryMap(HistoryEntry entry) throws IOException, JsonGenerationException, JsonMappingException {
        Map<String, Object> entryMap = new LinkedHashMap<>();

        entryMap.put("description", entry.getDescription());
        entryMap.put("date", entry.getDate());
        entryMap.put("username", entry.getUserName());
        // This key is built with ExportJsonUtils.merge rather than written as a literal, as is the
        // referred-objects key below.
        entryMap.put(ExportJsonUtils.merge("software", "version"), entry.getVersionInfo());
        entryMap.put("parameters", createParametersMap(entry));
        entryMap.put(ExportJsonUtils.merge("referred", "objects"), createReferredObjectsMap(entry));

        return entryMap;
    }

    /**
     * Parameter names that repeat, or that sanitize to the same key, get numbered keys instead of
     * replacing earlier values.
     */
    private static Map<String, Object> createParametersMap(HistoryEntry entry) {
        UniqueKeyMap parameterMap = new UniqueKeyMap();
        List<ParameterEntry> parameters = entry.getParameterList();

        for (ParameterEntry parameter : parameters) {
            String key = parameter.getParameterName();
            parameterMap.put(key, Converter.convert(parameter.getParameterValue()));
        }

        return parameterMap.getMap();
    }

    /**
     * The array keeps the order of getReferredObjects. An id with no entry in the name map gets a
     * null name when the map is a standard one.
     */
    private static Object[] createReferredObjectsMap(HistoryEntry entry) {
        List<String> referredObjectsId = entry.getReferredObjects();
        Map<String, String> referredObjectsNameMap = entry.getReferredObjectsNameMap();
        Object[] referredObjects = new Object[referredObjectsId.size()];

        for (int i = 0; i < referredObjectsId.size(); i++) {
            String id = referredObjectsId.get(i);
            String name = referredObjectsNameMap.get(id);
            referredObjects[i] = mapReferredObject(name, id);
        }
        return referredObjects;
    }

    /**
     * This is a HashMap, so the order of "name" and "id" is not fixed, unlike the entry map.
     */
    private static Map<String, String> mapReferredObject(String name, String id) {
        Map<String, String> map = new HashMap<>();
        map.put("name", name);
        map.put("id", id);

        return map;
    }
}
