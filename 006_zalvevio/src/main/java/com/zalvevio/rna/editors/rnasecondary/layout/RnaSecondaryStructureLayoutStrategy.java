/*
 * Enumerates the three layout strategies as fixed singletons, each naming its layouter class's id,
 * name and description and building that layouter for a structure. VALUES lists them in
 * declaration order, and intValue gives each one's position in that list.
 */
package com.zalvevio.rna.editors.rnasecondary.layout;

import com.zalvevio.rna.editors.rnasecondary.model.RnaSecondaryStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enumeration type for layout strategies.
 */
public abstract class RnaSecondaryStructureLayoutStrategy {

  /**
   * Counts constructed strategies; each constructor call takes the current value as its index, so
   * VECTOR, NATURAL and SPREAD get 0, 1 and 2.
   */
  private static int instanceCount = 0;
  private final int index;

  public static final RnaSecondaryStructureLayoutStrategy VECTOR = new RnaSecondaryStructureLayoutStrategy() {
    public String getId() {
      return VectorRnaSecondaryStructureLayouter.ID;
    }

    public String getDescription() {
      return VectorRnaSecondaryStructureLayouter.DESCRIPTION;
    }

    public String getName() {
      return VectorRnaSecondaryStructureLayouter.UI_NAME;
    }

    public RnaSecondaryStructureLayouter createLayouter(RnaSecondaryStructure drawingStructure) {
      return new VectorRnaSecondaryStructureLayouter(drawingStructure);
    }
  };

  public static final RnaSecondaryStructureLayoutStrategy NATURAL = new RnaSecondaryStructureLayoutStrategy() {
    public String getId() {
      return NaturalRnaSecondaryStructureLayouter.ID;
    }

    public String getDescription() {
      return NaturalRnaSecondaryStructureLayouter.DESCRIPTION;
    }

    public String getName() {
      return NaturalRnaSecondaryStructureLayouter.UI_NAME;
    }

    public RnaSecondaryStructureLayouter createLayouter(RnaSecondaryStructure drawingStructure) {
      return new NaturalRnaSecondaryStructureLayouter(drawingStructure);
    }
  };

  public static final RnaSecondaryStructureLayoutStrategy SPREAD = new RnaSecondaryStructureLayoutStrategy() {
    public String getId() {
      return SpreadRnaSecondaryStructureLayouter.ID;
    }

    public String getDescription() {
      return SpreadRnaSecondaryStructureLayouter.DESCRIPTION;
    }

    public String getName() {
      return SpreadRnaSecondaryStructureLayouter.UI_NAME;
    }

    public RnaSecondaryStructureLayouter createLayouter(RnaSecondaryStructure drawingStructure) {
      return new SpreadRnaSecondaryStructureLayouter(drawingStructure);
    }
  };

  /**
   * Strategy returned by findById when no id matches.
   */
  public static final RnaSecondaryStructureLayoutStrategy DEFAULT = VECTOR;

  public static final List<RnaSecondaryStructureLayoutStrategy> VALUES;

  static {
    // Static initialisers run in text order, so the three constants already exist here and
    // instanceCount is 3, the list's initial capacity.
    List<RnaSecondaryStructureLayoutStrategy> values = new ArrayList<>(instanceCount);
    values.add(VECTOR);
    values.add(NATURAL);
    values.add(SPREAD);
    VALUES = Collections.unmodifiableList(values);
  }

  /**
   * Linear search by id; an unmatched id, including null since equals(null) is false, falls back
   * to DEFAULT (VECTOR) rather than returning null.
   */
  public static RnaSecondaryStructureLayoutStrategy findById(String id) {
    int n = VALUES.size();
    for (int i = 0; i < n; i++) {
      RnaSecondaryStructureLayoutStrategy value = VALUES.get(i);
      if (value.getId().equals(id)) {
        return value;
      }
    }
    return DEFAULT;
  }

  /**
   * Private, so the three anonymous subclasses above are the only instances.
   */
  private RnaSecondaryStructureLayoutStrategy() {
    index = instanceCount++;
  }

  @SuppressWarnings({"ClassReferencesSubclass"})
  public int intValue() {
    return index;
  }

  abstract public RnaSecondaryStructureLayouter createLayouter(RnaSecondaryStructure drawingStructure);

  abstract public String getId();

  abstract public String getName();

  abstract public String getDescription();

  /**
   * Shows the user-facing name rather than the id.
   */
  public String toString() {
    return getName();
  }
}
