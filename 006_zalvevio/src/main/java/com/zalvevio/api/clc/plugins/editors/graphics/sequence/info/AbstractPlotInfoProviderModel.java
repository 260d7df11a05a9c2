package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.math.misc.Aggregate;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients.InfoProviderGradientType;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.GraphHeight;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.ShowMode;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Set;

/**
 * The Class AbstractPlotInfoProviderModel.
 */
public abstract class AbstractPlotInfoProviderModel extends AbstractColorInfoProviderModel implements PlotInfoProviderModel, GraphInfoProviderModel {

	
	/** The Constant KEY_GRAPH_COLOR_MODEL. */
	private static final String KEY_GRAPH_COLOR_MODEL = "graphColorModel";
	
	/** The Constant KEY_GRAPH_COLOR. */
	private static final String KEY_GRAPH_COLOR = "graphColor";
	
	/** The Constant KEY_HEIGHT. */
	private static final String KEY_HEIGHT = "height";
	
	/** The Constant KEY_MODE. */
	private static final String KEY_MODE = "mode";
	
	/** The Constant DEFAULT_USER_FORMAT. */
	private static final NumberFormat DEFAULT_USER_FORMAT = new DecimalFormat("0.00");
	
	/** The Constant GRAPH_HEIGHTS. */
	private static final GraphHeight[] GRAPH_HEIGHTS = GraphHeight.FINITE_VALUES.toArray(new GraphHeight[0]);
	
	/** The graph height. */
	private GraphHeight graphHeight;
	
	/** The graph color. */
	private Color graphColor;
	
	/** Color model used in MODE_COLORS. */
	protected ColorGradientModel graphColorModel;
	
	/** The graphPanel modes. */
	protected ShowMode[] showModes = null;
	
	/** The selected graphPanel mode. */
	protected int showModeIndex;

	/**
	 * Instantiates a new abstract plot info provider model.
	 *
	 * @param gradientType the gradient type
	 */
	public AbstractPlotInfoProviderModel(final InfoProviderGradientType gradientType) {
		super(gradientType);
		// This gradient model is separate from the inherited color models. Changing its limits or
		// gradient only triggers a graph change.
		graphColorModel = InfoProviderColorGradients.createColorGradientModel(gradientType);
		graphColorModel.addListener(new GradientModelAdapter() {
			@Override
			public void limitChanged() {
				fireGraphChange();
			}

			@Override
			public void gradientChanged() {
				fireGraphChange();
			}
		});		
		// setModes is overridable and runs during construction, so an override must not depend on
		// subclass fields, which are not yet initialized.
		setModes();
	}
		
	/**
	 * Returns the gradient color model used in ShowMode.MODE_COLORS.
	 *
	 * @return the color model
	 */
	public ColorGradientModel getGraphColorModel() {
		return graphColorModel;
	}

	/** {@inheritDoc} */
	@Override
	public GraphHeight getGraphHeight() {
		return graphHeight;
	}

	/**
	 * Sets the graph height.
	 *
	 * @param graphHeight the new graph height
	 */
	public void setGraphHeight(final GraphHeight graphHeight) {
		this.graphHeight = graphHeight;
		fireGraphChange();
	}

	/** {@inheritDoc} */
	@Override
	public ShowMode getShowMode() {
		// Gives null for a missing mode array or an out-of-range index, e.g. index 3 with three
		// modes.
		if (0 <= showModeIndex && showModes != null && showModeIndex < showModes.length) {
			return showModes[showModeIndex];
		}
		return null;
	}

	/**
	 * Gets the index of the selected mode.
	 *
	 * @return the selected mode index
	 */
	public int getShowModeIndex() {
		return showModeIndex;
	}

	/**
	 * Sets the index of the selected mode.
	 *
	 * @param showModeIndex the new mode index
	 */
	public void setShowModeIndex(int showModeIndex) {
		this.showModeIndex = showModeIndex;
		fireGraphChange();
	}
	
