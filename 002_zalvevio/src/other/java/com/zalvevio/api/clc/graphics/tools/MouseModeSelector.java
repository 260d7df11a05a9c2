/*
 * Keeps one or more toolbar buttons in step with a shared base mouse mode. A Group wraps one
 * handler and holds every selector it creates. A click on a selector's button, or a choice from
 * its popup, goes to Group.setBaseMouseMode, which sets the mode on the handler and then on each
 * member. A selector that has the mode shows that selection's icon and is highlighted; any other
 * selector is only unhighlighted.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.BaseMouseModeHandler;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.ClcIconSize;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * An abstraction of a mouse mode selector that can be clicked on to set a given base mouse mode,
 * or right clicked for a menu for selecting additional available base mouse modes.
 */
final class MouseModeSelector
{
	static Group createGroup(final BaseMouseModeHandler handler)
	{
		return new Group(handler);
	}

	static class Group
	{
		private final BaseMouseModeHandler handler;
		private final List<MouseModeSelector> members = new ArrayList<MouseModeSelector>();

		/** Creates a new group from the supplied handler.
		 *
		 * @param handler the handler for the group.
		 */
		Group(final BaseMouseModeHandler handler)
		{
			this.handler = handler;
		}

		MouseModeSelector createSelector(final List<MouseModeSelection> selections)
		{
			final MouseModeSelector selector = new MouseModeSelector(this, selections);
			members.add(selector);
			// A new selector starts in step with the handler's current mode; if that mode is not
			// one of its selections, it stays unhighlighted and shows its first selection.
			selector.setMouseMode(handler.getBaseMouseMode());
			return selector;
		}

		void setBaseMouseMode(final MouseMode mode)
		{
			// If the handler rejects the mode, neither the handler nor any selector changes.
			if (handler.canDoMode(mode))
			{
				handler.setBaseMouseMode(mode);
				for (final MouseModeSelector selector : this.members)
				{
					selector.setMouseMode(mode);
				}
			}
		}
	}

	private final ClickAndMenuLabelButton component;
	private final Map<MouseMode, MouseModeSelection> mode2selections;
	private MouseModeSelection currentSelection;

	private MouseModeSelector(final Group group, final List<MouseModeSelection> selections)
	{
		Null.check(group);
		// At least one selection is required because currentSelection is taken from index 0 and is
		// used by the click handler and the tooltip.
		if (selections.isEmpty())
		{
			throw new IllegalArgumentException("At least one mode needed for selector");
		}

		this.mode2selections = new LinkedHashMap<MouseMode, MouseModeSelection>();
		for (final MouseModeSelection selection : selections)
		{
			// A later selection with the same mode replaces the earlier one in the map but keeps
			// its place in iteration order, while the popup below still adds an item for every
			// list entry.
			mode2selections.put(selection.mode, selection);
		}

		this.component = new ClickAndMenuLabelButton()
		{
			private static final long serialVersionUID = 1L;
			@Override
			protected void buttonClicked()
			{
				// A plain click reapplies the last mode this selector showed, so it can take the
				// mode back after another selector has taken over.
				group.setBaseMouseMode(currentSelection.mode);
			}
		};
		this.currentSelection = selections.get(0);
		this.component.setIcon(currentSelection.icon, ClcIconSize.size16);
		if (1 < selections.size())
		{
			final JPopupMenu menu = new JPopupMenu();
			for (final MouseModeSelection selection : selections)
			{
				final JMenuItem item = new JMenuItem(null, selection.icon);
				item.setToolTipText(selection.tooltip);
				item.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(final ActionEvent e)
					{
						group.setBaseMouseMode(selection.mode);
					}
				});
				// Each item is inserted at index 0, which reverses the order: selections A, B, C
				// appear in the menu as C, B, A.
				menu.add(item, 0);
			}
			component.installPopup(menu);
		}
		updateToolTip();
	}

	private void setMouseMode(final MouseMode mode)
	{
		final MouseModeSelection selection = mode2selections.get(mode);
		if (null == selection)
		{
			// The icon and currentSelection are left as they are, so a later click restores this
			// selector's last mode.
			component.setHighlighted(false);
		}
		else
		{
			component.setIcon(selection.icon, ClcIconSize.size16);
			component.setHighlighted(true);
			currentSelection = selection;
		}
		updateToolTip();
	}

	private void updateToolTip()
	{
		final Collection<MouseModeSelection> selections = mode2selections.values();
		final String toolTip;
		// The current entry maps to null and is filtered out. For short tooltips Pan, Zoom and
		// Rotate with Zoom current, the result is "Zoom. Hold or right-click to change to Pan or
		// Rotate".
		if (1 < selections.size())
		{
			final StringBuffer toolTipBuffer = new StringBuffer(currentSelection.shortTooltip);
			toolTipBuffer.append(". Hold or right-click to change to ");
			toolTipBuffer
					.append(StringTools
							.concatenateWithSeparator(
									" or ",
									IteratorTools
											.getMappedAndNullFilteredIterator(
													selections.iterator(),
													new Mapper<MouseModeSelection, String>()
													{
														@Override
														public String getMappingOf(final MouseModeSelection selection)
														{
															return selection == currentSelection ? null : selection.shortTooltip;
														}
													})));
			toolTip = toolTipBuffer.toString();
		}
		else
		{
			// With a single mode there is nothing to switch to, so the full tooltip is shown
			// instead.
			toolTip = currentSelection.tooltip;
		}
		component.setToolTipText(toolTip);
	}

	JComponent getComponent()
	{
		return component;
	}

	static final class MouseModeSelection
	{
		final MouseMode mode;
		final ClcIcon icon;
		final String shortTooltip;
		final String tooltip;

		public MouseModeSelection(final MouseMode mode, final ClcIcon icon, final String shortTooltip, final String tooltip)
		{
			this.mode = mode;
			this.icon = icon;
			this.shortTooltip = shortTooltip;
			this.tooltip = tooltip;
		}
	}
}
