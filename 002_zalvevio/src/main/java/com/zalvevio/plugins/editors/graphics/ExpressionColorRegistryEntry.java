/*
 * Supplies the default expression color model for a track and a settings panel for it, through one
 * shared instance. The panel holds a single color gradient selector, labelled 0% to 100%. The
 * selector's selected gradient is bound through the binding manager to the model's
 * expressionValueColors property. The widget ids are static, so every panel built here uses the
 * same identifiers.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.gui.binding.Binder;
import com.zalvevio.api.clc.gui.binding.BindingManager;
import com.zalvevio.api.clc.gui.binding.ColorGradientSelectionWidget;
import com.zalvevio.api.clc.gui.binding.PanelWidget;
import com.zalvevio.api.clc.gui.binding.Properties;
import com.zalvevio.api.clc.gui.binding.SelectionWidget;
import com.zalvevio.api.clc.gui.binding.Widget;
import com.zalvevio.api.clc.gui.binding.WidgetId;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.registry.AbstractTrackSessionViewModelRegistryEntry;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackType;

public class ExpressionColorRegistryEntry extends AbstractTrackSessionViewModelRegistryEntry<ExpressionColorModel>
{
	/**
	 * The constructor is private, so this field is the only instance.
	 */
	public static final ExpressionColorRegistryEntry instance = new ExpressionColorRegistryEntry();

	private static final WidgetId expressionColorModelId = WidgetId.of("expressionColorModel", "Expression color model");
	private static final WidgetId expressionGradientId = WidgetId.of("expressionColorGradient", "Expression value", "Range of expression values found on this chromosome");

	private ExpressionColorRegistryEntry()
	{
	}

	@Override
	public ExpressionColorModel createDefaultViewModel(TrackType<?> trackType)
	{
		// The track type is ignored, and each call returns a new DefaultExpressionColorModel.
		return new DefaultExpressionColorModel();
	}

	@Override
	public Widget createBoundWidget(TrackType<?> trackType, final ExpressionColorModel viewModel, BindingManager bindingManager)
	{
		final Properties properties = viewModel.getProperties();
		final PanelWidget.PanelWidgetBuilder panel = PanelWidget.build(expressionColorModelId);
		final SelectionWidget colorGradientWidget = ColorGradientSelectionWidget.create(expressionGradientId, "0%", "100%");
		// The property type comes from the runtime class of the gradient the selector starts with,
		// so the model property is looked up with that concrete class. The selector must therefore
		// start with a non-null selection, or this line throws.
		final Class expressionGradientClass = ((ColorGradientModel) colorGradientWidget.getSelectedItemProperty().getValue()).getClass();
		Binder.bind(colorGradientWidget.getSelectedItemProperty(), properties.getProperty("expressionValueColors", expressionGradientClass), bindingManager);
		panel.add(colorGradientWidget);
		return panel.done();
	}
}