	/**
	 * Gets the available modes.
	 *
	 * @return the modes, or null if there are none
	 */
	public ShowMode[] getShowModes() {
		return showModes;
	}

	/** {@inheritDoc} */
	@Override
	public Color getGraphColor() {
		return graphColor;
	}

	/**
	 * Sets the graph color.
	 *
	 * @param graphColor the new graph color
	 */
	public void setGraphColor(final Color graphColor) {
		this.graphColor = graphColor;
		fireGraphChange();
	}

	/**
	 * Gets the formatted value.
	 *
	 * @param value the value
	 * @return the formatted value
	 */
	@Override
	public final String getFormattedValue(final float value) {
		if (Float.isNaN(value)) {
			return "NaN";
		}
		// The default format gives 2.5f → "2.50". A subclass returning a null format gets null
		// here.
		return (getUserFormat() == null ? null : getUserFormat().format(value));
	}

	/**
	 * Supports aggregate values.
	 *
	 * @return true, if successful
	 */
	public boolean supportsAggregateValues() {
		// Defaults to false; subclasses that compute aggregates override this.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public abstract Set<Aggregate> getSupportedAggregates();

	/**
	 * Sets the modes.
	 */
	protected void setModes() {
		// The array order defines the indexes saved under KEY_MODE, and index 0 is the factory
		// mode. Reordering changes the meaning of stored states.
		showModes = new ShowMode[] { ShowMode.MODE_LINE_PLOT, ShowMode.MODE_BOX_PLOT, ShowMode.MODE_COLORS };
	}

	/**
	 * Geter for UserFormat.
	 *
	 * @return NumberFormat
	 */
	protected NumberFormat getUserFormat() {
		return DEFAULT_USER_FORMAT;
	}
	
	/** {@inheritDoc} */
	@Override
	public void showGraphChanged(boolean shown) {
	}

	@Override
	protected void loadModelInternal(final State model) {
		super.loadModelInternal(model);
		graphColorModel.setState(model.getChild(KEY_GRAPH_COLOR_MODEL));
		final Color c = (Color) model.get(KEY_GRAPH_COLOR, Color.class);
		// A missing key keeps the current value, so a partial state leaves the other fields as
		// they were, e.g. at factory values.
		if (c != null) {
			graphColor = c;
		}
		Integer i = (Integer) model.get(KEY_MODE, Integer.class);
		if (i != null) {
			// Indexes outside the current mode array are ignored and the current selection stays.
			if (0 <= i && showModes != null && i < showModes.length) {
				showModeIndex = i.intValue();
			}
		}
		i = (Integer) model.get(KEY_HEIGHT, Integer.class);
		if (i != null) {
			// The height is stored as its intValue, which is used as a position in GRAPH_HEIGHTS.
			// Values past the end are ignored.
			if (i.intValue() < GRAPH_HEIGHTS.length) {
				graphHeight = GRAPH_HEIGHTS[i.intValue()];
			}
		}
		// Notify listeners that the model was reloaded
		fireReloadModelEvent();
	}

	@Override
	protected State saveModelInternal() {
		final State model = super.saveModelInternal();
		model.put(KEY_GRAPH_COLOR_MODEL, graphColorModel.getState());
		model.put(KEY_GRAPH_COLOR, graphColor);
		model.put(KEY_MODE, showModeIndex);
		model.put(KEY_HEIGHT, graphHeight.intValue());
		return model;
	}

	@Override
	protected void setToFactoryInternal() {
		super.setToFactoryInternal();
		graphColorModel.setToFactory();
		graphColor = Color.PINK;
		if (showModes != null && showModes.length > 0) {
			// With a null or empty mode array the index is left unchanged.
			showModeIndex = 0;
		}
		// Position 1 matches the default selection of the provider's height box.
		graphHeight = GRAPH_HEIGHTS[1];
	}
}
