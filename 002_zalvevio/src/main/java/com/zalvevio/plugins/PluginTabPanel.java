/*
 * Draws one tab of the plugin dialog: an icon above a small 11 point name, with a thin line on its
 * right edge. It tracks whether it is selected; hover tints apply only to unselected tabs, and
 * releasing the mouse on an unselected tab asks the dialog to select the panel keyed by the tab's
 * own name. select and deselect set the colour and the flag together, so they are the way to
 * change selection and keep hover handling right.
 */
package com.zalvevio.plugins;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/*******************************************************************************
 *
 *                    PluginTabPanel
 *
 ******************************************************************************/

/**
 * Clickable tab with an icon and a name that selects a panel of the dialog
 *
 */
public class PluginTabPanel extends JPanel implements MouseListener {

	private static final long serialVersionUID = 3932694628934706888L;
	private final Color baseColor = CLCStyles.COLOR_BASE;
	private final Color hoverColor = CLCStyles.COLOR_HOVER;
	private final Color lineColor = CLCStyles.COLOR_LINE;
	/**
	 * The visible tab name doubles as the key sent to the dialog, so renaming the label also
	 * changes which panel it selects.
	 */
	private final String panelKey;
	private boolean selected = false;
	private final AbstractTwoToneDialog dialog;


	public PluginTabPanel(final String panelName, final String iconPath, final AbstractTwoToneDialog dialog) {
		/* Store parameters */
		this.panelKey = panelName;

		/* Set layout */
		setLayout(new BorderLayout());

		this.dialog = dialog;

		/* Add icon */
		add(new JLabel(IconLoader.loadIcon(iconPath), JLabel.CENTER), BorderLayout.NORTH);

		/* Add label */
		final JLabel label = new JLabel(panelName, JLabel.CENTER);
		label.setFont(label.getFont().deriveFont(11f));
		add(label, BorderLayout.SOUTH);

		/* Set background */
		setBackground(Color.white);
		// The 1 pixel line on the right separates neighbouring tabs; the empty border adds 2
		// pixels above and below.
		setBorder(new CompoundBorder(new MatteBorder(0, 0, 0, 1, lineColor), new EmptyBorder(2, 0, 2, 0)));

		/* Add mouse listener */
		addMouseListener(this);
	}

	public void select() {
		setBackground(CLCStyles.getPaleSelectionColor());
		selected = true;
	}

	public void deselect() {
		setBackground(baseColor);
		selected = false;
	}

	@Override
	public Dimension getPreferredSize() {
		// Fixes the tab width at 160 pixels, so tabs with names of different lengths stay the same
		// width.
		return new Dimension(160, super.getPreferredSize().height);
	}

	@Override
	public void mouseClicked(final MouseEvent arg0) {

	}

	@Override
	public void mouseEntered(final MouseEvent arg0) {
		// A selected tab keeps its selection colour when the pointer passes over it.
		if (!selected) {
			setBackground(hoverColor);
		}
	}

	@Override
	public void mouseExited(final MouseEvent arg0) {
		if (!selected) {
			setBackground(baseColor);
		}
	}

	@Override
	public void mousePressed(final MouseEvent arg0) {

	}

	@Override
	public void mouseReleased(final MouseEvent arg0) {
		// Swing sends the release to the component that got the press, so pressing here and
		// releasing elsewhere still selects; a selected tab ignores it and is not reselected.
		if (!selected) {
			dialog.selectPanel(panelKey);
		}
	}
}
