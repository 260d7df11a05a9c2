/*
 * Turns a pileup of aligned reads into variant records. A PileupColumn cursor buffers the pieces
 * of each read at its position until the read's last alignment piece arrives. resolveEnds then
 * repairs a missing second alternative, and the pieces are added to per-symbol counts, strand
 * counts, read-position histograms, sets of distinct start and end positions, and quality tallies.
 * createVariant reads these tallies for one symbol, runs the filters and appends a MappingVariant
 * with counts and test annotations to the builder's list. reset starts a new list, getResult wraps
 * it, and allDone copies it into whichever of variantLists the last setDepth call chose.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Deletion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.ReferenceSnv;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Snv;
import com.zalvevio.api.genomics.base.algo.variation.iterator.IteratorResult;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.Precision;

/**
 * Aggregates the calls that it sees over the various read mappings and extracts variants
 * from this pile of alignments.
 */
public abstract class PileupVariantBuilder implements VariantIteratorNode {
  protected static final byte ambiguousSymbol = AlphabetTools.getDnaAlphabet().getMostAmbiguousSymbolIndex();

  public PileupVariantBuilder(List<PileupFilter> filters,
                              List<MappingVariant>[] variantLists) {
    this.filters = filters;
    this.variantLists = variantLists;
  }

  @Override
  public void setDepth(int depth) {
    // Chooses the list that allDone later appends to; depth must be a valid index into
    // variantLists.
    currentVariants = variantLists[depth];
  }

  /**
   * This PositionCursor emits all variants that it observes over reads for a single position.
   */
  protected abstract class PileupColumn implements PositionCursor, PileupCounts {

    /**
     * Per-slot cache of the filter verdict for the current position: checked marks slots already
     * evaluated, and valid holds the result.
     */
    private boolean[] checked = new boolean[6];
    private boolean[] valid = new boolean[6];

    // symbol counts from different reads
    private int[] counts = new int[6];
    /**
     * Strand counts come from alt1, as does totalCounts, while counts, the histograms, the
     * position sets and qualityCounts use alt2.
     */
    private int[] forwardCounts = new int[6];
    private int[] reverseCounts = new int[6];

    // counts differentiated by how far into the read the entries occur
    private int[][] forwardHistogram = new int[6][5];
    /**
     * Five bins of relative read position per slot, filled separately for each strand.
     */
    private int[][] reverseHistogram = new int[6][5];

    // unique starting positions for reads with a given symbol
    private Set<Integer>[] startPositions = new Set[6];
    /**
     * For reverse reads the alignment end goes into startPositions and the alignment start into
     * endPositions.
     */
    private Set<Integer>[] endPositions = new Set[6];
    /**
     * Tally of quality values per slot; reads with quality -1 are not recorded.
     */
    private MapOfCounts<Integer>[] qualityCounts = new MapOfCounts[6];

    /**
     * Pieces of the read being processed, held until its last alignment piece arrives.
     */
    private List<PositionInfoValue> pending;


    protected int position;
    protected int subPosition;
    protected byte symbol;

    public PileupColumn() {
      for (int i = 0; i < startPositions.length; i++) {
        startPositions[i] = new HashSet<>();
        endPositions[i] = new HashSet<>();
        qualityCounts[i] = MapOfCounts.createEmpty();
      }
      pending = CreateList.of();
    }

    @Override
    public void init(int position, int subPosition, int indelSize, byte symbol) {
      this.position = position;
      this.symbol = symbol;
      this.subPosition = subPosition;
      for (int i = 0; i < counts.length; i++) {
        counts[i] = 0;
        totalCounts[i] = 0;
        checked[i] = false;
        valid[i] = false;
      }
      for (int i = 0; i < forwardCounts.length; i++) {
        forwardCounts[i] = 0;
        reverseCounts[i] = 0;
      }
      for (int i = 0; i < forwardHistogram.length; i++) {
        for (int j = 0; j < forwardHistogram[i].length; j++) {
          forwardHistogram[i][j] = 0;
          reverseHistogram[i][j] = 0;
        }
      }
      for(int i=0;i< startPositions.length;i++){
        startPositions[i].clear();
        endPositions[i].clear();
        qualityCounts[i].clear();
      }
      pending.clear();
    }

    /**
     * Clears only the sets and quality tallies; the numeric counts remain until the next init.
     */
    protected void clearCounts() {
      for(int i=0;i< startPositions.length;i++){
        startPositions[i].clear();
        endPositions[i].clear();
        qualityCounts[i].clear();
      }
    }

    // a gap (-1) is counted in the last slot
    private byte toIndex(byte symbol) {
      return (symbol == -1) ? 5 : symbol;
    }

