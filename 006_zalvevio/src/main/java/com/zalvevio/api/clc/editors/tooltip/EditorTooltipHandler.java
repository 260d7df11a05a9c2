/*
 * Connects the generic tooltip handling to an editor: each call to getOwnerComponent asks the
 * wrapped editor for its current component, and tooltips are shown on that component.
 */
package com.zalvevio.api.clc.editors.tooltip;

import com.zalvevio.api.clc.gui.components.tooltip.TooltipHandler;
import com.zalvevio.api.free.editors.framework.AbstractEditor;

import javax.swing.JComponent;

public class EditorTooltipHandler extends TooltipHandler
{
	private final AbstractEditor editor;

	public EditorTooltipHandler( final AbstractEditor editor )
	{
		this.editor = editor;
	}

	@Override
	protected JComponent getOwnerComponent()
	{
		return editor.getComponent();
	}
}
