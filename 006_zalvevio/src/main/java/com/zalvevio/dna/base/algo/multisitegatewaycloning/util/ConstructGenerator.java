/*
 * Enumerates candidate constructs by chaining parts whose ends can anneal. The constructor turns
 * each piece-to-vector entry into a forward part and a reverse-complement part linked to each
 * other, keeping the vectors in entry order. createConstructs starts with one single-part
 * construct per part and precomputes, for each part, which parts may follow it. Each level then
 * appends every compatible part to each construct of the previous level, until a level is empty or
 * reaches the size limit.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

import com.zalvevio.api.base.bioinformatics.cloning.CutSite;
import com.zalvevio.api.base.bioinformatics.cloning.OverhangTools;
import com.zalvevio.api.base.bioinformatics.cloning.RestrictionTools;
import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConstructGenerator {

  /**
   * Holds one entry per piece, in map order, so a vector that supplies several pieces appears
   * several times.
   */
  private final List<NucleotideSequence> vectors;
  private final List<Part> parts;

  public ConstructGenerator(
      final LinkedHashMap<NucleotideSequence, NucleotideSequence> piecesToOrigin) {
    this.vectors = new ArrayList<NucleotideSequence>(piecesToOrigin.values());
    this.parts = createParts(piecesToOrigin);
  }

  /**
   * Index i of the result holds constructs of i + 1 parts. With two pieces there are 4 parts, so
   * level 0 has 4 single-part constructs. A limit of 1 or less returns only that level, and a part
   * may follow itself, so levels can grow geometrically.
   */
  public List<List<Construct>> createConstructs(final int maximumPartsPerConstruct) {
    final List<List<Construct>> constructs = new ArrayList<List<Construct>>();

    {
      final List<Construct> singlePartConstructs = new ArrayList<Construct>();
      for (final Part p : this.parts) {
        final Construct c = new Construct();
        c.add(p);
        singlePartConstructs.add(c);
      }
      constructs.add(singlePartConstructs);
    }

    final Map<Part, List<Part>> mapOfCompatibleParts = createCompatibilityMap(this.parts);

    // The emptiness test short-circuits first, so last is never called on an empty level; when
    // there are no parts the loop does not run.
    while (!last(constructs).isEmpty()
        && last(last(constructs)).size() < maximumPartsPerConstruct) {
      final List<Construct> newConstructs = new ArrayList<Construct>();

      for (final Construct base : last(constructs)) {
        // The map has an entry for every part, including the one at the construct's right end, so
        // this lookup is never null.
        final List<Part> compatibleParts = mapOfCompatibleParts.get(last(base));
        newConstructs.addAll(extend(base, compatibleParts));
      }
      constructs.add(newConstructs);
    }
    return constructs;
  }

  private Map<Part, List<Part>> createCompatibilityMap(
      final Collection<Part> parts) {
    final Map<Part, List<Part>> result = new HashMap<Part, List<Part>>();
    for (final Part part : parts) {
      // The cast holds because filter builds an ArrayList; the candidate set includes the part
      // itself.
      final List<Part> compatible = (List<Part>) filter(parts,
          getCanAnnealToPredicate(part));
      result.put(part, compatible);
    }
    return result;
  }

  private List<Part> createParts(
      final LinkedHashMap<NucleotideSequence, NucleotideSequence> piecesToOrigin) {
    final SequenceFactory factory = FactoryManager.getInstance().getSequenceFactory();
    final List<Part> parts = new ArrayList<Part>();

    for (final Map.Entry<NucleotideSequence, NucleotideSequence> entry : piecesToOrigin //
    .entrySet()) {
      final NucleotideSequence vector = entry.getValue();
      final NucleotideSequence piece = entry.getKey();
      // Each piece also gets a reverse-complement part, so both orientations can take part in
      // chaining.
      final NucleotideSequence pieceRC = (NucleotideSequence) factory
          .createReverseComplement(piece);

      final Part part = new Part(piece, vector, false);
      final Part partReverseComplement = new Part(pieceRC, vector, true);
      // Linking the two parts both ways lets Construct.isReverseComplementOf look up each part's
      // partner.
      part.setReverseComplement(partReverseComplement);
      partReverseComplement.setReverseComplement(part);

      parts.add(part);
      parts.add(partReverseComplement);
    }
    return parts;
  }

  public int getSource(final NucleotideSequence seq) {
    // Returns the first index of the vector in entry order, or -1 if it is not among the vectors.
    return this.vectors.indexOf(seq);
  }

  private List<Construct> extend(final Construct base, final List<Part> parts) {
    final List<Construct> result = new ArrayList<Construct>();
    for (final Part p : parts) {
      // Each extension gets its own copy, so the base construct stays unchanged and can be reused
      // for every compatible part.
      final Construct copy = new Construct(base);
      copy.add(p);
      result.add(copy);
    }
    return result;
  }

  protected static interface Predicate<T> {
    boolean apply(final T object);
  }

  protected <T> T first(final java.util.List<T> list) {
    return list.get(0);
  }

  protected <T> T last(final java.util.List<T> list) {
    // Throws on an empty list; callers here pass only non-empty levels and constructs.
    return list.get(list.size() - 1);
  }

  private <T, U extends T> Collection<U> filter(
      final Collection<U> objects, final Predicate<T> predicate) {
    final Collection<U> result = new ArrayList<U>();
    for (final U o : objects) {
      if (predicate.apply(o)) {
        result.add(o);
      }
    }
    return result;
  }

  protected Predicate<Part> getCanAnnealToPredicate(final Part left) {
    final Part l = left;
    return new Predicate<Part>() {
      @Override
      public boolean apply(final Part right) {
        return areCompatible(l, right);
      }
    };
  }

  /**
   * Order matters: the left piece's 3' overhang is compared with the right piece's 5' overhang, so
   * the answer for (a, b) may differ from that for (b, a).
   */
  public static boolean areCompatible(final Part left, final Part right) {
    final CutSite leftCutSite = OverhangTools.getOverhangCutSite(left.piece,
        SequenceEnd.THREE_PRIME);
    final CutSite rightCutSite = OverhangTools.getOverhangCutSite(right.piece,
        SequenceEnd.FIVE_PRIME);

    return RestrictionTools.areCompatible(leftCutSite, left.piece,
        rightCutSite, right.piece);
  }
}
