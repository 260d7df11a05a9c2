package com.zalvevio.api.genomics.base.report;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** 
 * Store explanations (Strings) pr. sample id and position
 * Return non-duplicate explanations
 */
class ProblemExplanations {


    /**
     * The list is indexed by sample number. Each map goes from table index, or -1 for a
     * sample-wide entry, to a set of messages, so repeated messages collapse.
     */
    private List<Map<Integer, Set<String>>> explanations = new ArrayList<>();


    /**
     * Add explanation to index (rectangular, table column index)
     * @param id the sample index (0+)
     * @param idx either table index (0+) or -1 for not associated to a column
     * @param explanation the explanation; blank ones are ignored
     */
    final void addExplanation(int id, int idx, final String explanation) {
        // A null explanation throws NullPointerException here.
        if(explanation.isBlank()) {
            return;
        }
        // Grows the list with empty maps so that any non-negative sample index can be used. A
        // negative id throws at the get below.
        while(explanations.size() <= id) {
            explanations.add(new HashMap<>());
        }
        Map<Integer, Set<String>> explanationsMap = explanations.get(id);
        if(!explanationsMap.containsKey(idx)) {
            explanationsMap.put(idx, new HashSet<>());
        }
        explanationsMap.get(idx).add(explanation);
    }

    final void addExplanation(int id, final String explanation) {
        if(explanation.isBlank()) {
            return;
        }
        addExplanation(id, -1, explanation);
    }


    /**
     * True for an unknown sample or for one whose sets are all empty. Stored strings are never
     * blank because addExplanation drops blank ones.
     */
    final boolean isEmpty(int id) {
        return explanations.isEmpty() || explanations.size() <= id || explanations.get(id).isEmpty() 
                    || explanations.get(id).values().stream().filter(l -> !l.isEmpty() 
                            || l.stream().filter(s -> !s.isBlank()).count() > 0).count() == 0;
    }


    /**
     * Return a sorted set (unique) of strings per sample
     * @param id the sample/explanation id
     * @param columns the column heading names
     * @return the explanations, prefixed with their column heading and sorted by column
     */
    final Set<String> getSorted(int id, List<String> columns) {
        // Throws IndexOutOfBoundsException for a sample index never added, so check isEmpty first.
        // Sorting can throw when an entry does not start with a column name. This covers -1
        // entries and out-of-range indexes, which get no prefix.
        return explanations.get(id).entrySet().stream()
            .flatMap(entry -> getUpdatedExplanation(entry, columns))
            .sorted(new SortExplanations(columns))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    final void clear() {
        explanations.clear();
    }

    private static final Stream<String> getUpdatedExplanation(Map.Entry<Integer, Set<String>> entry, List<String> columns) {
        int idx = entry.getKey();
        Stream<String> stream;
        if(idx >= 0 && idx < columns.size()) {
            // prepend column heading to explanation
            stream = entry.getValue().stream().map(s -> columns.get(idx) + ": "+ s);
        } else {
            stream = entry.getValue().stream();
        }
        return stream.filter(s -> ! s.isBlank());
    }

    /**
     * Sorting: 
     * Explanations must start with a column name and come in the order of the columns
     * 
     *
     */
    private static class SortExplanations implements Comparator<String> {

        private final List<String> columns;

        private SortExplanations(List<String> columns) {
            this.columns = columns;
        }

        private int getColumnIndex(final String s) { // index of the column name; throws if none matches
            List<Integer> idxs = new ArrayList<>();
            for(int i = 0; i < columns.size(); i++) {
                if(s.startsWith(columns.get(i))) {
                    idxs.add(i);
                }
            }            
            if(idxs.isEmpty()) {
                throw new IllegalArgumentException("String '" + s + "' does not match any column");
            }
            if(idxs.size() > 1) { // several columns match, use longest match
                // Example: with the columns "Reads" and "Reads mapped", the text "Reads mapped:
                // low" resolves to the second. When two matches have equal length, the earlier
                // column wins.
                int idx = idxs.get(0);
                for(int i : idxs) {
                    if(columns.get(i).length() > columns.get(idx).length()) {
                        idx = i;
                    }
                }
                return idx;
            } else {
                return idxs.get(0);
            }
        }

        @Override
        public int compare(String t, String u) {
            int ct = getColumnIndex(t);
            int cu = getColumnIndex(u);
            // Entries within one column sort alphabetically. Together with the LinkedHashSet this
            // gives column order first, then text order.
            if(ct == cu) {
                return t.compareTo(u);
            } 
            return Integer.compare(ct, cu);
        }

    }
}
