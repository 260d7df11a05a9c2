/*
 * Builds the interactive settings panel for a match stack track on top of the defaults inherited
 * from MatchStackModelNonInteractiveRegistryEntry. createBoundWidget creates one widget per
 * setting and binds each to the like-named property of the view model's Properties through the
 * given BindingManager. It collects the widgets in a list and adds them to a panel in list order
 * at the end. The same list drives enablement: every listed widget is disabled while the track's
 * "aggregation" property is true and enabled again when it turns false.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.util.OptionalValue;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientModelProperty;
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
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.MatchStackModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

import java.util.ArrayList;
import java.util.List;

public class MatchStackModelInteractiveRegistryEntry extends MatchStackModelNonInteractiveRegistryEntry {

    /**
     * Single shared instance; the private constructor below keeps it the only one.
     */
    public static final MatchStackModelInteractiveRegistryEntry INSTANCE = new MatchStackModelInteractiveRegistryEntry();

    /**
     * Identifies the panel returned by createBoundWidget; the ids below label the individual
     * widgets inside it.
     */
    private static final WidgetId AMBIENT_WID = WidgetId.of("matchStackModel", "Match view model");

    /**
     * Each id pairs a key with a label and a description, and the keys are the same strings as the
     * property names bound in createBoundWidget; this label marks the bound Double as a
     * percentage.
     */
    private static final WidgetId INSERTIONS_THRESHOLD = WidgetId.of("insertionsThreshold", "Hide insertions below (%)", "Hides insertions where the percentage of reads containing insertions is below this value");

    private static final WidgetId SHOW_MISMATCHES_WID = WidgetId.of("showMismatches", "Highlight variants", "Check to highlight variations");

    private static final WidgetId PRIORITIZE_MISMATCHES_WID = WidgetId.of("prioritizeMismatches", "Float variant reads to top", "Check to make reads with variations appear at the top of the view");

    private static final WidgetId PAIRS_DISCONNECTED_WID = WidgetId.of("pairsDisconnected", "Show strands of paired reads", "Check to display each member of read pairs and color them according to direction.");

    /**
     * The worst value 0 named in the description matches
     * MatchRenderingAnalysisTools.MISSING_QUALITY_SCORE_DISPLAY_VALUE, which fills positions that
     * have no score when analyses are merged.
     */
    private static final WidgetId QUALITY_SCORES_WID = WidgetId.of("showQualityScores", "Show quality scores", "Check to show the quality scores of residues. If no quality score information is available, all residues are given the worst value (0).");

    private static final WidgetId SHOW_MATCHING_AS_DOTS_WID = WidgetId.of("showMatchingAsDots", "Matching residues as dots", "Check to show a dot (.) instead of residues that match. This makes it easier to see variants.");

    private static final WidgetId STACK_COVERAGE_TYPES = WidgetId.of("stackCoverageTypes", "Stack coverage types", "Check to stack coverage graphs for each read type");

    private static final WidgetId SHOW_OVERFLOW_GRAPH_ONLY = WidgetId.of("showOverflowGraphOnly", "Only show coverage graph", "Check to only show the coverage graph and hide the reads.");

    private static final WidgetId HIGHLIGHT_PAIRED_REVERSE_READS = WidgetId.of("highlightPairedReverseReads", "Highlight reverse paired reads", "Check to apply different colors to reverse paired reads and forward paired reads.");


    private MatchStackModelInteractiveRegistryEntry() {
    }

    @Override
    public Widget createBoundWidget(final TrackType<?> trackType, final MatchStackModel viewModel, final BindingManager bindingsManager) {
        // Every binding below looks a property up by name and type in this one Properties object,
        // so the names must match those the view model defines; the compiler cannot check them.
        final Properties properties = viewModel.getProperties();

        // The builder stays empty until the end of the method, when the collected widgets are
        // added in list order.
        final PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(AMBIENT_WID);
        final List<Widget> widgets = new ArrayList<Widget>();

        final DoubleWidget insertionsThresholdWidget = DoubleTextFieldWidget.create(INSERTIONS_THRESHOLD, null);
        // Links the widget's Double to the model's threshold; the default from
        // createDefaultViewModel is 1.0, so insertions found in under 1% of reads start out
        // hidden, as the label describes.
        Binder.bind(insertionsThresholdWidget.getDoubleProperty(), properties.getProperty("insertionsThreshold", Double.class), bindingsManager);

        final SelectionWidget<Boolean> showMismatchesWidget = CheckBoxSelectionWidget.create(SHOW_MISMATCHES_WID);
        Binder.bind(showMismatchesWidget.getSelectedItemProperty(), properties.getProperty("showMismatches", Boolean.class), bindingsManager);

        final SelectionWidget<Boolean> prioritizeMismatchesWidget = CheckBoxSelectionWidget.create(PRIORITIZE_MISMATCHES_WID);
        Binder.bind(prioritizeMismatchesWidget.getSelectedItemProperty(), properties.getProperty("prioritizeMismatches", Boolean.class), bindingsManager);

        final SelectionWidget<Boolean> pairsDisconnectedWidget = CheckBoxSelectionWidget.create(PAIRS_DISCONNECTED_WID);
        Binder.bind(pairsDisconnectedWidget.getSelectedItemProperty(), properties.getProperty("pairsDisconnected", Boolean.class), bindingsManager);

        //quality scores
        final ColorGradientSelectionWidget qualityScoresColorGradientWidget = ColorGradientSelectionWidget.create(WidgetId.of("qualityScoresColorGradient"), new ColorGradientModel(READ_QUALITY_GRADIENT_MODEL));
        // The checkbox is combined with a gradient chooser started from the inherited
        // READ_QUALITY_GRADIENT_MODEL; the anonymous provider hands the chooser's selected-item
        // property to the combined widget so its OptionalValue can carry the chosen gradient.
        final SelectionWidget<OptionalValue<ColorGradientModel>> qualityScoresWidget = CheckBoxAndAnotherWidget.createWithColorGradient(QUALITY_SCORES_WID, false, new AbstractPropertyProviderWidget<ColorGradientModel>(qualityScoresColorGradientWidget) {

            @Override
            public ColorGradientModelProperty getProperty() {
                return qualityScoresColorGradientWidget.getSelectedItemProperty();
            }
        });
        // A Class token for the generic OptionalValue type cannot be written as a literal, so it
        // is taken from the runtime class of the widget's current value and cast unchecked; this
        // needs that value to be non-null right after creation, or getClass throws
        // NullPointerException.
        @SuppressWarnings("unchecked") Class<OptionalValue<ColorGradientModel>> qualityScoreClass = (Class<OptionalValue<ColorGradientModel>>) qualityScoresWidget.getSelectedItemProperty().getValue().getClass();
        Binder.bind(qualityScoresWidget.getSelectedItemProperty(), properties.getProperty("showQualityScores", qualityScoreClass), bindingsManager);


        final SelectionWidget<Boolean> showMatchingAsDotsWidget = CheckBoxSelectionWidget.create(SHOW_MATCHING_AS_DOTS_WID);
        Binder.bind(showMatchingAsDotsWidget.getSelectedItemProperty(), properties.getProperty("showMatchingAsDots", Boolean.class), bindingsManager);

        final SelectionWidget<Boolean> stackCoverageTypes = CheckBoxSelectionWidget.create(STACK_COVERAGE_TYPES);
        Binder.bind(stackCoverageTypes.getSelectedItemProperty(), properties.getProperty("stackCoverageTypes", Boolean.class), bindingsManager);

        final SelectionWidget<Boolean> showOverflowGraphOnlyWidget = CheckBoxSelectionWidget.create(SHOW_OVERFLOW_GRAPH_ONLY);
        Binder.bind(showOverflowGraphOnlyWidget.getSelectedItemProperty(), properties.getProperty("showOverflowGraphOnly", Boolean.class), bindingsManager);
        
        final SelectionWidget<Boolean> highlightPairedReverseReadsWidget = CheckBoxSelectionWidget.create(HIGHLIGHT_PAIRED_REVERSE_READS);
        Binder.bind(highlightPairedReverseReadsWidget.getSelectedItemProperty(), properties.getProperty("highlightPairedReverseReads", Boolean.class), bindingsManager);

        // The order of these calls is the order in the panel, and only widgets in this list take
        // part in the aggregation enable and disable below.
        widgets.add(showOverflowGraphOnlyWidget);
        widgets.add(stackCoverageTypes);
        widgets.add(prioritizeMismatchesWidget);
        widgets.add(pairsDisconnectedWidget);
        widgets.add(highlightPairedReverseReadsWidget);
        widgets.add(qualityScoresWidget);
        widgets.add(insertionsThresholdWidget);
        widgets.add(showMismatchesWidget);
        widgets.add(showMatchingAsDotsWidget);

        highlightPairedReverseReadsWidget.getEnabledProperty().setValue(false);
        highlightPairedReverseReadsWidget.getEnabledProperty().addChangeListener(e -> highlightPairedReverseReadsWidget.getEnabledProperty().getValue());

        // All widgets are disabled while the track is aggregated
        final Property<Boolean> isAggregated = properties.getProperty("aggregation", Boolean.class);
        // On each change of aggregation, every listed widget is enabled exactly when aggregation
        // is false.
        isAggregated.addChangeListener(e -> widgets.forEach(w -> w.getEnabledProperty().setValue(!isAggregated.getValue())));
        // The listener reacts only to later changes, so the current aggregation state is applied
        // once here; because the highlight widget is in the list, this also sets its initial
        // enabled state.
        widgets.forEach(w -> w.getEnabledProperty().setValue(!isAggregated.getValue()));

        widgets.forEach(w -> builder.add(w));
        return builder.done();
    }
}
