/*
 * Holds the graph preferences behind a plot side panel: axis ranges, frame, legend, tick style and
 * whether each axis sits at zero. The constructor and setToFactory apply the defaults through
 * reset. saveModel writes every setting into a State under string keys. loadModel reads them back,
 * but it restores the stored ranges only when the saved id matches the current plotable, or the
 * plot when there is no plotable. Most setters notify listeners through fireModelChanged. The
 * overlay-line getters return fixed values that subclasses may override.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;

public class DefaultPlotSidePanelModel extends SidePanelModel {
    /**
     * A legend is shown by default only for 2 to 9 series, and it is allowed at all only for up to
     * 100.
     */
    private static final int MAX_SERIES_COUNT_SHOW_DEFAULT = 10;
    private static final int MAX_SERIES_COUNT = 100;

    /**
     * These integer codes are stored in tickType and tickLines and persisted as plain integers.
     */
    public static final int TICKS_OUTSIDE = 0;
    public static final int TICKS_INSIDE = 1;
    public static final int LINES_NONE = 0;
    public static final int LINES_MAJOR_TICKS = 1;
    public static final int LINES_ALL_TICKS = 2;

    /**
     * These strings are the State keys, so renaming one stops previously saved state from being
     * read for that setting.
     */
    private static final String UKEY_LOCK_AXES = "lockAxes";
    private static final String UKEY_FRAME = "hasFrame";
    private static final String UKEY_SHOW_LEGEND = "showLegend";
    private static final String UKEY_TICK_TYPE = "tickType";
    private static final String UKEY_TICK_LINES = "tickLines";
    private static final String UKEY_LEGENDPOSITION = "legendposition";

    private static final String UKEY_HOR_MIN = "horMin";
    private static final String UKEY_HOR_MAX = "horMax";
    private static final String UKEY_VER_MIN = "verMin";
    private static final String UKEY_VER_MAX = "verMax";
    private static final String UKEY_PLOTABLE_ID = "plotableId";
    private static final String UKEY_PLOT_ID = "plotId";
    private static final String UKEY_X_AT_ZERO = "xAtZero";
    private static final String UKEY_Y_AT_ZERO = "yAtZero";

    /**
     * Both flags are fixed at construction; the matching range setter throws when its flag is
     * false.
     */
    private final boolean horRangeModifiable;
    private final boolean verRangeModifiable;

    /**
    * The plotable's id is stored as well, so that ranges saved for another plotable are not loaded.
    */
    private final Plotable plotable;

    /**
     * Must be non-null when the constructor runs, because reset reads its preferred axis ranges
     * and saveModel reads its id.
     */
    private Plot plot;
    
    private boolean horAxisAtZero;
    private boolean verAxisAtZero;
    private boolean lockAxes;
    private boolean hasFrame;
    private boolean canShowLegend;
    private boolean showLegend;
    /**
     * The ranges start as the plot's preferred ranges and are replaced by setPlot, loadModel or
     * the range setters.
     */
    protected AxisRange horRange;
    protected AxisRange verRange;
    private int tickType = TICKS_OUTSIDE;
    private int tickLines = LINES_NONE;
    /**
     * reset does not touch this field, so setToFactory keeps the last legend position.
     */
    private int legendPosition = -1;

    public DefaultPlotSidePanelModel( Plotable plotable, Plot plot, boolean horRangeModifiable, boolean verRangeModifiable ) {
        super("Graph preferences");
        this.plot = plot;
        this.plotable = plotable;
        this.horRangeModifiable = horRangeModifiable;
        this.verRangeModifiable = verRangeModifiable;
        // This is computed once: 100 series allow a legend, 101 do not. setPlot does not recompute
        // it.
        canShowLegend = plot != null && plot.getSeriesCount() <= MAX_SERIES_COUNT;
        // reset reads canShowLegend, so canShowLegend has to be assigned before this call.
        reset();
    }

    private void reset() {
        horAxisAtZero = false;
        verAxisAtZero = false;
        lockAxes = true;
        hasFrame = true;
        showLegend = showLegendPerDefault();
        tickLines = LINES_NONE;
        tickType = TICKS_OUTSIDE;

        // This overridable method runs from the constructor, so a subclass override runs before
        // the subclass's own field initializers.
        resetPlotDependentSettings();

        setExpanded(true);
    }

    private boolean showLegendPerDefault() {
        if(!canShowLegend) {
            return false;
        }
        // For example, 1 series gives false, 5 gives true and 10 gives false.
        return plot.getSeriesCount() > 1 && plot.getSeriesCount() < MAX_SERIES_COUNT_SHOW_DEFAULT;
    }

    protected void resetPlotDependentSettings() {
        horRange = plot.getPreferredAxisRangeX();
        verRange = plot.getPreferredAxisRangeY();
    }

    /**
     * Only the ranges follow the new plot; all the other preferences are kept.
     */
    public final void setPlot( Plot plot ) {
        this.plot = plot;
        resetPlotDependentSettings();
        fireModelChanged();
    }

    protected Plot getPlot() {
        return plot;
    }

    /**
     * The flags load first, keeping their current values where keys are missing. The ranges start
     * from the current bounds, and each bound is replaced only if the ids match and that key is
     * present.
     */
    public final void loadModel( State state ) {
        loadModelInternal(state);
        double horMin = horRange.getMin();
        double horMax = horRange.getMax();
        double verMin = verRange.getMin();
        double verMax = verRange.getMax();
        String plotableId = (String)state.get(UKEY_PLOTABLE_ID, String.class);
        String plotId = (String)state.get(UKEY_PLOT_ID, String.class);
        // Because && binds tighter than ||, this means: a plotable exists and its id matches, or
        // there is no plotable and the plot id matches.
        if(plotable != null && areIdsEquals(plotable.getId(), plotableId)
                || plotable == null && areIdsEquals(plot.getId(), plotId)) {
            Double horMinDouble = (Double)state.get(UKEY_HOR_MIN, Double.class);
            if(horMinDouble != null) {
                horMin = horMinDouble;
            }
            Double horMaxDouble = (Double)state.get(UKEY_HOR_MAX, Double.class);
            if(horMaxDouble != null) {
                horMax = horMaxDouble;
            }
            Double verMinDouble = (Double)state.get(UKEY_VER_MIN, Double.class);
            if(verMinDouble != null) {
                verMin = verMinDouble;
            }
            Double verMaxDouble = (Double)state.get(UKEY_VER_MAX, Double.class);
            if(verMaxDouble != null) {
                verMax = verMaxDouble;
            }
            // A state holding only horMin keeps the current maximum, because the ranges are
            // rebuilt from the combined bounds.
            horRange = AxisRange.createRange(horMin, horMax);
            verRange = AxisRange.createRange(verMin, verMax);
        }
        // Listeners are notified even when the ids differ and the ranges are left unchanged.
        fireModelChanged();
    }

    private boolean areIdsEquals( String idA, String idB ) {
        return Null.equals(simplifyId(idA), simplifyId(idB));
    }

    /**
     * Keeps only the text after the last '#' before the stripping step; for example "a#b#c"
     * becomes "c".
     */
    private String simplifyId( String id ) {
        if(id == null) {
            return null;
        }
        int idx = id.lastIndexOf('#');
        if(idx >= 0) {
            id = id.substring(idx + 1);
        }
        return PersistenceUtil.stripLocationPrepend(id);
    }

    /**
     * Each read passes the current value as the fallback, so a missing key leaves that setting
     * unchanged.
     */
    protected void loadModelInternal( State state ) {
        hasFrame = (Boolean)state.get(UKEY_FRAME, Boolean.class, hasFrame);
        lockAxes = (Boolean)state.get(UKEY_LOCK_AXES, Boolean.class, lockAxes);
        showLegend = (Boolean)state.get(UKEY_SHOW_LEGEND, Boolean.class, showLegend);
        horAxisAtZero = (Boolean)state.get(UKEY_X_AT_ZERO, Boolean.class, horAxisAtZero);
        verAxisAtZero = (Boolean)state.get(UKEY_Y_AT_ZERO, Boolean.class, verAxisAtZero);
        tickType = (Integer)state.get(UKEY_TICK_TYPE, Integer.class, tickType);
        tickLines = (Integer)state.get(UKEY_TICK_LINES, Integer.class, tickLines);
        legendPosition = (Integer)state.get(UKEY_LEGENDPOSITION, Integer.class, legendPosition);
    }

    /**
     * The stored fields are saved as they are, not as their getters filter them, so a hidden
     * legend or an impossible axis-at-zero still keeps its flag.
     */
    public State saveModel() {
        State state = new State();
        state.put(UKEY_HOR_MIN, horRange.getMin());
        state.put(UKEY_HOR_MAX, horRange.getMax());
        state.put(UKEY_VER_MIN, verRange.getMin());
        state.put(UKEY_VER_MAX, verRange.getMax());
        state.put(UKEY_X_AT_ZERO, horAxisAtZero);
        state.put(UKEY_Y_AT_ZERO, verAxisAtZero);
        state.put(UKEY_LOCK_AXES, lockAxes);
        state.put(UKEY_SHOW_LEGEND, showLegend);
        state.put(UKEY_FRAME, hasFrame);
        state.put(UKEY_TICK_TYPE, tickType);
        state.put(UKEY_TICK_LINES, tickLines);
        state.put(UKEY_LEGENDPOSITION, legendPosition);
        state.put(UKEY_PLOT_ID, plot.getId());
        if(plotable != null) {
            state.put(UKEY_PLOTABLE_ID, plotable.getId());
        } else {
            // An explicit null is written so that, on load, the plotable id compares against null.
            state.put(UKEY_PLOTABLE_ID, null);
        }
        return state;
    }

    public LineWidth getLineWidth() {
        return LineWidth.MEDIUM;
    }

    public LineType getLineType() {
        return LineType.LINE;
    }

    public Color getLineColor() {
        return Color.BLACK;
    }

    /**
     * With these defaults the overlay node draws no lines, because all three line flags return
     * false.
     */
    public boolean isDrawXEqualsYLine() {
        return false;
    }

    public boolean isDrawPearsonCorrelationLabel() {
        return false;
    }

    public boolean isDrawXEqualsZeroLine() {
        return false;
    }

    public boolean isDrawYEqualsZeroLine() {
        return false;
    }

    /**
     * The horizontal axis can sit at y = 0 only if the vertical range contains 0. With a vertical
     * range of 1 to 5 this returns false, but the stored flag is kept.
     */
    public boolean isHorAxisAtZero() {
        if(!isHorAxisAtZeroPossible()) {
            return false;
        }
        return horAxisAtZero;
    }

    public void setHorAxisAtZero( boolean horAxisAtZero ) {
        this.horAxisAtZero = horAxisAtZero;
        fireModelChanged();
    }

    public boolean isHorAxisAtZeroPossible() {
        return verRange.contains(0.0);
    }

    public boolean isVerAxisAtZero() {
        if(!isVerAxisAtZeroPossible()) {
            return false;
        }
        return verAxisAtZero;
    }

    public void setVerAxisAtZero( boolean verAxisAtZero ) {
        this.verAxisAtZero = verAxisAtZero;
        fireModelChanged();
    }

    /**
     * This mirrors the check above: the vertical axis needs 0 inside the horizontal range.
     */
    public boolean isVerAxisAtZeroPossible() {
        return horRange.contains(0.0);
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    public void setFrame( boolean hasFrame ) {
        this.hasFrame = hasFrame;
        fireModelChanged();
    }

    public boolean isShowLegend() {
        if(!canShowLegend) {
            return false;
        }
        return showLegend;
    }

    public void setShowLegend( boolean showLegend ) {
        this.showLegend = showLegend;
        fireModelChanged();
    }

    public boolean canShowLegend() {
        return canShowLegend;
    }

    /**
     * Unlike the other setters, this one does not call fireModelChanged.
     */
    public void setCanShowLegend( boolean canShowLegend ) {
        this.canShowLegend = canShowLegend;
    }

    public boolean lockAxes() {
        return lockAxes;
    }

    public void setLockAxes( boolean lockAxes ) {
        this.lockAxes = lockAxes;
        fireModelChanged();
    }

    public boolean isHorRangeModifiable() {
        return horRangeModifiable;
    }

    public boolean isYRangeModifiable() {
        return verRangeModifiable;
    }

    public AxisRange getHorRange() {
        return horRange;
    }

    public void setHorRange( AxisRange horRange ) {
        if(!horRangeModifiable) {
            throw new IllegalStateException();
        }
        // Setting an equal range does nothing and fires no event.
        if(this.horRange != null && this.horRange.equals(horRange)) {
            return;
        }
        this.horRange = horRange;
        fireModelChanged();
    }

    public AxisRange getVerRange() {
        return verRange;
    }

    public void setVerRange( AxisRange verRange ) {
        if(!verRangeModifiable) {
            throw new IllegalStateException();
        }
        if(this.verRange != null && this.verRange.equals(verRange)) {
            return;
        }
        this.verRange = verRange;
        fireModelChanged();
    }

    public int getTickType() {
        return tickType;
    }

    public void setTickType( int tickType ) {
        this.tickType = tickType;
        fireModelChanged();
    }

    public int getTickLines() {
        return tickLines;
    }

    public void setTickLines( int tickLines ) {
        this.tickLines = tickLines;
        fireModelChanged();
    }

    public int getLegendPosition() {
        return legendPosition;
    }

    public void setLegendPosition( int legendPosition ) {
        this.legendPosition = legendPosition;
        fireModelChanged();
    }

    @Override
    public String getId() {
        // Every instance returns the same constant id.
        return "DefaultPlotSidePanelModel";
    }

    /**
     * The method is final, so overriding setToFactoryInner still ends with exactly one change
     * event.
     */
    public final void setToFactory() {
        setToFactoryInner();
        fireModelChanged();
    }

    protected void setToFactoryInner() {
        reset();
    }
}
