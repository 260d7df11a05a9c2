/*
 * Represents one candidate assembly as an ordered list of parts. It has helpers that collect the
 * distinct source vectors and pieces, count reverse-complemented parts, and test whether another
 * construct holds the reverse complement of every part.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Construct extends ArrayList<Part> {
  private static final long serialVersionUID = -2726535522395951259L;

  public Construct() {
    super();
  }

  public Construct(final Collection<Part> parts) {
    super();
    addAll(parts);
  }

  public Set<NucleotideSequence> getSourceVectors() {
    // A HashSet keeps one entry per equal vector, so the result can be smaller than the number of
    // parts.
    final Set<NucleotideSequence> sources = new HashSet<NucleotideSequence>();
    for (final Part p : this) {
      sources.add(p.source);
    }
    return sources;
  }

  public Set<NucleotideSequence> getPieces() {
    final Set<NucleotideSequence> pieces = new HashSet<NucleotideSequence>();
    for (final Part p : this) {
      pieces.add(p.piece);
    }
    return pieces;
  }

  /**
   * Only size and membership are checked, so order does not matter: [a, b] and [b', a'] match when
   * b' and a' are the linked complements.
   */
  public boolean isReverseComplementOf(final Construct other) {
    // Check that size is equal
    if (this.size() != other.size()) {
      return false;
    }
    for (final Part p : this) {
      // Membership relies on Part's equals through contains, and needs each part's complement to
      // have been linked.
      if (!other.contains(p.getReverseComplement())) {
        return false;
      }
    }
    return true;
  }

  /**
   * Counts the parts that hold reverse-complemented pieces; zero means every piece is used as
   * given.
   */
  public int getReverseComplementedPartsCount() {
    int i = 0;
    for (final Part p : this) {
      if (p.reverseComplemented) {
        i++;
      }
    }
    return i;
  }
}
