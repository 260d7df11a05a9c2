/*
 * Renders one downloadable item as a list row: a check box that starts ticked, an icon chosen by
 * the item's kind, its name in bold, a version line, a size line and wrapped change notes in a
 * small font. The row is keyed in the parent StyledList by the item's id, and isChecked reports
 * the check box so callers can tell which rows are ticked. Layout is a GridBagLayout with one
 * constraints object reused and changed cell by cell, so the order of the steps in init fixes
 * where each part lands.
 */
package com.zalvevio.plugins;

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

/*******************************************************************************
 *                         DownloadablePluginEntry
 ******************************************************************************/

/**
 * List entry showing a downloadable plugin or resource with a check box,
 * icon, name, version, size and change notes
 */
class DownloadablePluginEntry extends StyledListEntry {

	/***************************************************************************
	 * Instance variables
	 **************************************************************************/

	/**
	 * The serial version UID of this class
	 */
	private static final long serialVersionUID = 2526316481988790430L;

	/**
	 * The downloadable plugin
	 */
	private final Downloadable downloadable;

	/**
	 * Small font
	 */
	private Font smallFont;

	/**
	 * Base font
	 */
	private Font baseFont;

	/**
	 * Bold font
	 */
	private Font boldFont;

	/**
	 * Check box
	 */
	private JCheckBox checkBox;

	/**
	 * Icon label
	 */
	private JLabel iconLabel;

	/**
	 * Grid bag constraints
	 */
	private GridBagConstraints gridConstraints;

	/***************************************************************************
	 * Constructors
	 **************************************************************************/

	/**
	 * Constructor
	 * @param list
	 * @param downloadable
	 */
	DownloadablePluginEntry(final StyledList list, final Downloadable downloadable) {
		// The item's id is handed to the list entry base as this entry's key.
		super(list, downloadable.getId());
		this.downloadable = downloadable;

		// init runs after the field is set because every step of it reads downloadable.
		init();
	}

	/***************************************************************************
	 * Methods
	 **************************************************************************/

	/**
	 * Get downloadable plugin
	 * @return Downloadable
	 */
	Downloadable getDownloadable() {
		return downloadable;
	}

	@Override
	public boolean isChecked() {
		// Reads the live check box, so the answer follows the user's clicks; the box starts
		// selected, so an untouched row counts as checked.
		return checkBox.isSelected();
	}

	@Override
	public void select() {

	}

	@Override
	public void unselect() {

	}

	@Override
	protected void init() {

		/* Create fonts */
		baseFont = new JLabel().getFont();
		boldFont = baseFont.deriveFont(Font.BOLD);
		smallFont = baseFont.deriveFont(10f);

		setLayout(new GridBagLayout());

		/* Make grid bag constraints */
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 4, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 10, 0, 20), 0, 0);

		/* Add check box */
		checkBox = new JCheckBox();
		checkBox.setSelected(true);
		checkBox.setOpaque(false);
		add(checkBox, constraints);

		/* Set base constraints */
		gridConstraints = new GridBagConstraints(1, 0, 1, 3, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(2, 7, 2, 7), 0, 0);

		/* Add embedded icon */
		if (downloadable.isPlugin()) {
			if (downloadable.isModule()) {
				iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/module_32_n.png"));
			} else {
				iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/plugin_32_n.png"));
			}
		} else {
			iconLabel = new JLabel(IconLoader.loadIcon("plugindialog/resource_32.png"));
		}
		add(iconLabel, gridConstraints);

		/* Add plugin name */
		gridConstraints.insets = new Insets(0, 0, 0, 0);
		gridConstraints.gridheight = 1;
		gridConstraints.gridx = 2;
		gridConstraints.weightx = 1;
		gridConstraints.anchor = GridBagConstraints.WEST;
		JLabel pluginNameLabel = new JLabel(downloadable.getName());
		pluginNameLabel.setFont(boldFont);
		add(pluginNameLabel, gridConstraints);

		/* Add version */
		String versionString;
		String sizeString;

		gridConstraints.gridy++;
		gridConstraints.anchor = GridBagConstraints.WEST;
		// An item marked for uninstall shows a notice instead of its version, and its size line
		// below is left blank.
		if (!downloadable.isUninstall()) {
			versionString = "Version " + downloadable.getLongVersionString();
		} else {
			versionString = "The plugin will be uninstalled";
		}
		final JLabel versionLabel = new JLabel(versionString);
		versionLabel.setFont(smallFont);
		add(versionLabel, gridConstraints);

		/* Add size */
		gridConstraints.gridy++;
		gridConstraints.anchor = GridBagConstraints.WEST;
		if (!downloadable.isUninstall()) {
			sizeString = "Size: " + downloadable.getSize();
		} else {
			sizeString = "";
		}
		final JLabel size = new JLabel(sizeString);
		size.setFont(smallFont);
		add(size, gridConstraints);
		// Moves to row 3, below the icon and the three text lines.
		gridConstraints.gridy++;

		/* Set base constraints */
		gridConstraints.gridx = 1;
		gridConstraints.gridwidth = 2;
		gridConstraints.insets = new Insets(1, 2, 2, 5);
		gridConstraints.anchor = GridBagConstraints.WEST;

		/* Add change notes */
		JTextArea changeNotesArea = new JTextArea(downloadable.getChangeNotes());
		// With no highlighter and no editing, the notes act as plain text that wraps at word
		// boundaries within the row width.
		changeNotesArea.setHighlighter(null);
		changeNotesArea.setEditable(false);
		changeNotesArea.setLineWrap(true);
		changeNotesArea.setWrapStyleWord(true);
		changeNotesArea.setFont(smallFont);
		changeNotesArea.setOpaque(false);
		add(changeNotesArea, gridConstraints);
		gridConstraints.gridy++;

		/* Add mouse listener */
		changeNotesArea.addMouseListener(this);
	}
}
