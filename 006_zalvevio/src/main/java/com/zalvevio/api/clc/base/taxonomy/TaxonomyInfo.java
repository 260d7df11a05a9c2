package com.zalvevio.api.clc.base.taxonomy;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Taxonomic information, state, membership.
 * <p>
 * The taxonomic membership of an entity is expressed by the
 * information stored in this class.
 * <p>
 * While taxonomic information normally applies to an entity representing an organism
 * or a group of organisms, it is possible that a parent-entity
 * impose a property mismatch by a taxonomic information object.
 * In the extreme case is that an entity is supposed to represent a single organism
 * only and the taxonomic information covers for example a class of organisms only.
 */
public class TaxonomyInfo implements Taxonomy {

    // taxonomic hierarchy
    private final String taxKingdom;
    private final String taxPhylum;
    private final String taxClass;
    private final String taxOrder;
    private final String taxFamily;
    private final String taxGenus;
    private final String taxSpecies;

    /**
     * Creates a taxonomic info object.
     * <p>
     * A null taxonomy value is converted to a missing taxonomy level (an empty String)
     *
     * @param kingdom
     * @param phylum
     * @param clazz
     * @param order
     * @param family
     * @param genus
     * @param species
     */
    public TaxonomyInfo(String kingdom, String phylum, String clazz, String order, String family, String genus, String species) {
        // Every field goes through cleanupString, so no field is null or contains ";". For
        // example, "a;b" becomes "a b" and null becomes "".
        this.taxKingdom = cleanupString(kingdom);
        this.taxPhylum = cleanupString(phylum);
        this.taxClass = cleanupString(clazz);
        this.taxOrder = cleanupString(order);
        this.taxFamily = cleanupString(family);
        this.taxGenus = cleanupString(genus);
        this.taxSpecies = cleanupString(species);
    }

    @Override
    public String getTaxonomyAtLevel(ZoologicalTaxonomyLevel zoologicalTaxonomyLevel) {
        // A null level makes this switch throw NullPointerException. The default branch is reached
        // only by an enum constant that has no case here.
        switch(zoologicalTaxonomyLevel) {
            case KINGDOM -> {return taxKingdom;}
            case PHYLUM -> {return taxPhylum;}
            case CLASS -> {return taxClass;}
            case ORDER -> {return taxOrder;}
            case FAMILY -> {return taxFamily;}
            case GENUS -> {return taxGenus;}
            case SPECIES -> {return taxSpecies;}
            default -> {throw new IllegalArgumentException("Unexpected taxonomy level "+zoologicalTaxonomyLevel);}
        }
    }

    /**
     * Returns a clean taxonomic component string, with semicolons replaced by spaces.
     */
    private static String cleanupString(final String s) {
        // note: null strings are converted to an empty string by this method
        final String result = s == null ? "" : s;
        // replaceAll takes a regex, but ";" has no special meaning in one, so each semicolon
        // simply becomes a space. This keeps ";" free to act as the level separator.
        return result.replaceAll(";"," ");
    }

    /**
     * Returns a string representation of the taxonomic information.
     *
     * @return a string representation of the taxonomic information
     */
    @Override
    public String toString() {
        // Trailing empty levels are dropped, but inner empty levels stay as empty parts. For
        // example, the output can read "Bacteria; ; Gammaproteobacteria".
        return Arrays.stream(TaxonomyInfoHelper.toStringArray(this)).collect(Collectors.joining("; "));
    }
}
