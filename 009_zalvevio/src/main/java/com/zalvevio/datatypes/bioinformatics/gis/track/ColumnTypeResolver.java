/*
 * Collects sample values per column name, infers a value class for each, and then fixes the
 * columns into an ordered list of names, classes and indices. addValue calls inferValueClass and
 * records the result in a TypedNameSet held in columnInfos under the column's name.
 * resolveColumnTypes then drains columnInfos, moving each set into three parallel structures
 * through addColumn. The getters read only those parallel structures, so they report nothing until
 * resolveColumnTypes has run. checkConsistency checks that the name list and the index map agree,
 * prints every column to standard error, and throws AssertionError on a mismatch.
 */
package com.zalvevio.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.base.util.TableUtilBase;
import com.zalvevio.baseimplementation.Resolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ColumnTypeResolver {
    /**
     * The next three fields are parallel: the position of a name in columnNames and columnClasses
     * equals the value stored for it in columnIndices, and addColumn is the only code that writes
     * them.
     */
    private final List<String> columnNames;
    private final List<Class<?>> columnClasses;
    private final Map<String, Integer> columnIndices;

    /**
     * Pending per-name type information, filled by addValue and emptied one entry per pass by
     * resolveColumnTypes.
     */
    private final Map<String, TypedNameSet> columnInfos;

    /**
     * Message parts for checkConsistency: indices 0, 1, 3, 4 and 5 build the diagnostic lines and
     * index 2 is the assertion message.
     */
    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static final Pattern doublePattern = StringTools.JAVA_DOUBLE_PATTERN;
    private static final Pattern integerPattern = StringTools.INTEGER;

    /**
     * Shared by all instances; the constructor increments it only when Resolver.mode is nonzero.
     */
    public static int constructionCount = 0;

    // XOR-decodes an embedded string constant
    private static String decode(String encoded) {
        // Each character is XORed with the key entry at its position modulo 5, so the key repeats
        // every five characters; intern returns the pooled instance of the result.
        int[] key = {19, 60, 108, 71, 10};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    public ColumnTypeResolver() {
        columnNames = new ArrayList<String>();
        columnClasses = new ArrayList<Class<?>>();
        columnIndices = new HashMap<String, Integer>();
        columnInfos = new HashMap<String, TypedNameSet>();
        if (Resolver.mode != 0) {
            constructionCount++;
        }
    }

    /**
     * Picks a class for one value in a fixed order: a quoted value is always HtmlString; otherwise
     * a column already typed as HtmlString or a subclass keeps that type; otherwise an integer
     * match gives Long and a double match gives Double, each merged with the column's current
     * type; anything else is HtmlString. A null value is matched as the empty string, and quotes
     * are stripped only when both ends carry them.
     */
    private Class<?> inferValueClass(String alternateName, Object value, boolean isQuoted) {
        String stringValue = value == null ? "" : value.toString();
        String cleanedValue = StringTools.removeQuotesOnlyIfPresentInBothEnds(stringValue);

        if (isQuoted) {
            return HtmlString.class; // forced text values use the HtmlString class
        } else {
            TypedNameSet nameSet = columnInfos.get(alternateName);
            if (nameSet != null && HtmlString.class.isAssignableFrom(nameSet.getType())) {
                return nameSet.getType(); // keep an existing HtmlString-compatible type
            }

            Class<?> suggestedClass = null;
            // The integer test runs first, so a value such as 42 is reported as Long rather than
            // Double.
            boolean match = integerPattern.matcher(cleanedValue).matches();
            if (match) {
                suggestedClass = Long.class;
                Class<?> alternateClass = nameSet == null ? null : nameSet.getType();
                // Keeps whichever class determineHighestRankClass ranks higher; alternateClass is
                // null for a column seen for the first time.
                suggestedClass = TableUtilBase.determineHighestRankClass(suggestedClass, alternateClass);
                return suggestedClass;
            }

            match = doublePattern.matcher(cleanedValue).matches();
            if (match) {
                suggestedClass = Double.class;
                Class<?> alternateClass = nameSet == null ? null : nameSet.getType();
                suggestedClass = TableUtilBase.determineHighestRankClass(suggestedClass, alternateClass);
                return suggestedClass;
            }

            return HtmlString.class; // give up -- this is a text string.
        }
    }

    /**
     * Records one value for the named column. Names in distinctCheckExceptions count as quoted: a
     * null value for them is ignored, and any other value types the column as HtmlString. For any
     * other name, every name in distinctCheckExceptions is added to the column's set.
     */
    public void addValue(String alternateName, Object value, Set<String> distinctCheckExceptions) {
        boolean isQuoted = false;
        if (distinctCheckExceptions.contains(alternateName)) {
            if (value == null) {
                return;
            }
            isQuoted = true;
        }

        Class<?> valueClass = inferValueClass(alternateName, value, isQuoted);
        TypedNameSet nameSet = columnInfos.get(alternateName);
        if (nameSet == null) {
            nameSet = new TypedNameSet(alternateName, valueClass);
            columnInfos.put(alternateName, nameSet);
        }
        // Runs for new and existing sets alike, so the latest inference replaces the stored type;
        // inferValueClass merges in the earlier type so that earlier values still count.
        nameSet.setType(valueClass);

        // Quoted columns return before addNames, so this call adds no names to their set.
        if (isQuoted) {
            return;
        }
        nameSet.addNames(distinctCheckExceptions);
    }

    /**
     * Empties columnInfos one set per pass, appending each chosen set as the next column. Each
     * pass first strips the previously placed name from every remaining set, then takes the set
     * with the fewest names; ties go to the first in HashMap order. Example: with A{B} and B{},
     * pass one places B (size 0), and pass two strips B from A, leaving A at size 0 to be placed
     * second.
     */
    public void resolveColumnTypes() {
        String previousKey = null;
        while (columnInfos.size() > 0) {
            TypedNameSet bestMatch = null;
            int minSize = Integer.MAX_VALUE;

            for (TypedNameSet literalSet : columnInfos.values()) {
                if (previousKey != null) {
                    literalSet.removeName(previousKey);
                }

                int literalSize = literalSet.size();

                if (literalSize < minSize) {
                    minSize = literalSet.size();
                    bestMatch = literalSet;
                }
            }

            // Reached only if every set reports Integer.MAX_VALUE names; the first set in
            // iteration order is then used.
            if (bestMatch == null) {
                bestMatch = columnInfos.values().iterator().next();
            }

            if (bestMatch != null) {
                // If the chosen set still lists names, the set stored under its first listed name
                // is placed instead when that name is still pending.
                if (bestMatch.size() > 0) {
                    // prefer the set stored under the first remaining name, if any
                    TypedNameSet result = columnInfos.get(bestMatch.iterator().next());
                    bestMatch = result == null ? bestMatch : result;
                }
                columnInfos.remove(bestMatch.getName());
                addColumn(bestMatch.getName(), bestMatch.getType());

                // Remembered so that the next pass strips this name from the sets still pending.
                previousKey = bestMatch.getName();
            }
        }
    }

    /**
     * The index is the map's size before insertion, so distinct names get 0, 1, 2 and so on,
     * matching their positions in the two lists.
     */
    private void addColumn(String alternateName, Class<?> valueClass) {
        Integer i = columnIndices.size();
        columnIndices.put(alternateName, i);
        columnNames.add(alternateName);
        columnClasses.add(valueClass);
    }

    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    public Class<?> getColumnClass(int column) {
        return columnClasses.get(column);
    }

    public Integer getColumnIndex(String name) {
        return columnIndices.get(name);
    }

    /**
     * Counts entries in the index map rather than the lists; the two agree as long as every added
     * name is distinct.
     */
    public int getColumnCount() {
        return columnIndices.size();
    }

    /**
     * Stops scanning at the first column whose name is null or whose mapped index differs from its
     * list position. It then still prints every column's name and position before throwing.
     */
    public void checkConsistency() {
        boolean ok = true;

        for (int columnI = 0; columnI < getColumnCount(); columnI++) {
            String name = getColumnName(columnI);
            if (name == null) {
                System.err.println(STRINGS[1] + columnI);
                ok = false;
                break;
            }
            Integer i = getColumnIndex(name);
            if (!(i != null && i == columnI)) {
                System.err.println(STRINGS[3] + name + STRINGS[0] + columnI + STRINGS[4] + i);
                ok = false;
                break;
            }
        }

        for (int columnI = 0; columnI < getColumnCount(); columnI++) {
            String name = getColumnName(columnI);
            System.err.println(name + STRINGS[5] + columnI);
        }
        System.err.flush();

        if (!ok) {
            throw new AssertionError(STRINGS[2]);
        }
    }
}
