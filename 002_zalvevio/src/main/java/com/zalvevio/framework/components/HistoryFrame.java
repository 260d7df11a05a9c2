/*
 * Builds a window that shows the history text of a ClcObject, with Close and Clear buttons below
 * it. The text is copied in once, at construction. The Clear listener rewrites it after clearing,
 * reading the package-private area and object fields directly. The frame only builds its
 * components: sizing and showing are left to the caller.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.theme.TitlePanel;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 *         A frame for showing the history of a ClcObject. When the frame is
 *         shown, the history of the ClcObject is visible. The history can be
 *         cleared as well as closed by using the appropriate buttons of the
 *         frame.
 * 
 */

public class HistoryFrame extends JFrame {

	private static final long serialVersionUID = 1098931309423997251L;

	private JButton closeButton;
	private JButton clearButton;
	private JPanel buttonPanel;
	private TitlePanel titlePanel;

	/**
	 * Package-private so that ClearHistoryListener can replace the text after clearing.
	 */
	JTextArea historyArea;
	ClcObject object;

	public HistoryFrame(ClcObject object) throws HeadlessException {
		this.object = object;
		initComponents();

	}

	private void initComponents() {
		this.setTitle("History");
		titlePanel = new TitlePanel("History for " + object.getName());
		historyArea = new JTextArea(object.getHistory().toString());
		historyArea.setEditable(false);

		// Buttons sit side by side in a flow layout, which takes the bottom grid row.
		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		this.getContentPane().setLayout(new GridBagLayout());
		closeButton = new JButton("Close");
		closeButton.addActionListener(new CloseListener(this));
		clearButton = new JButton("Clear");
		clearButton.addActionListener(new ClearHistoryListener(this));

		buttonPanel.add(closeButton);
		buttonPanel.add(clearButton);

		this.getContentPane().add(titlePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
		// Weighty 1.0 and fill BOTH give the history area all the extra height, while the title
		// and button rows keep their preferred height.
		this.getContentPane().add(historyArea, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		this.getContentPane().add(buttonPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

	}
}
