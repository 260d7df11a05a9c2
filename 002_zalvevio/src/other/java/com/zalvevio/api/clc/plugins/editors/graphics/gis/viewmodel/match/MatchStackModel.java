package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModel;

/**
 * View model for {@link AbstractStackLayoutEngine} instances for mapped data.
 * 
 * 
 */
public interface MatchStackModel extends TrackSessionViewModel {

  /**
   * The id used for default model. Also provided by {@link #getId()}.
   */
  public static final String ID = "MatchStackModel";
  
  /**
   * The property to use when setting a new row limit.
   */
  public static final String STACK_ROW_LIMIT_PROPERTY = "stackRowLimit";
  
  /**
   * The property to use when setting a insertions threshold.
   */
  public static final String INSERTIONS_THRESHOLD_PROPERTY = "insertionsThreshold";
  
  /**
   * The property to use when setting a show mismatches.
   */
  public static final String SHOW_MISMATCHES_PROPERTY = "showMismatches";
  
  /**
   * The property to use when setting a prioritize mismatches.
   */
  public static final String PRIORITIZE_MISMATCHES_PROPERTY = "prioritizeMismatches";
  
  /**
   * The property to use when setting a show matching as dots.
   */
  public static final String SHOW_MATCHING_AS_DOTS_PROPERTY = "showMatchingAsDots";
  
  /**
   * The property to use when setting a pairs disconnected.
   */
  public static final String PAIRS_DISCONNECTED_PROPERTY = "pairsDisconnected";
  
  /**
   * The property to use when setting a show quality scores.
   */
  public static final String QUALITY_SCORES_PROPERTY = "showQualityScores";
  
  /**
   * The property to use when setting a scroll step.
   */
  public static final String SCROLL_STEP_PROPERTY = "scrollStep";
  
  /**
   * The property to use when setting a height determines layout policy.
   * Property value corresponds to the return value of {@link #heightDeterminesLayout()}.
   */
  public static final String HEIGHT_DETERMINES_LAYOUT_PROPERTY = "heightDeterminesLayout";
  
  /**
   * Key for the setting read back by isShowReadTypeSpecificCoverage().
   */
  public static final String SHOW_READ_TYPE_SPECIFIC_COVERAGE_PROPERTY = "showReadTypeSpecificCoverage";
  
  /**
   * Key for the setting read back by isShowOverflowGraphOnly().
   */
  public static final String SHOW_OVERFLOW_GRAPH_ONLY_PROPERTY = "showOverflowGraphOnly";
  
  /**
   * Key for the setting read back by isHighlightingPairedReverseReads().
   */
  public static final String HIGHLIGHT_PAIRED_REVERSE_READS_PROPERTY = "highlightPairedReverseReads";
  
  /**
   * Key for the setting read back by isShowUnalignedEnds().
   */
  public static final String SHOW_UNALIGNED_ENDS_PROPERTY = "showUnalignedEnds";
  
  /**
   * Policy that determines if the height of this component should determine the layout of the read mappings.
   * 
   * If false (default) then the number of rows shown in the stack will be determined by rowsLimit() or
   * rowsPerPixel()*height<br>
   * If true then the number of rows shown will depend on the height of this mapping.
   * 
   * @return If true then the height of this track is used when determine the number of rows, false otherwise.
   */
  boolean heightDeterminesLayout();

  /**
   * @return The upper limit on the rows of reads to show in the track, normally between one and
   *         {@link StackRowLimitEnum#MAX}. Is ignored if heightDeterminesLayout() is true. */
  int getStackRowLimit();

  /**
   * @return true if mismatches should be drawn, false otherwise.
   */
  boolean isShowMismatches();
  
  /**
   * @return true if mismatches should be prioritized, false otherwise.
   */
  boolean isPrioritizeMismatches();

  /**
   * @return true if matching residues should be drawn as dots, false otherwise.
   */
  boolean isShowMatchingAsDot();
  
  /**
   * @return if the two matches in a pair should not be connected by a solid line.
   */
  boolean isPairsDisconnected();
  
  /**
   * @return if the graph should be drawn above the multi-track, 
   * it will only be drawn if the stack height is greater than height of the multi-track (default to false).
   */
  boolean isShowOverflowGraphOnly();
  
  /**
   * @return if the graph should be drawn using different colors for each read-type, default to false.
   */
  boolean isShowReadTypeSpecificCoverage();
  
  /**
   * Whether unaligned read ends are drawn. Set through SHOW_UNALIGNED_ENDS_PROPERTY.
   */
  boolean isShowUnalignedEnds();

  /**
   * @return number of rows ({@link MouseWheelEvent#getUnitsToScroll()}) to scroll when wheeling.
   */
  int getScrollStep();

  /**
   * @return the threshold that determines when an insertion is to be displayed, for percentage of the data drawn. When
   *         there are more than that many insertions at a given base in the drawn data, they will be displayed.
   */
  double getInsertionsThreshold();

  /**
   * @return a color gradient model to use when drawing quality scores. If not present, use colors from
   *         GraphicsParameters.
   */
  OptionalValue<ColorGradientModel> getQualityScores();
  
  /**
   * @return if reverse reads opposite of a paired forward read should be highlighted
   */
  boolean isHighlightingPairedReverseReads();

  /**
   * Dimension along which to determine the layout of the mapping stack.
   */
  public static enum StackRowLimitEnum {

    /**
     * Fixed row counts, in ascending order, so ordinal order matches row order. For example, HUGE
     * gives 200 rows, ten times SMALL. MAX, at 10000, is the upper bound named in
     * getStackRowLimit().
     */
    SMALL(20), MEDIUM(40), LARGE(80), HUGE(200), MAX(10000);

    /**
     * Only assigned in the constructor.
     */
    private int rows;

    private StackRowLimitEnum(int rows) {
      this.rows = rows;
    }

    /**
     * Obtains the number of rows representation by this enum instance.
     * 
     * @return Number of rows
     */
    public int getRows() {
      return rows;
    }
  }
}
