/*
 * Collects, for each sample, a column-indexed list of entries (value, highlight pattern, problem
 * flag) for one report element, plus problem explanations keyed by column. Package callers fill it
 * through add, which grows lists with null gaps and merges into existing slots, or through put,
 * which replaces a sample's list. Readers get per-sample views in map order (sample names, row
 * identifiers, problem flags, patterns) or a column-wise transposition. Emptiness counts only
 * meaningful values, so NullType markers and non-finite doubles don't count.
 */
package com.zalvevio.api.clc.report.combine;

import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.clc.datatypes.report.table.NullType;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableRowIdentifier;
import com.zalvevio.api.clc.report.combine.transpose.TransposedColumnData;
import com.zalvevio.api.clc.report.combine.transpose.TransposedElementData;
import com.zalvevio.api.genomics.base.report.SampleIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * All report data for an element (typically a row or single table column) for one or more samples. for each sample
 * fetches: the actual value, the pattern for highlighting, and whether the value is a problem.
 *
 * Uses the presence of data for a sample to determine whether a sample is part of the dataset, and thereby represented
 * in situations where there is no data point available.
 */
public final class ElementData
{
    /**
     * Insertion order matters, because every list view returned below follows it and add moves a
     * sample to the end.
     */
    private Map<SampleIdentifier, List<ElementDataEntry>> data;

    private ProblemExplanations problemExplanations = new ProblemExplanations();

    public ElementData()
    {
        data = new LinkedHashMap<>();
        problemExplanations = new ProblemExplanations();
    }

    /**
     * Returns a fresh unmodifiable list of the sample keys in map order.
     */
    public List<SampleIdentifier> getSamples()
    {
        return Collections.unmodifiableList( data.keySet().stream()
            .map( key -> key )
            .collect( Collectors.toList() ) );
    }


    /**
     * Throws NullPointerException for an unknown sample and IndexOutOfBoundsException for an index
     * past the sample's list.
     */
    public boolean isProblem(
        SampleIdentifier id,
        int index )
    {
        ElementDataEntry entry = data.get( id ).get( index );
        return entry.isProblem();
    }

    public Object getValue(
        SampleIdentifier id,
        int index )
    {
        ElementDataEntry entry = data.get( id ).get( index );
        return entry.getValue();
    }

    public String getPattern(
        SampleIdentifier id,
        int index )
    {
        ElementDataEntry entry = data.get( id ).get( index );
        return entry.getPattern();
    }

