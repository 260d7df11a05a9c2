/*
 * Registers the match stack view model. It supplies a default DefaultMatchStackModel and builds a
 * panel of widgets bound to that model's properties. A shared quality gradient is set up once
 * during class initialization, and both the model's initial gradient and the widget's starting
 * gradient are built from it. Binding looks properties up by the names set in
 * DefaultMatchStackModel, so both files must use the same strings.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;
import com.zalvevio.api.clc.gui.binding.AbstractPropertyProviderWidget;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.CheckBoxAndAnotherWidget;
import com.zalvevio.api.clc.gui.binding.CheckBoxSelectionWidget;
import com.zalvevio.api.clc.gui.binding.ColorGradientSelectionWidget;
import com.zalvevio.api.clc.gui.binding.DoubleTextFieldWidget;
import com.zalvevio.api.clc.gui.binding.DoubleWidget;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.Property;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class MatchStackRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<MatchStackModel>
{
    /**
     * Package-visible so that DefaultMatchStackModel can build its initial gradient from it;
     * createBoundWidget builds its selector's starting model from it too.
     */
    static final ColorGradientModel qualityColorGradient = new ColorGradientModel(ColorGradientManager.getGradients(), "0", "64");

    /**
     * Static initializers run in source order, so this block finishes before INSTANCE is created.
     * The gradient is therefore fully set before any model or widget reads it.
     */
    static
    {
        qualityColorGradient.setSelectedIndex(25);
        qualityColorGradient.setStart(0.3125f);
        qualityColorGradient.setEnd(1f);
    }

    /**
     * The single shared entry; the constructor is private, so no other instance is made.
     */
    public static final MatchStackRegistryEntry INSTANCE = new MatchStackRegistryEntry();

    /**
     * Each id's first argument is its key. For every control widget below, that key equals the
     * name of the property the widget is bound to.
     */
    private static final WidgetId matchStackWidgetId = WidgetId.of("matchStackModel", "Match view model");
    private static final WidgetId insertionsThresholdWidgetId = WidgetId.of("insertionsThreshold", "Hide insertions below (%)", "Hides insertions where the percentage of reads containing insertions is below this value");
    private static final WidgetId showMismatchesWidgetId = WidgetId.of("showMismatches", "Highlight variants", "Check to highlight variations");
    private static final WidgetId prioritizeMismatchesWidgetId = WidgetId.of("prioritizeMismatches", "Float variant reads to top", "Check to make reads with variations appear at the top of the view");
    private static final WidgetId pairsDisconnectedWidgetId = WidgetId.of("pairsDisconnected", "Disconnect paired reads", "Check to split paired ends into forward reads and reverse reads");
    private static final WidgetId showQualityScoresWidgetId = WidgetId.of("showQualityScores", "Show quality scores", "Check to show the quality scores of residues. If no quality score information is available, all residues " + "are given the worst value (64).");
    private static final WidgetId showMatchingAsDotsWidgetId = WidgetId.of("showMatchingAsDots", "Matching residues as dots", "Check to show a dot (.) instead of residues that match. This makes " + "it easier to see variants.");
    private static final WidgetId showReadTypeSpecificCoverageWidgetId = WidgetId.of("showReadTypeSpecificCoverage", "Show read type specific coverage", "Check to show coverage for each read type as a separate graph.");
    private static final WidgetId showOverflowGraphOnlyWidgetId = WidgetId.of("showOverflowGraphOnly", "Only show coverage graph", "Check to only show the coverage graph and hide the reads.");
    private static final WidgetId highlightPairedReverseReadsWidgetId = WidgetId.of("highlightPairedReverseReads", "Highlight reverse paired reads", "Check to apply different colors to reverse paired reads and forward paired reads.");

    private MatchStackRegistryEntry()
    {
    }

    @Override
    public MatchStackModel createDefaultViewModel(TrackType<?> trackType)
    {
        // The arguments follow DefaultMatchStackModel's constructor order: layout by height on,
        // medium row limit, variants highlighted and floated to the top, dots off, unaligned ends
        // shown, pairs connected, scroll step 1, insertion threshold 1.0 percent, and
        // coverage-only, per-read-type coverage and reverse-read highlighting off. The trackType
        // argument is not consulted.
        return new DefaultMatchStackModel(true, MatchStackModel.StackRowLimitEnum.MEDIUM.getRows(), true, true, false, true, false, 1, 1.0, false, false, false);
    }

    @Override
    public Widget createBoundWidget(TrackType<?> trackType, MatchStackModel model, BindingManager bindingManager)
    {
        // The properties are fetched once. Each block below creates a widget, binds its value
        // property to the model property with that name and class, and adds the widget to the
        // builder.
        final Properties properties = model.getProperties();
        final PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(matchStackWidgetId);

        {
            final DoubleWidget widget = DoubleTextFieldWidget.create(insertionsThresholdWidgetId, null);
            Binder.bind(widget.getDoubleProperty(), properties.getProperty("insertionsThreshold", Double.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(showMismatchesWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("showMismatches", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(prioritizeMismatchesWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("prioritizeMismatches", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(pairsDisconnectedWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("pairsDisconnected", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            // The selector starts from its own model, built from the shared gradient. The binding
            // below links the combined widget to the model's quality-score property.
            final ColorGradientSelectionWidget qualityScoresColorGradientWidget = ColorGradientSelectionWidget.create(WidgetId.of("qualityScoresColorGradient"), new ColorGradientModel(qualityColorGradient));

            // Pairs a checkbox, created with false, with the gradient selector. The anonymous
            // provider exposes the selector's selected-item property so that the combined widget
            // can reach the chosen gradient.
            final SelectionWidget widget = CheckBoxAndAnotherWidget.create(showQualityScoresWidgetId, false, new AbstractPropertyProviderWidget<ColorGradientModel>(qualityScoresColorGradientWidget)
            {
                @Override
                public Property<ColorGradientModel> getProperty()
                {
                    return ((SelectionWidget) qualityScoresColorGradientWidget).getSelectedItemProperty();
                }
            });
            // The property class is taken at runtime from the widget's current OptionalValue, in
            // the same way DefaultMatchStackModel typed its property. This needs the combined
            // widget to already hold a non-null value here.
            final Class<?> c = ((OptionalValue<?>) widget.getSelectedItemProperty().getValue()).getClass();
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("showQualityScores", c), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(showMatchingAsDotsWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("showMatchingAsDots", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(showReadTypeSpecificCoverageWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("showReadTypeSpecificCoverage", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(showOverflowGraphOnlyWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("showOverflowGraphOnly", Boolean.class), bindingManager);
            builder.add(widget);
        }
        {
            final SelectionWidget widget = CheckBoxSelectionWidget.create(highlightPairedReverseReadsWidgetId);
            Binder.bind(widget.getSelectedItemProperty(), properties.getProperty("highlightPairedReverseReads", Boolean.class), bindingManager);
            builder.add(widget);
        }

        // Widgets are added to the builder in the order of the blocks above.
        return builder.done();
    }
}
