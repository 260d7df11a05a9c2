/*
 * Builds a side panel of color selection widgets for a match color model and keeps those widgets
 * in step with a separate assembly side panel model. The constructor asks MatchColorModelWidgets
 * for the widgets, adds each one to a single panel widget and then subscribes to the assembly
 * model. Each change of the assembly model enables or disables the widgets by compactness mode and
 * re-applies their visibility from the pairs-disconnected flag. cleanup must run to drop that
 * subscription, because the listener refers back to this view.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster.sidepanel;

import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.DefaultBindingManager;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblyMatchColorSidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.AssemblySidePanelModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster.sidepanel.CompactnessMode;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelListener;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelModel;
import com.zalvevio.api.free.editors.framework.sidepanel.SidePanelView;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;
import com.zalvevio.plugins.editors.graphics.gis.tracks.match.MatchColorModelWidgets;

import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;

public class AssemblyMatchColorSidePanelView extends SidePanelView {
    private static final long serialVersionUID = 1L;
    /**
     * Read for compactness and pair state; it is not the model passed to super, so its changes
     * reach this view only through the listener registered in the constructor.
     */
    private final AssemblySidePanelModel assemblySidePanelModel;
    private final PanelWidget panelWidget;
    private final AssemblySidePanelModelListener assemblySidePanelModelListener = new AssemblySidePanelModelListener();

    public AssemblyMatchColorSidePanelView(AssemblyMatchColorSidePanelModel model, AssemblySidePanelModel assemblySidePanelModel) {
        super(model);
        this.assemblySidePanelModel = assemblySidePanelModel;
        PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(WidgetId.of("assemblyColors"));
        BindingManager bindingManager = new DefaultBindingManager();
        MatchColorModel matchColorModel = model.getMatchColorModel();
        List<SelectionWidget<Color>> matchColorWidgets =
        MatchColorModelWidgets.createColorWidgets(
                matchColorModel,
                bindingManager
        );
        // Each returned widget goes into the same panel, and the update methods later reach them
        // through the panel's atoms.
        for ( SelectionWidget<Color> matchColorWidget : matchColorWidgets ) {
            builder.add( matchColorWidget );
        }

        panelWidget = builder.done();

        // Registered only after panelWidget is assigned, because both handlers the listener calls
        // read panelWidget.
        this.assemblySidePanelModel.addSidePanelListener(assemblySidePanelModelListener);
    }

    @Override
    public void cleanup() {
        // Removed before super.cleanup so the torn-down view stops reacting to assembly model
        // changes.
        assemblySidePanelModel.removeSidePanelListener(assemblySidePanelModelListener);
        super.cleanup();
    }

    @Override
    public JComponent getComponent() {
        return panelWidget.getComponent();
    }

    /**
     * Only visibility is refreshed here; the enabled state is set only when the assembly model
     * fires an event.
     */
    public void updateUI( SidePanelModel model ) {
        updatePairsDisconnectedDependent();
    }

    /**
     * Applies one flag to every atom: all are enabled in PACKED compactness and all are disabled
     * for any other mode.
     */
    private void updateColorsEnabled() {
        boolean enabled = isColorByMatch(assemblySidePanelModel);
        List<Widget> colorWidgets = panelWidget.getAtoms();
        for ( Widget widget : colorWidgets ) {
            widget.getEnabledProperty().setValue(enabled);
        }
    }

    private void updatePairsDisconnectedDependent() {
        boolean pairsDisconnected = assemblySidePanelModel.isPairsDisconnected();
        List<Widget> colorWidgets = panelWidget.getAtoms();

        // Reads the pairs-disconnected flag fresh on each call, so repeated calls with unchanged
        // assembly state give the same visibility.
        MatchColorModelWidgets.setVisibilities(
                colorWidgets,
                pairsDisconnected,
                true);
    }

    /**
     * Needs no view instance; returns true only for CompactnessMode.PACKED, and false for every
     * other mode or a null compactness.
     */
    public static boolean isColorByMatch(AssemblySidePanelModel assemblySidePanelModel) {
        CompactnessMode compactness = assemblySidePanelModel.getCompactness();
        return CompactnessMode.PACKED == compactness;
    }

    private class AssemblySidePanelModelListener implements SidePanelListener
    {
        @Override
        public void modelChanged( SidePanelModel model, SidePanelEvent event )
        {
            // Any event from the assembly model, whatever its type, refreshes both the enabled
            // state and the visibility.
            updateColorsEnabled();
            updatePairsDisconnectedDependent();
        }
    }
}
