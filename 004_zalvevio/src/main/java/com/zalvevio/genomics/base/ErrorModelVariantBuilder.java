/*
 * Calls variant sites from a pileup in two passes, with one SiteCaller cursor per site. On level 0
 * each cursor tallies the reads' alternative symbols and takes the most frequent one as its
 * candidate. If that candidate matches the site's own base, the subclass decides through
 * shouldCall whether to select the site. On any later level, a selected cursor feeds each read
 * into the quality error model and reports through onCall. Cursors that finish level 0 with counts
 * are chained through head and previous, so an unselected site can withdraw selection from the
 * adjacent sites linked before it.
 */
package com.zalvevio.genomics.base;

import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.genomics.base.algo.variation.iterator.PositionInfo;
import com.zalvevio.api.genomics.base.algo.variation.probabilistic.ErrorContext;

import java.util.List;

public abstract class ErrorModelVariantBuilder extends PileupVariantBuilder {

  protected ErrorContext errorContext;
  protected ErrorContext qualityErrorContext;
  /**
   * Most recent cursor that finished level 0 with at least one count; it is the start of the
   * backward chain that runs through previous.
   */
  private ErrorModelVariantBuilder.SiteCaller head;

  public ErrorModelVariantBuilder(ErrorContext errorContext,
                                  List<PileupFilter> filters,
                                  List<MappingVariant>[] variantLists) {
    super(filters, variantLists);
    this.errorContext = errorContext;
  }

  @Override
  public int getDepth() {
    return 2;
  }

  @Override
  public boolean isLeaf() {
    return true;
  }

  protected abstract class SiteCaller implements PositionCursor {
    private ErrorModelVariantBuilder.SiteCaller previous;
    private byte base;
    /**
     * Level-0 tallies of each read's alternative symbol, one slot per symbol code 0 to 4, with
     * slot 5 for a gap.
     */
    private int[] symbolCounts = new int[6];
    private byte chosenBase;
    private boolean selected;
    private int depth;
    private int index;

    public SiteCaller() {}

    public void init(int index, int depth, int indelSize, byte base) {
      this.index = index;
      this.depth = depth;
      this.base = base;
      for (int i = 0; i < symbolCounts.length; i++) {
        symbolCounts[i] = 0;
      }
      selected = false;
      // A reused cursor must not remain the chain head, or the next cursor would link to its stale
      // state.
      if (head == this) {
        head = null;
      }
      this.previous = null;
    }

    protected void recordSite(PositionInfo value, int level) {
      byte sym = value.getAlternativeSymbol2();
      // Reads with no alternative symbol (-2) are ignored on every level.
      if (sym == -2)
        return;

      if (level == 0) {
        // a gap (-1) is counted in the last slot
        byte indexToCount = (-1 == sym ? 5 : sym);
        symbolCounts[indexToCount]++;
      } else {
        // Only selected sites train the model; the chosen base is the expected symbol and the
        // read's symbol the observed one, both read-oriented, and each read adds weight 1.0.
        if (selected) {
          byte predicted = value.getReadOrientedSymbol(chosenBase);
          qualityErrorContext.getModel(value, predicted).addBaseCount(value.getReadOrientedSymbol(sym), 1.0);
        }
      }
    }

    public void handleMatch(PositionInfo value, int level) {
      recordSite(value, level);
    }

    public void handleDelete(PositionInfo value, int level) {
      recordSite(value, level);
    }

    protected abstract boolean shouldCall(byte base, int totalCounts, int maxCounts, int secondCounts);

    protected abstract void onCall(byte base);

    public int getIndex() {
      return this.index;
    }

    @Override
    public void done(int level) {
      if (level == 0) {
        int totalCounts = 0;
        int maxCounts = 0;
        int secondCounts = 0;
        byte base = (byte)0;
        // Because of >=, a later slot wins a tie: counts of 3 in slots 0 and 2 give base 2, with
        // maxCounts 3 and secondCounts 3.
        for (int i = 0; i < symbolCounts.length; i++) {
          if (symbolCounts[i] >= maxCounts) {
            secondCounts = maxCounts;
            maxCounts = symbolCounts[i];
            base = (byte) i;
          } else if (symbolCounts[i] > secondCounts) {
            secondCounts = symbolCounts[i];
          }
          totalCounts += symbolCounts[i];
        }
        // A site with no counted reads stays unselected and outside the chain.
        if (totalCounts == 0)
          return;
        if (5 == base) {
          chosenBase = -1;
        } else {
          chosenBase = base;
        }
        previous = head;
        head = this;

        // The link survives only for the next index, or for the same index with depth one higher
        // (or lower when this depth is -1); index 10 depth 0 after index 10 depth 0 breaks it.
        if (previous != null) {
          int difference = getIndex() - previous.getIndex();
          int depthChange = depth - previous.depth;

          boolean disconnectedSites = ((difference == 1) || (difference == 0)) ? false : true;
          boolean impossibleInsertion = (difference == 0) && ((depthChange == 0)
                                                              || (depthChange > 1) || ((depth != -1) && (depthChange < 0)));
          if (disconnectedSites || impossibleInsertion) {
            previous = null;
          }
        }
        // At depth 1 or more, the previous linked site must already be selected.
        if (chosenBase == this.base && ((depth < 1) || (previous == null) || previous.selected)) {
          selected = shouldCall(chosenBase, totalCounts, maxCounts, secondCounts);
        }

        // An unselected link at or before the first depth -1 link unselects every linked site with
        // depth 0 or more.
        if (!selected) {
          boolean older = false;
          SiteCaller r = previous;
          while (r != null) {
            if (!r.selected) {
              older = true;
              break;
            }
            if (r.depth == -1) {
              break;
            }
            r = r.previous;
          }
          if (older) {
            SiteCaller s = previous;
            // guard against a chain that points to itself
            while ((s != null) && (s.depth >= 0)) {
              s.selected = false;
              if (s == s.previous) {
                throw new RuntimeException("An unrecoverable error has been detected. If you would like to submit a bug report, please press the 'Submit Error...' button below.");
              }
              s = s.previous;
            }
          }
        }
      } else {
        // A site with no level-0 counts becomes selected here, which makes isTerminal true.
        if (selected) {
          onCall(chosenBase);
        } else {
          for (int i = 0; i < symbolCounts.length; i++) {
            if (symbolCounts[i] != 0) {
              return;
            }
          }
          selected = true;
        }
      }
    }

    public int getAlleleIndex() {
      return getDepth();
    }

    @Override
    public boolean isTerminal() {
      return selected;
    }
  }

  @Override
  public void reset(int level, int length, boolean sorted) {
    super.reset(level, length, sorted);
    // Dropping the chain keeps sites from an earlier run from linking to new ones.
    head = null;
  }
}
