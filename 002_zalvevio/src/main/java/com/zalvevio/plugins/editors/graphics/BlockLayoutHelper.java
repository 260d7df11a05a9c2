/*
 * Lays out read alignments on screen columns where extra columns are reserved after reference
 * positions that carry insertions, using this.insertions to convert between reference positions
 * and columns. prepareResult scans a part's alignments for insertion positions that reach the
 * configured percentage and registers them, returning INVALIDATED when the added columns shift the
 * layout past the track end. buildAlignedRow turns one alignment into a row padded to the reserved
 * columns, and drawAlignmentRow draws it. setInsertionRange creates the InsertionData that
 * recordInsertions and recordInsertionGaps fill and updateHighlight reads, so it has to be called
 * before them.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationsInAlignmentIterator;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public final class BlockLayoutHelper extends RenderContext
{
   /**
    * Insertion symbol and coverage statistics for the current insertion range; null until
    * setInsertionRange first runs, and replaced whenever that range grows or the pairs setting
    * changes.
    */
   private InsertionData insertionData   = null;
   /**
    * Threshold seen on the last prepareResult; when the setting differs, every registered
    * insertion is cleared and the cached track-end column is reset so positions are recomputed.
    */
   private double        insertionsThreshold;
   /**
    * Pairs setting seen on the last setInsertionRange; a change discards insertionData because
    * recordInsertions and recordInsertionGaps count overlapping children differently depending on
    * it.
    */
   private boolean       pairsDisconnected;

   /**
    * Reference position whose tooltip is currently shown; Integer.MIN_VALUE means none, so the
    * first hover after a new InsertionData always builds fresh text.
    */
   private int     highlightedReferencePosition = Integer.MIN_VALUE;
   /**
    * Texts built for highlightedReferencePosition, reused while the pointer stays on columns that
    * map to the same reference position.
    */
   private String  statusText                   = null;
   private String  tooltipText                  = null;
   /**
    * True when the requested range already lies inside insertionData, so recordInsertions and
    * recordInsertionGaps return at once instead of counting the same alignments a second time.
    */
   private boolean skipRendering;
   /**
    * Set when the insertion pass registered positions; the next prepareResult consumes it to split
    * progress 0.4 for insertions and 0.6 for drawing.
    */
   private boolean needsProgressSplit           = false;

   public BlockLayoutHelper(final ActiveRenderingContext content, final BackgroundRenderingContext bgContent, final MatchTrackSession session, final TrackSessionViewModelProvider settings)
   {
      // Both settings are snapshotted here so later calls can detect that the user changed them.
      super(content, bgContent, session, settings);
      this.insertionsThreshold = this.settings.getInsertionsThreshold();
      this.pairsDisconnected = this.settings.isPairsDisconnected();
   }

   /**
    * Screen column of the track end as of the last check; null means it has to be fetched again
    * before isInsertionPositionShifted can unbox it.
    */
   private Integer cachedInsertionPosition = null;

   /**
    * Adds the growth of the track-end column since the cached value to end and reports whether
    * that passes the track length. Example: cached 1000, now 1012, end 995, length 1000 gives 995
    * + 12 = 1007 > 1000, so the cache becomes 1012 and true is returned; a second call with the
    * same state then adds 0 and returns false.
    */
   private boolean isInsertionPositionShifted(final int end)
   {
      if (end + (this.insertions.getInsertionPosition(this.trackData.getLength()) - this.cachedInsertionPosition) > this.trackData.getLength())
      {
         this.cachedInsertionPosition = this.insertions.getInsertionPosition(this.trackData.getLength());
         return true;
      }
      return false;
   }
   
   @Override
   public Object prepareResult(final ResultPart<List<ScatteredLocalAlignment>> part, final Activity activity) throws InterruptedException
   {
      final double insertionsThreshold = this.settings.getInsertionsThreshold();
      if (insertionsThreshold != this.insertionsThreshold)
      {
         this.insertions.clearInsertions();
         this.insertionsThreshold = insertionsThreshold;
         this.cachedInsertionPosition = null;
      }
      final int start = part.getStart();
      final int end = part.getEnd();
      final List<ScatteredLocalAlignment> alignments = part.getResult();
      // Fetched before addInsertionsFromAlignments runs, so the cached value describes the layout
      // before this part's insertions were added.
      if (this.cachedInsertionPosition == null)
         this.cachedInsertionPosition = this.insertions.getInsertionPosition(this.trackData.getLength());
      // The insertion pass reports on a child activity weighted 0.4 and returns true only when it
      // registered a non-empty set of positions.
      if (this.addInsertionsFromAlignments(start, end, alignments, activity.getChildActivity(0.4d)))
      {
         this.needsProgressSplit = true;
      }

      activity.setProgress(0.0d);

      // the inserted columns pushed the layout past the track end, so the drawing has to be redone
      if (this.isInsertionPositionShifted(end)) 
         return DrawingResult.INVALIDATED;

      // Without new insertions the drawing reports on the whole activity; otherwise the first 0.4
      // is marked done and the drawing gets the remaining 0.6.
      Activity drawAlignmentActivity = activity;
      if (this.needsProgressSplit)
      {
         this.needsProgressSplit = false;
         activity.setProgress(0.4d);
         drawAlignmentActivity = activity.getChildActivity(0.6d);
      }

      return super.prepareResult(part, drawAlignmentActivity);
   }

   /**
    * Returns false without counting unless granularity is ONE, insertions of this track are
    * tracked, the threshold is at most 100 and there are at most 500000 alignments. It then runs
    * two passes over every alignment, one counting insertions and one counting coverage per
    * position, and registers the positions whose share reaches the threshold.
    */
   private boolean addInsertionsFromAlignments(final int start, final int end, final List<ScatteredLocalAlignment> alignments, final Activity activity)
   {
/* This code takes the scattered local alignments of a particular interval
 * and computes the insertions in the reference alignment, and the percentage
 * of reads that have them.
 * (Insertions in all reads that overlap insertions in reference alignment, excluding
 * the counts for reads that do not align.) 
 * this should add these to the insertion blackboard, so we only need to compute 
 * local alignments once for an interval.
 */
      if (this.granularity != Granularity.ONE || !this.insertions.includesInsertionsFrom(this.trackData.getTracklet().getTrack())
         || this.settings.getInsertionsThreshold() > 100.0 || alignments.size() > 500000)
         return false;
      // A null interval means there is nothing left to update between start and end, so no
      // counting is done.
      final DoubleInt interval = this.insertions.getMinimalUnUpdatedInterval(this.trackData.getTracklet().getTrack(), start, end);
      if (interval == null)
         return false;

      final int interestingStart = interval.n1;
      final int interestingEnd = interval.n2;
      
      // count how many reads have insertions
      // at the indicated positions
      synchronized (this.trackData.getGlobalAlignment())
      {
         // Keyed by reference position: insertersSet holds each position with an insertion,
         // insertionCount the number of child alignments inserting there, and maximumInsertions
         // the longest insertion, which becomes the number of columns reserved.
         final Set<Integer> insertersSet = new HashSet<Integer>();
         final Map<Integer, Integer> insertionCount = new HashMap<Integer, Integer>();
         final Map<Integer, Integer> maximumInsertions = new HashMap<Integer, Integer>();

         int progressCount = 0;
         // Each pass gets 0.45 of the activity; the closing setProgress(1.0) covers the remainder.
         final Activity step = activity.getChildActivity(0.45d);

         for (final ScatteredLocalAlignment alignment : alignments)
         {
            // Progress is reported once every 10000 alignments; the post-increment makes the first
            // report at the first alignment with 1/size.
            if (progressCount++ % 10000 == 0)
               step.setProgress(((double) progressCount) / alignments.size());

            for (int i = 0; i < alignment.getChildLocalAlignmentCount(); i++)
            {
               final BasicLocalAlignment child = alignment.getChildLocalAlignment(i);
               final List<InsertionPositionProvider.InsertionInfo> insertions = this.getInsertionInfos(child);
               for (final InsertionPositionProvider.InsertionInfo info : insertions)
               {
                  insertersSet.add(info.pos);
                  Integer count = insertionCount.get(info.pos);
                  if (count == null)
                     count = 0;
                  insertionCount.put(info.pos, count + 1);
                  Integer max = maximumInsertions.get(info.pos);
                  if (max == null)
                     max = 0;
                  // Only a longer insertion replaces the stored maximum, so a position seen with
                  // lengths 2, 5 and 3 keeps 5.
                  if (info.insertionLength > max)
                     maximumInsertions.put(info.pos, info.insertionLength);
               }
            }
         }
         step.setProgress(1.0d);

         // With no insertion the interval is still passed to addInsertions with an empty list, but
         // false is returned so no progress split is requested.
         if (insertersSet.size() == 0)
         {
            this.insertions.addInsertions(this.trackData.getTracklet().getTrack(), interestingStart, interestingEnd, new ArrayList<InsertionPositionProvider.InsertionInfo>());
            return false;
         }

         final Integer[] inserters = insertersSet.toArray(new Integer[0]);
         // Sorting lets the coverage pass walk positions in order and stop at the first one beyond
         // an alignment's end.
         Arrays.sort(inserters);

         // count how many alignments cover each position that has an insertion (for the cutoff percentage)
         final Map<Integer, Integer> alignmentCount = new HashMap<Integer, Integer>();
         progressCount = 0;
         final Activity step2 = activity.getChildActivity(0.45d);
         // we can start from the first position with an insertion, since those before don't matter.
         int firstInserterPosition = 0;
         // firstInserterPosition persists across alignments, holding the index of the last
         // position found below an alignment's start, so later alignments begin their scan there.
         for (final ScatteredLocalAlignment alignment : alignments)
         {
            if (progressCount++ % 10000 == 0)
               step2.setProgress(((double) progressCount) / alignments.size());
            // quickly find the first position where there might be an insertion.
            final Pair<Integer, Integer> mainSpan = this.getMainSpan(alignment);
            final int alignmentStart = mainSpan.left();
            final int alignmentEnd = mainSpan.right();

            // Example: positions 10, 20, 30 and span 15..25 set firstInserterPosition to the index
            // of 10, count 20, and stop at 30. Both span ends are inclusive.
            for (int j = firstInserterPosition; j < inserters.length; j++)
            {
               final int insPos = inserters[j];

               if (insPos < alignmentStart)
                  firstInserterPosition = j;
               else if (insPos > alignmentEnd)
                  break; // we can safely break, because we've passed the region that is covered.
               else
               {
                  final Integer oldValue = alignmentCount.get(insPos);
                  Integer count = oldValue;
                  if (count == null)
                     count = 0;
                  alignmentCount.put(insPos, count + 1);
               }
            }
         }
         step2.setProgress(1.0d);

         final double percentage = this.settings.getInsertionsThreshold();
         // XXX: this part could probably be inlined and/or performed when adding to
         // insertionCollection.
         final List<InsertionPositionProvider.InsertionInfo> positionsWithInsertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
         for (final Integer i : inserters)
         {
            final int count = insertionCount.get(i);
            final int alignCount = alignmentCount.get(i);
            final int max = maximumInsertions.get(i);
            // A position qualifies when 100 * inserting reads / covering reads reaches the
            // threshold; 3 of 12 is 25 percent and passes a threshold of 20.
            if (((double) 100 * count) / alignCount >= percentage) // we have a winner!!
               positionsWithInsertions.add(new InsertionPositionProvider.InsertionInfo(i, max));
         }

         this.insertions.addInsertions(this.trackData.getTracklet().getTrack(), interestingStart, interestingEnd, positionsWithInsertions);
         activity.setProgress(1.0d);
         return true;
      }
   }

   /**
    * With no child alignments the span is (Integer.MAX_VALUE, Integer.MIN_VALUE).
    */
   private Pair<Integer, Integer> getMainSpan(final ScatteredLocalAlignment alignment)
   {
      int start = Integer.MAX_VALUE;
      int end = Integer.MIN_VALUE;
      for (int i = 0; i < alignment.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment local = alignment.getChildLocalAlignment(i);
         if (local.getMainStartPosition() < start)
            start = local.getMainStartPosition();
         if (local.getMainEndPosition() > end)
            end = local.getMainEndPosition();
      }
      return Pair.of(start, end);
   }

   /**
    * @param x Alignment in which to look for insertions.
    * @return The reference positions of the insertions found in this Alignment,
    *         with the length of each insertion.
    */
   private List<InsertionPositionProvider.InsertionInfo> getInsertionInfos(final BasicLocalAlignment x)
   {
      final List<InsertionPositionProvider.InsertionInfo> positionsWithInsertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
      final int matchLength = x.getMatchLength();
      final int mainStartPos = x.getMainStartPosition();
      final boolean[] main;
      /*
       * the following then counts the number of gaps in the reference aligment. 
       */
      main = x.getMainResidues(0, matchLength);
      int currentRefPos = 0;
      int currentInsertion = 0;
      for (int i = 0; i < matchLength; i++)
      {
         if (!main[i])
            currentInsertion++;
         else if (currentInsertion > 0)
         {
            positionsWithInsertions.add(new InsertionPositionProvider.InsertionInfo(mainStartPos + currentRefPos, currentInsertion));
            currentInsertion = 0;
         }
         if (main[i])
            currentRefPos++;
      }
      if (currentInsertion > 0)
         positionsWithInsertions.add(new InsertionPositionProvider.InsertionInfo(mainStartPos + currentRefPos, currentInsertion));

      return positionsWithInsertions;
   }

   /**
    * Overriding these methods to use the colored spans for local and compound
    * alignments.
    */
   @Override
   protected void drawAlignmentRow(final RenderTarget target, final MatchRenderingAnalysis analysis, final int row, final Color color, final boolean closed,
         final boolean detailed)
   {
      // The semi-transparent variant is used for unaligned intervals when closed is set.
      final Color semiTransparent = this.toSemiTransparent(color);
      if (detailed)
         this.drawMatchingResidues(target, analysis, row, color, semiTransparent, closed);
      else
         this.drawLineRow(target, analysis, row, color, semiTransparent, closed);
   }


   @Override
   protected void updateHighlight(final MouseEvent e, final Integer pos)
   {
      final Object obj = PopupMenuStyler.getHighlightedObject();
      // Work is done only when the highlighted object changes, including to or from null, so
      // moving within one column does not rebuild anything.
      if (obj == null && pos != null || obj != null && !obj.equals(pos))
      {
         PopupMenuStyler.highlightObject(this, pos);
         if (pos != null)
         {
            final int insertionPositionAfterInsertion = this.insertions.getInsertionPositionAfterInsertion(pos);
            final int refPos;
            // When getInsertionPositionAfterInsertion returns another column, the reference
            // position is read at that column; otherwise a column right after an insertion column
            // maps to -1.
            if (pos.intValue() != insertionPositionAfterInsertion)
               refPos = this.insertions.getReferencePosition(insertionPositionAfterInsertion);
            else
               refPos = this.insertions.inInsertion(pos - 1) ? -1 : this.insertions.getReferencePosition(pos);
             
            // Same reference position as the tooltip already built: the cached texts are shown
            // again without recounting.
            if (refPos == this.highlightedReferencePosition)
            {
               this.showInsertionTooltip(e, this.statusText, this.tooltipText);
               return;
            }
            // A tooltip is shown only where a coverage count was recorded; every other case ends
            // in clearHighlight.
            final Integer coverage = this.insertionData == null ? null : this.insertionData.getInsertionCount(refPos);
            if (coverage != null)
            {
               final DoubleString ds = this.getInsertionDescription(refPos);
               final String statusText = ds.s1;
               final String tooltipText = ds.s2;
               this.showInsertionTooltip(e, statusText, tooltipText);
               this.highlightedReferencePosition = refPos;
               this.statusText = statusText;
               this.tooltipText = tooltipText;
               return;
            }
         }
         this.clearHighlight();
      }
   }

   private void clearHighlight()
   {
      PopupMenuStyler.clearStatusInformation(this);
      PopupMenuStyler.removeToolTip(this);
   }

   private void showInsertionTooltip(final MouseEvent e, final String statusText, final String tooltipText)
   {
      PopupMenuStyler.setStatusInformation(this, statusText);
      final boolean shiftDown = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
      // The tooltip sits 15 pixels right of and below the pointer, and the Shift state is passed
      // along with it.
      PopupMenuStyler.setToolTip(this, e.getX() + 15, e.getY() + 15, tooltipText, shiftDown);
   }

   /**
    * Callers have to ensure that insertionData is non-null and holds a coverage count for refPos,
    * because the detailed branch unboxes that count. The position label is refPos^refPos+1, with 0
    * shown as -1^1, so 41 gives 41^42.
    */
   DoubleString getInsertionDescription(final int refPos)
   {
      // Once symbol counts have been dropped, the text is built from insertion events over
      // coverage instead: 6 events over 24 covering reads gives 6/24 (25.00%).
      if (this.insertionData.isFullyCounted())
      {
         final Integer total = this.insertionData.getTotalCount(refPos);
         final Integer num = this.insertionData.getInsertionCount(refPos);
         final int totalInt = total == null ? 0 : total;
         final int numInt = num == null ? 0 : num;
         final double percent = numInt == 0 ? 0 : 100.0 * totalInt / numInt;

         final StringBuffer short_desc = new StringBuffer();
         final StringBuffer long_desc = new StringBuffer();
         final String position = String.format("%d^%d", refPos == 0 ? -1 : refPos, refPos + 1);
         short_desc.append(String.format("Insertions in %s: %d/%d (%.2f%%)", position, totalInt, numInt, percent));

         long_desc.append(String.format("Insertions in %s seen in %d/%d reads (%.4f%%)", position, totalInt, numInt, percent));
         long_desc.append(Platform.getLineSeparator());
         long_desc.append("  Too many insertion to show details, zoom in further.");

         return DoubleString.with(short_desc.toString(), long_desc.toString());
      }
      else
      {

         final Map<BlockLayoutHelper.SymbolKey, Integer> sc = this.insertionData.getSymbolCounts(refPos);
         final int total = this.insertionData.getInsertionCount(refPos);
         if (sc == null)
            return DoubleString.with("", "");

         int totalCounts = 0;


         final ArrayList<Map.Entry<BlockLayoutHelper.SymbolKey, Integer>> list = new ArrayList<Map.Entry<BlockLayoutHelper.SymbolKey, Integer>>(sc.entrySet());
         // Entries are sorted by descending count so the most frequent inserted sequences are
         // listed first.
         Collections.sort(list, new CountDescendingComparator(this));
         for (final Map.Entry<BlockLayoutHelper.SymbolKey, Integer> entry : list)
         {
            totalCounts += entry.getValue();
         }

         // Example: keys A with 3 and AG with 1 and coverage 8 give 4/8 (50.00%) overall, and A is
         // listed as 3 (75%) because each symbol's share is taken over the summed counts, not over
         // coverage.
         final double percent = 100.0 * totalCounts / total;

         final StringBuffer short_desc = new StringBuffer();
         final StringBuffer long_desc = new StringBuffer();
         final String position = String.format("%d^%d", refPos == 0 ? -1 : refPos, refPos + 1);
         short_desc.append(String.format("Insertions in %s: %d/%d (%.2f%%)", position, totalCounts, total, percent));

         long_desc.append(String.format("Insertions in %s seen in %d/%d reads (%.4f%%)", position, totalCounts, total, percent));
         if (sc != null)
         {
            for (final Map.Entry<BlockLayoutHelper.SymbolKey, Integer> entry : list)
            {
               short_desc.append(", ");
               long_desc.append(Platform.getLineSeparator());
               final String text = String.valueOf(AlphabetTools.getDnaAlphabet().getCharNames(entry.getKey().symbols));
               final int count = entry.getValue();
               final double perc = (100.0 * count) / totalCounts;
               short_desc.append(String.format("%s: %d (%.0f%%)", text, count, perc));
               long_desc.append(String.format("  %s: %d (%.2f%%)", text, count, perc));
            }
         }
         return DoubleString.with(short_desc.toString(), long_desc.toString());
      }
   }

   private Color getQualityColor(final byte score, final ColorGradientModel model)
   {
      // Scores are scaled by 64 onto the gradient, so a score of 32 picks the value 0.5.
      final float value = (score / 64.0f);
      return model.getColor(value);
   }

   private void drawMatchingResidues(final RenderTarget target, final MatchRenderingAnalysis analysis, final int row, final Color color, final Color semiTransparent,
         final boolean closed)
   {
      // one unmatched interval is always ahead or under
      // the 'current color'
      final Iterator<DoubleInt> iter = analysis.getUnalignedIntervals().iterator();
      // The unaligned intervals are consumed in order by the cursor below, one interval at a time
      // as the column index passes their end.
      DoubleInt interval = iter.hasNext() ? iter.next() : null; // a non-existant interval works just as well

      final boolean showMismatches = this.settings.isShowMismatches();
      final List<Byte> scores = analysis.getQualityScores();

      final OptionalValue<ColorGradientModel> qualityScores = this.settings.getQualityScores();

      final boolean showQuality = qualityScores != null && qualityScores.isEnabled();

      final int start = analysis.getStart(true);
      // No column at or past the screen column of the visible end is drawn.
      final int ip = this.insertions.getInsertionPosition(this.getVisibleEnd());
      for (int i = 0; i < analysis.getLength(); i++)
      {
         // Intervals are half-open: a column i is inside one when n1 <= i < n2, and the cursor
         // moves to the next interval once i reaches n2.
         if (interval != null && i >= interval.n2)
            interval = iter.hasNext() ? iter.next() : null;

         final int pos = start + i;

         if (pos >= ip)
            break;

         final boolean inInterval = interval != null && (i >= interval.n1);

         Color c = null;
         if (showQuality)
         {
            // A read without scores gets the default quality for every column.
            final byte score = scores != null ? scores.get(i) : MatchRenderingDefaults.DEFAULT_QUALITY;
            c = this.getQualityColor(score, qualityScores.getValue());
         }
         if (inInterval)
         {
            // Unaligned columns are drawn only for closed rows, and the pos >= 0 test skips
            // columns left of the track start.
            if (closed && pos >= 0 && pos < ip)
            {
               // closed position that is within the
               // match.
               Color drawColor = semiTransparent;
               if (c != null)
                  drawColor = this.toSemiTransparent(c);
               target.drawSymbol(pos, analysis.getCharacters().get(i), this.settings.isShowMatchingAsDot(), AlphabetTools.getDnaAlphabet(), this.textStyle.getFont(), drawColor, null,
                     row);
            }
         }
         else
         // has residue
         {
            final byte letter = analysis.getCharacters().get(i);
            Color color2 = color;
            final boolean isMismatch = analysis.getMismatchIndices().contains(i);
            Color bg = null;

            // The quality color takes precedence; without it a mismatch is drawn in black and a
            // match in the row color.
            if (c != null)
               color2 = c;
            else if (showMismatches && isMismatch)
               color2 = Color.BLACK;

            if (showMismatches && analysis.getMismatchIndices().contains(i))
               bg = RenderTarget.getSemiTransparentSymbolColor(letter);


            // Only matching residues may be drawn as dots, so a mismatch always shows its letter.
            target.drawSymbol(pos, letter, !isMismatch && this.settings.isShowMatchingAsDot(), AlphabetTools.getDnaAlphabet(), this.textStyle.getFont(), color2, bg, row);
         }
      }
      // Insertion bases that had no reserved column are shown only as value markers at their row
      // offset.
      if (this.settings.isShowMismatches() && analysis.getHiddenInsertions().size() > 0)
      {
         for (final Map.Entry<Integer, Byte> entry : analysis.getHiddenInsertions().entrySet())
         {
            target.drawValue(start + entry.getKey(), row);
         }
      }
   }

   private void drawLineRow(final RenderTarget target, final MatchRenderingAnalysis analysis, final int row, final Color color, final Color semiTransparent, final boolean closed)
   {
      int alignedPointer = 0;

      // method draws line between insertions.
      final int maxPos = this.insertions.getInsertionPosition(this.getVisibleEnd());
      final int start = analysis.getStart(true);
      final int end = analysis.getEnd(true);

      for (final DoubleInt interval : analysis.getUnalignedIntervals())
      {
         if (alignedPointer < interval.n1)
            target.drawStrokedLine(color, LineType.LINE.createStroke(LineWidth.WIDE), start + alignedPointer, start + interval.n1, row);
         if (closed)
            target.drawStrokedLine(semiTransparent, LineType.LINE.createStroke(LineWidth.WIDE), Math.max(0, start + interval.n1), Math.min(maxPos, start + interval.n2), row);
         alignedPointer = interval.n2;
      }
      if (alignedPointer < analysis.getLength())
         target.drawStrokedLine(color, LineType.LINE.createStroke(LineWidth.WIDE), start + alignedPointer, end, row);

      // With mismatches shown, each mismatch gets a one-column span in its symbol color and each
      // gap one in the gap color.
      if (this.settings.isShowMismatches())
      {
         for (final Integer i : analysis.getMismatchIndices())
         {
            final int pos = start + i;
            final Color c = RenderTarget.getSymbolColor(analysis.getCharacters().get(i));
            target.drawColoredSpan(c, pos, pos + 1, row);
         }
         for (final Integer i : analysis.getGapIndices())
         {
            final int pos = start + i;
            target.drawColoredSpan(RenderContext.gapColor, pos, pos + 1, row);
         }
         if (analysis.getHiddenInsertions().size() > 0)
         {
            for (final Map.Entry<Integer, Byte> entry : analysis.getHiddenInsertions().entrySet())
            {
               target.drawValue(start + entry.getKey(), row);
            }
         }
      }
   }

   /**
    * Converts the child's reference start, offset by newStartPosition, into a screen column. When
    * the child begins with both-gap columns or with an insertion column, the row starts back
    * inside the reserved block: column 105 with insertion length 3 at 104 and 1 leading gap gives
    * 103. It reads the first column, so the child needs a length of at least 1.
    */
   private int getInsertionStart(final BasicLocalAlignment child, final int referenceStart, final int newStartPosition, final boolean usePreviousPos)
   {
      final int bamStartPosition = child.getMatchStartPosition();
      final int refStart = child.getMainStartPosition();

      final int length = child.getMatchLength();
      final boolean[] mainResidues = child.getMainResidues(0, length);
      final boolean[] matchResidues = child.getMatchResidues(0, length);

      final int leadingDeletions = this.countLeadingGaps(child);
      final boolean hasLeadingInsertion = !mainResidues[0] && matchResidues[0];
      int rowStart = this.insertions.getInsertionPosition(newStartPosition + refStart);


      if (leadingDeletions > 0 || hasLeadingInsertion)
      {
         final int insertionLength = this.insertions.getInsertionLength(rowStart - 1);
         if (insertionLength > 0)
            rowStart = rowStart - insertionLength + leadingDeletions;
      }

      if (usePreviousPos)
         rowStart -= (bamStartPosition - referenceStart);
      return rowStart;
   }

   /**
    * Mirrors getInsertionStart at the end of the child: column 200 with insertion length 4 at 199
    * and 1 trailing read-only column gives 197. With usePreviousPos it then adds referenceStart
    * minus the read's match end.
    */
   private int getInsertionEnd(final BasicLocalAlignment child, final int referenceStart, final int newStartPosition, final boolean usePreviousPos)
   {
      final int bamEndPosition = child.getMatchEndPosition();
      final int refEnd = child.getMainEndPosition();
      final int length = child.getMatchLength();
      final boolean[] mainResidues = child.getMainResidues(0, length);
      final boolean[] matchResidues = child.getMatchResidues(0, length);

      int trailingDeletions = 0;
      // count trailing positions that are gaps in the reference only
      for (int i = length - 1; i >= 0; i--)
      {
         if (mainResidues[i] || !matchResidues[i])
            break;
         trailingDeletions++;
      }

      int stop = this.insertions.getInsertionPosition(newStartPosition + refEnd);
      final int insertionLength = this.insertions.getInsertionLength(stop - 1);
      if (trailingDeletions > 0 || insertionLength > 0)
         stop -= (insertionLength - trailingDeletions);

      if (usePreviousPos)
         stop += (referenceStart - bamEndPosition);
      return stop;
   }

   /**
    * @param match_alignment The alignment of the read against the reference.
    * @param match The read sequence.
    * @param viewingWindowStart The first position in the read from which
    *           symbols before the aligned part are included.
    * @param visibleEnd The position in the read up to which symbols after the
    *           aligned part are included.
    * @param main Iterator over main reference sequence, or null if it is not
    *           available.
    * @param start Offset added to reference positions before they are
    *           converted to insertion positions.
    * @return an Object with the information needed to draw the row, or null if
    *         the alignment or the read is missing.
    */
   @Override
   protected MatchRenderingAnalysis buildAlignedRow(final BasicLocalAlignment match_alignment, final BasicSequence match, final int viewingWindowStart, final int visibleEnd,
         final BulkByteIterator main, final int start)
   {
      if (match_alignment == null || match == null)
         return null;

      final Alphabet alphabet = match.getAlphabet();

      final int mainStartPosition = match_alignment.getMainStartPosition();
      final int mainEndPosition = match_alignment.getMainEndPosition();
      final int oldStartPosition = match_alignment.getMatchStartPosition();
      final int oldEndPosition = match_alignment.getMatchEndPosition();

      // Read symbols of the aligned stretch, indexed by bamPointer, which advances only on columns
      // that hold a read residue.
      final byte[] bams = match.getSymbols(oldStartPosition, oldEndPosition);

      final int length = match_alignment.getMatchLength();
      final boolean[] mainResidues = match_alignment.getMainResidues(0, length);
      final boolean[] matchResidues = match_alignment.getMatchResidues(0, length);
      int bamPointer = 0;
      // position follows the screen column of the next appended cell, so each append below is
      // paired with an increment.
      int position = this.getInsertionStart(match_alignment, viewingWindowStart, start, true);
      
      final MatchRenderingAnalysis rowData = new MatchRenderingAnalysis(position, match.getAlphabet());

      final byte[] qualityScores = TraceDataTools.getAllQualityScores(match);
      final ArrayList<Byte> currentQualityScores = new ArrayList<Byte>();

      // qpos indexes the read's quality scores from the viewing window start and advances only
      // when a read symbol is appended; gap columns get a score of 0 instead.
      int qpos = viewingWindowStart;
      for (final byte b : match.getSymbols(viewingWindowStart, oldStartPosition))
      {
         rowData.appendUnalignedSymbol(b);
         position++;
         if (qualityScores != null)
         {
            currentQualityScores.add(qualityScores[qpos++]);
         }
      }

      // Leading columns that are gaps in both sequences are skipped by the reference loop, which
      // starts at index starter.
      final int starter = this.countLeadingGaps(match_alignment);
      // If we start with gaps, take those into the count
      // of insertions that should be taken into account
      int probeCount = 0;
      // probeCount is the number of reserved insertion columns still to fill; leading gaps consume
      // part of it, so 3 reserved columns and 1 leading gap leave 2.
      if (starter > 0)
         probeCount = this.insertions.getInsertionLength(position) - starter;
      
      if (main != null)
      {
         final byte[] refBasesArray = new byte[mainEndPosition - mainStartPosition];
         main.moveTo(mainStartPosition);
         main.fill(refBasesArray);
         // Resolving synonyms in the reference lets the comparison below treat synonymous symbols
         // as matches.
         alphabet.resolveSynonyms(refBasesArray);

         int refPointer = 0;
         for (int i = starter; i < length; i++)
         {
            final boolean inRef = mainResidues[i];
            final boolean inBam = matchResidues[i];
            final Byte refBase = inRef ? refBasesArray[refPointer] : null;
            final Byte bamBase = inBam ? bams[bamPointer] : null;

            // Once a reserved block is used up, the count of the next block is fetched at the
            // current column.
            if (probeCount == 0)
               probeCount = this.insertions.getInsertionLength(position);
            
            if (mainResidues[i])
            {
               // Before a reference residue, the reserved columns this read leaves unused are
               // padded with gaps, so a read inserting 1 base where 3 columns are reserved fills 1
               // base and 2 gaps and stays aligned with other rows.
               while (probeCount > 0)
               {
                  rowData.appendGap();
                  position++;
                  probeCount--;
                  if (qualityScores != null)
                  {
                     // score for gap is 0 for now, maybe correlate with insertion counts?
                     currentQualityScores.add((byte)0);
                  }
               }

               if (inBam)
               {
                  if (refBase.byteValue() == alphabet.getSynonym(bamBase))
                     rowData.appendSymbol(bamBase);
                  else
                     rowData.appendMismatch(bamBase);
                  if (qualityScores != null)
                  {
                     currentQualityScores.add(qualityScores[qpos++]);
                  }
               }
               else
               {
                  rowData.appendGap();
                  if (qualityScores != null)
                  {
                     currentQualityScores.add((byte)0);
                  }
               }
               position++;
            }
            else if (!mainResidues[i] && matchResidues[i]) // insertion
            {
               // insertion bases beyond the columns reserved at this
               // reference position are not shown in the row but kept
               // as hidden insertions.
               if (probeCount > 0)
               {
                  rowData.appendMismatch(bamBase);
                  position++;
                  probeCount--;
                  if (qualityScores != null)
                  {
                     currentQualityScores.add(qualityScores[qpos++]);
                  }               }
               else
                  rowData.putHiddenInsertion(bams[bamPointer]);
            }
            else if (!mainResidues[i] && !matchResidues[i]) // deletion
            {
               // Deletions are treated as gaps.
               if (probeCount > 0)
               {
                  rowData.appendGap();
                  position++;
                  probeCount--;

                  if (qualityScores != null)
                  {
                     currentQualityScores.add((byte)0);
                  }               }
            }
            if (mainResidues[i])
               refPointer++;
            if (matchResidues[i])
               bamPointer++;
         }
      }
      else
      {
         // No need to bother with the reference bases.
         for (int i = 0; i < length; i++)
         {
            final Byte bamBase = matchResidues[i] ? bams[bamPointer] : null;

            while (probeCount > 0)
            {
               rowData.appendGap();
               probeCount--;
               position++;

               if (qualityScores != null)
               {
                  currentQualityScores.add((byte)0);
               }
            }

            if (matchResidues[i])
            {
               rowData.appendSymbol(bamBase);
               if (qualityScores != null)
               {
                  currentQualityScores.add(qualityScores[qpos++]);
               }
            }
            else
            {
               rowData.appendGap();
               if (qualityScores != null)
               {
                  currentQualityScores.add((byte)0);
               }
            }
            position++;
            if (matchResidues[i])
               bamPointer++;
         }
      }
      // Copy remaining

      for (final byte b : match.getSymbols(oldEndPosition, visibleEnd))
      {
         rowData.appendUnalignedSymbol(b);
         position++;
         if (qualityScores != null)
         {
            currentQualityScores.add(qualityScores[qpos++]);
         }
      }

      // Scores are attached only for reads that carry them, with one entry for each appended cell.
      if (qualityScores != null)
      {
         rowData.setQualityScores(currentQualityScores);
      }

      return rowData;
   }

   /**
    * Counts the leading columns that are gaps in both sequences: flags (false, false), (false,
    * false), (true, true) give 2.
    */
   private int countLeadingGaps(final BasicLocalAlignment x)
   {
      int leadingGaps = 0;
      final int length = x.getMatchLength();
      final boolean[] mainResidues = x.getMainResidues(0, length);
      final boolean[] matchResidues = x.getMatchResidues(0, length);
      
      for (int i = 0; i < length; i++)
      {
         if (mainResidues[i] || matchResidues[i])
            break;
         leadingGaps++;
      }
      return leadingGaps;
   }

   @Override
   protected void drawGapLine(final RenderTarget target, final CompoundLocalAlignment previous, final CompoundLocalAlignment c, final Color defaultLine, final int rowIndex,
         final boolean usePreviousPos, final int start)
   {
      final int maxEnd = this.getMaxChildEnd(previous, start, usePreviousPos);
      final int minStart = this.getMinChildStart(c, start, usePreviousPos);
      final int pos1 = maxEnd;
      final int pos2 = minStart;

      // A thin line joins the furthest child end of previous to the nearest child start of c, and
      // only when there is room between them.
      if (pos1 < pos2)
         target.drawStrokedLine(defaultLine, LineType.LINE.createStroke(LineWidth.THIN), pos1, pos2, rowIndex);
   }

   /**
    * Child i uses separator i as its reference start; with no children the result stays
    * Integer.MAX_VALUE.
    */
   private int getMinChildStart(final CompoundLocalAlignment c, final int position, final boolean usePreviousPos)
   {
      int start = Integer.MAX_VALUE;
      for (int i = 0; i < c.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment child = c.getChildLocalAlignment(i);
         final int referenceStart = c.getChildLocalAlignmentSeparator(i);
         final int newStartPosition = position;
         start = Math.min(start, this.getInsertionStart(child, referenceStart, newStartPosition, usePreviousPos));
      }
      return start;
   }

   /**
    * Child i uses separator i + 1 as its reference value; with no children the result is 0.
    */
   private int getMaxChildEnd(final CompoundLocalAlignment c, final int position, final boolean usePreviousPos)
   {
      int stop = 0;
      for (int i = 0; i < c.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment child = c.getChildLocalAlignment(i);
         final int referenceStart = c.getChildLocalAlignmentSeparator(i + 1);
         final int newStartPosition = position;
         final int alignmentStop = this.getInsertionEnd(child, referenceStart, newStartPosition, usePreviousPos);
         stop = Math.max(stop, alignmentStop);
      }
      return stop;
   }


   /**
    * Calculate the start position of this compound alignment, corresponds to
    * {@link #getAlignmentStart(BasicLocalAlignment, int, boolean)} but for the
    * entire compound alignment.
    * 
    * @param c The compound alignment of interest.
    * @param usePreviousPos If the position should be derived from the
    *           insertion layout rather than taken from the reference.
    * @return The smallest start position of the child alignments.
    */
   @Override
   public int getCompoundStart(final CompoundLocalAlignment c, final boolean usePreviousPos)
   {
      int start = Integer.MAX_VALUE;
      for (int i = 0; i < c.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment child = c.getChildLocalAlignment(i);
         final int referenceStart = c.getChildLocalAlignmentSeparator(i);
         start = Math.min(start, this.getAlignmentStart(child, referenceStart, usePreviousPos));
      }
      return start;
   }

   /**
    * With usePreviousPos the start column, computed with offset 0, is converted back to a
    * reference position, which is rounded up by one when the column falls inside an insertion
    * block.
    */
   @Override
   public int getAlignmentStart(final BasicLocalAlignment child, final int referenceStart, final boolean usePreviousPos)
   {
      if (usePreviousPos)
      {
         final int rawScreen = this.getInsertionStart(child, referenceStart, 0, true);
         final int previousPosition = this.insertions.getReferencePosition(rawScreen);
         return this.insertions.inInsertion(rawScreen) ? previousPosition + 1 : previousPosition;
      }
      return child.getMainStartPosition();
   }

   /**
    * Takes the largest child end, pairing child i with separator i + 1, and returns 0 when there
    * are no children.
    */
   @Override
   public int getCompoundEnd(final CompoundLocalAlignment c, final boolean usePreviousPos)
   {
      int stop = 0;
      for (int i = 0; i < c.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment child = c.getChildLocalAlignment(i);
         final int referenceEnd = c.getChildLocalAlignmentSeparator(i + 1);
         stop = Math.max(stop, this.getAlignmentEnd(child, referenceEnd, usePreviousPos));
      }
      return stop;
   }

   @Override
   public int getAlignmentEnd(final BasicLocalAlignment child, final int referenceEnd, final boolean usePreviousPos)
   {
      if (usePreviousPos)
      {
         final int rawScreen = this.getInsertionEnd(child, referenceEnd, 0, true);
         final int previousPosition = this.insertions.getReferencePosition(rawScreen);
         return this.insertions.inInsertion(rawScreen) ? previousPosition + 1 : previousPosition;
      }
      return child.getMainEndPosition();
   }

   /**
    * Counts inserted sequences per reference start for the tooltips. An insertion at the same
    * start as the one just before it, such as two overlapping children both inserting at 500, is
    * counted once unless pairs are disconnected.
    */
   @Override
   protected void recordInsertions(final CompoundLocalAlignment c, final RenderState2 caps)
   {
      if (this.skipRendering)
         return;
      if (caps == RenderState2.NO_MISMATCHES)
         return;

      final Iterator<SequenceAlteration> alterations = SequenceAlterationsInAlignmentIterator.create(this.trackData.getMainResidueIterator(), c, c.getRootLocalAlignment().getBasicSequence());
      Integer lastInsPos = null;
      for (final SequenceAlteration alt : IteratorTools.foreach(alterations))
      {
         if (alt instanceof Insertion)
         {
            if (lastInsPos == null || lastInsPos.intValue() != alt.getStart() || this.settings.isPairsDisconnected())
            {
               this.insertionData.addSymbolCount(alt.getStart(), alt.getAlternativeSymbols());
            }
            lastInsPos = alt.getStart();
         }
      }
   }

   /**
    * Wraps a byte array so that equal inserted sequences share one map key; the array is kept by
    * reference, so changing it after use as a key would break lookups.
    */
   static class SymbolKey
   {
      public final byte[] symbols;

      public SymbolKey(final byte[] symbols)
      {
         this.symbols = symbols;
      }

      @Override
      public boolean equals(final Object other)
      {
         if (other instanceof SymbolKey)
            return Arrays.equals(this.symbols, ((SymbolKey) other).symbols);
         return false;
      }

      @Override
      public int hashCode()
      {
         return Arrays.hashCode(this.symbols);
      }
   }

   private static class InsertionData
   {

      // for each insertion, keeps count of the symbols inserted there, so we can 
      // do a status text which displays statistics about the insertion sequence.

      // Rather than a list of symbols here, the symbols are stored in a map, in order 
      // to later be sorted by frequency to be displayed in order of importance.
      private NavigableSet<Integer>                            positions       = new TreeSet<Integer>();
      // XXX: this can be an expensive datastructure, see symbolKeyCount.
      private Map<Integer, Map<SymbolKey, Integer>> symbolCounts    = new HashMap<Integer, Map<SymbolKey, Integer>>();

      // keep track of how many alignments cover each insertion position.
      private Map<Integer, Integer>                            insertionCounts = new HashMap<Integer, Integer>();

      // keep track of how often an insertion event has occurred at each position.
      private Map<Integer, Integer>                            totalCounts     = new HashMap<Integer, Integer>();

      /**
       * Range covered by this data; setInsertionRange builds new data when a requested range
       * extends beyond it.
       */
      private int                                                         start;

      private int                                                         end;

      // When too many different symbols have been seen, there is no point in
      // keeping count, that's what will eat our heap, so we just drop
      // individual counting if the number of keys passes this.
      private int                                                         symbolKeyCount  = 0;

      // set to true when we have too many symbols keys, and should
      // thus no longer count them, and thereby save our heap.
      // This will effectively render our tooltips less friendly.
      private boolean                                                     isFull          = false;

      public InsertionData(final int start, final int end)
      {
         this.start = start;
         this.end = end;
      }

      public int getEnd()
      {
         return this.end;
      }

      public int getStart()
      {
         return this.start;
      }

      /**
       * Idempotent: dropping the symbol counts frees their memory while the total and coverage
       * counts stay available.
       */
      private void markFull()
      {
         if (this.isFull)
            return;
         this.isFull = true;
         this.symbolCounts.clear();
      }

      /**
       * The total for pos is always counted; symbol keys are counted per position and sequence
       * only while fewer than 10001 distinct keys exist in all positions together, and the first
       * call after that marks the data full.
       */
      public void addSymbolCount(final int pos, final byte[] symbol)
      {
         this.positions.add(pos);
         final Integer oldTotalCount = this.totalCounts.get(pos);
         this.totalCounts.put(pos, (oldTotalCount == null ? 0 : oldTotalCount) + 1);
         if (this.symbolKeyCount > 10000)
         {
            this.markFull();
            return;
         }
         Map<SymbolKey, Integer> inner = this.symbolCounts.get(pos);
         if (inner == null)
         {
            inner = new HashMap<BlockLayoutHelper.SymbolKey, Integer>();
            this.symbolCounts.put(pos, inner);
         }
         final SymbolKey key = new SymbolKey(symbol);
         Integer current = inner.get(key);
         if (current == null)
         {
            current = 0;
            this.symbolKeyCount++;
         }
         inner.put(key, current + 1);
      }

      public void addInsertionCount(final int refPos)
      {
         final Integer i = this.insertionCounts.get(refPos);
         if (i == null)
            this.insertionCounts.put(refPos, 1);
         else
            this.insertionCounts.put(refPos, i + 1);
      }

      /**
       * The start is inclusive and the end exclusive, and the returned set is a view of positions.
       */
      public SortedSet<Integer> getPositionsInRange(final int start, final int end)
      {
         return this.positions.subSet(start, end);
      }

      public Map<SymbolKey, Integer> getSymbolCounts(final int refPos)
      {
         return this.symbolCounts.get(refPos);
      }

      public Integer getInsertionCount(final int refPos)
      {
         return this.insertionCounts.get(refPos);
      }

      public Integer getTotalCount(final int refPos)
      {
         return this.totalCounts.get(refPos);
      }

      public boolean isFullyCounted()
      {
         return this.isFull;
      }
   }

   @Override
   protected void drawInsertionCounts(final RenderTarget target, final int start, final int end, final int[] counts)
   {
      // counts is indexed from start, so the value for position i sits at counts[i - start] and is
      // drawn at the screen column of i.
      for (int i = start; i < end; i++)
      {
         target.drawClampedValue(this.insertions.getInsertionPosition(i), counts[i - start]);
      }
   }

   @Override
   protected void drawInsertionBlock(final RenderTarget target, final Color c, final int startPos, final int screenPosition, final int length, final int rowIndex)
   {
      target.fillRect(c, this.insertions.getInsertionPosition(startPos), screenPosition, screenPosition + length, rowIndex);
   }

   @Override
   protected void drawInsertionBases(final RenderTarget target, final int position, final List<Byte> qscores, final int screenStart, final int screenWidth, final int screenPosition,
         final int writeStart, final int writeLength)
   {

      // Inserted bases begin in the column right after the screen column of the preceding
      // reference position.
      final int start = this.insertions.getInsertionPosition(position - 1) + 1;
      final int length = this.insertions.getInsertionLength(start);

      // With no reserved columns a single box is drawn from the first score, so qscores has to
      // hold at least one entry; otherwise each reserved column that has a score gets one
      // rectangle.
      if (length == 0)
      {
         target.drawBox(this.getQualityColor(qscores.get(0)), start, screenStart, screenStart + screenWidth, screenPosition, writeStart, writeLength);
      }
      else
      {
         for (int i = start; i < start + length; i++)
         {
            if (i - start < qscores.size())
            {
               target.fillRect(this.getQualityColor(qscores.get(i - start)), i, screenStart, screenStart + screenWidth, screenPosition);
            }
         }
      }
   }

   @Override
   protected void drawInsertionMarker(final RenderTarget target, final Color c, final int position, final int givenLength, final double rowIndex)
   {
      final int pos = this.insertions.getInsertionPosition(position);
      target.drawColoredSpan(c, pos, pos + 1, rowIndex);
   }

   @Override
   protected void setInsertionRange(final int start, final int end)
   {
      if (this.pairsDisconnected != this.settings.isPairsDisconnected())
      {
         this.insertionData = null;
         this.pairsDisconnected = this.settings.isPairsDisconnected();
      }
      // Example: with data for 100..500, a request for 150..400 sets skipRendering and keeps
      // counting as it is, while 50..400 starts new data with all counts at zero.
      if (this.insertionData == null || start < this.insertionData.getStart() || end > this.insertionData.getEnd())
      {
         this.skipRendering = false;
         this.insertionData = new InsertionData(start, end);
         this.highlightedReferencePosition = Integer.MIN_VALUE;
      }
      else
      {
         this.skipRendering = true;
      }
   }

   @Override
   protected void recordInsertionGaps(final CompoundLocalAlignment c, final RenderState2 caps)
   {

      if (this.skipRendering)
         return;

      Integer previousEnd = null;
      for (int i = 0; i < c.getChildLocalAlignmentCount(); i++)
      {
         final BasicLocalAlignment child = c.getChildLocalAlignment(i);
         int startPos = child.getMainStartPosition();
         final int endPos = child.getMainEndPosition();
         // Unless pairs are disconnected, a child overlapping the previous one starts counting
         // after the previous end: children 100..200 and 180..300 count the second one from 201,
         // so shared positions are counted once.
         if (previousEnd != null)
            if (startPos <= previousEnd && !this.settings.isPairsDisconnected())
               startPos = previousEnd + 1;
         // Positions from startPos through endPos inclusive get one coverage count; a child whose
         // start is not below its end adds nothing.
         if (startPos < endPos)
            for (final Integer pos : this.insertionData.getPositionsInRange(startPos, endPos + 1))
            {
               this.insertionData.addInsertionCount(pos);
            }
         previousEnd = endPos;
      }
   }

   @Override
   protected void onRangeChanged(final int start, final int end)
   {
   }

   @Override
   protected int getInsertionPositionOf(final int pos)
   {
      // Both conversions delegate to this.insertions, so the overridden hooks use the same column
      // mapping as the drawing methods here.
      return this.insertions.getInsertionPosition(pos);
   }

   @Override
   protected int getReferencePositionOf(final int pos)
   {
      return this.insertions.getReferencePosition(pos);
   }

   @Override
   protected ScaleModel.PositionConverter getDrawingMode()
   {
      return ScaleModel.DEFAULT_CONVERTER;
   }   
}
