/*
 * Holds the plot-wide settings of a graph side panel: axis ranges, axes drawn at zero, frame, axis
 * locking, legend visibility and position, and tick style. Each setter stores its value and fires
 * a model change. saveModel writes everything to a State under the UKEY constants, together with
 * the plot and plotable ids. loadModel reads the flags through loadModelInternal and restores the
 * axis ranges only when the saved ids match the current plot. Scale types are fixed at
 * construction, and setPlotAccessor rejects a plot whose scale types differ. Subclasses override
 * loadModelInternal, resetPlotDependentSettings, setToFactoryInner and the curve getters.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.persistence.model.PersistenceUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;

import java.awt.Color;

public class DefaultPlotSidePanelModel extends SidePanelModel {

    /**
     * A legend is offered only up to this many series; a plot with 101 series gets canShowLegend
     * false.
     */
    private static final int MAX_SERIES_COUNT = 100;

    /**
     * Tick settings are plain ints holding these constants; the setters do not check their range.
     */
    public static final int TICKS_OUTSIDE = 0;
	public static final int TICKS_INSIDE = 1;
	public static final int LINES_NONE = 0;
	public static final int LINES_MAJOR_TICKS = 1;
	public static final int LINES_ALL_TICKS = 2;
	
	// State keys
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
	 * setHorRange and setVerRange throw unless the matching flag is set.
	 */
	private final boolean horRangeModifiable;
	private final boolean verRangeModifiable;

    private final Plotable plotable;
    private final AxisScaleType horScaleType;
    private final AxisScaleType verScaleType;

    private PlotAccessor plotAccessor;

    private boolean horAxisAtZero;
    private boolean verAxisAtZero;
    private boolean lockAxes;
    private boolean hasFrame;
    private boolean canShowLegend;
    private boolean showLegend;
    private int tickType = TICKS_OUTSIDE;
	private int tickLines = LINES_NONE;
	/**
	 * -1 is the starting value; reset does not touch it, so a factory reset keeps the current
	 * legend position.
	 */
	private int legendPosition = -1;

	protected AxisRange horRange;
	protected AxisRange verRange;

	public DefaultPlotSidePanelModel(Plotable plotable, PlotAccessor plotAccessor, boolean xRangeModifiable, boolean yRangeModifiable) {
		super("Graph preferences");

        this.plotAccessor = plotAccessor;
        this.plotable = plotable;

		this.horRangeModifiable = xRangeModifiable;
		this.verRangeModifiable = yRangeModifiable;

        // Scale types are taken once here, and checkAxisScaleTypes compares every later accessor
        // against them.
        if (plotAccessor != null) {
            this.horScaleType = plotAccessor.getAxisPropertiesX().getScaleType();
            this.verScaleType = plotAccessor.getAxisPropertiesY().getScaleType();
            this.canShowLegend = plotAccessor.getSeriesCount() <= MAX_SERIES_COUNT;
        } else {
            this.horScaleType = AxisScaleType.getDefault();
            this.verScaleType = AxisScaleType.getDefault();
            this.canShowLegend = false;
        }

		// Must run after canShowLegend is set, because the default legend visibility depends on
		// it.
		reset();
	}

	private void reset() {
		this.horAxisAtZero = false;
		this.verAxisAtZero = false;
		this.lockAxes = true;
		this.hasFrame = true;
        this.showLegend = showLegendPerDefault();
		this.tickLines = LINES_NONE;
		this.tickType = TICKS_OUTSIDE;

		// Axis ranges come from the accessor's preferred ranges, so this also needs a non-null
		// accessor.
		resetPlotDependentSettings();

		this.setExpanded(true);
	}

    private boolean showLegendPerDefault() {
        // Both must hold: the series count allows a legend and the accessor is configured to show
        // one by default.
        return canShowLegend && SingleSeriesCommons.isShowLegendPerDefault(plotAccessor);
    }

	protected void resetPlotDependentSettings() {
        this.horRange = plotAccessor.getPreferredAxisRangeX();
        this.verRange = plotAccessor.getPreferredAxisRangeY();
	}

    public final void setPlot(Plot plot) {
        setPlotAccessor(plot.getPlotAccessor());
    }

	public void setPlotAccessor(PlotAccessor plotAccessor) {
        // The check runs before the assignment, so an accessor that is rejected leaves the model
        // unchanged.
        checkAxisScaleTypes(plotAccessor);
        this.plotAccessor = plotAccessor;
		resetPlotDependentSettings();
		fireModelChanged();
	}

    private void checkAxisScaleTypes(PlotAccessor plotAccessor) {
        AxisScaleType incomingHorScaleType = plotAccessor.getAxisPropertiesX().getScaleType();
        if (!(incomingHorScaleType == horScaleType)) {
            throw new UnsupportedOperationException("It is not possible to change scale-types; attempted to change horizontal from " + horScaleType + " to " + incomingHorScaleType);
        }

        AxisScaleType incomingVerScaleType = plotAccessor.getAxisPropertiesY().getScaleType();
        if (!(incomingVerScaleType == verScaleType)) {
            throw new UnsupportedOperationException("It is not possible to change scale-types; attempted to change vertical from " + verScaleType + " to " + incomingVerScaleType);
        }
    }
	
	protected PlotAccessor getPlotAccessor() {
        return plotAccessor;
    }

	/**
	 * Flags are read first, then the ranges. Each bound starts at its current value, so a missing
	 * key keeps that bound.
	 */
	public final void loadModel(State model) {

        loadModelInternal(model);

        // Load axis ranges.
        double minX = horRange.getMin();
        double maxX = horRange.getMax();
        double minY = verRange.getMin();
        double maxY = verRange.getMax();
        String plotableId = (String) model.get(UKEY_PLOTABLE_ID, String.class);
        String plotId = (String) model.get(UKEY_PLOT_ID, String.class);

        // && binds tighter than ||. Ids are compared after simplifying, so a saved "a#b" matches a
        // current "b".
        if (plotable != null && areIdsEquals(plotable.getId(), plotableId)
                || plotable == null && areIdsEquals(plotAccessor.getIdentifyingString(), plotId)) {

            Double horMin = (Double) model.get(UKEY_HOR_MIN, Double.class);
            // Bounds are restored one by one: a state with only horMin gives a new minimum and
            // keeps the current maximum.
            if (horMin != null)
                minX = horMin;
            Double horMax = (Double) model.get(UKEY_HOR_MAX, Double.class);
            if (horMax != null)
                maxX = horMax;

            Double verMin = (Double) model.get(UKEY_VER_MIN, Double.class);
            if (verMin != null)
                minY = verMin;
            Double verMax = (Double) model.get(UKEY_VER_MAX, Double.class);
            if (verMax != null)
                maxY = verMax;
            horRange = AxisRange.createRange(minX, maxX);
            verRange = AxisRange.createRange(minY, maxY);
        }

        // Fires even when the ids do not match and only the flags changed.
        fireModelChanged();

    }

    private boolean areIdsEquals(String id1, String id2) {
        return Null.equals(simplifyId(id1), simplifyId(id2));
    }

    private String simplifyId(String id) {

        if (id == null) {
            return null;
        }

        // Remove concrete parts of ids.
        int subElementSeperatorIndex = id.lastIndexOf('#');
        if (subElementSeperatorIndex >= 0) {
            id = id.substring(subElementSeperatorIndex + 1);
        }

        // Remove location part of ids.
        id = PersistenceUtil.stripLocationPrepend(id);

        return id;
    }

	/**
	 * Each key is read with the current field value as the default, so a State without that key
	 * leaves the setting unchanged.
	 */
	protected void loadModelInternal(State model) {
        hasFrame = (Boolean) model.get(UKEY_FRAME, Boolean.class, hasFrame);
        lockAxes = (Boolean) model.get(UKEY_LOCK_AXES, Boolean.class, lockAxes);
		showLegend = (Boolean) model.get(UKEY_SHOW_LEGEND, Boolean.class, showLegend);
        horAxisAtZero = (Boolean) model.get(UKEY_X_AT_ZERO, Boolean.class, horAxisAtZero);
		verAxisAtZero = (Boolean) model.get(UKEY_Y_AT_ZERO, Boolean.class, verAxisAtZero);
		tickType = (Integer) model.get(UKEY_TICK_TYPE, Integer.class, tickType);
		tickLines = (Integer) model.get(UKEY_TICK_LINES, Integer.class, tickLines);
		legendPosition = (Integer) model.get(UKEY_LEGENDPOSITION, Integer.class, legendPosition);
	}

	/**
	 * The ids are written so that loadModel can later decide whether the saved ranges belong to
	 * the plot being loaded.
	 */
	public State saveModel() {

	    State map = new State();

		// Save axis ranges.
        map.put(UKEY_HOR_MIN, horRange.getMin());
        map.put(UKEY_HOR_MAX, horRange.getMax());

        map.put(UKEY_VER_MIN, verRange.getMin());
        map.put(UKEY_VER_MAX, verRange.getMax());
		
		// Save other settings.
        map.put(UKEY_X_AT_ZERO, horAxisAtZero);
        map.put(UKEY_Y_AT_ZERO, verAxisAtZero);
        map.put(UKEY_LOCK_AXES, lockAxes);
        map.put(UKEY_SHOW_LEGEND, showLegend);
        map.put(UKEY_FRAME, hasFrame);
        map.put(UKEY_TICK_TYPE, tickType);
        map.put(UKEY_TICK_LINES, tickLines);
        map.put(UKEY_LEGENDPOSITION, legendPosition);
        map.put(UKEY_PLOT_ID, plotAccessor.getIdentifyingString());
        if(plotable != null) {
            map.put(UKEY_PLOTABLE_ID, plotable.getId());
        } else {
            map.put(UKEY_PLOTABLE_ID, null);
        }

		return map;
	}

	/**
	 * Default curve settings; subclasses that draw curves override these.
	 */
	public LineWidth getLineWidth() {
		return LineWidth.MEDIUM;
	}

	public LineType getLineType() {
		return LineType.LINE;
	}

	public Color getLineColor() {
		return Color.BLACK;
	}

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

	public boolean isHorAxisAtZero() {
        // The effective value also needs zero to lie in the vertical range: with a vertical range
        // of 1..10 this returns false even when the flag is set.
        return isHorAxisAtZeroPossible() && horAxisAtZero;
    }

	public void setHorAxisAtZero(boolean xAxisAtZero) {
        this.horAxisAtZero = xAxisAtZero;
		fireModelChanged();
	}

	/**
	 * Tells if the hor-axis can be drawn at zero.
	 */
	public boolean isHorAxisAtZeroPossible() {
        // The horizontal axis is drawn where y is zero, so the vertical range is the one checked.
        return verRange.contains(0.0);
    }

	public boolean isVerAxisAtZero() {
        return isVerAxisAtZeroPossible() && verAxisAtZero;
    }

	public void setVerAxisAtZero(boolean yAxisAtZero) {
        this.verAxisAtZero = yAxisAtZero;
		fireModelChanged();
	}

	/**
	 * Tells if the ver-axis can be drawn at zero.
	 */
	public boolean isVerAxisAtZeroPossible() {
        // The vertical axis is drawn where x is zero, so the horizontal range decides.
        return horRange.contains(0.0);
    }

	public boolean hasFrame() {
		return hasFrame;
	}

	public void setFrame(boolean hasFrame) {
		this.hasFrame = hasFrame;
		fireModelChanged();
	}

    public boolean isShowLegend() {
        // The stored choice applies only while legends are allowed at all.
        return canShowLegend && showLegend;
    }

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
		fireModelChanged();
	}

    public boolean canShowLegend() {
        return canShowLegend;
    }

    /**
     * Fires no change event and leaves showLegend as it is; isShowLegend combines the two values.
     */
    public void setCanShowLegend(boolean canShowLegend) {
        this.canShowLegend = canShowLegend;
    }

    public boolean lockAxes() {
		return lockAxes;
	}

	public void setLockAxes(boolean lockAxes) {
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

	public void setHorRange(AxisRange horRange) {
		// Throws with no message when the horizontal range is fixed.
		if(!horRangeModifiable) {
			throw new IllegalStateException();
		}

		// An equal range is ignored, so no event is fired when nothing changes.
		if(this.horRange == null || !this.horRange.equals(horRange)) {

			this.horRange = horRange;
			fireModelChanged();
		}
	}

	public AxisRange getVerRange() {
		return verRange;
	}

	public void setVerRange(AxisRange verRange) {
		if(!verRangeModifiable) {
			throw new IllegalStateException();
		}

		if(this.verRange == null || !this.verRange.equals(verRange)) {
			this.verRange = verRange;
			fireModelChanged();
		}
	}

	public AxisScaleType getHorScaleType() {
		return horScaleType;
	}

	public AxisScaleType getVerScaleType() {
		return verScaleType;
	}

	public int getTickType() {
		return tickType;
	}

	public void setTickType(int tickType) {
		this.tickType = tickType;
		fireModelChanged();
	}

	public int getTickLines() {
		return tickLines;
	}

	public void setTickLines(int tickLines) {
		this.tickLines = tickLines;
		fireModelChanged();
	}

	public int getLegendPosition() {
		return legendPosition;
	}

	public void setLegendPosition(int position) {
		this.legendPosition = position;
		fireModelChanged();
	}

    @Override
    public String getId() {
        return "DefaultPlotSidePanelModel";
    }

	/**
	 * Runs the reset hook and then fires a single change event for the whole reset.
	 */
	public final void setToFactory() {
        setToFactoryInner();
        fireModelChanged();
    }

    protected void setToFactoryInner() {
        // Restores the default flags, the default legend visibility and the accessor's preferred
        // ranges; canShowLegend and legendPosition keep their current values.
        reset();
    }
}
