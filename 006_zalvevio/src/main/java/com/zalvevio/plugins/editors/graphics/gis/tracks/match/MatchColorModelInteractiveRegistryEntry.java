/*
 * Builds the collapsible legend of read-track colors for a match color model. The color selection
 * widgets come from MatchColorModelWidgets and are placed in one panel, which is wrapped in a
 * FlippingWidget titled from LEGENDS_HEADER_WID. The enabled state and visibility of the color
 * widgets follow three Boolean model properties. updateEnabled re-applies these on each change and
 * runs once right after wiring, so the initial state is correct.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.gui.binding.AbstractWidget;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;
import com.zalvevio.api.free.gui.components.FlippingTitleComponent;

import java.awt.Color;
import java.util.List;

import javax.swing.JComponent;

/**
 * Interactive registry entry for the default match color model.
 * <p>
 * See also the {@link MatchColorModelNonInteractiveRegistryEntry}, which is
 * used for serialization support purpose.
 */
public class MatchColorModelInteractiveRegistryEntry extends MatchColorModelNonInteractiveRegistryEntry {

    private static final WidgetId LEGENDS_HEADER_WID = WidgetId.of("lengends", "Reads track legend");
    private static final WidgetId MATCH_COLOR_WID = WidgetId.of("matchColorModel", "Match view colors");
    /**
     * Singleton instance.
     */
    public static final MatchColorModelInteractiveRegistryEntry INSTANCE = new MatchColorModelInteractiveRegistryEntry();

    private MatchColorModelInteractiveRegistryEntry() {
    }

    @Override
    public Widget createBoundWidget(final TrackType<?> itemType, final MatchColorModel viewModel, final BindingManager bindingManager) {
        List<SelectionWidget<Color>> colorWidgets = MatchColorModelWidgets.createColorWidgets(viewModel, bindingManager);

        PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(MATCH_COLOR_WID);

        for (SelectionWidget<Color> colorWidget : colorWidgets) {
            builder.add(colorWidget);
        }

        PanelWidget legends = builder.done();

        Properties matchColorProperties = viewModel.getProperties();

        // The model must expose Boolean properties named "pairsDisconnected",
        // "highlightPairedReverseReads" and "aggregation"; each change re-applies all three
        // settings to the widgets.
        matchColorProperties.getProperty("pairsDisconnected", Boolean.class).addChangeListener(e -> updateEnabled(matchColorProperties, colorWidgets));
        matchColorProperties.getProperty("highlightPairedReverseReads", Boolean.class).addChangeListener(e -> updateEnabled(matchColorProperties, colorWidgets));
        matchColorProperties.getProperty("aggregation", Boolean.class).addChangeListener(e -> updateEnabled(matchColorProperties, colorWidgets));
        // Runs once now because the listeners fire only on later changes.
        updateEnabled(matchColorProperties, colorWidgets);

        return new FlippingWidget(LEGENDS_HEADER_WID, legends);
    }

    private static void updateEnabled(final Properties properties, List<SelectionWidget<Color>> colorWidgets) {
        // When aggregation is on, every color widget is disabled; turning it off re-enables all of
        // them.
        boolean aggregated = properties.getProperty("aggregation", Boolean.class).getValue();
        for (Widget widget : colorWidgets) {
            widget.getEnabledProperty().setValue(!aggregated);
        }
        boolean pairsDisconnected = properties.getProperty("pairsDisconnected", Boolean.class).getValue();
        boolean reversePairsHighlighted = properties.getProperty("highlightPairedReverseReads", Boolean.class).getValue();
        // Which widgets are shown depends on both pair settings together, so both are read on each
        // update even when only one changed.
        MatchColorModelWidgets.setVisibilities(colorWidgets, pairsDisconnected, reversePairsHighlighted);
    }

    /**
     * Wraps the legend panel in a FlippingTitleComponent titled with the widget id's name, and
     * registers it with the AbstractWidget base.
     */
    private class FlippingWidget extends AbstractWidget {

        private final FlippingTitleComponent component;

        public FlippingWidget(WidgetId wid, Widget child) {
            super(wid);
            this.component = new FlippingTitleComponent(wid.name, child.getComponent(), 0, true, true, false, true);

            registerComponent(component);
        }

        @Override
        public boolean componentIncludesName() {
            // Returns true because the component already displays wid.name as its title.
            return true;
        }

        @Override
        public JComponent getComponent() {
            return component;
        }
    }
}
