/*
 * Builds the settings panel for an expression color model: a panel holding one gradient selection
 * widget, bound through the given BindingManager to the model's "expressionValueColors" property.
 * Creation of the default model is inherited from the non-interactive entry, and the class is used
 * through its INSTANCE singleton.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.ColorGradientSelectionWidget;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

/**
 * Interactive registry entry for the default expression color model.
 * 
 * <p>
 * See also the {@link ExpressionColorModelNonInteractiveRegistryEntry}, which
 * is used for serialization support purpose.
 * 
 */
public class ExpressionColorModelInteractiveRegistryEntry extends ExpressionColorModelNonInteractiveRegistryEntry {

    /**
     * Singleton instance.
     */
    public static final ExpressionColorModelInteractiveRegistryEntry INSTANCE = new ExpressionColorModelInteractiveRegistryEntry();
    private static final WidgetId AMBIENT_WID = WidgetId.of("expressionColorModel", "Expression color model");
    private static final WidgetId EXPRESSION_VALUE_WID = WidgetId.of("expressionColorGradient", "Expression value", "Range of expression values found on this chromosome");

    private ExpressionColorModelInteractiveRegistryEntry() {
    }

    @Override
    public Widget createBoundWidget(final TrackType<?> itemType, final ExpressionColorModel viewModel, final BindingManager bindingsManager) {
        Properties properties = viewModel.getProperties();
        PanelWidget.PanelWidgetBuilder builder = PanelWidget.build(AMBIENT_WID);

        // Initial gradient offered by the widget, built in percentage mode with no further
        // settings.
        ColorGradientModel expressionValueGradient = ColorGradientModel.begin().percentage().finish();
        SelectionWidget<ColorGradientModel> expressionValueGradientWidget = ColorGradientSelectionWidget.create(EXPRESSION_VALUE_WID, expressionValueGradient);
        // Uses the runtime class of the widget's current selection as the type token for the
        // property lookup, which needs the widget to hold a non-null gradient at this point; the
        // unchecked cast narrows the result of getClass to the form getProperty expects.
        @SuppressWarnings("unchecked")
        Class<ColorGradientModel> expressionValueClass = (Class<ColorGradientModel>) expressionValueGradientWidget.getSelectedItemProperty().getValue().getClass();
        // The name "expressionValueColors" must match the property name the expression color model
        // registers.
        Binder.bind(expressionValueGradientWidget.getSelectedItemProperty(), properties.getProperty("expressionValueColors", expressionValueClass), bindingsManager);
        builder.add(expressionValueGradientWidget);
        
        return builder.done();
    }
}
