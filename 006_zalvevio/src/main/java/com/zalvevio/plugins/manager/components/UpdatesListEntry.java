/*
 * One row of the updates list: a checkbox ticked by default, an icon for the kind of item, the
 * name, version and size, and the change notes below them. The entry is keyed by the
 * downloadable's id and isChecked reports the checkbox. select and unselect are empty, so the row
 * never changes its look on selection. init lays everything out with a single GridBagConstraints
 * that is moved from cell to cell.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.framework.installables.Downloadable;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.gui.components.list.StyledList;
import com.zalvevio.api.clc.gui.components.list.StyledListEntry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;

class UpdatesListEntry extends StyledListEntry
{

	private static final long serialVersionUID = 2526316481988790430L;

	private final Downloadable downlodable;

	private Font smallFont;

	private Font normalFont;

	private Font boldFont;

	private JCheckBox check;

	private JLabel iconLabel;

	private GridBagConstraints c;

	UpdatesListEntry(final StyledList parentList, final Downloadable downlodable)
	{
		super(parentList, downlodable.getId());
		this.downlodable = downlodable;
		init();
	}

	Downloadable getDownloadable()
	{
		return downlodable;
	}

	@Override
	public boolean isChecked()
	{
		return check.isSelected();
	}

	@Override
	public void select()
	{
	}

	@Override
	public void unselect()
	{
	}

	@Override
	protected void init()
	{
		normalFont = new JLabel().getFont();
		boldFont = normalFont.deriveFont(Font.BOLD);
		smallFont = normalFont.deriveFont(10f);
		setLayout(new GridBagLayout());

		// The checkbox sits in column 0 and spans four rows, so it stays centred beside the icon,
		// the three text lines and the notes.
		final GridBagConstraints checkConstraints = new GridBagConstraints(0, 0, 1, 4, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 20), 0, 0);

		check = new JCheckBox();
		check.setSelected(true);
		check.setOpaque(false);
		add(check, checkConstraints);

		c = new GridBagConstraints(1, 0, 1, 3, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 7, 2, 7), 0, 0);

		// Modules that are plugins get the module icon, other plugins get the plugin icon, and
		// anything that is not a plugin gets the resource icon.
		if (downlodable.isPlugin()) {
			if (downlodable.isModule()) {
				iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
			} else {
				iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
			}
		} else {
			iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/resource_32.png"));

		}
		add(iconLabel, c);

		// From here the same constraints walk down column 2: name in row 0, version in row 1 and
		// size in row 2, each one row high and taking the spare width.
		c.insets = new Insets(0, 0, 0, 0);
		c.gridheight = 1;
		c.gridx = 2;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		final JLabel nameLabel = new JLabel(downlodable.getName());
		nameLabel.setFont(boldFont);
		add(nameLabel, c);
		c.gridy++;

		c.anchor = GridBagConstraints.WEST;
		String versionString;
		if (!downlodable.isUninstall()) {
			versionString = "Version " + downlodable.getLongVersionString();
		} else {
			versionString = "The plugin will be uninstalled";
		}
		final JLabel versionLabel = new JLabel(versionString);
		versionLabel.setFont(smallFont);
		add(versionLabel, c);
		c.gridy++;

		c.anchor = GridBagConstraints.WEST;
		String sizeString;
		if (!downlodable.isUninstall()) {
			sizeString = "Size: " + downlodable.getSize();
		} else {
			// Uninstall rows still get a size label, left blank.
			sizeString = "";
		}
		final JLabel sizeLabel = new JLabel(sizeString);
		sizeLabel.setFont(smallFont);
		add(sizeLabel, c);
		c.gridy++;

		// The change notes span columns 1 and 2 in row 3, under the icon and the text lines.
		c.gridx = 1;
		c.gridwidth = 2;
		c.insets = new Insets(1, 2, 2, 5);
		c.anchor = GridBagConstraints.WEST;
		final JTextArea description = new JTextArea(downlodable.getChangeNotes());
		// With no highlighter, no text selection is drawn. The entry registers itself as the mouse
		// listener, so clicks on the notes reach the row.
		description.setHighlighter(null);
		description.setEditable(false);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setFont(smallFont);
		description.setOpaque(false);
		add(description, c);
		description.addMouseListener(this);

		c.gridy++;
	}

}
