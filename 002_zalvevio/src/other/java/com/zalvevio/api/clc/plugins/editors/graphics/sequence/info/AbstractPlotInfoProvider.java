package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.components.GradientChooser;
import com.zalvevio.api.clc.editors.graphics.components.GradientModelAdapter;
import com.zalvevio.api.clc.graphics.components.ColorGradient;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderConstants.ShowMode;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JComboBox;

/**
 * Some functionality that is common to PlotInfoProvider implementations.
 */
public abstract class AbstractPlotInfoProvider extends AbstractColorInfoProvider implements PlotInfoProvider,ColorInfoProvider, GraphInfoProvider
{
	/**
	 * Shared two-decimal format used by getFormattedValue unless a subclass overrides
	 * getUserFormat; for example 0.5 formats as "0.50".
	 */
	private static final NumberFormat DEFAULT_USER_FORMAT = new DecimalFormat("0.00");

	/** choice of showModes */
	protected javax.swing.JComboBox<InfoProviderConstants.ShowMode> modeBox;

	/** The showModes in the mode box. Will be null, if the plot has no graph options */
	protected ShowMode[] showModes = null;

	protected ColorGradientModel graphColorModel;
	private GradientChooser graphGradientChooser;
	private ColorPickerLabel graphColorPicker;

	/** Panel for the graph options. */
	protected ParameterPanel graphPanel = null;

	/** The choice for the graph height */
	private JComboBox<InfoProviderConstants.GraphHeight> heightBox = null;

	private static final String KEY_GRAPH_COLOR_MODEL = "graphColorModel";
	private static final String KEY_GRAPH_COLOR = "graphColor";
	private static final String KEY_HEIGHT = "height";
	private static final String KEY_MODE = "mode";

	/**
	 * Create a new plot info provider. The list of showModes is set by setModes.
	 *
	 * @param wbManager the workbench.
	 * @param graphGradients possible gradients for plotting
	 * @param id the id of this info provider
	 * @param name the name of this info provider
	 */
	public AbstractPlotInfoProvider(WorkbenchManager wbManager, ColorGradient[] graphGradients, String id, String name)
	{
		super(wbManager, graphGradients, id, name);

		graphColorModel = new ColorGradientModel(graphGradients, id, name);
		graphGradientChooser = new GradientChooser(graphColorModel);
		// Any change to the graph gradient's limits or choice is reported as a graph change, not a
		// color change.
		graphColorModel.addListener(new GradientModelAdapter()
		{

			public void limitChanged()
			{
				fireGraphChange();
			}

			public void gradientChanged()
			{
				fireGraphChange();
			}
		});
		graphColorPicker = new ColorPickerLabel(Color.PINK, "Pick a graph color", wbManager)
		{
			private static final long serialVersionUID = 2058002812066231106L;

			protected void colorChosen(Color c)
			{
				fireGraphChange();
			}
		};

		// This runs inside the constructor, so an override of setModes runs before the subclass's
		// own fields are set. It must leave showModes either null, meaning no mode box, or
		// non-empty.
		setModes();
		if (showModes != null)
		{
			modeBox = new javax.swing.JComboBox<ShowMode>(showModes);
		}

		// Pair order matters: height comes first, then the mode box, and the mode-dependent pairs
		// always come last, so removeLastPair removes only those.
		graphPanel = new ParameterPanel();
		graphPanel.addPair(getHeightComponent());
		if (showModes != null)
		{
			graphPanel.addPair(modeBox);

			modeBox.addActionListener(new java.awt.event.ActionListener()
			{

				// This initializer runs when the listener is created, so the controls for the
				// initial mode are added right after the mode box. The count records how many
				// pairs to remove on the next switch.
				private int added = addComponents(getShowMode());

				public void actionPerformed(java.awt.event.ActionEvent e)
				{

					// remove the "latest" added components
					while (added > 0)
					{
						graphPanel.removeLastPair();
						added--;
					}

					added = addComponents(getShowMode());


					// Pairs were swapped after layout, so the panel must be laid out again.
					graphPanel.revalidate();

					fireGraphChange();
				}
			});

		}

	}

	/** Does nothing in this implementation. */
	public void showGraphChanged(boolean showGraph)
	{
	}

	/**
	 * Set showModes into the combo box of showModes. Default implementation adds all showModes.
	 *
	 */
	protected void setModes()
	{
		showModes = new ShowMode[]
			{ShowMode.MODE_LINE_PLOT, ShowMode.MODE_BOX_PLOT, ShowMode.MODE_COLORS};
	}

