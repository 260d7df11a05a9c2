package com.zalvevio.api.clc.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.Box;

import org.eclipse.collections.impl.map.mutable.primitive.ObjectDoubleHashMap;
import org.eclipse.collections.impl.map.mutable.primitive.ObjectIntHashMap;

/**
 * The one line shrinking layout manager places all components in the same
 * line and, when space is short, shrinks them towards their minimum width
 * in order of priority (lowest priority value first).
 * The height of each component is its preferred height.
 * If no priorities are specified the layout will behave similar
 * to the flow layout.
 */
public class OneLineShrinkingLayoutManager implements LayoutManager2, Serializable
{
	private static final long serialVersionUID = 1L;
	/**
	 * Priorities are held only for components passed to addLayoutComponent(Component, Object); a
	 * lower value means the component is shrunk earlier.
	 */
	private final ObjectDoubleHashMap<Component> componentToPriority = new ObjectDoubleHashMap<Component>();
	private final int horizontalComponentGap;

	/**
	 * Constructor
	 *
	 * @param horizontalComponentGap
	 *                Gap between components
	 *
	 */
	public OneLineShrinkingLayoutManager(int horizontalComponentGap)
	{
		this.horizontalComponentGap = horizontalComponentGap;
	}

	/**
	 * Not implemented
	 */
	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	/**
	 * Registers a component. If the constraint is a number
	 * it is used as the priority. If the constraint is not
	 * a number the priority is set to {@link Double#POSITIVE_INFINITY}.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object priority)
	{
		if (priority instanceof Number)
		{
			componentToPriority.put(comp, ((Number)priority).doubleValue());
		}
		else
		{
			// Non-numeric constraints, including null, sort after every numeric priority, so these
			// components shrink only once all numbered ones are at their minimum.
			componentToPriority.put(comp, Double.POSITIVE_INFINITY);
		}
	}

	/**
	 * Removes a component. Registered priority is deleted.
	 */
	@Override
	public void removeLayoutComponent(Component comp)
	{
		componentToPriority.remove(comp);
	}

	/**
	 * @return - the preferred layout sizes of all components + gaps
	 */
	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			int width = 0;
			int height = 0;
			int visibleComponents = 0;
			for (Component component : parent.getComponents())
			{
				if (component.isVisible())
				{
					visibleComponents++;
					Dimension preferredSize = component.getPreferredSize();
					width += preferredSize.width;
					height = Math.max(height, preferredSize.height);
				}
			}
			// Gaps fall only between visible components, e.g. three visible 50-pixel components
			// with gap 5 give 160.
			width += horizontalComponentGap * (visibleComponents - 1);
			Insets insets = parent.getInsets();
			// An empty or zero-height row reports height 0 and adds no vertical insets.
			Dimension dimension = new Dimension(insets.left + insets.right + width, height == 0 ? 0 : insets.top + insets.bottom + height);
			return dimension;
		}
	}

	/**
	 * @return - the preferred layout size, but with a width of the insets only.
	 */
	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			Dimension preferredLayoutSize = preferredLayoutSize(parent);
			Insets insets = parent.getInsets();
			// Only the width is relaxed to the insets, so the parent may get narrower than any sum
			// of minimum widths; the row then runs past the right edge.
			preferredLayoutSize.width = insets.left + insets.right;
			return preferredLayoutSize;
		}
	}

	/**
	 * @return - {@link Integer#MAX_VALUE}
	 */
	@Override
	public Dimension maximumLayoutSize(Container target)
	{
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Layout the container
	 */
	@Override
	public void layoutContainer(Container parent)
	{
		synchronized (parent.getTreeLock())
		{
			if (parent.getComponentCount() == 0)
			{
				return;
			}
			Insets insets = parent.getInsets();
			int width = parent.getWidth() - (insets.left + insets.right);
			int height = parent.getHeight() - (insets.top + insets.bottom);
			int preferredWidthSum = 0;
			for (Component component : parent.getComponents())
			{
				preferredWidthSum += component.getPreferredSize().width;
			}
			preferredWidthSum += horizontalComponentGap * (parent.getComponentCount() - 1);
			List<Component> prioritizedComponents = new ArrayList<Component>(componentToPriority.keySet());
			// Ascending order, so the lowest priority value gives up width first; ties follow the
			// map's iteration order.
			prioritizedComponents.sort(Comparator.comparing(c -> componentToPriority.get(c)));
			final ObjectIntHashMap<Component> componentToWidth = new ObjectIntHashMap<Component>();
			// Pixels still to be removed, e.g. preferred sum 300 in an inner width of 250 gives
			// 50; 0 when everything fits.
			int reduceWidth = Math.max(0, preferredWidthSum - width);
			for (Component component : prioritizedComponents)
			{
				Dimension preferredSize = component.getPreferredSize();
				Dimension minimumSize = component.getMinimumSize();
				// Each component gives up at most preferred minus minimum; e.g. with 50 to remove,
				// pref 100/min 80 ends at 80 leaving 30, then pref 60/min 10 ends at 30.
				int componentWidthChangeable = preferredSize.width - minimumSize.width;
				int componentWidth;
				if (reduceWidth == 0)
				{
					componentWidth = preferredSize.width;
				}
				else if (componentWidthChangeable > reduceWidth)
				{
					componentWidth = preferredSize.width - reduceWidth;
					reduceWidth = 0;
				}
				else
				{
					reduceWidth = reduceWidth - componentWidthChangeable;
					componentWidth = minimumSize.width;
				}
				componentToWidth.put(component, componentWidth);
			}
			int x = insets.left;
			for (Component component : parent.getComponents())
			{
				if (component.isVisible())
				{
					Dimension preferredSize = component.getPreferredSize();
					// A component with no registered priority has no entry here and is laid out
					// with width 0.
					int componentWidth = componentToWidth.get(component);
					// Centred vertically in the inner height at its preferred height; never
					// stretched.
					int y = insets.top + height / 2 - preferredSize.height / 2;
					component.setBounds(x, y, componentWidth, preferredSize.height);
					x += componentWidth + horizontalComponentGap;
				}
			}
		}
	}

	@Override
	public float getLayoutAlignmentX(Container target)
	{
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target)
	{
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target)
	{
	}

	/**
	 * Glue component
	 */
	public static Component glue()
	{
		// Huge preferred width with minimum 0: given the lowest priority it is shrunk first and so
		// takes up whatever room the other components leave.
		return spacer(Short.MAX_VALUE);
	}

	/**
	 * Spacer component
	 *
	 * @param width
	 *                preferred width of the spacer
	 */
	public static Component spacer(int width)
	{
		// Minimum width 0 lets the shrinking pass take the spacer away completely.
		return new Box.Filler(new Dimension(0, 0), new Dimension(width, 0), new Dimension(Integer.MAX_VALUE, 0));
	}
}
