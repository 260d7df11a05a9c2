/*
 * Decides whether a component tree should be treated as holding focusable components: one mode
 * searches the tree, and two always return a fixed answer.
 */
package com.zalvevio.api.free.gui;

import java.awt.Component;
import java.awt.Container;

public enum KeyboardFocusMode
{
	ASK_COMPONENTS
			{
				@Override
				public boolean containsFocusableComponents(Component c)
				{
					// Depth-first search that returns true at the first focusable component,
					// checking the component itself before its children.
					if (c.isFocusable())
					{
						return true;
					}
					if (c instanceof Container)
					{
						for (Component child : ((Container) c).getComponents())
						{
							if (containsFocusableComponents(child))
							{
								return true;
							}
						}
					}
					return false;
				}
			},
	OVERRIDE_TRUE
			{
				@Override
				public boolean containsFocusableComponents(Component c)
				{
					return true;
				}
			},
	OVERRIDE_FALSE
			{
				@Override
				public boolean containsFocusableComponents(Component c)
				{
					return false;
				}
			};
	public abstract boolean containsFocusableComponents(Component c);
}