	public ShowMode getShowMode()
	{
		if (showModes == null)
			return null;
		// The box was built from this same array, so the selected index lines up with showModes.
		return showModes[modeBox.getSelectedIndex()];
	}

	/**
	 * Add components corresponding to the current mode.
	 *
	 * @return the number of components added
	 */
	private int addComponents(ShowMode currentMode)
	{
		// The colors mode uses the gradient chooser; line and box plots use a single color. Each
		// branch adds exactly one pair, and the mode listener removes that count.
		if (currentMode == ShowMode.MODE_COLORS)
		{
			graphPanel.addPair(graphGradientChooser);
			return 1;
		}
		else
		{
			graphPanel.addPair(graphColorPicker);
			return 1;
		}
	}

	/**
	 * Create the height options.
	 *
	 */
	private ParameterPair getHeightComponent()
	{

		heightBox = new JComboBox<InfoProviderConstants.GraphHeight>(InfoProviderConstants.GraphHeight.FINITE_VALUES.toArray(new InfoProviderConstants.GraphHeight[0]));
		// Index 1 is the default height; setToFactoryInternal resets to the same index.
		heightBox.setSelectedIndex(1); // set the default value

		heightBox.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{

				fireGraphChange();
			}
		});
		return new ParameterPair("Height", heightBox);
	}

	/**
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.GraphInfoProvider#getGraphHeight()
	 */

	public InfoProviderConstants.GraphHeight getGraphHeight()
	{
		return (InfoProviderConstants.GraphHeight) heightBox.getSelectedItem();
	}

	public Color getGraphColor()
	{
		return graphColorPicker.getColor();
	}

	/**
	 * Load the setting from a state
	 *
	 * @param state
	 */
	public void loadModel(State state)
	{
		super.loadModel(state);

		graphColorModel.setState(state.getChild(KEY_GRAPH_COLOR_MODEL));
		Color graphColor = (Color) state.get(KEY_GRAPH_COLOR, Color.class);
		if (graphColor != null)
			graphColorPicker.setColor(graphColor);

		if (modeBox != null)
		{
			// The mode is stored as a ShowMode ordinal. The range check drops the -1 that
			// saveModel writes when there are no modes, and drops ordinals outside the enum.
			Integer selectedMode = (Integer) state.get(KEY_MODE, Integer.class);
			if (selectedMode != null)
				if (0 <= selectedMode.intValue() && selectedMode.intValue() < ShowMode.values().length)
				{
					modeBox.setSelectedItem(ShowMode.values()[selectedMode.intValue()]);
				}

		}

		// now handle the height choice
		Integer selectedHeight = (Integer) state.get(KEY_HEIGHT, Integer.class);
		// An index past the end of the current height list is ignored, and the current selection
		// is kept.
		if (selectedHeight != null && selectedHeight.intValue() < InfoProviderConstants.GraphHeight.FINITE_VALUES.size())
		{
			heightBox.setSelectedIndex(selectedHeight);
		}
	}

	public State saveModel()
	{
		State retVal = super.saveModel();

		retVal.put(KEY_GRAPH_COLOR_MODEL, graphColorModel.getState());
		retVal.put(KEY_GRAPH_COLOR, getGraphColor());

		ShowMode showMode = getShowMode();
		retVal.put(KEY_MODE, showMode == null ? -1 : showMode.ordinal()); // -1 encodes for null
		retVal.put(KEY_HEIGHT, heightBox.getSelectedIndex());

		return retVal;
	}

	/**
	 * @see com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractColorInfoProvider
	 */

	protected void setToFactoryInternal()
	{
		super.setToFactoryInternal();

		// Reset graph options
		graphColorModel.setStart(0f);
		graphColorModel.setEnd(1f);
		graphColorModel.setSelected(0);
		graphColorPicker.setColor(Color.PINK);

		if (modeBox != null)
		{
			modeBox.setSelectedIndex(0);
		}

		heightBox.setSelectedIndex(1);
	}

	public Component getGraphComponent()
	{
		return graphPanel;
	}

	public final String getFormattedValue(float value)
	{
		// NaN is caught before formatting. If getUserFormat returns null, the result is null.
		if (Float.isNaN(value))
			return "NaN";

		return getUserFormat() == null ? null : getUserFormat().format(value);
	}

	/** By default a positional info-provider will not provide formatted values for aggregates.*/
	public boolean supportsAggregateValues()
	{
		return false;
	}

	public NumberFormat getUserFormat()
	{
		return DEFAULT_USER_FORMAT;
	}
}
