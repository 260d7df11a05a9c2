/*
 * Presents a column-to-group-name map as AuxiliaryGroupings and holds it in a LinkedHashMap, so
 * getColumns returns columns in insertion order. Equality, hashing and text all delegate to that
 * map.
 */
package com.zalvevio.progene.base.workflow.control.iterateunit;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.workflow.control.iterateunit.AuxiliaryGroupings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Auxiliary groupings that keep the order of their columns.
 */
public class OrderedAuxiliaryGroupings implements AuxiliaryGroupings {
  private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, OrderedAuxiliaryGroupings.class);

  private final LinkedHashMap<String, String> groups;

  public OrderedAuxiliaryGroupings(Map<String, String> groups) {
    // A LinkedHashMap is kept without copying, so later puts by its owner show up here;
    // PredeterminedIterateUnit.Builder relies on this. Any other map is copied, with a warning
    // when it has more than one entry.
    if (groups instanceof LinkedHashMap)
      this.groups = (LinkedHashMap<String, String>)groups;
    else {
      if (groups.size() > 1)
        logger.warn("Got auxiliary map of type " + groups.getClass().getName() + " that will not preserve order");
      this.groups = new LinkedHashMap<String, String>(groups);
    }
  }

  @Override
  public Collection<String> getColumns() {
    return groups.keySet();
  }

  @Override
  public String getAuxiliaryGroupName(String column) throws IllegalArgumentException {
    // An unknown column throws, and the message lists the known columns.
    if (!groups.containsKey(column))
      throw new IllegalArgumentException("No such column " + column + "; had " + getColumns());
    return groups.get(column);
  }

  @Override
  public int hashCode() {
    return groups.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof OrderedAuxiliaryGroupings) {
      final OrderedAuxiliaryGroupings other = (OrderedAuxiliaryGroupings)obj;
      return this.groups.equals(other.groups);
    }
    return false;
  }

  @Override
  public String toString() {
    return groups.toString();
  }
}
