/*
 * Draws match-track reads in an expanded coordinate system in which `insPoser` widens reference
 * columns wherever reads carry insertions, so every drawing call first converts reference
 * positions into these insertion positions. `prepareForRendering` first lets the insertion
 * calculator add insertion columns for the requested part. While that keeps adding columns it
 * returns a redraw signal instead of drawing; otherwise it delegates to the superclass and starts
 * base-composition counting on another thread. During alignment iteration, the first pass hands
 * `insertionInfo` to the insertion calculator and the second pass counts overlapping reads into
 * it; mouse hover later reads that state for status text and tooltips. `createRenderingAnalysis`
 * turns each alignment into a per-column symbol sequence that `renderAsSymbols` or `renderAsLines`
 * then draws.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.math.misc.DoubleString;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.MatchTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.basecomposition.BaseCompositionCalculator;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.basecomposition.BaseCompositionInfo;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.insertions.InsertionCalculator;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class MatchTrackSessionRendererPresentationModel extends AbstractMatchTrackSessionRendererPresentationModel {
	
	/**
	 * Per-range container of insertion symbols and overlapping-read counts.
	 * `startingIteratingAlignments` replaces it when the range leaves its span or when it
	 * overflowed, and nulls it when the pairs-disconnected setting changes. While it is null,
	 * hovering shows no insertion text.
	 */
	private InsertionInfoContainer insertionInfo = null;
	/**
	 * Threshold seen by the last `prepareForRendering`; a different current value clears all
	 * insertion columns.
	 */
	private double oldInsertionsThreshold;
	/**
	 * Last seen pairs-disconnected flag; a change discards `insertionInfo` because overlap
	 * counting in `secondPassAlignment` depends on it.
	 */
	private boolean oldIsPairsDisConnected;
	/**
	 * Hover cache keyed by reference position; `MIN_VALUE` means empty, and it is reset whenever
	 * `insertionInfo` is rebuilt so stale text is never reused.
	 */
	private int latestInsertionRefPosition = Integer.MIN_VALUE;
	private String latestInsertionStatus = null;
	private String latestInsertionTooltip = null;
	/**
	 * True when the current `insertionInfo` already covers the iterated range, making both
	 * alignment passes return immediately.
	 */
	private boolean doNotHandleAlignments;
	/**
	 * Set when the previous preparation added insertions, so the following drawing pass reports
	 * its progress in the remaining 0.6 share.
	 */
	private boolean addedInsertions = false;
	/**
	 * Insertion position of the session end at the last invalidation; null forces
	 * `prepareForRendering` to take a new baseline before `shouldInvalidate` subtracts from it.
	 */
	private Integer insEndPosSinceInvalidated = null;

	private final InsertionCalculator insertionCalculator;
	private final BaseCompositionCalculator baseCompositionCalculator;
	private static final String NEWLINE = Platform.getLineSeparator();

	public MatchTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, MatchTrackSession session, TrackSessionViewModelProvider viewModelProvider) {
		super(activeContext, backgroundContext, session, viewModelProvider);
		// Baselines taken now so the first `prepareForRendering` does not clear insertions or drop
		// `insertionInfo` without a real change.
		oldInsertionsThreshold = matchStackModel.getInsertionsThreshold();
		oldIsPairsDisConnected = matchStackModel.isPairsDisconnected();
		// The calculator receives the same `insPoser`, so columns it adds immediately affect every
		// coordinate conversion in this class.
		insertionCalculator = new InsertionCalculator(granularity, insPoser, matchStackModel, session);
		baseCompositionCalculator = new BaseCompositionCalculator(session);
	}

	/**
	 * Measures the columns added since the baseline as the growth of the session end's insertion
	 * position. For example, with baseline 1000, current 1030, refEnd 980 and session length 1000,
	 * 980 + 30 > 1000, so it returns true and moves the baseline to 1030. Requires a non-null
	 * baseline, which `prepareForRendering` guarantees.
	 */
	private boolean shouldInvalidate(int refEnd) {
		int insertionsAddedSinceLastInvalidate = insPoser.getInsertionPosition(session.getLength()) - insEndPosSinceInvalidated;
		if (refEnd + insertionsAddedSinceLastInvalidate > session.getLength()) {
			insEndPosSinceInvalidated = insPoser.getInsertionPosition(session.getLength());
			return true;
		}
		else 
			return false;
	}
	
	@Override
	public void cleanup() {
		// Stops the background base-composition work before the superclass releases its own
		// resources.
		baseCompositionCalculator.shutDown();
		super.cleanup();
	}

	@Override
	public Object prepareForRendering(ResultPart<List<ScatteredLocalAlignment>> resultPart, List<LocalAlignmentWrapper> data, Activity activity) throws InterruptedException {
		double insertionsThreshold = matchStackModel.getInsertionsThreshold();
		// A changed threshold makes every existing insertion column invalid, so they are cleared
		// and the end baseline is dropped to be retaken below.
		if (insertionsThreshold != oldInsertionsThreshold) {
			insPoser.clearInsertions();
			oldInsertionsThreshold = insertionsThreshold;
			insEndPosSinceInvalidated = null;
		}
		int refStart = resultPart.getStart();
		int refEnd = resultPart.getEnd();
		if (insEndPosSinceInvalidated == null) 
			insEndPosSinceInvalidated = insPoser.getInsertionPosition(session.getLength());

		// Insertion calculation gets 40% of the progress. A true result means columns were added
		// and the layout changed, so nothing is drawn this round.
		if (insertionCalculator.calculateInsertions(refStart, refEnd, data, activity.getChildActivity(0.4))) {
			addedInsertions = true;
			// INVALIDATED when the added columns push this part past the session length,
			// REVALIDATED otherwise; either way the caller must prepare again.
			if (shouldInvalidate(refEnd))
				return DrawingResult.INVALIDATED;
			return DrawingResult.REVALIDATED;
		} else {
			// Progress restarts at zero. After an insertion round the first 0.4 is shown as done
			// and drawing runs in a 0.6 child activity.
			activity.setProgress(0.0);
			if (addedInsertions) {
				addedInsertions = false;
				activity.setProgress(0.4);
				activity = activity.getChildActivity(0.6);
			}
			Object renderer = super.prepareForRendering(resultPart, data, activity);
			// Started only after drawing preparation so it works on the final layout; until it
			// finishes, hover finds no composition.
			baseCompositionCalculator.calculateBaseInfoInNewThread(data, getLayouter(), matchStackModel.isPairsDisconnected());
			return renderer;
		}
	}

	@Override
	protected void renderMatchRenderingAnalysis(
			MatchTrackSessionRenderer renderer,
			MatchRenderingAnalysis matchRenderingAnalysis, int renderRow,
			Color color, boolean includeUnaligned, boolean renderSymbols) {
		// The unaligned colour is always derived from the row colour, whichever drawing style is
		// chosen.
		Color unalignedLineColor = getUnalignedLineColor(color);
		if (renderSymbols)
			renderAsSymbols(renderer, matchRenderingAnalysis, renderRow, color, unalignedLineColor, includeUnaligned);
		else
			renderAsLines(renderer, matchRenderingAnalysis, renderRow, color, unalignedLineColor, includeUnaligned);
	}

	@Override
	protected void setMouseHoverPosition(MouseEvent e, Integer insPos) {
		Object highlightedObject = activeContext.getHighlightedObject();
		// Acts only when the highlight really changes: a new position, a different position, or
		// clearing to null. Repeated events at the same column do nothing.
		if (highlightedObject == null && insPos != null || highlightedObject != null && !highlightedObject.equals((insPos))) {
			activeContext.highlightObject(this, insPos);
			clearStatusAndToolTip();
			
			if (insPos != null) {
				String dividingLine = NEWLINE + "--------------------------------" + NEWLINE;
				String status = "";
				String tooltip = "";
				// May be -1 when the column directly follows an insertion block.
				int refPos = getRefPos(insPos);
				// Reuses the strings built for the same reference position, since building them
				// walks the insertion map.
				if (refPos == latestInsertionRefPosition) {
					// Avoid needless recalculation of insertion info for the same position
					status = latestInsertionStatus;
					tooltip = latestInsertionTooltip;
				} else if (hasOverlappingReadsCount(refPos)) { 
					DoubleString insertionStrings = getInsertionStrings(refPos);
					status = insertionStrings.s1;
					tooltip += insertionStrings.s2;
					// Recorded for next time:
					latestInsertionRefPosition = refPos;
					latestInsertionStatus = status;
					latestInsertionTooltip = tooltip;
				}

				// Base composition is keyed by the reference column just left of any insertion
				// block containing `insPos`.
				int refPosBeforeInsertion = insPoser.getReferencePosition(insPoser.getInsertionPositionBeforeInsertion(insPos));

				BaseCompositionInfo baseCompositionInfo = baseCompositionCalculator.getBaseComposition(refPosBeforeInsertion);
				if (baseCompositionInfo != null && !isInExpandedInsertion(insPos)) {
					// base composition is null while calculating it in a separate thread
					// ins position only to the left of inserted blocks, not *inside* them:
					int totalCount = baseCompositionInfo.getTotalCount();
					if (totalCount > 0) {
						if (! tooltip.isEmpty()) {
							tooltip += dividingLine;
						}
						// Produces a "Total count: N" header followed by one line per value in
						// `sortedValues` order, each formatted against the same total.
						tooltip += baseCompositionInfo.sortedValues().stream().map(baseInfo -> baseInfo.compositionInfoAsString(totalCount)).collect(Collectors.joining(NEWLINE, "Total count: " + NumberFormat.getInstance().format(baseCompositionInfo.getTotalCount()) + NEWLINE, ""));
					}
				}
				// Status and tooltip were already cleared above, so an empty tooltip leaves
				// nothing shown.
				if (!tooltip.isEmpty()) {
					setStatusAndToolTip(e, status, tooltip);
				}
			}
		}
	}

	/**
	 * True only for columns inside an expanded insertion block that are not already the position
	 * following that block.
	 */
	private boolean isInExpandedInsertion(Integer insPos) {
		return insPoser.inInsertion(insPos) && (insPos != insPoser.getInsertionPositionAfterInsertion(insPos));
	}

	/**
	 * Inside an insertion, maps to the reference position after the block. Directly after a block,
	 * returns -1; otherwise returns the plain reference position.
	 */
	private int getRefPos(Integer insPos) {
		int insPosAfterInsertion = insPoser.getInsertionPositionAfterInsertion(insPos);
		if (insPos != insPosAfterInsertion) 
			return insPoser.getReferencePosition(insPosAfterInsertion);
		else 
			return insPoser.inInsertion(insPos - 1) ? -1 : insPoser.getReferencePosition(insPos);
	}

	private boolean hasOverlappingReadsCount(int refPos) {
		return insertionInfo != null && insertionInfo.getOverlappingReads(refPos) >= 1;
	}

	private void clearStatusAndToolTip() {
		activeContext.clearStatusInformation(this);
		activeContext.removeToolTip(this);
	}

	private void setStatusAndToolTip(MouseEvent e, String status, String tooltip) {
		activeContext.setStatusInformation(this, status);
		// Shift requests an immediate tooltip. Ctrl here only omits the hint line; the tooltip is
		// still set, offset 15 pixels from the pointer.
		boolean immediately = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;
		boolean suppress = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) != 0;
		if (!immediately && !suppress) {
			tooltip += NEWLINE + "Hold Shift to display tooltip without delay" + NEWLINE + "Hold Ctrl to suppress tooltips";
		}
		activeContext.setToolTip(this, e.getX() + 15, e.getY() + 15, tooltip, immediately);
	}

	/**
	 * Returns the status text in s1 and the tooltip in s2 for insertions between `refPos` and
	 * `refPos + 1`. Expects a non-null `insertionInfo`, which callers check through
	 * `hasOverlappingReadsCount`.
	 */
	DoubleString getInsertionStrings(final int refPos) {
		// An overflowed container holds only totals, so a summary is shown; a missing count
		// becomes 0, and zero reads give 0% rather than a division by zero.
		if (insertionInfo.wereTooManyInsertionsAdded()) {
			Integer insertionsAtPos = insertionInfo.getInsertionsAmount(refPos);
			int overlappingReads = insertionInfo.getOverlappingReads(refPos);
			if (insertionsAtPos == null)
				insertionsAtPos = 0;
			double insertionPercentage = overlappingReads == 0 ? 0 : 100d * insertionsAtPos / overlappingReads;

			StringBuffer sbStatus = new StringBuffer();
			StringBuffer sbTooltip = new StringBuffer();
			// Names the gap as "refPos^refPos+1", for example "41^42"; position 0 is written with
			// -1 on the left.
			String positionName = String.format("%d^%d", refPos == 0 ? -1 : refPos, refPos + 1);
			sbStatus.append(String.format("Insertions in %s: %d/%d (%.2f%%)", positionName, insertionsAtPos, overlappingReads, insertionPercentage));
			sbTooltip.append(String.format("Insertions in %s seen in %d/%d reads (%.2f%%)", positionName, insertionsAtPos, overlappingReads, insertionPercentage));
			sbTooltip.append(Platform.getLineSeparator());
			sbTooltip.append("Too many insertions to show details, zoom in further."); 
			return DoubleString.with(sbStatus.toString(), sbTooltip.toString());
		}
		Map<ByteArrayWrapper, Integer> insertionSymbols = insertionInfo.getInfo(refPos);
		int overlappingReads = insertionInfo.getOverlappingReads(refPos);
		// No recorded symbols at this position gives two empty strings, so the caller shows
		// nothing for insertions.
		if (insertionSymbols == null)
			return DoubleString.with("", "");
		int insertionsAmount = 0;

		ArrayList<Map.Entry<ByteArrayWrapper, Integer>> sortedInsertionSymbols = new ArrayList<Map.Entry<ByteArrayWrapper, Integer>>(insertionSymbols.entrySet());
		// Ascending by count, so the most frequent insertion sequence is listed last.
		Collections.sort(sortedInsertionSymbols, Map.Entry.<ByteArrayWrapper, Integer> comparingByValue());

		for (Map.Entry<ByteArrayWrapper, Integer> entry : sortedInsertionSymbols) {
			insertionsAmount += entry.getValue(); 
		}
		// For example, "A" seen 3 times and "AT" once over 8 reads gives "4/8 (50.00%)", then "AT:
		// 1 (25%)" and "A: 3 (75%)".
		double insertionPercentage = 100d * insertionsAmount / overlappingReads;

		StringBuffer sbStatus = new StringBuffer();
		StringBuffer sbTooltip = new StringBuffer();
		String positionName = String.format("%d^%d", refPos == 0 ? -1 : refPos, refPos + 1);

		sbStatus.append(String.format("Insertions in %s: %d/%d (%.2f%%)", positionName, insertionsAmount, overlappingReads, insertionPercentage));
		sbTooltip.append(String.format("Insertions in %s seen in %d/%d reads (%.2f%%)", positionName, insertionsAmount, overlappingReads, insertionPercentage));
		for (Map.Entry<ByteArrayWrapper, Integer> entry : sortedInsertionSymbols) {
			sbStatus.append(", ");
			sbTooltip.append(Platform.getLineSeparator());
			// The stored bytes of each insertion are turned back into characters with the DNA
			// alphabet.
			String symbols = String.valueOf(AlphabetTools.getDnaAlphabet().getCharNames(entry.getKey().data));
			int symbolAmount = entry.getValue();
			double symbolPercentage = 100d * symbolAmount / insertionsAmount;
			sbStatus.append(String.format("%s: %d (%.0f%%)", symbols, symbolAmount, symbolPercentage));
			sbTooltip.append(String.format("  %s: %d (%.2f%%)", symbols, symbolAmount, symbolPercentage));
		}
		return DoubleString.with(sbStatus.toString(), sbTooltip.toString());
	}

	private Color getQualityScoreColor(byte qualityScore, ColorGradientModel colorGradientModel) {
		// Scores are scaled by 64 into the gradient fraction, so 32 maps to 0.5 and 64 to 1.0.
		return colorGradientModel.getColor(qualityScore / 64f);
	}

	private void renderAsSymbols(
			MatchTrackSessionRenderer renderer,
			MatchRenderingAnalysis matchRenderingAnalysis, 
			int renderRow,
			Color alignedColor, Color unalignedColor,
			boolean includeUnaligned) {
		// Unaligned intervals are consumed in order alongside `i`; n1 is the first index inside an
		// interval and n2 the first index after it.
		Iterator<DoubleInt> unalignedIntervalsIterator = matchRenderingAnalysis.getUnalignedIntervals().iterator();
		DoubleInt unalignedInterval = unalignedIntervalsIterator.hasNext() ? unalignedIntervalsIterator.next() : null;
		boolean showMismatches = matchStackModel.isShowMismatches();

		List<Byte> qualityScores = matchRenderingAnalysis.getQualityScores();
		OptionalValue<ColorGradientModel> qualityScoresOption = matchStackModel.getQualityScores();
		boolean showQualityScores = qualityScoresOption != null && qualityScoresOption.isEnabled();
		// Insertion position of the session end; symbols at or beyond it are not drawn, which ends
		// the loop.
		int cutoff = insPoser.getInsertionPosition(getSessionLength());
		int insStartPosition = matchRenderingAnalysis.getStartPosition(true);
		for (int i = 0; i < matchRenderingAnalysis.getSize(); ++i) {
			// Moves to the next interval once `i` passes the current one, so each interval is
			// checked only while it can apply.
			if (unalignedInterval != null && i >= unalignedInterval.n2) {
				unalignedInterval = unalignedIntervalsIterator.hasNext() ? unalignedIntervalsIterator.next() : null;
			}
			int symbolPosition = insStartPosition + i;
			if (symbolPosition >= cutoff)
				break;
			boolean isUnaligned = unalignedInterval != null && i >= unalignedInterval.n1;
			Color qualityScoreColor = null;
			if (showQualityScores) {
				// Reads without quality scores fall back to the missing-score display value so the
				// gradient still yields a colour.
				byte qualityScore = (qualityScores != null ? qualityScores.get(i) : MatchRenderingAnalysisTools.MISSING_QUALITY_SCORE_DISPLAY_VALUE);
				qualityScoreColor = getQualityScoreColor(qualityScore, qualityScoresOption.getValue());
			}
			byte symbol = matchRenderingAnalysis.getSymbols().get(i);
			if (isUnaligned) {
				if (includeUnaligned) {
					// Unaligned overhang can start before position 0, so only columns between 0
					// and `cutoff` are drawn.
					if (symbolPosition >= 0 && symbolPosition < cutoff) {
						Color fgColor = qualityScoreColor != null ? getUnalignedLineColor(qualityScoreColor) : unalignedColor;
						renderer.drawResidue(symbolPosition, symbol, matchStackModel.isShowMatchingAsDot(), AlphabetTools.getDnaAlphabet(), fontModel.getFont(), fgColor, null,
								renderRow);
					}
				}
			} else {
				// A mismatch is never shown as a dot. When mismatches are shown, it is drawn in
				// black on a translucent colour of its symbol, unless a quality colour takes
				// precedence.
				boolean isMismatch = matchRenderingAnalysis.getMismatchIndices().contains(i);

				Color fgColor;
				if (qualityScoreColor != null) {
					fgColor = qualityScoreColor;
				} else if (showMismatches && isMismatch) {
					fgColor = Color.BLACK;
				} else {
					fgColor = alignedColor;
				}
				Color bgColor = (showMismatches && isMismatch) ? matchColorModel.getSemiTransparentSymbolColor(symbol) : null;
				renderer.drawResidue(symbolPosition, symbol, !isMismatch && matchStackModel.isShowMatchingAsDot(), AlphabetTools.getDnaAlphabet(), fontModel.getFont(), fgColor, bgColor,
						renderRow);
			}
		}
		// Hidden insertions are read bases without a displayed column; each is marked at its index
		// offset from the row start.
		if (matchStackModel.isShowMismatches() && matchRenderingAnalysis.getHiddenInsertions().size() > 0) {
			for (Map.Entry<Integer, Byte> hiddenInsertion : matchRenderingAnalysis.getHiddenInsertions().entrySet()) {
				int hiddenInsertionPos = insStartPosition + hiddenInsertion.getKey();
				renderer.drawHiddenInsertion(hiddenInsertionPos, renderRow);
			}
		}
	}

	private void renderAsLines(
			MatchTrackSessionRenderer renderer,
			MatchRenderingAnalysis matchRenderingAnalysis, 
			int renderRow,
			Color alignedColor, Color unalignedColor,
			boolean includeUnaligned) {

		// Draws a row as wide line segments. Aligned stretches run up to each unaligned interval,
		// unaligned stretches are clamped to [0, `cutoff`], and the aligned remainder runs to the
		// end. For example, size 10 with interval (2,4) gives aligned 0–2, unaligned 2–4 and
		// aligned 4–end.
		int cutoff = insPoser.getInsertionPosition(getSessionLength());
		int insStartPosition = matchRenderingAnalysis.getStartPosition(true);
		int insEndPosition = matchRenderingAnalysis.getEndPosition(true);

		int index = 0;
		for (DoubleInt unalignedInterval : matchRenderingAnalysis.getUnalignedIntervals()) {
			if (index < unalignedInterval.n1) {
				renderer.drawLine(alignedColor, LineType.LINE.createStroke(LineWidth.WIDE), insStartPosition + index, insStartPosition + unalignedInterval.n1, renderRow);
			}
			if (includeUnaligned) {
				renderer.drawLine(unalignedColor, LineType.LINE.createStroke(LineWidth.WIDE), Math.max(0, insStartPosition + unalignedInterval.n1), Math.min(cutoff, insStartPosition + unalignedInterval.n2),
						renderRow);
			}
			index = unalignedInterval.n2;
		}
		if (index < matchRenderingAnalysis.getSize()) {
			renderer.drawLine(alignedColor, LineType.LINE.createStroke(LineWidth.WIDE), insStartPosition + index, insEndPosition, renderRow);
		}
		if (matchStackModel.isShowMismatches()) {
			// Each mismatch becomes a one-column rectangle in its symbol's colour.
			for (Integer mismatchPos : matchRenderingAnalysis.getMismatchIndices()) {
				int insRectStart = insStartPosition + mismatchPos;
				int insRectEnd = insRectStart + 1;
				renderer.drawRectangle(matchColorModel.getSymbolColor(matchRenderingAnalysis.getSymbols().get(mismatchPos)), insRectStart, insRectEnd, renderRow);
			}

			// Gap indices are sorted so runs of consecutive indices merge into one rectangle. For
			// example, gaps 3,4,5,8 draw columns 3–6 and 8–9.
			List<Integer> insPoss = matchRenderingAnalysis.getGapIndices().stream().sorted().toList();
			for (int i = 0; i < insPoss.size(); ++i) {
				int insIndex = insPoss.get(i);
				boolean isMismatch = matchRenderingAnalysis.getMismatchIndices().contains(insIndex);

				if (!isMismatch) {
					int length = 1;
					while (i + length < insPoss.size() && insPoss.get(i + length) == (insIndex + length)) {
						length++;
					}
					// render interval of deletions
					int insRectStart = insStartPosition + insIndex;
					int insRectEnd = insRectStart + length;
					renderer.drawRectangle(DELETED_SYMBOL_COLOR, insRectStart, insRectEnd, renderRow);
					// Skips the indices already covered by the merged run.
					i += (length - 1);
				}
			}
			for (Map.Entry<Integer, Byte> hiddenInsertion : matchRenderingAnalysis.getHiddenInsertions().entrySet()) {
				int hiddenInsertionPos = insStartPosition + hiddenInsertion.getKey();
				renderer.drawHiddenInsertion(hiddenInsertionPos, renderRow);
			}
		}
	}

	/**
	 * Returns the insertion position where the alignment starts. If it begins inside an insertion
	 * (leading empty columns or an inserted read base), it steps back into the preceding insertion
	 * block. For example, a block of length 5 with an offset of 2 moves the start back 3. With
	 * `includeUnaligned`, the unaligned read prefix length is subtracted as well.
	 */
	private int getInsAlignmentStart(BasicLocalAlignment alignment, int sequenceStart, int posDelta, boolean includeUnaligned) {
		int matchStart = alignment.getMatchStartPosition();
		int mainStart = alignment.getMainStartPosition();
		int matchLength = alignment.getMatchLength();
		boolean[] mainRes = alignment.getMainResidues(0, matchLength);
		boolean[] matchRes = alignment.getMatchResidues(0, matchLength);
		int offsetIntoInitialInsertion = getOffsetIntoStartingInsertion(alignment, mainRes, matchRes);
		boolean startsByInserting = (!mainRes[0] && matchRes[0]);
		int refStartPosExcludingUnaligned = posDelta + mainStart;
		int insStartPosExcludingUnaligned = insPoser.getInsertionPosition(refStartPosExcludingUnaligned);
		
		if (offsetIntoInitialInsertion > 0 || startsByInserting) {
			int previousRefPosInsertionLength = insPoser.getInsertionLength(insStartPosExcludingUnaligned - 1);
			if (previousRefPosInsertionLength > 0) 
				insStartPosExcludingUnaligned -= (previousRefPosInsertionLength - offsetIntoInitialInsertion);
		}
		return includeUnaligned ? insStartPosExcludingUnaligned - (matchStart - sequenceStart) : insStartPosExcludingUnaligned;
	}

	/**
	 * Mirror of the start computation: counts trailing columns without a reference residue, then
	 * moves the end back by the preceding insertion length minus that count. For example, length 4
	 * with 1 trailing column moves it back 3. With `includeUnaligned`, the unaligned suffix length
	 * is added.
	 */
	private int getInsAlignmentEnd(BasicLocalAlignment alignment, int sequenceEnd, int posDelta, boolean includeUnaligned) {
		int matchEnd = alignment.getMatchEndPosition();
		int mainEnd = alignment.getMainEndPosition();
		int matchLength = alignment.getMatchLength();
		boolean[] mainRes = alignment.getMainResidues(0, matchLength);
		int offsetIntoEndingInsertion = 0;
		for (int i = matchLength - 1; i >= 0; --i) {
			if (!mainRes[i])
				offsetIntoEndingInsertion++;
			else
				break;
		}
		int refEndPosExcludingUnaligned = posDelta + mainEnd;
		int insEndPosExcludingUnaligned = insPoser.getInsertionPosition(refEndPosExcludingUnaligned);

		int insertionLength = insPoser.getInsertionLength(insEndPosExcludingUnaligned - 1);
		if (offsetIntoEndingInsertion > 0 || insertionLength > 0)
			insEndPosExcludingUnaligned -= (insertionLength - offsetIntoEndingInsertion);
		return includeUnaligned ? insEndPosExcludingUnaligned + (sequenceEnd - matchEnd) : insEndPosExcludingUnaligned;
	}

	/**
	 * Builds one entry per displayed column, starting at the unaligned-inclusive start: unaligned
	 * prefix, aligned columns, then unaligned suffix. A parallel quality list gets 0 for every
	 * gap. `insPos` tracks the current column and `currentInsLeft` the insertion columns still to
	 * fill before the next reference column.
	 */
	@Override
	protected MatchRenderingAnalysis createRenderingAnalysis(BasicLocalAlignment alignment, BasicSequence sequence, int sequenceStart, int sequenceEnd,
			BulkByteIterator mainResidueIterator, int posDelta) {
		if (alignment == null || sequence == null)
			return null;
		Alphabet alphabet = sequence.getAlphabet();
		int mainStart = alignment.getMainStartPosition();
		int mainEnd = alignment.getMainEndPosition();
		int matchStart = alignment.getMatchStartPosition();
		int matchEnd = alignment.getMatchEndPosition();
		byte[] matchResidues = sequence.getSymbols(matchStart, matchEnd);
		int matchLength = alignment.getMatchLength();
		boolean[] mainRes = alignment.getMainResidues(0, matchLength);
		boolean[] matchRes = alignment.getMatchResidues(0, matchLength);

		int matchIndex = 0;
		int insStartPosIncludingUnaligned = getInsAlignmentStart(alignment, sequenceStart, posDelta, true);
		MatchRenderingAnalysis renderingAnalysis = new MatchRenderingAnalysis(insStartPosIncludingUnaligned, sequence.getAlphabet());
		int insPos = insStartPosIncludingUnaligned;
		byte[] refQualityScores = TraceDataTools.getAllQualityScores(sequence);
		List<Byte> qualityScores = new ArrayList<Byte>();
		int qualityScoresI = sequenceStart;
		
		for (byte symbol : sequence.getSymbols(sequenceStart, matchStart)) {
			renderingAnalysis.addUnalignedSymbol(symbol);
			insPos++;
			if (refQualityScores != null) {
				qualityScores.add(refQualityScores[qualityScoresI++]);
			}
		}
		int offsetIntoInitialInsertion = getOffsetIntoStartingInsertion(alignment, mainRes, matchRes);
		// When the alignment starts inside an insertion block, only the remainder of that block is
		// left to fill.
		int currentInsLeft = offsetIntoInitialInsertion > 0 ? insPoser.getInsertionLength(insPos) - offsetIntoInitialInsertion : 0;

		if (mainResidueIterator != null) {
			// Reference residues for the whole aligned span, with synonyms resolved so the
			// comparison below works on canonical symbols.
			byte[] mainResidues = new byte[mainEnd - mainStart];
			mainResidueIterator.moveTo(mainStart);
			mainResidueIterator.fill(mainResidues);
			alphabet.resolveSynonyms(mainResidues);

			int mainIndex = 0;
			for (int i = offsetIntoInitialInsertion; i < matchLength; ++i) {
				Byte mainResidue = mainRes[i] ? mainResidues[mainIndex] : null;
				Byte matchResidue = matchRes[i] ? matchResidues[matchIndex] : null;
				// Picks up the insertion block lying before the current column once the previous
				// one is used up.
				if (currentInsLeft == 0)
					currentInsLeft = insPoser.getInsertionLength(insPos);
				if (mainRes[i]) {
					// Unused insertion columns are padded with gaps first so the reference-aligned
					// residue lands in its own column.
					for (; currentInsLeft > 0; --currentInsLeft) {
						renderingAnalysis.addGapInInsertion();
						insPos++;
						if (refQualityScores != null) {
							qualityScores.add((byte)0);
						}
					}
					if (matchRes[i]) {
						if (mainResidue == alphabet.getSynonym(matchResidue)) {
							renderingAnalysis.addAlignedMatch(matchResidue);
						} else {
							renderingAnalysis.addAlignedMismatch(matchResidue);
						}
						if (refQualityScores != null) {
							qualityScores.add(refQualityScores[qualityScoresI++]);
						}
					} else {
						renderingAnalysis.addGap();
						if (refQualityScores != null) {
							qualityScores.add((byte)0);
						}
					}
					insPos++;
				} else if (!mainRes[i] && matchRes[i]) {
					if (currentInsLeft > 0) {
						renderingAnalysis.addAlignedMismatch(matchResidue);
						insPos++;
						currentInsLeft--;
						if (refQualityScores != null) {
							qualityScores.add(refQualityScores[qualityScoresI++]);
						}
					} else {
						byte insertionSymbol = matchResidues[matchIndex];
						renderingAnalysis.addHiddenInsertion(insertionSymbol);
					}
				} else if (!mainRes[i] && !matchRes[i] && currentInsLeft > 0) {
					renderingAnalysis.addGap();
					insPos++;
					currentInsLeft--;
					if (refQualityScores != null) {
						qualityScores.add((byte)0);
					}
				}
				if (mainRes[i])
					++mainIndex;
				if (matchRes[i])
					++matchIndex;
			}
		} else {
			// Without reference residues, no mismatches can be detected, so every read residue is
			// recorded as a match.
			for (int i = 0; i < matchLength; ++i) {
				Byte matchResidue = matchRes[i] ? matchResidues[matchIndex] : null;
				for (; currentInsLeft > 0; --currentInsLeft) {
					renderingAnalysis.addGap();
					insPos++;
					if (refQualityScores != null) {
						qualityScores.add((byte)0);
					}
				}
				if (matchRes[i]) {
					renderingAnalysis.addAlignedMatch(matchResidue);
					if (refQualityScores != null) {
						qualityScores.add(refQualityScores[qualityScoresI++]);
					}
				} else {
					renderingAnalysis.addGap();
					if (refQualityScores != null) {
						qualityScores.add((byte)0);
					}
				}
				insPos++;
				if (matchRes[i])
					++matchIndex;
			}
		}

		for (byte symbol : sequence.getSymbols(matchEnd, sequenceEnd)) {
			renderingAnalysis.addUnalignedSymbol(symbol);
			insPos++;
			if (refQualityScores != null) {
				qualityScores.add(refQualityScores[qualityScoresI++]);
			}
		}
		// Quality scores are attached only when the read has them; otherwise drawing uses the
		// missing-score value.
		if (refQualityScores != null) {
			renderingAnalysis.setQualityScores(qualityScores);
		}
		return renderingAnalysis;
	}

	/**
	 * Counts the leading alignment columns empty in both sequences, which marks a start partway
	 * into an insertion block.
	 */
	private int getOffsetIntoStartingInsertion(BasicLocalAlignment alignment, boolean[] mainRes, boolean[] matchRes) {
		int matchLength = alignment.getMatchLength();
		int offsetIntoInitialInsertion = 0;
		for (int i = 0; i < matchLength; ++i) {
			if (!mainRes[i] && !matchRes[i])
				offsetIntoInitialInsertion++;
			else
				break;
		}
		return offsetIntoInitialInsertion;
	}

	@Override
	protected void drawLineConnectingPairedReads(MatchTrackSessionRenderer renderer, CompoundLocalAlignment leftCompoundLocalAlignment, CompoundLocalAlignment rightCompoundLocalAlignment,
			Color readTypeColor, int renderRow, boolean includeUnaligned, int posDelta) {
		// The connecting line runs from the furthest end of the left read to the earliest start of
		// the right read.
		int insLeft = getInsEndPosition(leftCompoundLocalAlignment, posDelta, includeUnaligned);
		int insRight = getInsStartPosition(rightCompoundLocalAlignment, posDelta, includeUnaligned);
		drawLineConnectingPairedReads(renderer, insLeft, insRight, renderRow, readTypeColor);
	}

	/**
	 * Minimum start over all children; separator `i` is used as the child's sequence start. With
	 * no children it returns `Integer.MAX_VALUE`.
	 */
	private int getInsStartPosition(CompoundLocalAlignment compoundLocalAlignment, int posDelta, boolean includeUnaligned) {
		int lowestStartPosition = Integer.MAX_VALUE;
		for (int i = 0; i < compoundLocalAlignment.getChildLocalAlignmentCount(); i++) {
			BasicLocalAlignment childLocalAlignment = compoundLocalAlignment.getChildLocalAlignment(i);
			int childStartIncludingUnaligned = getInsAlignmentStart(childLocalAlignment, compoundLocalAlignment.getChildLocalAlignmentSeparator(i), posDelta, includeUnaligned);
			lowestStartPosition = Math.min(lowestStartPosition, childStartIncludingUnaligned);
		}
		return lowestStartPosition;
	}

	/**
	 * Maximum end over all children; separator `i + 1` is used as the child's sequence end. With
	 * no children it returns 0.
	 */
	private int getInsEndPosition(CompoundLocalAlignment compoundLocalAlignment, int posDelta, boolean includeUnaligned) {
		int highestEndPosition = 0;
		for (int i = 0; i < compoundLocalAlignment.getChildLocalAlignmentCount(); i++) {
			BasicLocalAlignment childLocalAlignment = compoundLocalAlignment.getChildLocalAlignment(i);
			int childEndIncludingUnaligned = getInsAlignmentEnd(childLocalAlignment, compoundLocalAlignment.getChildLocalAlignmentSeparator(i + 1), posDelta, includeUnaligned);
			highestEndPosition = Math.max(highestEndPosition, childEndIncludingUnaligned);
		}
		return highestEndPosition;
	}

	@Override
	public int getStartPosition(BasicLocalAlignment basicLocalAlignment, int matchSequenceStart, boolean includeUnaligned) {
		// Converts the unaligned-inclusive start back to a reference position, rounding up when it
		// falls inside an insertion block.
		if (includeUnaligned) {
			int insStartPosition = getInsAlignmentStart(basicLocalAlignment, matchSequenceStart, 0, true);
			int refStartPosition = insPoser.getReferencePosition(insStartPosition);
			if (insPoser.inInsertion(insStartPosition)) {
				refStartPosition++;
			}
			return refStartPosition;
		} else {
			return basicLocalAlignment.getMainStartPosition();
		}
	}

	@Override
	public int getEndPosition(BasicLocalAlignment basicLocalAlignment, int matchSequenceEnd, boolean includeUnaligned) {
		if (includeUnaligned) {
			int insEndPosition = getInsAlignmentEnd(basicLocalAlignment, matchSequenceEnd, 0, true);
			int refEndPosition = insPoser.getReferencePosition(insEndPosition);
			if (insPoser.inInsertion(insEndPosition)) {
				refEndPosition++;
			}

			return refEndPosition;
		} else {
			return basicLocalAlignment.getMainEndPosition();
		}
	}

	@Override
	protected void graphDrawTo(MatchTrackSessionRenderer renderer, int refStart, int refEnd, int[] counts) {
		// `counts` is indexed relative to `refStart`, one value per reference position.
		for (int refPos = refStart; refPos < refEnd; refPos++) {
			int insPos = insPoser.getInsertionPosition(refPos);
			renderer.graphDrawTo(insPos, counts[refPos - refStart]);
		}
	}

	@Override
	protected void drawMismatchInExcessReads(MatchTrackSessionRenderer renderer, Color color, int refPos, int rowFrom, int numberOfMismatches, int maxExcessReads) {
		int insPos = insPoser.getInsertionPosition(refPos);
		renderer.drawRectangleInCoverageGraph(color, insPos, rowFrom, rowFrom + numberOfMismatches, maxExcessReads);
	}

	@Override
	protected void drawInsertionInCoverageGraph(MatchTrackSessionRenderer renderer, int refPos, List<Byte> insertionSymbols, int row, int amount, int maxExcessReads) {
		// First column of the insertion block between `refPos - 1` and `refPos`. With no displayed
		// columns, a hidden-insertion marker uses the first symbol's colour. Otherwise each column
		// gets a rectangle while symbols remain.
		int insPos = insPoser.getInsertionPosition(refPos - 1) + 1;
		int insertionLength = insPoser.getInsertionLength(insPos);
		if (insertionLength == 0) {
			Color color = getMismatchColor(insertionSymbols.get(0));
			renderer.drawHiddenInsertionsInCoverageGraph(color, insPos, row, row + amount, maxExcessReads);
		} else {
			int insEnd = insPos + insertionLength;
			for (int pos = insPos; pos < insEnd; ++pos) {
				int index = pos - insPos;
				if (index < insertionSymbols.size()) {
					renderer.drawRectangleInCoverageGraph(getMismatchColor(insertionSymbols.get(pos - insPos)), pos, row, row + amount, maxExcessReads);
				}
			}
		}
	}

	@Override
	protected void drawRectangle(MatchTrackSessionRenderer renderer, Color color, int refStart, int refEnd, double renderRow) {
		// Draws a single column at the insertion position of `refStart`.
		int insStart = insPoser.getInsertionPosition(refStart);
		int insEnd = insStart + 1;
		renderer.drawRectangle(color, insStart, insEnd, renderRow);
	}

	@Override
	protected void startingIteratingAlignments(int refStart, int refEnd) {
		if (oldIsPairsDisConnected != matchStackModel.isPairsDisconnected()) {
			insertionInfo = null;
			oldIsPairsDisConnected = matchStackModel.isPairsDisconnected();
		}

		// Reuse is allowed only when the container did not overflow and fully covers the range;
		// otherwise a fresh container is built and the hover cache emptied.
		if (insertionInfo != null && !insertionInfo.wereTooManyInsertionsAdded() && refStart >= insertionInfo.getStart() && refEnd <= insertionInfo.getEnd()) {
			doNotHandleAlignments = true;
		} else {
			doNotHandleAlignments = false;
			// The chromosome length is passed only for circular global alignments.
			Integer circularChromosomeLength = session.getGlobalAlignment().isCircular() ? Integer.valueOf(session.getLength()) : null;
			insertionInfo = new InsertionInfoContainer(refStart, refEnd, circularChromosomeLength);
			latestInsertionRefPosition = Integer.MIN_VALUE;
		}
	}

	@Override
	protected void firstPassAlignment(LocalAlignmentWrapper wrapper, AlignmentOption option) {

		if (doNotHandleAlignments)
			return;

		// Alignments drawn without mismatches contribute no insertions.
		if (option == AlignmentOption.NO_MISMATCHES) {
			return;
		}
		insertionCalculator.recordInsertions(wrapper, matchStackModel.isPairsDisconnected(), insertionInfo);
	}

	@Override
	protected void secondPassAlignment(LocalAlignmentWrapper wrapper, AlignmentOption option) {
		if (doNotHandleAlignments)
			return;
		int prevRefEnd = Integer.MIN_VALUE;
		for (int childIndex = 0; childIndex < wrapper.getAlignment().getChildLocalAlignmentCount(); childIndex++) {
			BasicLocalAlignment childAlignment = wrapper.getAlignment().getChildLocalAlignment(childIndex);
			int refStart = childAlignment.getMainStartPosition();
			int refEnd = childAlignment.getMainEndPosition();

			// With pairs connected, overlapping children of one read count once. For example,
			// children 100–150 and 140–200 count the second from 151.
			if (refStart <= prevRefEnd && !matchStackModel.isPairsDisconnected())
				refStart = prevRefEnd + 1;
			if (refStart <= refEnd) {
				// The end is passed as `refEnd + 1`.
				insertionInfo.addOverlappingRead(refStart, refEnd + 1);
			}
			prevRefEnd = refEnd;
		}
	}

	@Override
	protected void endingIteratingAlignments(int refStart, int refEnd) {}

	@Override
	protected int getInsertionPosition(int refPos) {
		return insPoser.getInsertionPosition(refPos);
	}

	@Override
	protected int getReferencePosition(int insPos) {
		return insPoser.getReferencePosition(insPos);
	}

	@Override
	protected MatchLayouter.ReadPositionToReferencePositionTranslator getReadPositionToReferencePositionTranslator() {
		// Read positions are passed through unchanged to reference positions.
		return MatchLayouter.READ_POSITON_TO_REFERENEC_POSITON_IDENTITY;
	}
}
