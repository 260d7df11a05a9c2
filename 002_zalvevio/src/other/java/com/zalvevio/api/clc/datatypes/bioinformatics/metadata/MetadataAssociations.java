/*
 * Immutable collection of metadata associations keyed by table reference, so it holds at most one
 * association per table. Instances come from the static factories or from REPLACER. empty returns
 * the shared EMPTY and singleton wraps one association. joined and unjoined copy an existing
 * collection into a new LinkedHashMap with one association added or removed. Iteration follows the
 * backing map's order and cannot remove entries. Serialization hands the map to a
 * MetadataAssociationsValue, and REPLACER wraps the deserialized map in a new instance.
 */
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

public final class MetadataAssociations implements
    Iterable<MetadataAssociation>,
    Replaceable {
  private static final MetadataAssociations EMPTY =
      new MetadataAssociations(Collections.<MetadataTableReference, MetadataAssociation> emptyMap());

  private final Map<MetadataTableReference, MetadataAssociation> associations;

  public static MetadataAssociations empty() {
    return EMPTY;
  }

  public static MetadataAssociations singleton(MetadataAssociation association) {
    return new MetadataAssociations(Collections.singletonMap(association.tableReference(), association));
  }

  public static MetadataAssociations joined(MetadataAssociation association,
      MetadataAssociations associations) {
    // The identity check only short-cuts the shared EMPTY; any other empty collection takes the
    // copy path, which gives the same result.
    if (associations == EMPTY) {
      return singleton(association);
    }
    Map<MetadataTableReference, MetadataAssociation> newMap =
        new LinkedHashMap<MetadataTableReference, MetadataAssociation>();
    for (MetadataAssociation a : associations) {
      newMap.put(a.tableReference(), a);
    }
    // Putting this last makes the new association replace any existing one for the same table. A
    // replaced key keeps its original position in LinkedHashMap order: joining B1 to [A, B0],
    // where B0 and B1 share a table, gives [A, B1].
    newMap.put(association.tableReference(), association);
    return new MetadataAssociations(newMap);
  }

  public static MetadataAssociations unjoined(MetadataAssociation association,
      MetadataAssociations associations) {
    Objects.requireNonNull(association);
    // Returns EMPTY when there is nothing to remove from, or when the only member is the
    // association being removed.
    if (associations == EMPTY ||
        associations.asList().equals(Collections.singletonList(association))) {
      return EMPTY;
    }
    Map<MetadataTableReference, MetadataAssociation> newMap =
        new LinkedHashMap<MetadataTableReference, MetadataAssociation>();
    for (MetadataAssociation a : associations) {
      // Removal needs full equality of row and role; an association for the same table with a
      // different role is kept.
      if (!a.equals(association)) {
        newMap.put(a.tableReference(), a);
      }
    }
    return new MetadataAssociations(newMap);
  }

  private MetadataAssociations(Map<MetadataTableReference, MetadataAssociation> associations) {
    this.associations = associations;
  }

  @Override
  public Iterator<MetadataAssociation> iterator() {
    // The unmodifiable view makes Iterator.remove throw UnsupportedOperationException.
    return Collections.unmodifiableCollection(associations.values()).iterator();
  }

  public MetadataAssociation findFor(MetadataTableReference tableReference) {
    Objects.requireNonNull(tableReference);
    // Returns null when no association exists for the given table.
    return associations.get(tableReference);
  }

  public int size() {
    return associations.size();
  }

  public boolean isEmpty() {
    return associations.isEmpty();
  }

  public List<MetadataAssociation> asList() {
    // Returns a fresh copy on each call, so callers may change it without affecting this
    // collection.
    return new ArrayList<MetadataAssociation>(associations.values());
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof MetadataAssociations)) {
      return false;
    }
    MetadataAssociations other = (MetadataAssociations) obj;
    // Map equality ignores order, so two collections holding the same entries in a different order
    // are equal.
    return associations.equals(other.associations);
  }

  @Override
  public int hashCode() {
    return associations.hashCode();
  }

  @Override
  public String toString() {
    return "MetadataAssociations" + associations.values();
  }

  // Serialization API.

  @Override
  public void restoreState(Object restoreState) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  static final Replacer<?> REPLACER = new AbstractReplacer<MetadataAssociationsValue>(
      MetadataAssociations.class, MetadataAssociationsValue.class) {
    @SuppressWarnings("unchecked")
    @Override
    public Replaceable getReplacementFor(MetadataAssociationsValue value) {
      return new MetadataAssociations((Map<MetadataTableReference, MetadataAssociation>) value.associations);
    }
  };

  public Object writeReplace() throws ObjectStreamException {
    MetadataAssociationsValue value = new MetadataAssociationsValue();
    value.associations = associations;
    return value;
  }
}
