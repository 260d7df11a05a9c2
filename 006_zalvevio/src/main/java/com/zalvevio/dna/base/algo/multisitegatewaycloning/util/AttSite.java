/*
 * Models one att recombination site as prefix, overhang and suffix strings and builds two matchers
 * from their concatenation. One is a SYN-mode pattern; the other is a cutter on a GTE-mode pattern
 * whose cut offsets sit at the two edges of the overhang. findOccurrences runs the cutter over a
 * sequence through CutSearchTools and turns each cut site into a region covering the whole site,
 * wrapping it on circular sequences. annotateOccurrences adds one feature named after the site for
 * each such region.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning.util;

import com.zalvevio.api.base.bioinformatics.cloning.CutSearchTools;
import com.zalvevio.api.base.bioinformatics.cloning.CutSite;
import com.zalvevio.api.base.bioinformatics.cloning.Cutter;
import com.zalvevio.api.base.bioinformatics.cloning.SimpleCutter;
import com.zalvevio.api.base.math.misc.CircularRange;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetPattern;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;

import java.util.ArrayList;
import java.util.List;

public class AttSite {

  /**
   * Feature type given to every feature that annotateOccurrences adds.
   */
  public static final String FEATURE_TYPE = FeatureTypes.MISC_RECOMBINATION;

  private static final Alphabet DNA = AlphabetTools.getDnaAlphabet();

  public final transient AlphabetPattern pattern;
  public final transient Cutter cutter;
  public final transient String name;
  public final transient String id;
  public final transient String prefix;
  public final transient String overhang;
  public final transient String suffix;
  public final transient String symbols;


  public AttSite(final String id, final String name, final String prefix,
      final String overhang, final String suffix,
      final boolean firstCutOnPatternStrand) {
    this.id = id;
    this.name = name;
    this.prefix = prefix;
    this.overhang = overhang;
    this.suffix = suffix;
    // Full site sequence used by both matchers; for prefix "AC", overhang "GTT" and suffix "TA" it
    // is "ACGTTTA".
    this.symbols = (prefix + overhang + suffix);

    this.pattern = AlphabetPattern.compile(symbols, DNA, AlphabetPattern.MatchMode.SYN, Region.Strand.UNDEFINED);

    // The two cuts always bracket the overhang, and the flag picks which strand is cut at its
    // start. With prefix length 2 and overhang length 3: true gives pattern-strand offset 2 and
    // other-strand offset 5; false gives 5 and 2.
    final int cutOffsetOnPatternStrand = firstCutOnPatternStrand ? prefix.length() : prefix.length() + overhang.length();
    final int cutOffsetOnOtherStrand = firstCutOnPatternStrand ? prefix.length() + overhang.length() : prefix.length();
    this.cutter = new SimpleCutter(cutterPattern(symbols),
        cutOffsetOnPatternStrand, cutOffsetOnOtherStrand);

  }

  /**
   * Used only for the cutter; the public pattern field is compiled from the same symbols in SYN
   * mode.
   */
  private static AlphabetPattern cutterPattern(final String pattern) {
    return AlphabetPattern.compile(pattern, DNA, AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED);
  }

  /**
   * Features are added to the given sequence in place, one per region found; if the site is
   * absent, nothing changes.
   */
  public void annotateOccurrences(final BasicSequence seq) {
    for (final Region r : findOccurrences(seq)) {
      seq.addFeature(new Feature(this.name, r, FEATURE_TYPE));
    }
  }

  public List<Region> findOccurrences(final BasicSequence seq) {
    final List<Region> regions = new ArrayList<Region>();
    for (final CutSite cs : CutSearchTools.collectCutSites(seq, this.cutter)) {
      final int from = cs.pos();
      // The end is the start plus the full pattern length, so the region spans the whole site
      // rather than just the cut. For example, position 10 with a 7-symbol pattern gives 10 to 17.
      final int to = from + cs.cutter().pattern().length();
      if (seq.isLinear()) {
        regions.add(new Region(from, to, cs.strand()));
      } else {
        // On a circular sequence a site can run past the end. For example, length 100, start 97
        // and pattern length 7 give an end of 104, so the interval is turned into a circular range
        // and then wrapped to the sequence length.
        final CircularRange cr = CircularRange.fromInterval(from, to,
            cs.sequenceLength());
        final Region circularized = RegionTools.getCircularized(new Region(cr,
            cs.strand()), seq.getLength());
        regions.add(circularized);
      }

    }
    return regions;
  }

  @Override
  public String toString() {
    return this.name;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj instanceof AttSite) {
      final AttSite other = (AttSite) obj;
      // Name and id take no part in equality and letter case is ignored, so two sites with the
      // same parts under different names are equal.
      final boolean sameSequence = this.symbols.equalsIgnoreCase(other.symbols);
      final boolean sameCutSites = this.prefix.equalsIgnoreCase(other.prefix)
          && this.overhang.equalsIgnoreCase(other.overhang)
          && this.suffix.equalsIgnoreCase(other.suffix);
      return sameSequence && sameCutSites;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((this.pattern == null) ? 0 : this.pattern.hashCode());
    result = prime * result + ((this.cutter == null) ? 0 : this.cutter.hashCode());
    result = prime * result + ((this.name == null) ? 0 : this.name.hashCode());
    result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
    result = prime * result + ((this.prefix == null) ? 0 : this.prefix.hashCode());
    result = prime * result + ((this.overhang == null) ? 0 : this.overhang.hashCode());
    result = prime * result + ((this.suffix == null) ? 0 : this.suffix.hashCode());
    result = prime * result + ((this.symbols == null) ? 0 : this.symbols.hashCode());
    return result;
  }

}
