/*
 * Records where an atom came from in a PDB file: atom name, index, source line, temperature factor
 * and occupancy. For serialization, writeReplace copies these five values into a
 * PdbSourceTypeValue, and REPLACER turns such a value back into a new instance through the
 * constructor. restoreState holds only an assertion that always fails, so restoring happens
 * through that new instance.
 */
package com.zalvevio.api.structure.base.datatypes;

import com.zalvevio.api.structure.base.datatypes.value.PdbSourceTypeValue;
import com.zalvevio.api.structure.base.utils.propertyformatting.PropertyFormatter;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;

import java.io.ObjectStreamException;

/**
 * The source type for an {@link com.zalvevio.api.structure.base.datatypes.Atom} obtained from a Pdb file
 */
public final class PdbSourceType extends SourceType {

  /**
   * Links PdbSourceTypeValue to this class and rebuilds an instance from the value's fields,
   * reporting type version 0.
   */
  public static final Replacer<?> REPLACER = new Replacer<PdbSourceTypeValue>() {
    public Class<PdbSourceTypeValue> getValueClass() {
      return PdbSourceTypeValue.class;
    }

    public Class<? extends Replaceable> getReplaceableClass() {
      return PdbSourceType.class;
    }

    public Replaceable getReplacementFor(PdbSourceTypeValue v) {
      return new PdbSourceType(v.pdbAtomName, v.pdbIndex, v.pdbSourceLine, v.temperatureFactor, v.occupancy);
    }

    public int getTypeVersion() {
      return 0;
    }
  };


  private static final long serialVersionUID = 1L;
  
  private final int pdbIndex;
  private final String pdbAtomName;
  private final int pdbSourceLine;

  /** The temperature factor for this Atom, if read from a PDB file */
  private double temperatureFactor;

  /** The occupancy for this Atom, if read from a PDB file */
  private final double occupancy;


  public PdbSourceType(String pdbAtomName, int pdbIndex, int pdbSourceLine,
      double temperatureFactor, double occupancy) {
    this.pdbIndex = pdbIndex;
    // Interning lets equal atom names share one String instance. A null name throws
    // NullPointerException.
    this.pdbAtomName = pdbAtomName.intern();
    this.pdbSourceLine = pdbSourceLine;
    this.temperatureFactor = temperatureFactor;
    this.occupancy = occupancy;
  }

  public int getPdbIndex() {
    return pdbIndex;
  }

  public String getAtomName() {
    return pdbAtomName;
  }

  public int pdbSourceLine() {
    return pdbSourceLine;
  }

  public String toString() {
    return "PDBSourceType{" + pdbAtomName + " ID: " + pdbIndex + " Line: " + pdbSourceLine + " TemperatureFactor: " + temperatureFactor + " Occupancy: " + occupancy + '}';
  }

  /**
   * Adds the two numeric PDB columns under the labels "Temperature" and "Occupancy".
   */
  public void addAdditionalProperties(PropertyFormatter pf) {
    pf.add("Temperature", getTemperature());
    pf.add("Occupancy", getOccupancy());
  }
  
  public String getDisplaySourceType() {
    return "PDB";
  }

  public String getDisplayString() {
    return pdbAtomName;
  }

  public void restoreState(Object value) throws ObjectStreamException {
    // Fails whenever assertions are enabled; with them disabled, the call does nothing.
    assert false;
  }

  public double getTemperature() {
    return temperatureFactor;
  }

  public double getOccupancy() {
    return occupancy;
  }

  /**
   * Copies the same five fields the REPLACER constructor reads back, so the two must change
   * together.
   */
  public Object writeReplace() throws ObjectStreamException {
    PdbSourceTypeValue v = new PdbSourceTypeValue();
    v.pdbAtomName = pdbAtomName;
    v.pdbIndex = pdbIndex;
    v.pdbSourceLine = pdbSourceLine;
    v.temperatureFactor = temperatureFactor;
    v.occupancy = occupancy;
    return v;
  }
}
