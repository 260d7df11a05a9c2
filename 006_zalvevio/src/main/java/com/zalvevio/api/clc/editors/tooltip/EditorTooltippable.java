package com.zalvevio.api.clc.editors.tooltip;

/**
 * Element under the mouse that can supply tooltip text to EditorTooltipMouseListener.
 */
public interface EditorTooltippable
{
	/**
	 * Gets the tool-tip associated with this element.
	 * @return The tool-tip to show. <code>null</code> will <em>not</em> show a tool-tip.
	 */
	public String getTooltip();
}
