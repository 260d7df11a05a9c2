/*
 * Holds an optional name, a symbol string and an optional feature type for an extra insert;
 * createObject returns a new instance with the same three values.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

public final class AuxInset {
  public final String name;
  public final String symbols;
  public final String featureType;

  public AuxInset(final String symbols) {
    // Name and feature type are null here, so toString prints "null (" followed by the symbols and
    // ")".
    this(null, symbols, null);
  }

  public AuxInset(final String name, final String symbols,
      final String featureType) {
    this.name = name;
    this.symbols = symbols;
    this.featureType = featureType;
  }

  public AuxInset createObject() {
    return new AuxInset(this.name, this.symbols, this.featureType);
  }

  @Override
  public String toString() {
    return this.name + " (" + this.symbols + ")";
  }
}
