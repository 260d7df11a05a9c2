/*
 * Declares the settings a match stack view exposes: property names for its toggles and limits,
 * caption and description text for most of them, a fixed set of row-limit presets, and the getters
 * that read each setting. The string constants both key the properties and label them.
 * StackRowLimitEnum maps a size name to a row count, from 20 rows up to 10000.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

public interface MatchStackModel extends TrackSessionViewModel {
	String ID = "MatchStackModel";

	String STACK_ROW_LIMIT_PROPERTY = "stackRowLimit";
	/**
	 * The caption and description make this value a percentage of reads. With 5, an insertion seen
	 * in 3% of reads is hidden.
	 */
	String INSERTIONS_THRESHOLD_PROPERTY = "insertionsThreshold";
	String INSERTIONS_THRESHOLD_CAPTION = "Hide insertions below (%)";
	String INSERTIONS_THRESHOLD_DESCRIPTION = "Hides insertions where the percentage of reads containing insertions is below this value";

	String SHOW_MISMATCHES_PROPERTY = "showMismatches";
	String SHOW_MISMATCHES_CAPTION = "Highlight variants";
	String SHOW_MISMATCHES_DESCRIPTION = "Check to highlight variations";

	String PRIORITIZE_MISMATCHES_PROPERTY = "prioritizeMismatches";
	String PRIORITIZE_MISMATCHES_CAPTION = "Float variant reads to top";
	String PRIORITIZE_MISMATCHES_DESCRIPTION = "Check to make reads with variations appear at the top of the view";

	String SHOW_MATCHING_AS_DOTS_PROPERTY = "showMatchingAsDots";
	String SHOW_MATCHING_AS_DOTS_CAPTION = "Matching residues as dots";
	String SHOW_MATCHING_AS_DOTS_DESCRIPTION = "Check to show a dot (.) instead of residues that match. "
			+ "This makes it easier to see variants.";

	/**
	 * Unlike most toggles here, this name has no caption or description constant, and neither do
	 * the scroll step and layout names below.
	 */
	String SHOW_UNALIGNED_ENDS_PROPERTY = "showUnalignedEnds";

	String PAIRS_DISCONNECTED_PROPERTY = "pairsDisconnected";
	String PAIRS_DISCONNECTED_CAPTION = "Show strands of paired reads";
	String PAIRS_DISCONNECTED_DESCRIPTION = "Check to display each member of read pairs and color them according to direction.";

	String QUALITY_SCORES_PROPERTY = "showQualityScores";
	String QUALITY_SCORES_CAPTION = "Show quality scores";
	String QUALITY_SCORES_DESCRIPTION = "Check to show the quality scores of residues. If no quality score information is available, "
			+ "all residues are given the worst value (0).";

	String SCROLL_STEP_PROPERTY = "scrollStep";

	String HEIGHT_DETERMINES_LAYOUT_PROPERTY = "heightDeterminesLayout";



	String STACK_COVERAGE_TYPES_PROPERTY = "stackCoverageTypes";
	String STACK_COVERAGE_TYPES_CAPTION = "Stack coverage types";
	String STACK_COVERAGE_TYPES_DESCRIPTION = "Check to stack coverage graphs for each read type";

	String SHOW_OVERFLOW_GRAPH_ONLY_PROPERTY = "showOverflowGraphOnly";
	String SHOW_OVERFLOW_GRAPH_ONLY_CAPTION = "Only show coverage graph";
	String SHOW_OVERFLOW_GRAPH_ONLY_DESCRIPTION = "Check to only show the coverage graph and hide the reads.";


	String HIGHLIGHT_PAIRED_REVERSE_READS_PROPERTY = "highlightPairedReverseReads";
	String HIGHLIGHT_PAIRED_REVERSE_READS_CAPTION = "Highlight reverse paired reads";
	String HIGHLIGHT_PAIRED_REVERSE_READS_DESCRIPTION = "Check to apply different colors to reverse paired reads and forward paired reads.";


	boolean heightDeterminesLayout();

	/**
	 * Presets for how many rows the stack may show. Each constant carries its row count, read
	 * through getRows; for example, MEDIUM gives 40.
	 */
	public enum StackRowLimitEnum {
		SMALL(20),
		MEDIUM(40),
		LARGE(80),
		HUGE(200),
		MAX(10000);

		/**
		 * Set only in the constructor and never changed afterwards, although it is not declared
		 * final.
		 */
		private int rows;
		 StackRowLimitEnum(int rows) {
			this.rows = rows;
		}

		public int getRows() {
			return rows;
		}
	}
	/**
	 * Returns a plain row count as an int, not a preset.
	 * AbstractMatchStackModel.getDefaultStackRowLimitExceededMessage can turn such a number into
	 * the text for the method below.
	 */
	int getStackRowLimit();
	String getStackRowLimitExceededMessage();

	boolean isShowMismatches();

	boolean isPrioritizeMismatches();

	boolean isShowMatchingAsDot();

	boolean isShowUnalignedEnds();

	boolean isPairsDisconnected();

	boolean isShowOverflowGraphOnly();

	boolean isStackCoverageTypes();

	int getScrollStep();

	double getInsertionsThreshold();

	/**
	 * The gradient is wrapped in OptionalValue, so callers must handle the case where no gradient
	 * is present.
	 */
	OptionalValue<ColorGradientModel> getQualityScores();

	boolean isHighlightingPairedReverseReads();
}