    public ElementDataEntry get(
        SampleIdentifier id,
        int index )
    {
        return data.get( id ).get( index );
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in this object; an
     * unknown sample gives null.
     */
    public List<ElementDataEntry> get(
        SampleIdentifier id )
    {
        return data.get( id );
    }

    public int getSize(
        SampleIdentifier id )
    {
        return data.get( id ).size();
    }

    /**
     * Collectors.toMap does not keep insertion order, so the printed samples may appear in a
     * different order from the map.
     */
    @Override
    public String toString()
    {
        return data.entrySet().stream()
            .map( e -> Pair.of( e.getKey(),
                e.getValue().stream()
                    .map( t -> t.getValue() )
                    .collect( Collectors.toList() ) ) )
            .collect( Collectors.toMap( p -> p.left(),
                p -> p.right() ) )
            .toString();
    }


    // Internal methods

    int size()
    {
        // Counts samples, not entries.
        return data.size();
    }

    boolean isEmpty()
    {
        // Returns true for no samples, and also for samples whose values are all NullType or
        // non-finite doubles. For example, a single sample holding only Double.NaN counts as
        // empty.
        return data.isEmpty()
            || !containsNonNullValues();
    }

    /**
     * The outer order matches isProblem and getPatterns, so index i refers to the same sample in
     * each list.
     */
    List<String> getSampleNames()
    {
        if ( data.isEmpty() )
        {
            return List.of();
        }

        return data.keySet().stream()
            .map( id -> id.getSampleName() )
            .collect( Collectors.toList() );
    }

    List<ReportTableRowIdentifier> getRowIdentifiers()
    {
        if ( data.isEmpty() )
        {
            return List.of();
        }

        return data.keySet().stream()
            .map( id -> id.toRowIdentifier() )
            .collect( Collectors.toList() );
    }

    ProblemExplanations getExplanations()
    {
        return problemExplanations;
    }

    /**
     * Returns one inner list per sample, indexed by column. Every slot must be filled, because a
     * null gap would fail at triple.isProblem().
     */
    List<List<Boolean>> isProblem()
    {
        if ( data.isEmpty() )
        {
            return List.of();
        }

        return data.values().stream()
            .map( l -> l.stream()
                .map( triple -> triple.isProblem() )
                .collect( Collectors.toList() ) )
            .collect( Collectors.toList() );
    }

    List<List<String>> getPatterns()
    {
        if ( data.isEmpty() )
        {
            return List.of();
        }

        return data.values().stream()
            .map( l -> l.stream()
                .map( triple -> triple.getPattern() )
                .collect( Collectors.toList() ) )
            .collect( Collectors.toList() );
    }

    /**
     * Turns per-sample rows into per-column lists. Rows shorter than the longest are skipped for
     * missing columns: with sample A holding three entries and B holding one, maxSize is 3 and the
     * result is column 0 = [A0, B0], column 1 = [A1], column 2 = [A2]. Positions inside a column
     * therefore line up with samples only when all rows have equal length.
     */
    public TransposedElementData getTransposed()
    {
        if ( data.isEmpty() )
        {
            return TransposedElementData.EMPTY;
        }

        List<List<ElementDataEntry>> rows
            = new ArrayList<>( data.size() );

        int maxSize = 0;
        for ( List<ElementDataEntry> forSample : data.values() )
        {
            rows.add( forSample );
            maxSize = Math.max( maxSize, forSample.size() );
        }

        List<TransposedColumnData> transposedColumns
            = new ArrayList<>( maxSize );

        for ( int columnIndex = 0; columnIndex < maxSize; columnIndex++ )
        {
            List<ElementDataEntry> transposedRow
                = new ArrayList<>( rows.size() );

            for ( List<ElementDataEntry> row : rows )
            {
                if ( row.size() > columnIndex )
                {
                    transposedRow.add( row.get( columnIndex ) );
                }
            }

            transposedColumns.add( new TransposedColumnData(
                transposedRow ) );
        }

        return new TransposedElementData( transposedColumns );
    }

    /**
     * Stores the caller's list itself. Replacing an existing sample keeps its position, because
     * LinkedHashMap.put on an existing key does not reorder.
     */
    void put(
        SampleIdentifier id,
        List<ElementDataEntry> values )
    {
        // An id that fails isValidId is rejected as well as null, despite the message.
        if ( id == null || !id.isValidId() )
        {
            throw new IllegalArgumentException( "id cannot not be null" );
        }
        data.put( id, values );
    }

    /**
     * Sets one slot and merges it with any entry already there. The value is always replaced, the
     * problem flag is ORed and the old pattern survives a null one: an existing (5, "p", true)
     * followed by add(7, null, false) becomes (7, "p", true).
     */
    void add(
        SampleIdentifier id,
        int colIndex,
        Object value,
        String pattern,
        boolean isProblem )
    {
        if ( id == null || !id.isValidId() )
        {
            throw new IllegalArgumentException( "id cannot not be null" );
        }

        // If this ID was already in the data map, remove and re-add it so it goes to the end of the LinkedHashMap
        if ( !data.containsKey( id ) )
        {
            data.put( id, new ArrayList<>() );
        }
        else
        {
            // Move id to end
            data.put( id, data.remove( id ) );
        }

        // Ensure values table is large enough, being careful to modify the value list in place.
        List<ElementDataEntry> values = data.get( id );
        // For example, an empty list with colIndex 2 gets three nulls at 0, 1 and 2, and slot 2 is
        // then set. Slots 0 and 1 stay null until they are filled, and direct readers such as get,
        // isProblem and getPatterns expect them filled.
        while ( values.size() <= colIndex )
        {
            values.add( null );
        }

        // Update values.
        ElementDataEntry entry = values.get( colIndex );
        if ( entry != null )
        {
            isProblem = entry.isProblem() || isProblem;
            pattern = pattern == null ? entry.getPattern() : pattern;
        }
        values.set( colIndex, ElementDataEntry.of( value, pattern, isProblem ) );
    }

    void addExplanation(
        int columnIndex,
        String content )
    {
        problemExplanations.addExplanation( columnIndex, content );
    }

    /**
     * Null gap entries are skipped, and the result is true as soon as any value is a String.
     */
    boolean containsStringValues()
    {
        return data.values().stream()
            .mapToLong( l -> l.stream()
                .filter( t -> t != null )
                .map( t -> t.getValue() )
                .filter( o -> o instanceof String )
                .count() )
            .sum() > 0L;
    }

    /**
     * Counts only numbers that pass isNonNullNumeric, so NaN or infinite doubles don't count.
     */
    boolean containsNumericValues()
    {
        return data.values().stream()
            .mapToLong( l -> l.stream()
                .filter( t -> t != null )
                .map( t -> t.getValue() )
                .filter( o -> isNonNullNumeric( o ) )
                .count() )
            .sum() > 0;
    }

    /**
     * Keeps a value if it is neither NullType nor a Number, or if it is a finite number. Strings
     * and other objects therefore count, while NullType markers and NaN doubles do not.
     */
    boolean containsNonNullValues()
    {
        return data.values().stream()
            .mapToLong( l -> l.stream()
                .filter( t -> t != null )
                .map( t -> t.getValue() )
                .filter( o -> !( o instanceof NullType )
                && !( o instanceof Number )
                || isNonNullNumeric( o ) )
                .count() )
            .sum() > 0;
    }

    /**
     * Non-Double numbers always pass, while a Double passes only when it is neither NaN nor
     * infinite. For example, 3L gives true, 2.5 gives true and Double.POSITIVE_INFINITY gives
     * false.
     */
    private static final boolean isNonNullNumeric(
        Object o )
    {
        if ( o == null
            || o instanceof NullType
            || !( o instanceof Number ) )
        {
            return false;
        }

        boolean isDouble = o instanceof Double;
        boolean isNanOrInf = isDouble
            && !( (Double) o ).isNaN()
            && !( (Double) o ).isInfinite();

        return !isDouble || isNanOrInf;
    }

}
