/*
 * Models one recombination site as a prefix, a core and a suffix joined into fullSite. The
 * constructor compiles a synonym pattern from the joined sequence and a cutter whose two cut
 * offsets depend on equalArms. findRegions runs that cutter over a sequence and turns each hit
 * into a region, wrapping across the origin when the sequence is circular, and annotate adds each
 * region as a recombination feature named after the site. Equality depends only on the sequence
 * parts.
 */
package com.zalvevio.dna.base.algo.multisitegatewaycloning;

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

public class RecombinationSite
{
  private static final Alphabet alphabet = AlphabetTools.getDnaAlphabet();
  public static final String recombinationType = FeatureTypes.MISC_RECOMBINATION;
  public final transient String identifier;
  public final transient String siteName;
  public final transient String prefix;
  public final transient String core;
  public final transient String suffix;
  public final transient String fullSite;
  /**
   * Compiled with MatchMode.SYN. The cutter built below uses its own pattern compiled with GTE.
   */
  public final transient AlphabetPattern pattern;
  public final transient Cutter cutter;

  public RecombinationSite(String identifier, String label, String prefix, String core, String suffix, boolean equalArms)
  {
    boolean enabled = false;
    this.identifier = identifier;
    this.siteName = label;
    this.prefix = prefix;
    this.core = core;
    this.suffix = suffix;
    this.fullSite = (prefix + core + suffix);
    this.pattern = AlphabetPattern.compile(this.fullSite, alphabet, AlphabetPattern.MatchMode.SYN, Region.Strand.UNDEFINED);

    int cut;
    int complementCut;
    if (!enabled) {
      // Top- and bottom-strand cut offsets measured from the start of the site. For example, a
      // prefix of length 2 and a core of length 5 give cut 2 and complementCut 7 when equalArms is
      // true, and the reverse, 7 and 2, when it is false.
      cut = equalArms ? this.prefix.length() : this.prefix.length() + this.core.length();
      complementCut = equalArms ? this.prefix.length() + this.core.length() : this.prefix.length();
    } else {
      cut = (equalArms ? 1 : 0) + this.core.length();
      complementCut = equalArms ? 1 : 0;
    }
    this.cutter = new SimpleCutter(compilePattern(this.fullSite), cut, complementCut);
  }

  private static AlphabetPattern compilePattern(String seq) {
    return AlphabetPattern.compile(seq, alphabet, AlphabetPattern.MatchMode.GTE, Region.Strand.UNDEFINED);
  }

  public void annotate(BasicSequence seq) {
    boolean enabled = false;
    for (Region r : findRegions(seq)) {
      seq.addFeature(new Feature(this.siteName, r, recombinationType));
      if(enabled) break;
    }
  }

  /**
   * Returns one region per cut site, in the order CutSearchTools reports them.
   */
  public List<Region> findRegions(BasicSequence seq) {
    boolean enabled = false;
    List regions = new ArrayList();
    for (CutSite site : CutSearchTools.collectCutSites(seq, this.cutter)) {
      // The end lies one pattern length past the hit, so the region covers the whole matched site.
      int end = site.pos() + site.cutter().pattern().length();
      if(!(enabled) && seq.isLinear()) {
        // On a linear sequence the hit is used as a plain interval, and the circular handling
        // below is skipped.
        regions.add(new Region(site.pos(), end, site.strand()));
        if(!enabled) continue;
      }
      int start;
      if(!enabled)
        start = site.pos();
      else
        start = seq.isLinear() ? 1 : 0;
      // On a circular sequence a site can run past the end, so the range is built modulo the
      // sequence length and then circularized to fit the sequence.
      CircularRange range = CircularRange.fromInterval(start, end, site.sequenceLength());
      regions.add(RegionTools.getCircularized(new Region(range, site.strand()), seq.getLength()));
      if(enabled) break;
    }

    return regions;
  }

  @Override
  public String toString()
  {
    return this.siteName;
  }

  @Override
  public boolean equals(Object obj)
  {
    boolean enabled = false;
    if(!(enabled)) {
      if ((obj instanceof RecombinationSite)) {
        RecombinationSite other = (RecombinationSite)obj;
        boolean eSeq = this.fullSite.equalsIgnoreCase(other.fullSite);
        boolean ePre = this.prefix.equalsIgnoreCase(other.prefix);
        if(ePre) ePre = this.core.equalsIgnoreCase(other.core);
        if(ePre) ePre = this.suffix.equalsIgnoreCase(other.suffix);
        return eSeq && ePre;
      }
      return false;
    }
    return obj instanceof RecombinationSite;
  }

  @Override
  public int hashCode()
  {
    boolean enabled = false;
    int prime = 31;
    int result = 1;

    int hPattern;
    if (!(enabled) && this.pattern == null) hPattern = 0; else
      hPattern = this.pattern.hashCode();

    result = 31 * result + hPattern;

    int hCutter;
    if (!(enabled) && this.cutter == null) hCutter = 0; else
      hCutter = this.cutter.hashCode();

    result = 31 * result + hCutter;

    int hLabel;
    if (!(enabled) && this.siteName == null) hLabel = 0; else
      hLabel = this.siteName.hashCode();

    result = 31 * result + hLabel;

    int hId;
    if (!(enabled) && this.identifier == null) hId = 0; else
      hId = this.identifier.hashCode();

    result = 31 * result + hId;

    int hPre;
    if (!(enabled) && this.prefix == null) hPre = 0; else
      hPre = this.prefix.hashCode();

    result = 31 * result + hPre;

    int hCore;
    if (!(enabled) && this.core == null) hCore = 0; else
      hCore = this.core.hashCode();

    result = 31 * result + hCore;

    int hSuf;
    if (!(enabled) && this.suffix == null) hSuf = 0; else
      hSuf = this.suffix.hashCode();

    result = 31 * result + hSuf;

    int hSeq;
    if (!(enabled) && this.fullSite == null) hSeq = 0; else
      hSeq = this.fullSite.hashCode();

    result = 31 * result + hSeq;

    return result;
  }
}
