package com.zalvevio.api.free.wizard.dynamic;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Layout class for wizard pages. It will simply add components in rows.
 *
 *
 */
public final class ClcWizardStepLayout extends JPanel
{

	private static final long serialVersionUID = 7121449842181095958L;
	/**
	 * Groups start at row 100 so that addComponentGroupAbove can use rows 99, 98 and so on above
	 * them. After 100 such insertions minGridy reaches 0. One more gives -1, which
	 * GridBagConstraints treats as RELATIVE rather than as a row.
	 */
	int minGridy = 100;
	int gridy = 100;
	private HashMap<JComponent, JComponent> map = new HashMap<JComponent, JComponent>();

	/** Default constructor. */
	public ClcWizardStepLayout()
	{
		setLayout(new GridBagLayout());
	}

	/**
	 * Add the component with a border and some space around below it.
	 *
	 * @param title
	 * @param component
	 * @param fill
	 *            GridBagConstraints.BOTH / GridBagConstraints.HORIZONTAL etc.
	 */
	public void addComponentGroup(final String title, final JComponent component, final int fill)
	{
		// The fill mode decides the weights: BOTH gives weightx 1 and weighty 1, HORIZONTAL gives
		// 1 and 0, and NONE gives 0 and 0.
		final boolean fillHor = fill == GridBagConstraints.HORIZONTAL || fill == GridBagConstraints.BOTH;
		final boolean fillVer = fill == GridBagConstraints.VERTICAL || fill == GridBagConstraints.BOTH;

		double weightX = fillHor ? 1 : 0;
		double weightY = fillVer ? 1 : 0;

		final JPanel gPanel = new JPanel();
		gPanel.setLayout(new GridBagLayout());
		gPanel.add(component, new GridBagConstraints(0, 0, 1, 1, weightX, weightY, GridBagConstraints.WEST, fill, new Insets(1, 2, 0, 2), 0,
				0));
		// This empty panel takes the spare width in the group, so a component that does not fill
		// stays at the west edge.
		gPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0,
				2), 0, 0));

		if (title == null || title.equals(""))
		{
			gPanel.setBorder(BorderFactory.createTitledBorder(""));
			// The outer cell always has weightx 1 and at least horizontal fill, so every group
			// spans the full width. It grows vertically only when the component fills vertically.
			add(gPanel, new GridBagConstraints(0, gridy, 1, 1, 1, weightY, GridBagConstraints.WEST, fillVer ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL, new Insets(
					2, 7, 0, 7), 0, 0));
		}
		else
		{
			gPanel.setBorder(BorderFactory.createTitledBorder(title));
			add(gPanel, new GridBagConstraints(0, gridy, 1, 1, 1, weightY, GridBagConstraints.WEST, fillVer ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL, new Insets(
					2, 5, 0, 5), 0, 0));
		}
		// The component is mapped to its wrapper so that setVisible(component, …) hides the border
		// and the spacing too. Adding the same component again replaces the mapping.
		map.put(component, gPanel);
		gridy++;
	}

	/**
	 * Add the component with a border and some space around below it.
	 *
	 * @param title
	 * @param component
	 */
	public void addComponentGroup(final String title, final JComponent component)
	{
		addComponentGroup(title, component, GridBagConstraints.NONE);
	}

	/**
	 * Same as addComponentGroup but inserts above the groups added so far.
	 *
	 * @param title
	 * @param component
	 * @param fill
	 */
	public void addComponentGroupAbove(final String title, final JComponent component, final int fill)
	{
		// The decrement comes before use, so each call lands above every group added so far,
		// including earlier "above" groups.
		minGridy--;

		final JPanel gPanel = new JPanel();
		gPanel.setLayout(new GridBagLayout());
		gPanel.add(component, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, fill, new Insets(2, 2, 2, 2), 0, 0));
		gPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2,
				2), 0, 0));

		if (title == null || title.equals(""))
		{
			gPanel.setBorder(BorderFactory.createTitledBorder(""));
			add(gPanel, new GridBagConstraints(0, minGridy, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 7, 5,
					7), 0, 0));
		}
		else
		{
			gPanel.setBorder(BorderFactory.createTitledBorder(title));
			add(gPanel, new GridBagConstraints(0, minGridy, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5),
					0, 0));
		}
		map.put(component, gPanel);
	}

	/**
	 * Same as addComponentGroup but inserts above the groups added so far.
	 *
	 * @param title
	 * @param component
	 */
	public void addComponentGroupAbove(final String title, final JComponent component)
	{
		addComponentGroupAbove(title, component, GridBagConstraints.NONE);
	}

	/**
	 * Add the component next in programatic order.
	 *
	 * @param component
	 */
	public void addSingleComponent(final JComponent component)
	{
		add(component, new GridBagConstraints(0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 8, 5, 8),
				0, 0));
		map.put(component, component);
	}

	/**
	 * Will set the visibility of the component and the group in which it is
	 * added.
	 *
	 * @param component
	 * @param shouldBeVisible
	 */
	public void setVisible(final JComponent component, final boolean shouldBeVisible)
	{
		// Components that were never added through this class are silently ignored.
		final JComponent p = map.get(component);
		if (p != null)
			p.setVisible(shouldBeVisible);
	}
}
