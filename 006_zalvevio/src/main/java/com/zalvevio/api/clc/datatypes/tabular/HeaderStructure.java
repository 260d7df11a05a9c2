/*
 * Collects column names and types for a table whose rows are lists of key/value annotations, then
 * freezes them into indexed column lists. For each row, parseAnnotation widens each key's type
 * guess and records the order in which keys appear. finishRow then merges keys first seen in that
 * row into the running column order and resets the per-row sets. finish() copies the order and
 * types into columnNames, columnClasses and columnIndexes and clears the working state, so it must
 * run before any column getter is used.
 */
package com.zalvevio.api.clc.datatypes.tabular;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.datatypes.bioinformatics.feature.QualifierRecognizer;
import com.zalvevio.api.free.datatypes.ClcKeyValue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Helps with parsing headers with multiple different types in a column; also helps with ordering columns. Call {@link #parseAnnotation(ClcKeyValue)}
 * for each annotation in the row, then call {@link #finishRow()}.
 */
public final class HeaderStructure
{
    /**
     * Current type guess per key. Object.class marks a key seen only with null values, and
     * HtmlString.class is the final fallback that is never narrowed again.
     */
    private final Map<String, Class< ?>> annoKeysTypes           = new HashMap<String, Class< ?>>();
    /**
     * Per-row state, emptied by finishRow: keys seen in the row, keys new to the whole table, and
     * the order in which keys first appeared.
     */
    private final Set<String>            annoKeysSeenInThisRow   = new HashSet<String>();
    /**
     * Column order accumulated across rows; finishRow rebuilds it whenever a row brings new keys.
     */
    private List<String>                 annoKeysOrder           = new ArrayList<String>();
    private final Set<String>            annoAddedThisRow        = new HashSet<String>();
    private final List<String>           annoKeysOrderThisRow    = new ArrayList<String>();
    /**
     * Keys that got another non-null value in a row where they had already appeared with a known
     * type.
     */
    private Set<String>                  annoKeysWithMultipleValues
                                                                 = new HashSet<String>();

    private List<String>                 columnNames;
    private List<Class< ?>>              columnClasses;
    private Map<String, Integer>         columnIndexes;

    /**
     * When true, LocalDate and LocalDateTime values get their own column types instead of
     * HtmlString.
     */
    private final boolean allowLocalDateAndTime;

    public HeaderStructure(){
        this(false);
    }

    public HeaderStructure(final boolean allowLocalDateAndTime)
    {
        this.allowLocalDateAndTime = allowLocalDateAndTime;
    }

    /**
     * Files the annotation under its dbXref key, which is the same key getColumnIndex(ClcKeyValue)
     * looks up later.
     */
    public void parseAnnotationOrDbXref( final ClcKeyValue keyValue)
    {
        parseAnnotation(new ClcKeyValue(QualifierRecognizer.getDbXrefKey(keyValue), keyValue.getValue()));
    }

    public void parseAnnotation( final ClcKeyValue keyValue)
    {
        final String key = keyValue.getKey().toString();
        if( key == null)
            return;

        if( annoKeysTypes.containsKey(key))
        {
            final Object value = keyValue.getValue();
            if( value != null)
            {
                final Class< ?> oldColumnClass = annoKeysTypes.get(key);
                // A key repeated within one row marks a multi-value column, unless its type is
                // still the null placeholder.
                if(!oldColumnClass.equals(Object.class) && annoKeysSeenInThisRow.contains(key))
                {
                    annoKeysWithMultipleValues.add(key);
                }
                // Type widening works as follows. The placeholder takes the type of the first
                // non-null value. Otherwise, on a mismatching or repeated value, integer values
                // leave the type alone, decimal values upgrade Long to Double, and anything else
                // drops the column to HtmlString. Example: a Long column receiving "2.5" becomes
                // Double, while a Double column receiving "3" stays Double.
                if( !oldColumnClass.equals(HtmlString.class))
                {
                    if( oldColumnClass.equals(Object.class))
                    {
                        annoKeysTypes.put(key, getValueClass(value));
                    }
                    else if(   !oldColumnClass.isAssignableFrom(getValueClass(value)) || annoKeysSeenInThisRow.contains(key))
                    {
                        if( !valueIsInteger(value)) // integers are OK: they just overlap
                        {
                            final boolean valueIsDouble = valueIsDouble(value);
                            if( !valueIsDouble)
                            {
                                annoKeysTypes.put(key, HtmlString.class); // the value is not a number, so fall back to text
                            }
                            else if( oldColumnClass.equals(Long.class))
                            {
                                annoKeysTypes.put(key, Double.class);
                            }
                        }
                    }
                }
            }
        }
        else {
            // A key absent from annoKeysTypes is new to the whole table, so finishRow must place
            // it into the column order.
            annoAddedThisRow.add(key);
            if( keyValue.getValue() == null) // we don't know what type to use here yet. we may sort it out later
            {
                annoKeysTypes.put(key, Object.class);
            }
            else
            {
                annoKeysTypes.put(key, getValueClass(keyValue.getValue()));
            }
        }
        if( !annoKeysSeenInThisRow.contains(key))
        {
            annoKeysOrderThisRow.add(key);
            annoKeysSeenInThisRow.add(key);
        }
    }

    public void finishRow() {
        finishRow(Optional.empty());
    }

    /**
     * Only rows that introduce keys change the order. If a prioritization is given, this row's
     * keys are sorted first: listed keys go in list order and the rest keep their order, since
     * Collections.sort is stable.
     */
    public void finishRow( final Optional<String[]> columnPrioritization) {
        if( annoAddedThisRow.size() > 0)
        {
            columnPrioritization.ifPresent(cp -> Collections.sort(annoKeysOrderThisRow, new PrioritizingColumnComparator(cp)));

            final Map<String, Integer> oldKeysIndexes = new HashMap<>();
            int oldI = 0;
            for(final String oldKey : annoKeysOrder) {
                oldKeysIndexes.put(oldKey, oldI);
                ++oldI;
            }
            final List<String> newKeyOrder = new ArrayList<>();
            oldI = 0;
            int maxOldKeyIndexPrefix = -1;
            // Each new key is inserted right after the furthest old column seen before it in this
            // row, or after all old columns if none was seen yet. Example: old order [A,B,C] and
            // row [B,X,C,Y] give [A,B,X,C,Y]; old order [A,B] and row [X,A] give [A,B,X].
            for(final String newKey : annoKeysOrderThisRow)
            {
                if( !annoAddedThisRow.contains(newKey)) {
                    maxOldKeyIndexPrefix = Math.max(maxOldKeyIndexPrefix, oldKeysIndexes.get(newKey));
                    continue; // don't add yet
                }
                final int untillOldI = (maxOldKeyIndexPrefix  == -1) ? annoKeysOrder.size() : (maxOldKeyIndexPrefix + 1);
                for(; oldI < untillOldI ;++oldI)
                {
                    newKeyOrder.add(annoKeysOrder.get(oldI));
                }
                newKeyOrder.add(newKey);
            }
            // Old columns not yet copied are appended so that none are lost.
            for(; oldI < annoKeysOrder.size() ;++oldI)
            {
                newKeyOrder.add(annoKeysOrder.get(oldI));
            }
            annoKeysOrder = newKeyOrder;
        }
        annoKeysSeenInThisRow.clear();
        annoKeysOrderThisRow.clear();
        annoAddedThisRow.clear();
    }

    public void finish() {
        columnNames = new ArrayList<>(annoKeysOrder);
        columnClasses = new ArrayList<>();
        columnIndexes = new HashMap<>();
        {
            int index = 0;
            for(final String column : columnNames)
            {
                final Class< ?> columnClass = annoKeysTypes.get(column);
                // A column still at the Object placeholder had only null values and is typed
                // HtmlString.
                if( columnClass.equals(Object.class))
                {
                    columnClasses.add(HtmlString.class);
                }
                else
                {
                    columnClasses.add(annoKeysTypes.get(column));
                }
                columnIndexes.put(column, index);
                ++index;
            }
        }
        // annoKeysWithMultipleValues is not cleared, so isMultiValueColumn still answers after
        // finish().
        annoKeysTypes.clear();
        annoKeysSeenInThisRow.clear();
        annoKeysOrder.clear();
        annoAddedThisRow.clear();
        annoKeysOrderThisRow.clear();
    }

    /**
     * Orders all columns by the prioritization before freezing them. Example: priority [Name,
     * Type] turns [X, Type, Y, Name] into [Name, Type, X, Y].
     */
    public void finish( final String[] columnPrioritization)
    {
        Collections.sort(annoKeysOrder, new PrioritizingColumnComparator(columnPrioritization));
        finish();
    }

    public String getColumnName( final int colNumber)
    {
        return columnNames.get(colNumber);
    }

    public Class< ?> getColumnClass( final int colNumber)
    {
        return columnClasses.get(colNumber);
    }

    public Integer getColumnIndex(final String colName)
    {
        return columnIndexes.get(colName);
    }

    public Integer getColumnIndex(final ClcKeyValue keyValue)
    {
        return getColumnIndex(getColumnName(keyValue));
    }

    private final String getColumnName( final ClcKeyValue keyValue)
    {
        return QualifierRecognizer.getDbXrefKey(keyValue);
    }

    /**
     * Reports 0 until finish() has built columnNames.
     */
    public int size() {
        if( columnNames == null)
            return 0;
        return columnNames.size();
    }

    public boolean isMultiValueColumn( final int colNumber)
    {
        return annoKeysWithMultipleValues.contains(getColumnName(colNumber));
    }
    private boolean valueIsInteger( final Object value)
    {
        return StringTools.INTEGER.matcher(value.toString()).matches();
    }
    private boolean valueIsDouble( final Object value)
    {
        return StringTools.JAVA_DOUBLE_PATTERN.matcher(value.toString()).matches();
    }
    /**
     * Classifies by the value's toString() text, so numeric strings become Long or Double just
     * like number objects. The integer test runs first, so text matching both patterns becomes
     * Long.
     */
    private Class< ?> getValueClass( final Object value) {
        if( valueIsInteger(value))
        {
            return Long.class;
        }
        if( valueIsDouble(value)) {
            return Double.class;
        }
        if(allowLocalDateAndTime) {
            if(value instanceof LocalDateTime)
                return LocalDateTime.class;
            if(value instanceof LocalDate)
                return LocalDate.class;
        }
        return HtmlString.class;
    }

    private final class PrioritizingColumnComparator implements Comparator<String>
    {
        private final String[] columnPrioritization;

        private PrioritizingColumnComparator( final String[] columnPrioritization)
        {
            this.columnPrioritization = columnPrioritization;
        }
        /**
         * Listed names sort by their position in the list, ahead of every unlisted name, and
         * unlisted names compare equal to each other. The subtraction cannot overflow because both
         * priorities are array indexes at this point.
         */
        @Override
        public int compare( final String o1, final String o2) {
            final int prio1 = priority(o1);
            final int prio2 = priority(o2);
            if(prio1 == Integer.MAX_VALUE && prio2 == Integer.MAX_VALUE)
                return 0;
            if(prio1 == Integer.MAX_VALUE) // equal to maxint -> not prioritised
                return 1;
            if( prio2 == Integer.MAX_VALUE)
                return -1;
            return prio1 - prio2;
        }
        /**
         * Returns the first position of the name in the list, or Integer.MAX_VALUE when it is
         * absent.
         */
        private int priority( final String string) {
            int i = 0;
            for( final String prio : columnPrioritization)
            {
                if( prio.equals(string))
                    return i;
                ++i;
            }
            return Integer.MAX_VALUE;
        }
    }
}
