package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientComponent;
import com.zalvevio.api.clc.graphics.components.ColorGradient;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders {@link ColorGradient}s as cells in {@link JList}s and combo boxes.
 */

public class GradientListCellRenderer

implements ListCellRenderer<ColorGradient> {

	/**
	 * Component used to render the cells.
	 */

	private final ColorGradientComponent rendererComponent = new ColorGradientComponent(null);

	/**
	 * Component to render for -- if this component is disabled, then the renderer will be disabled too.
	 */

	private final JComponent owner;

	/**
	 * Creates a gradient renderer.
	 * @param owner The component that this renderer is rendering for. If this component is disabled, then
	 * the renderer will be disabled too.
	 */

	public GradientListCellRenderer(JComponent owner) {

		this.owner = owner;

	}

	@Override
	public Component getListCellRendererComponent(JList<? extends ColorGradient> list, ColorGradient value, int index, boolean isSelected, boolean cellHasFocus) {

        // The same component instance serves every cell. Gradient, border and enabled state are
        // all reset here, so nothing carries over from the previous cell.
        Color borderColor = isSelected ? Color.WHITE : Color.BLACK;

		rendererComponent.setGradient(value);

		rendererComponent.setBorderColor(borderColor);

		// Enabled state follows the owner, not the list or the selection.
		rendererComponent.setEnabled(owner.isEnabled());

		return rendererComponent;

	}

}
