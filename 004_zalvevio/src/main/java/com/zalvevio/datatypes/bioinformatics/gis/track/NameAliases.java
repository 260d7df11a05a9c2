package com.zalvevio.datatypes.bioinformatics.gis.track;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A set of rules for identifying qualifiers: a name and its synonyms. The name
 * is intrinsic to this object and cannot be changed afterwards.
 *
 */
public class NameAliases {

    /**
     * Fixed at construction, unlike the type and the synonyms.
     */
    private final String name;
    private final Set<String> synonyms = new HashSet<String>();
    /**The type of the column.*/
    private Class<?> type;

    /**
     * Creates a name and synonyms rule.
     */
    public NameAliases(String name, Class<?> type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Add a set of synonyms to this rule.
     */
    public void addSynonyms(Set<String> synonyms) {
        for (String syn : synonyms) {
            if (this.synonyms.contains(syn)) {
                continue;
            }
            this.synonyms.add(syn);
        }
        // Keeps the name out of its own synonyms even when it is passed in.
        this.synonyms.remove(name);
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    /**
     * Remove a synonym from this rule.
     */
    public boolean removeSynonym(String synonym) {
        return synonyms.remove(synonym);
    }

    public int synonymCount() {
        return synonyms.size();
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the class of the values in this column.
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * HashSet iteration, so the order is undefined.
     */
    public Iterator<String> synonymIterator() {
        return synonyms.iterator();
    }
}
