package com.zalvevio.api.structure.viewer.objects;

import com.zalvevio.api.structure.base.datatypes.SecondaryStructureItem;

/**
 * A run of backbone atoms of one secondary structure type, given by indices into the backbone
 * atom list of a {@link SecondaryStructureList}; both ends are included.
 */
final class SecondaryStructure {
  final SecondaryStructureItem.SecondaryStructureType type;
  final int startIndex;
  final int endIndex;

  SecondaryStructure(SecondaryStructureItem.SecondaryStructureType type, int startIndex, int endIndex) {
    this.type = type;
    this.startIndex = startIndex;
    this.endIndex = endIndex;
  }

  @Override
  public String toString() {
    return type + " [" + startIndex + ", " + endIndex + "]";
  }
}
