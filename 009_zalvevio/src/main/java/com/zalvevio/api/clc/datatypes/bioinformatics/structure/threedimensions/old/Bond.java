package com.zalvevio.api.clc.datatypes.bioinformatics.structure.threedimensions.old;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.BondValue;

import java.io.ObjectStreamException;

public class Bond implements Replaceable {

  private static final long serialVersionUID = 1L;
  public static final int UNKNOWN_BOND = 0;
  public static final int COVALENT_BOND = 1;
  public static final int SINGLE_BOND = 2;
  public static final int DOUBLE_BOND = 3;
  public static final int TRIPLE_BOND = 4;
  public static final int QUADRUPLE_BOND = 5;
  public static final int AROMATIC_BOND = 6;
  public static final int POLYMERIC_BOND = 7;
  public static final int DELOCALIZED_DOUBLE_BOND = 8;
  public static final int PI_BOND = 9;
  public static final int BACKBONE = 10;
  
  private Atom atom1;
  private Atom atom2;
  private int type;

  /**
   * Constructs an empty Bond
   */
  public Bond() {

  }

  /**
   * Creates a bond from atom1 to atom2, with the given bond type
   */
  public Bond(Atom atom1, Atom atom2, int type) {
    this.atom1 = atom1;
    this.atom2 = atom2;
    this.type = type;
  }

  /**
   * Gets the bond type of this bond
   */
  public int getType() {
    return this.type;
  }

  /**
   * Sets the bond type of this bond
   */
  public void setType(int type) {
    this.type = type;
  }

  /**
   * Retrieves the first atom of this bond
   */
  public Atom getAtom1() {
    return this.atom1;
  }

  /**
   * Retrieves the second atom of this bond
   */
  public Atom getAtom2() {
    return this.atom2;
  }

  /**
   * The x coordinate of the bond center
   */
  public double getCenterX() {
    return (this.atom1.getX() + this.atom2.getX()) / 2.0;
  }

  /**
   * The y coordinate of the bond center
   */
  public double getCenterY() {
    return (this.atom1.getY() + this.atom2.getY()) / 2.0;
  }

  /**
   * The z coordinate of the bond center
   */
  public double getCenterZ() {
    return (this.atom1.getZ() + this.atom2.getZ()) / 2.0;
  }

  /**
   * Retrieve a direct serialization of this bond
   */
  public Object writeReplace() throws ObjectStreamException {
    BondValue v = new BondValue();
    v.a1 = this.atom1;
    v.a2 = this.atom2;
    v.type = this.type;
    return v;
  }

  /**
   * Restore the state of this bond from the given direct serialization
   */
  public void restoreState(Object state) throws ObjectStreamException {
    BondValue v = (BondValue) state;
    this.atom1 = (Atom) v.a1;
    this.atom2 = (Atom) v.a2;
    this.type = v.type;
  }
  
  @Override
  public String toString() {
    return bondStrings[0] + atom1.toString() + bondStrings[1] + atom2.toString();
  }

  private static final String[] bondStrings = { decode(""), decode("") };

  /**
   * Decodes a string stored XOR-encoded with a five-character repeating key
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 62;
          break;
        case 1:
          key = 49;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 126;
          break;
        default:
          key = 107;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