    private void accumulate(PositionInfoValue v) {
      // Conflicting pieces add nothing to any tally.
      if (!v.isConflict()) {
        byte alt1 = v.getAlt1();
        if (alt1 == -2) {
          return;
        } else if (v.getReadPosition() >= v.getReadLength()) {
          return;
        } else {
          byte index1 = toIndex(alt1);
          totalCounts[index1]++;
          if (v.isReverse()) {
            reverseCounts[index1]++;
          } else {
            forwardCounts[index1]++;
          }
          byte alt2 = v.getAlt2();
          if (alt2 == -2) {
            return;
          } else {
            byte index2 = toIndex(alt2);
            int q = v.getQuality();
            if (q != -1) {
              qualityCounts[index2].add(q, 1);
            }
            // Integer arithmetic: position 37 of a 100-long read gives 185 / 100 = 1, and position
            // 99 gives bin 4.
            int offset = 5 * v.getReadPosition() / v.getReadLength();
            if (v.isReverse()) {
              reverseHistogram[index2][offset]++;
            } else {
              forwardHistogram[index2][offset]++;
            }

            // count
            counts[index2]++;
            int start = v.getAlignmentStart();
            int end = v.getAlignmentEnd();
            if (v.isReverse()) {
              int temp = start;
              start = end;
              end = temp;
            }
            startPositions[index2].add(start);
            endPositions[index2].add(end);
          }
        }
      }
    }

    /**
     * Process the read
     *
     * @param value PositionInfo moved to current position
     * @param level twist level
     */
    protected void addPileup(PositionInfo value, int level) {
      // Only level 0 is buffered; calls on other levels are ignored.
      if (level == 0) {
        PositionInfoValue v = new PositionInfoValue(value);
        pending.add(v);
        // if this is the last part of the read, resolve conflicts and accumulate
        if (v.getRemainingAlignments() == 1) {
          resolveEnds(pending);
          pending.stream().forEach(x -> {
            accumulate(x);
          });
          pending.clear();
        }
      }
    }

    public void handleMatch(PositionInfo value, int level) {
      addPileup(value, level);
    }

    public void handleDelete(PositionInfo value, int level) {
      addPileup(value, level);
    }

    /**
     * Done twisting the previous position
     */
    public void done(int level) {
      // Clears the position sets and quality tallies once the enclosing builder's deepest level is
      // done.
      if (level == PileupVariantBuilder.this.getDepth() - 1) {
        clearCounts();
      }
    }

    /**
     * Does the given symbol at the current position pass the filters?
     */
    protected boolean passesFilters(byte sym) {
      // Symbol 4 is always rejected and its verdict is never cached.
      if (sym == 4) {
        return false;
      }
      byte index = toIndex(sym);
      // Each slot's verdict is computed once per position; filters run in list order, and the
      // first rejection stops the loop.
      if (checked[index])
        return valid[index];
      checked[index] = true;
      valid[index] = true;
      for (PileupFilter f : filters) {
        if (!f.accept(this, sym)) {
          valid[index] = false;
          break;
        }
      }
      return valid[index];
    }

    protected MappingVariant createVariant(byte sym) {
      if (!passesFilters(sym)) {
        return null;
      }
      byte s = (sym == 4) ? ambiguousSymbol : sym;
      SequenceAlteration alteration;
      // A reference symbol of -1 marks an inserted column. Otherwise, with reference symbol 2, sym
      // -1 gives a one-base Deletion of 2, sym 2 gives a ReferenceSnv, and sym 0 gives an Snv of 0
      // over 2.
      if (symbol == -1) {
        if (sym == -1) {
          alteration = new ReferenceInsertion(position);
        } else {
          alteration = new Insertion(position, new byte[]{s});
        }
      } else if (sym == -1) {
        alteration = new Deletion(position, 1, new byte[]{symbol});
      } else if (sym == symbol) {
        alteration = new ReferenceSnv(position, symbol);
      } else {
        alteration = new Snv(position, s, symbol);
      }
      byte i = toIndex(sym);
      MappingVariant v = new MappingVariant(alteration, LinkageGroupImpl.createLinkageGroupNone());
      // The count uses this symbol's alt2 slot and the coverage is the alt2 total over all slots;
      // the two read annotations use the alt1 total over all slots and the alt1 count for this
      // symbol.
      v.setCount(counts[i]);
      v.setCoverage(getMinQuality());
      v.addAnnotation("Read coverage", getMaxQuality());
      v.addAnnotation("Read count", getQualitySum(sym));
      v.addAnnotation("Forward read coverage", SymbolCountTotals.totalForwardCount(this));
      v.addAnnotation("Reverse read coverage", SymbolCountTotals.totalReverseCount(this));
      v.setForwardCount(forwardCounts[i]);
      v.setReverseCount(reverseCounts[i]);
      // Yields NaN when the slot has no recorded qualities, since the division is then 0.0 / 0.
      v.setAverageQuality(averageQuality(i));
      v.addAnnotation("# unique start positions", startPositions[i].size());
      v.addAnnotation("# unique end positions", endPositions[i].size());
      if (subPosition != -1) {
        v.addAnnotation("subPosition", subPosition);
      }
      // quality rank sum against the reference symbol
      if ((symbol <= 3) && (s != symbol) && passesFilters(symbol)) {
        byte j = toIndex(symbol);
        if (qualityCounts[j].hasNonZeroCount() && qualityCounts[i].hasNonZeroCount()) {
          double z = MannWhitneyTest.zScore(qualityCounts[i], qualityCounts[j]);
          double rounded = Precision.round(z, 2);
          v.addAnnotation("BaseQRankSum", rounded);
        }
      }

      v.addAnnotation("Read position test probability", ChiSquaredFilter.score(this, i));
      v.addAnnotation("Read direction test probability", StrandBiasTest.strandBiasPValue(this, i));

      // Appends to the list made by the last reset, so reset must run before any variant is
      // created.
      variants.add(v);

      return v;
    }

