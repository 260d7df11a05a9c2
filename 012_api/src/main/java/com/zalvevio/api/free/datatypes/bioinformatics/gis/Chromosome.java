/*
 * An immutable-by-API identifier for one chromosome, made of a non-null name, a length and a
 * circular flag, with value equality, a length-first natural order and a lazily cached hash. For
 * persistence it swaps itself for a ChromosomeValue through writeReplace. On reading, the
 * resolvable's blank instance is filled back in by restoreState.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.gis.track.ChromosomeValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

/** Chromosome identifier made of name, length and circularity. */
public final class Chromosome implements Comparable<Chromosome>, Replaceable {
  /**
   * A source that is not linear is taken as circular.
   */
  public static Chromosome fromSequence(SymbolSource s) {
    return new Chromosome(s.getName(), s.getLength(), !s.isLinear());
  }

  private String name;
  private int    length;
  private boolean isCircular;

  /** Construct a linear chromosome with a given name and length */
  public Chromosome(String name, int length) {
    this(name, length, false);
  }

  /** Construct a chromosome with a given name, length and circularity */
  public Chromosome(String name, int length, boolean isCircular) {
    if (name == null) {
      throw new IllegalArgumentException("Chromosome name was null");
    }
    this.name = name;
    this.length = length;
    this.isCircular = isCircular;
  }

  public int getLength() {
    return length;
  }

  public boolean isCircular() {
    return isCircular;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return "Chromosome[" + name + ", " + length + ", " + isCircular + "]";
  }

  /**
   * Not written by writeReplace, so a restored instance starts at 0 and rebuilds the hash on first
   * use.
   */
  private int cachedHashCode;

  @Override
  public int hashCode() {
    // Zero marks "not yet computed"; a hash that really is 0 is just recomputed on each call.
    if (cachedHashCode == 0) {
      int hash = 19;
      hash = 19;
      hash = 31 * hash + name.hashCode();
      hash = 31 * hash + length;
      hash = 31 * hash + (isCircular ? 1 : 0);
      cachedHashCode = hash;
    }
    return cachedHashCode;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (!(obj instanceof Chromosome)) {
      return false;
    }
    Chromosome other = (Chromosome) obj;
    return name.equals(other.name) && length == other.length && isCircular == other.isCircular;
  }

  /**
   * Only lengths are compared, so chr1 of 100 is compatible with chrX of 100 whatever their names
   * or circularity.
   */
  public boolean isCompatible(Chromosome other) {
    return length == other.length;
  }

  /**
   * Compare two chromosomes. The comparison proceeds in order: (a) length, (b) circularity, (c) name.
   */
  @Override
  public int compareTo(Chromosome other) {
    int c;
    c = length - other.length;
    if (c != 0) {
      return c;
    }
    // Linear sorts before circular when lengths are equal.
    c = isCircular == other.isCircular ? 0 : (isCircular ? 1 : -1);
    if (c != 0) {
      return c;
    }
    return name.compareTo(other.name);
  }

  // Serialization: ----------------------------------------------------------

  private Chromosome() {
  }

  /**
   * Supplies a blank instance from the private constructor, which restoreState then fills from a
   * ChromosomeValue.
   */
  public static final Resolvable resolvable = new Resolvable() {
    public Class<?> getValueObjectClass() {
      return ChromosomeValue.class;
    }
    public Replaceable getReplaceable() {
      return new Chromosome();
    }
  };

  /**
   * The instance comes blank from the resolvable; all three fields are copied so that equals and
   * hashCode work afterwards.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    ChromosomeValue value = (ChromosomeValue)o;
    this.length = value.length;
    this.name = value.name;
    this.isCircular = value.isCircular;
  }

  /**
   * Hands persistence a ChromosomeValue carrying name, length and circularity, which restoreState
   * reads back.
   */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    ChromosomeValue value = new ChromosomeValue();
    value.length = this.length;
    value.name = this.name;
    value.isCircular = this.isCircular;
    return value;
  }
}
