/*
 * Builds an insertion-ordered map whose keys are sanitized into lowercase identifiers and made
 * unique with a counter. Each put sanitizes the key and counts how often it has been seen. The
 * first use is stored under the plain key, and later uses under the key merged with their count.
 * getMap then renames the first use of any repeated key with "1", so "Depth", "depth" and "Depth"
 * come out as depth merged with 1, 2 and 3. put(ReportElement) flattens composite elements that
 * have no caption. Call getMap only after all puts.
 */
package com.zalvevio.baseimplementation.exportplugins.report.map;

import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.free.datatypes.report.ReportElement;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class UniqueKeyMap {

    private static final String ID = "id";

    /**
     * Holds the final, possibly numbered, keys. Insertion order here is the output order.
     */
    private LinkedHashMap<String, Object> entryMap = new LinkedHashMap<>();

    /**
     * Counts uses per sanitized key, not per final key.
     */
    private Map<String, Integer> usedKeysCounter = new LinkedHashMap<>();

    /**
     * A composite without a caption gets no entry of its own: its children are put directly into
     * this map, recursively. Other elements go under their type's title, null values are dropped,
     * and types that always use a counter are numbered even on first use.
     */
    void put(ReportElement element) {
        if (element instanceof ReportCompositeElement && !((ReportCompositeElement) element).hasCaption()) {
            ((ReportCompositeElement) element).getReportElementList().forEach(child -> put(child));
        } else {
            DataMapGenerator.ReportElementType type = DataMapGenerator.ReportElementType.of(element);
            Object value = DataMapGenerator.dataToMap(element);
            if (value != null) {
                put(type.getTitle(), value, type.isAlwaysUseCounter() );
            }
        }
    }
    
    public void put(String unsanitizedKey, Object value) {
        put(unsanitizedKey, value, false);
    }
    
    /**
     * For example, put("Read count", a) then put("read count", b) both sanitize to read_count. The
     * first has count 1 and is stored plainly, and the second has count 2 and is stored under
     * read_count merged with "2". With alwaysUseCounter, the first use is stored under the key
     * merged with "1" immediately.
     */
    private void put(String unsanitizedKey, Object value, boolean alwaysUseCounter) {
        String key = sanitizeString(unsanitizedKey);

        if (usedKeysCounter.containsKey(key)) {
            Integer count = usedKeysCounter.get(key) + 1;
            usedKeysCounter.put(key, count);
        } else {
            usedKeysCounter.put(key, 1);
        }

        int currentCount = usedKeysCounter.get(key);
        final String numberedKey;
        
        if (currentCount <= 1 && !alwaysUseCounter) {
            numberedKey = key;
        } else {
            numberedKey = ExportJsonUtils.merge(key, String.valueOf(currentCount));
        }

        entryMap.put(numberedKey, value);
    }

    /**
     * Each call rebuilds entryMap, so a map returned by an earlier call does not reflect later
     * puts.
     */
    public LinkedHashMap<String, Object> getMap() {
        Set<String> keysUsedMultipleTimes = usedKeysCounter.entrySet().stream().filter(entry -> entry.getValue() > 1).map(entry -> entry.getKey()).collect(Collectors.toSet());
        updateEntryMap(keysUsedMultipleTimes);

        return entryMap;

    }

    // The first occurrence of a key that was used more than once gets the counter suffix "1"
    private void updateEntryMap(Set<String> keys) {
        // The rebuilt map keeps each entry in its original position, and only the key of the first
        // occurrence changes.
        LinkedHashMap<String, Object> newEntryMap = new LinkedHashMap<>();
        Iterator<Map.Entry<String, Object>> iterator = entryMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            String key = next.getKey();
            if (keys.contains(key)) {
                newEntryMap.put(ExportJsonUtils.merge(key, "1"), next.getValue());
                continue;
            }

            newEntryMap.put(key, next.getValue());
        }

        entryMap = newEntryMap;
    }

    /**
     * The input is trimmed, and null or empty input becomes "id". Symbols are spelled out as
     * words. "≥" is first normalised to ">=", and ">=" and "<=" are replaced before ">" and "<",
     * which are replaced before "=". Without this order, ">=" would turn into greater-than plus
     * equals. "+" is escaped because replaceAll takes a regex. Whitespace runs and other
     * characters that are not letters, digits or dots become "_", repeated underscores are
     * collapsed, and the result is lowercased.
     */
    public static String sanitizeString(String input) {

        input = input != null ? input.trim() : input;

        if (input == null || input.isEmpty()) {
            
            return ID;
        }
        // For example, "5x coverage" is first merged with "id", so the key does not start with a
        // digit.
        if (Character.isDigit(input.charAt(0))) {
            input = ExportJsonUtils.merge(ID, input);
        }

        String sanitized = input.replaceAll("%", "percent").replaceAll("#", ExportJsonUtils.merge("number", "of", ""))
                .replaceAll("≥", ">=").replaceAll(">=", ExportJsonUtils.merge("greater", "or", "equal", "to"))
                .replaceAll(">", ExportJsonUtils.merge("greater", "than")).replaceAll("≤", "<=").replaceAll("<=", ExportJsonUtils.merge("less", "or", "equal", "to"))
                .replaceAll("<", ExportJsonUtils.merge("less","than")).replaceAll("=", "equals").replaceAll("\\+", "plus").replaceAll("\\s+", "_")
                .replaceAll("[^a-zA-Z0-9.]", "_").replaceAll("[_]{2,}", "_").toLowerCase();

        // Collapsing repeated underscores leaves at most one at each end, so trimming one
        // character is enough. For example, "!!" becomes "__", then "_", then "", and falls
        // through to "id".
        if (sanitized.startsWith("_")) {
            sanitized = sanitized.substring(1, sanitized.length());
        }

        if (sanitized.endsWith("_")) {
            sanitized = sanitized.substring(0, sanitized.length() - 1);
        }

        if (sanitized.isEmpty()) {
            return ID;
        }

        return sanitized;
    }
}
