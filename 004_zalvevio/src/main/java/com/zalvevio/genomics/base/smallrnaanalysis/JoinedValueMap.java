/*
 * Keeps, per key, a list of distinct string values in insertion order, and renders either the keys
 * that have values or a value chosen by the two constant flags, with "//" as the separator.
 * Subclasses supply the key order through the constructor list, and that order decides which key
 * comes first in both renderings.
 */
package com.zalvevio.genomics.base.smallrnaanalysis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small helper class that maps keys to collections of values and joins them with "//".
 * <p/>
 */
abstract class JoinedValueMap {

// global settings of behavior.
    public static final boolean FIRST_GROUP_ONLY = false,
    FIRST_VALUE_ONLY = false;

    protected final List<String> keys;
    protected final Map<String,Collection<String>> values = new HashMap<String,Collection<String>>();

    public JoinedValueMap( List<String> keys )
    {
        this.keys = keys;
    }

    protected String joinValues()
    {
        StringBuilder joinedValues = new StringBuilder();
        // With both flags false, each break below fires, so the result is only the first value of
        // the first key in keys order that has values, and no "//" is ever written; e.g. keys [a,
        // b] with a->[x, y] and b->[z] gives "x".
        for ( String key : keys ) {
            Collection<String> valueCollection = values.get( key );
            if ( valueCollection != null ) {
                for ( String value : valueCollection ) {
                    if ( joinedValues.length() > 0 ) {
                        joinedValues.append( "//" );
                    }
                    joinedValues.append( value );
                    if ( !FIRST_VALUE_ONLY ) {
                        break;
                    }
                }
                if ( !FIRST_GROUP_ONLY ) {
                    break;
                }
            }
        }
        return joinedValues.toString();
    }

    /**
     * Helper method that joins keys that were found in the values map. The joined keys come in order of declaration in
     * <code>keys</code>.
     */
    protected String joinKeys()
    {
        StringBuilder joinedKeys = new StringBuilder();
        for ( String key : keys ) {
            // Output follows keys order, not insertion order; e.g. keys [a, b, c] with values
            // added for c and then a gives "a//c".
            if ( values.containsKey( key ) ) {
                if ( joinedKeys.length() > 0 ) {
                    joinedKeys.append( "//" );
                }
                joinedKeys.append( key );
            }
        }
        return joinedKeys.toString();
    }

    public void addValue( String key, String value )
    {
        Collection<String> valueCollection = values.get( key );
        if ( valueCollection == null ) {
            valueCollection = new ArrayList<String>();
            values.put( key, valueCollection );
        }
        // A repeated value for the same key is ignored, so calling addValue twice with ("a", "x")
        // leaves a->[x].
        if ( !valueCollection.contains( value ) ) {
            valueCollection.add( value );
        }
    }

}
