/*
 * Lists the seven ranks from kingdom to species, each with a one-letter short form and a display
 * name that also serves as its string form.
 */
package com.zalvevio.api.clc.base.taxonomy;

import com.zalvevio.api.base.util.Named;

import java.util.Arrays;
import java.util.List;

/**
 * Zoological taxonomy levels enumeration.
 */
public enum ZoologicalTaxonomyLevel implements Named {

    /**
     * Declaration order runs from the broadest to the narrowest rank, and TaxonomyInfoHelper
     * relies on values() order when it truncates after the last defined level.
     */
    KINGDOM('k',"Kingdom"),
    PHYLUM('p',"Phylum"),
    CLASS('c',"Class"),
    ORDER('o',"Order"),
    FAMILY('f',"Family"),
    GENUS('g',"Genus"),
    SPECIES('s',"Species"),
    ;

    private final char shortNameChar;
    private final String name;

    /**
     * The short name arrives boxed and is unboxed into the char field, so passing null would throw
     * a NullPointerException.
     */
    ZoologicalTaxonomyLevel(Character shortName, String name) {
        this.shortNameChar = shortName;
        this.name = name;
    }

    /**
     * Returns the short name character of this taxonomy level.
     */
    public char getShortNameChar() {
        return this.shortNameChar;
    }

    /**
     * Returns the short name of this taxonomy level.
     */
    public String getShortName() {
        return Character.toString(shortNameChar);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Wraps a fresh values() array, so the list has a fixed size: elements can be replaced, but
     * adding or removing throws.
     */
    public static List<ZoologicalTaxonomyLevel> getAll() {
        return Arrays.asList(ZoologicalTaxonomyLevel.values());
    }

}
