/*
 * Shows a fixed-size modal notice that some plugins failed to load at startup and asks whether to
 * open the plugin manager. showDialog blocks until the dialog is disposed and returns true only
 * when it was closed with the "ok" or "key_enter" command.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class PluginLoadErrorDialog extends AbstractTwoToneDialog {

	private static final long serialVersionUID = 7201227873054331137L;
	/**
	 * Stays false on Cancel or when the window is closed.
	 */
	private boolean goToManager=false;

	public PluginLoadErrorDialog(Frame owner) {
		super(owner);
		init();
	}

	@Override
	protected String getTitleString() {
		return "Plugin error";
	}

	public boolean showDialog() {
		setVisible(true);
		return goToManager;
	}

	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);

		setSize(450, 300);

		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		//Set up buttons
		if (Platform.isMacOSX()) {
			// On macOS Cancel is placed before OK; elsewhere OK comes first.
			addRightButton("Cancel", "cancel");
			addRightButton("OK", "ok");
		} else {
			addRightButton("OK", "ok");
			addRightButton("Cancel", "cancel");
		}

		//add picture
		JLabel pic = new JLabel(IconLoader.loadIcon("plugin_top.png"), JLabel.CENTER);
		getTopPanel().add(pic);
		
		//add text
		GridBagConstraints c = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 5, 20), 0, 0);
		
		JPanel mainPanel = getMainPanel();
		mainPanel.setLayout(new GridBagLayout());
		
		JTextArea headline = new JTextArea("One or more of your installed plugins were not loaded correctly at startup.");
		headline.setOpaque(false);
		headline.setFont(CLCStyles.FONT_STRONG);
		headline.setLineWrap(true);
		headline.setWrapStyleWord(true);
		headline.setEditable(false);
		mainPanel.add(headline,c);
		
		// The explanation goes in the row under the headline and uses the same width and insets.
		c.gridy=1;
		
		JTextArea description = new JTextArea("To uninstall, disable or update the plugins causing the problems, please go to the Plugin Manager.\n\nWould you like to open the Plugin Manager now?");
		description.setOpaque(false);
		description.setFont(CLCStyles.FONT_DEFAULT);
		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setEditable(false);
		mainPanel.add(description,c);
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Every command closes the dialog, and only these two set the result that showDialog
		// returns.
		if (e.getActionCommand().equals("ok") || e.getActionCommand().equals("key_enter")) {
			goToManager=true;
		}
		dispose();
	}


}
