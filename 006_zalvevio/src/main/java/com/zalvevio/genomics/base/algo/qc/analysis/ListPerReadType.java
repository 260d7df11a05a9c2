/*
 * Holds one list per read type in an EnumMap, created up front for the given types or for all of
 * them. Distributions of several analyses are collected per type with ofDistributions() and can be
 * summed back across types by index with asDistributions(). Equality, hashing and toString all
 * delegate to the underlying map.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.api.genomics.base.algo.qc.ReadType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ListPerReadType<T> {

    private final Map<ReadType, List<T>> list = new EnumMap<>(ReadType.class);

    ListPerReadType(Set<ReadType> foundtype) {
        for (ReadType type : foundtype) {
            list.put(type, new ArrayList<>());
        }
    }

    ListPerReadType() {
        this(Set.of(ReadType.values()));
    }

    /**
     * Throws NullPointerException for a type that was not given at construction.
     */
    void add(ReadType type, T element) {
        list.get(type).add(element);
    }

    void sort(Comparator<T> comparator) {
        for (Map.Entry<ReadType, List<T>> entry : list.entrySet()) {
            Collections.sort(entry.getValue(), comparator);
        }
    }

    public boolean isEmpty() {
        // True when no type is present or every type's list is empty.
        return list.isEmpty() || !list.values().stream().anyMatch( l -> !l.isEmpty() );
    }


    public Collection<List<T>> values() {
        return list.values();
    }

    public Set<ReadType> keySet() {
        // Key order comes from ReadType.getOrdered rather than from the map.
        return ReadType.getOrdered(list.keySet());
    }

    public List<T> get(ReadType type) {
        return list.get(type);
    }

    public ListPerReadType<T> getNonEmpty() {
        // The local list shadows the field; list.list is the new object's map. The non-empty lists
        // are shared with this object, not copied.
        ListPerReadType<T> list = new ListPerReadType<>( Set.of() );
        for ( ReadType type : keySet() ) {
            if ( !get( type ).isEmpty() ) {
                list.list.put( type, get( type ) );
            }
        }
        return list;
    }

    /**
     * Each input contributes, in input order, one element to the list of every type it has
     * non-empty data for; types never filled are dropped at the end.
     */
    static ListPerReadType<FrequencyDistribution> ofDistributions( List<DistributionPerReadType> distributions ) {
        ListPerReadType<FrequencyDistribution> list = new ListPerReadType<>();
        for ( DistributionPerReadType distribution : distributions ) {
            distribution = distribution.getNonEmpty();
            for ( ReadType type : distribution.keySet() ) {
                list.add( type, distribution.get( type ) );
            }
        }
        return list.getNonEmpty();
    }


    /**
     * Sums element i of every type's list into result i, so the result has as many entries as the
     * longest list. Types with 2 and 3 elements give 3 distributions, where the first two combine
     * both types.
     */
    static List<FrequencyDistribution> asDistributions( ListPerReadType<FrequencyDistribution> list ) {
        List<FrequencyDistribution> distributions = new ArrayList<FrequencyDistribution>();
        for ( ReadType type : list.keySet() ) {
            while ( distributions.size() < list.get( type ).size() ) {
                distributions.add( new FrequencyDistribution() );
            }
            for ( int i = 0; i < list.get( type ).size(); i++ ) {
                distributions.get( i ).addAll( list.get( type ).get( i ) );
            }
        }
        return distributions;
    }


    public static List<IndexedCounts> asIndexedCounts( ListPerReadType<FrequencyDistribution> list ) {
        return asDistributions( list ).stream()
                      .map( distr -> IndexedCountsTools.getIndexedCountsFor( distr ) )
                      .collect( Collectors.toList() );
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( list == null ) ? 0 : list.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        ListPerReadType<?> other = (ListPerReadType<?>) obj;
        if ( list == null ) {
            if ( other.list != null )
                return false;
        } else if ( !list.equals( other.list ) )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return list.toString();
    }


}
