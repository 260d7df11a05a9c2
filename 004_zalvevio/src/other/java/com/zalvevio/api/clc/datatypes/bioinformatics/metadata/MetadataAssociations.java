package com.zalvevio.api.clc.datatypes.bioinformatics.metadata;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.metadata.MetadataAssociationsValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Describes a set of associations between metadata tables and metadata rows.
 */
public final class MetadataAssociations implements Iterable<MetadataAssociation>, Replaceable {

    /** Creates an empty set of associations. */
    public static MetadataAssociations empty() {
        return EMPTY;
    }

    /** Creates a set of a single association. */
    public static MetadataAssociations singleton(MetadataAssociation association) {
        // A null association throws NullPointerException here. The singleton map is immutable,
        // like every map this class stores.
        return new MetadataAssociations(
            Collections.singletonMap(association.tableReference(), association));
    }

    /** Creates a set with associations from an existing set and a new association. */
    public static MetadataAssociations joined(
            MetadataAssociation association,
            MetadataAssociations associations) {
        // Identity check on the shared instance. An empty set that is not EMPTY takes the copying
        // branch and gives an equal result.
        if (associations == EMPTY)
            return singleton(association);
        else {
            // Keyed by table, so a set holds at most one association per table. An association for
            // a table already present replaces the old one and keeps its position. Example: {A:a1,
            // B:b1} joined with a2 for table A gives {A:a2, B:b1}.
            final Map<MetadataTableReference, MetadataAssociation> newAssociations = new LinkedHashMap<>();
            for (MetadataAssociation a : associations)
                newAssociations.put(a.tableReference(), a);
            newAssociations.put(association.tableReference(), association);
            return new MetadataAssociations(newAssociations);
        }
    }

    /**
     * Creates a set containing the associations of an existing set without the provided
     * association. Returns an empty set if the existing set is empty or already equals the
     * provided association.
     */
    public static MetadataAssociations unjoined(
            MetadataAssociation association,
            MetadataAssociations associations) {

        Objects.requireNonNull(association);

        if (associations == EMPTY)
            return EMPTY;
        else if (associations.asList().equals(Collections.singletonList(association)))
            return EMPTY; // equals provided association
        else {
            // insert all remaining associations
            final Map<MetadataTableReference, MetadataAssociation> newAssociations = new LinkedHashMap<>();
            // Removal matches the whole association (row and role), not just the table. An
            // association for the same table with another row or role is kept, and if nothing
            // matches the result equals the input.
            for (MetadataAssociation a : associations)
                if (!a.equals(association))
                    newAssociations.put(a.tableReference(), a);
            return new MetadataAssociations(newAssociations);
        }
    }

    private static final MetadataAssociations EMPTY = new MetadataAssociations(Collections.emptyMap());

    private final Map<MetadataTableReference, MetadataAssociation> associations;

    /**
     * The map is stored without copying, so callers must pass a map that nobody changes
     * afterwards.
     */
    private MetadataAssociations(Map<MetadataTableReference, MetadataAssociation> associations) {
        this.associations = associations;
    }

    @Override
    public Iterator<MetadataAssociation> iterator() {
        // Wrapped so that remove on the iterator cannot change this set.
        return Collections.unmodifiableCollection(associations.values()).iterator();
    }

    /** Gets the association for the provided table, or null if no such exists. */
    public MetadataAssociation findFor(MetadataTableReference table) {
        Objects.requireNonNull(table);
        return associations.get(table);
    }

    public int size() {
        return associations.size();
    }

    public boolean isEmpty() {
        return associations.isEmpty();
    }

    public List<MetadataAssociation> asList() {
        // Returns a fresh list in insertion order; changing it does not affect this set.
        return new ArrayList<>(associations.values());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof MetadataAssociations))
            return false;
        final MetadataAssociations that = (MetadataAssociations)obj;
        // Map equality ignores insertion order, so sets built in different orders are equal.
        return this.associations.equals(that.associations);
    }

    @Override
    public int hashCode() {
        return associations.hashCode();
    }

    @Override
    public String toString() {
        return "MetadataAssociations" + associations.values();
    }

    @Override
    public void restoreState(Object state) throws ObjectStreamException {
        // We use a replacer, so this method is never called. Nevertheless, this
        // definition satisfies the requirements of the interface.
        throw new UnsupportedOperationException();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        MetadataAssociationsValue value = new MetadataAssociationsValue();
        value.associations = associations;
        return value;
    }

    static final Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationsValue>(MetadataAssociations.class, MetadataAssociationsValue.class) {

        @Override
        public Replaceable getReplacementFor(MetadataAssociationsValue value) {
            // Unchecked cast: the stored map is assumed to map table references to associations
            // and is used without copying.
            return new MetadataAssociations((Map)value.associations);
        }
    };
}
