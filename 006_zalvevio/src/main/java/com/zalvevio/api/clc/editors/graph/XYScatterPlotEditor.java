/*
 * Editor for XY scatter plots, and it reports itself as the default editor. It accepts objects
 * that can supply an XY scatter plot accessor, builds its side panel from the XY scatter model and
 * view, and hands the drawing of frame and content to a nodes provider. That provider reads
 * per-series dot settings and plot-wide settings through adapters over this editor's side panel
 * models. Resetting to defaults also unlocks the axes, turns the Pearson label on, gives each
 * series a dot type based on its index and gives every series the same dot colour.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.Plotable;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlotAccessibleObject;
import com.zalvevio.api.clc.graphics.env.PlotEditorAsDrawingNodeEnvironments;
import com.zalvevio.api.clc.graphics.env.PlotSidePanelModelAsPlotSettings;
import com.zalvevio.api.clc.graphics.framework.AbstractPlotFrameNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.DotSeriesCommons;
import com.zalvevio.api.clc.graphics.graph.PlotAccessor;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSettingWithDot;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotAccessor;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotCommons;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.editors.framework.EditorContext;
import com.zalvevio.api.free.framework.preferences.PreferenceManager;
import com.zalvevio.api.free.gui.components.TabularNumberFormatPreference;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.Locale;

public class XYScatterPlotEditor extends AbstractPlotEditor {
    public static final ClcIcon XY_SCATTER_PLOT_ICON = new DefaultClcIcon("editors/scatterplot");

    /**
     * Created during construction with the environment from
     * getXYScatterPlotDrawingNodesProviderEnvironment, so any override of that method runs before
     * a subclass's own fields are set.
     */
    private final XYScatterPlotDrawingNodesProvider drawingNodesProvider = new XYScatterPlotDrawingNodesProvider(getXYScatterPlotDrawingNodesProviderEnvironment());

    @Override
    public boolean isDefaultEditor() {
        return true;
    }

    @Override
    protected XYScatterPlotAccessor getPlotAccessor() {
		// The cast relies on determinePlotAccessor having produced an XY scatter plot accessor for
		// the edited object.
		return (XYScatterPlotAccessor) super.getPlotAccessor();
    }
    
    @Override
    protected boolean canEdit(Class<?> type) {
        // Any subtype of the accessible interface is accepted before the superclass is asked.
        if (XYScatterPlotAccessibleObject.class.isAssignableFrom(type)) {
            return true;
        }
        return super.canEdit(type);
    }
    
    @Override
	protected XYScatterPlotAccessor determinePlotAccessor(ClcObject object) {
    	if (object instanceof XYScatterPlotAccessibleObject) {
    		XYScatterPlotAccessibleObject accessible = (XYScatterPlotAccessibleObject)object;
    		return accessible.getXYScatterPlotAccessor();
    	}
    	// Other objects fall back to the superclass result, which must then also be an
    	// XYScatterPlotAccessor for this cast to succeed.
    	return (XYScatterPlotAccessor) super.determinePlotAccessor(object);
    }

    @Override
    protected DefaultPlotSidePanelModel createPlotSidePanelModel(Plotable plotable, PlotAccessor plotAccessor) {
        return new XYScatterPlotSidePanelModel(plotable, plotAccessor);
    }

    @Override
    protected AbstractPlotSidePanelView createPlotSidePanelView(DefaultPlotSidePanelModel model) {
        // The cast matches the model type that createPlotSidePanelModel creates.
        return new XYScatterPlotSidePanelView((XYScatterPlotSidePanelModel) model);
    }

    /**
     * Returns ten times the larger of the given width and the plot range.
     */
    @Override
    protected double getMaxScaleX(double entireWidth, double plotRange) {
        // For example, a width of 200 and a plot range of 50 allow a scale of up to 2000.
        return Math.max(entireWidth, plotRange) * 10;
    }

    /**
     * Returns ten times the larger of the given height and the plot range.
     */
    @Override
    protected double getMaxScaleY(double entireHeight, double plotRange) {
        return Math.max(entireHeight, plotRange) * 10;
    }

    @Override
    protected AbstractPlotFrameNode createFrameNode() {
        PlotAccessor plotAccessor = getPlotAccessor();
        return drawingNodesProvider.createFrameNode(plotAccessor);
    }

    @Override
    protected AbstractPlotContentNode createContentNode(AbstractPlotFrameNode frameNode) {
        PlotAccessor plotAccessor = getPlotAccessor();
        return drawingNodesProvider.createContentNode(frameNode, plotAccessor);
    }

    @Override
    protected Class<? extends Plot> getPlotType() {
        return XYScatterPlot.class;
    }

    @Override
    public String getSideTitle() {
        return getName();
    }
    
    @Override
    public String getName() {
        return "Scatter Plot";
    }

    @Override
    public ClcIcon getMenuIcon() {
        return XY_SCATTER_PLOT_ICON;
    }

    @Override
    public double getVersion() {
        return 1.0;
    }

    @Override
    public String getClassKey() {
        return "com.zalvevio.api.clc.editors.graph.XYScatterPlotEditor_1";
    }

    @Override
    public String getClcHelpId() {
        return "ScatterPlotEditor";
    }

    @Override
    protected void setEditorStateToDefault() {
        super.setEditorStateToDefault();
        // Axes are unlocked after the superclass reset, so this value replaces whatever the
        // superclass set.
        sidePanelModels.plotSidePanelModel.setLockAxes(false);
        ((XYScatterPlotSidePanelModel) sidePanelModels.plotSidePanelModel).setDrawPearsonCorrelation(true);
        sidePanelModels.dataSeriesSidePanelModels.changeAllModels(new MultiSeriesSidePanelModel.ModelChanger() {
            @Override
            public void changeModel(int index, String name, SingleSeriesSidePanelModel model) {
                // Each series model must be a dot model for this cast. The dot type changes with
                // the series index, while every series gets the same default colour.
                DotSingleSeriesSidePanelModel castModel = (DotSingleSeriesSidePanelModel)model;
                DotType dotType = DotSeriesCommons.getDotType(index);
                castModel.setDotType(dotType);
                Color dotColor = XYScatterPlotCommons.DEFAULT_DOT_COLOR;
                castModel.setDotColor(dotColor);
            }
        });
    }

    @Override
    protected Plot getPlot(Plotable plotable) {
        return plotable.getPlot(XYScatterPlot.class);
    }

    protected XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment getXYScatterPlotDrawingNodesProviderEnvironment() {
        return new EditorAsXYScatterPlotDrawingNodesProviderEnvironment();
    }

    private class EditorAsXYScatterPlotDrawingNodesProviderEnvironment extends PlotEditorAsDrawingNodeEnvironments implements XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment {

        public EditorAsXYScatterPlotDrawingNodesProviderEnvironment() {
            super(XYScatterPlotEditor.this);
        }

        @Override
        public SinglePlotSettingWithDot getSinglePlotSetting(int plotIndex) {
            // Per-series settings come from the editor's own dot-setting lookup for the given
            // index.
            return getSinglePlotSettingWithDot(plotIndex);
        }

        @Override
        public XYScatterPlotSettings getPlotSettings() {
            // The cast expects the plot side panel model to be the XY model made by
            // createPlotSidePanelModel.
            XYScatterPlotSidePanelModel xyPlotSpm = (XYScatterPlotSidePanelModel) XYScatterPlotEditor.this.sidePanelModels.plotSidePanelModel;
            // A new adapter is made on each call, but it asks the model for each value when
            // called, so the values are not fixed at this point.
            return new SidePanelModelAsXYScatterPlotSettings(xyPlotSpm);
        }

    }

    private class SidePanelModelAsXYScatterPlotSettings
    extends PlotSidePanelModelAsPlotSettings
    implements XYScatterPlotSettings {

        private final XYScatterPlotSidePanelModel xySpm;

        public SidePanelModelAsXYScatterPlotSettings(XYScatterPlotSidePanelModel xySpm) {
            super(xySpm);
            this.xySpm = xySpm;
        }

        @Override
        public boolean isDrawPearsonCorrelationLabel() {
            return xySpm.isDrawPearsonCorrelationLabel();
        }

        @Override
        public NumberFormat getNumberFormat() {
            // The decimal format follows the workbench preference only when every link from the
            // editor context down to that preference exists. If any link is null, the two-decimal
            // default is used.
            Locale locale = Locale.getDefault();
            EditorContext context = XYScatterPlotEditor.this.getContext();
            if (context == null) {
                return getDefaultNumberFormat(locale);
            }
            WorkbenchManager manager = context.getManager();
            if (manager == null) {
                return getDefaultNumberFormat(locale);
            }
            PreferenceManager preferenceManager = manager.getPreferenceManager();
            if (preferenceManager == null) {
                return getDefaultNumberFormat(locale);
            }
            // The plugin found under this id is cast to TabularNumberFormatPreference, so it must
            // be of that type.
            TabularNumberFormatPreference preference = (TabularNumberFormatPreference)preferenceManager.getPluginById("tabular_floating_point_format");
            if (preference == null) {
                return getDefaultNumberFormat(locale);
            }
            return preference.getNumberFormat(locale);
        }

        private NumberFormat getDefaultNumberFormat(Locale locale) {
            NumberFormat formatter = NumberFormat.getInstance(locale);
            // The format always shows exactly two decimals; in an English locale, 2 prints as 2.00
            // and 3.14159 as 3.14.
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
            return formatter;
        }

    }

}