    /**
     * Count-weighted mean quality, with sums kept in long; two reads at 30 and one at 20 give 80 /
     * 3, about 26.67.
     */
    private double averageQuality(int index) {
      long count = 0;
      long sum = 0;
      for(Map.Entry<Integer,Integer> kv: qualityCounts[index].asMap().entrySet()){
        long Q = kv.getKey();
        long n = kv.getValue();
        sum+=n*Q;
        count+=n;
      }
      return ((double) sum) / count;
    }

    public int getAlleleIndex() {
      return PileupVariantBuilder.this.getDepth();
    }

    public int getPosition() {
      return position;
    }

    public int getSize() {
      return subPosition;
    }

    /**
     * Each accessor below reads one array at sym's slot: getReverseCount uses forwardCounts,
     * getQualityCount uses reverseCounts, and getForwardCount uses counts.
     */
    @Override
    public int getReverseCount(byte sym) {
      return forwardCounts[toIndex(sym)];
    }

    @Override
    public int getQualityCount(byte sym) {
      return reverseCounts[toIndex(sym)];
    }

    @Override
    public int getForwardCount(byte sym) {
      return counts[toIndex(sym)];
    }

    /**
     * Sum of the alt2-based counts over all six slots; getDepth returns the same value.
     */
    @Override
    public int getMinQuality() {
      int sum = 0;
      for (int i = 0; i < counts.length; i++)
        sum += counts[i];
      return sum;
    }

    @Override
    public int getDepth() {
      return getMinQuality();
    }

    private int[] totalCounts = new int[6];

    @Override
    public int getQualitySum(byte sym) {
      return totalCounts[toIndex(sym)];
    }

    /**
     * Sum of the alt1-based totalCounts over all six slots.
     */
    @Override
    public int getMaxQuality() {
      int sum = 0;
      for (int i = 0; i < counts.length; i++)
        sum += totalCounts[i];
      return sum;
    }


    /**
     * Bin i must lie in 0 to 4, the range that accumulate fills.
     */
    @Override
    public int getCountAt(byte sym, int i) {
      return forwardHistogram[toIndex(sym)][i];
    }

    @Override
    public int getReverseCountAt(byte sym, int i) {
      return reverseHistogram[toIndex(sym)][i];
    }
  }


  protected List<PileupFilter> filters;
  /**
   * Replaced by reset; createVariant appends to it.
   */
  private List<MappingVariant> variants;
  protected List<MappingVariant>[] variantLists;
  /**
   * Set by setDepth; allDone appends the collected variants to it.
   */
  private List<MappingVariant> currentVariants;


  public class VariantCollector implements IteratorResult {
    private List<MappingVariant> variants;

    public VariantCollector(List<MappingVariant> variants) {
      this.variants = variants;
    }

    public void allDone() {
      // Appends to whichever list currentVariants names at the time of this call, not when the
      // collector was made.
      currentVariants.addAll(variants);
    }
  }

  @Override
  public void reset(int level, int length, boolean sorted) {
    // A fresh list, so collectors returned earlier keep their own variants.
    variants = new ArrayList<>();
  }

  @Override
  public IteratorResult getResult() {
    return new VariantCollector(variants);
  }

  /**
   * Try to detect cases where PositionInfo.alt1 contains a conflict and assign the value of alt1 to alt2
   *
   * @param pending a list of reads. The last item in this list is the end of a read.
   */
  public static void resolveEnds(List<PositionInfoValue> pending) {
    if (pending == null)
      return;
    // Null lists and single-piece lists are left unchanged.
    if (pending.size() > 1) {
      PositionInfoValue last = pending.get(pending.size() - 1);
      if (last.getRemainingAlignments() != 1)
        return;

      byte alt2 = last.getAlt2();
      byte alt1 = last.getAlt1();
      // Pieces A and B with alt1 set and alt2 -2, followed by a final piece with both -2, make B
      // copy its alt1 into alt2. The repair is skipped if the last piece has any alternative, if
      // an earlier piece is also a final piece, or if any earlier piece breaks the pattern.
      boolean validFirst = (alt2 == -2) && (alt1 == -2);
      if (validFirst) {
        boolean validSecond = true;
        for (int i = 0; i < pending.size() - 1; i++) {
          PositionInfoValue next = pending.get(i);
          if (next.getRemainingAlignments() == 1)
            return;

          alt2 = next.getAlt2();
          alt1 = next.getAlt1();
          boolean e = (alt2 == -2) && (alt1 != -2);
          validSecond = validSecond && e;
        }
        if (validSecond) {
          // last position is only one with value
          pending.get(pending.size() - 2).copyAlt1ToAlt2();
        }
      }
    }
  }
}
