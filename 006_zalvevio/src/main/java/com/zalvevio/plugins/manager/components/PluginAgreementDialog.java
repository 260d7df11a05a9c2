/*
 * Shows a modal dialog in which the user accepts a plugin's license, given as HTML text, and, when
 * requested, a third-party disclaimer loaded from a classpath resource. Each checkbox change calls
 * refreshUI, which enables OK only when every shown agreement is ticked. showDialog blocks until
 * the dialog is disposed and returns true only when it was closed with OK or Enter while OK was
 * enabled.
 */
package com.zalvevio.plugins.manager.components;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.CLCStyles;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;

public class PluginAgreementDialog extends AbstractTwoToneDialog implements ChangeListener {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "PluginAgreementDialog");
	private static final long serialVersionUID = 1L;
	/**
	 * Set only in actionPerformed; Cancel or closing the window leaves it false.
	 */
	private boolean accept=false;
	private JCheckBox eulaCheckbox;
	private JCheckBox disclaimerCheckbox;
	private JButton okButton;
	private String eulaText;
	private boolean showDisclaimer;
	private String pluginName;

	/**
	 * eulaText, showDisclaimer and pluginName are stored before init() so the layout and title
	 * code that read them see the given values.
	 */
	public PluginAgreementDialog(JFrame owner, String eulaText, boolean showDisclaimer, String pluginName) {
		super(owner);
		this.eulaText=eulaText;
		this.showDisclaimer=showDisclaimer;
		this.pluginName=pluginName;
		init();
	}

	@Override
	protected void localInit() {
		setTopPanelEnabled(true);
		setBottomPanelEnabled(true);

		JPanel mainPanel = getMainPanel();
		Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
		// Usable screen area is the monitor bounds minus insets such as a taskbar.
		int maxHeight = getGraphicsConfiguration().getBounds().height - screenInsets.top - screenInsets.bottom;
		int maxWidth = getGraphicsConfiguration().getBounds().width - screenInsets.left - screenInsets.right;
		// Example: a usable height of 1000 gives min(1000,720)=720; a usable height of 500 gives
		// max(500,600)=600, so the 600 floor wins over the screen limit; width uses a 700 cap and
		// the same floor.
		int height = Math.max(Math.min(maxHeight, 720), 600);
		int width = Math.max(Math.min(maxWidth, 700), 600);
		setSize(width, height);
		
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		int sidePadding=30;
		// OK is kept as a field so refreshUI can enable it; Cancel is added through addRightButton
		// with the command "cancel", and the platform check only changes their order.
		okButton = new JButton("OK");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		if (Platform.isMacOSX()) {
			addRightButton("Cancel", "cancel");
			addRightComponent(okButton);
		} else {
			addRightComponent(okButton);
			addRightButton("Cancel", "cancel");
		}

		JLabel pic = new JLabel(IconLoader.loadIcon("plugin_top.png"), JLabel.CENTER);
		getTopPanel().add(pic);

		// Spans 2 columns and fills the width, with a 20-pixel gap above the first block.
		GridBagConstraints c = new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(20, sidePadding, 0, sidePadding), 0, 0);
		mainPanel.setLayout(new GridBagLayout());

		//Disclaimer
		JTextArea disclaimerHeadline = new JTextArea("Third-party Software Disclaimer");
		disclaimerHeadline.setOpaque(false);
		disclaimerHeadline.setFont(CLCStyles.FONT_STRONG);
		disclaimerHeadline.setLineWrap(true);
		disclaimerHeadline.setWrapStyleWord(true);
		disclaimerHeadline.setEditable(false);

		JEditorPane disclaimerPane = new JEditorPane();
		disclaimerPane.setContentType("text/html");
		disclaimerPane.setText("");
		disclaimerPane.setEditable(false);
		disclaimerPane.setEnabled(true);
		disclaimerPane.setBorder(new EmptyBorder(0,0,0,0));
		disclaimerPane.setCaretPosition(0);
		disclaimerPane.setOpaque(false);
		// If the resource cannot be loaded, the error is logged and the disclaimer pane stays
		// empty.
		try {
			disclaimerPane.setPage(Thread.currentThread().getContextClassLoader().getResource("eula/3rd-party-disclaimer.html"));
		} catch (Exception e) {
			LOGGER.error("",e);
		}
		JScrollPane disclaimerScroll = new JScrollPane(disclaimerPane);

		// Built even when the disclaimer is hidden, so refreshUI can read it; refreshUI ignores it
		// when showDisclaimer is false.
		disclaimerCheckbox=new JCheckBox("I accept these terms");
		disclaimerCheckbox.addChangeListener(this);
		disclaimerCheckbox.setFont(CLCStyles.FONT_STRONG);
		disclaimerCheckbox.setOpaque(false);
		disclaimerCheckbox.setName("disclaimercheckbox");

		if (showDisclaimer) {
			mainPanel.add(disclaimerHeadline,c);
			c.insets=new Insets(5,sidePadding,0,sidePadding);
			// weighty 1.0 lets the disclaimer text share extra height with the license text below.
			c.weighty=1.0;
			c.gridy++;
			c.fill=GridBagConstraints.BOTH;
			mainPanel.add(disclaimerScroll,c);
			c.weighty=0.0;

			c.gridy++;
			c.insets=new Insets(0,sidePadding,0,sidePadding);
			c.fill=GridBagConstraints.NONE;
			c.anchor=GridBagConstraints.CENTER;
			mainPanel.add(disclaimerCheckbox,c);
		}

		//EULA
		JTextArea eulaHeadline = new JTextArea("Plugin License Agreement");
		eulaHeadline.setOpaque(false);
		eulaHeadline.setFont(CLCStyles.FONT_STRONG);
		eulaHeadline.setLineWrap(true);
		eulaHeadline.setWrapStyleWord(true);
		eulaHeadline.setEditable(false);
		c.weighty=0.0;
		// Without the disclaimer this becomes row 1, and the empty row 0 collapses.
		c.gridy++;
		c.insets=new Insets(20,sidePadding,0,sidePadding);
		c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(eulaHeadline,c);
		
		JEditorPane eulaPane=new JEditorPane();
		eulaPane.setContentType("text/html");
		eulaPane.setEditable(false);
		eulaPane.setEnabled(true);
		eulaPane.setBorder(new EmptyBorder(0,0,0,0));
		disclaimerPane.setCaretPosition(0);
		eulaPane.setOpaque(false);
		eulaPane.setText(eulaText);
		// Moves the caret to the start so the license text opens scrolled to the top.
		eulaPane.setCaretPosition(0);
		JScrollPane eulaScroll = new JScrollPane(eulaPane);
		
		c.insets=new Insets(5, sidePadding, 0, sidePadding);
		c.weighty=1.0;
		c.gridy++;
		c.fill=GridBagConstraints.BOTH;
		mainPanel.add(eulaScroll,c);
		
		eulaCheckbox=new JCheckBox("I accept these terms");
		eulaCheckbox.setName("acceptbox");
		eulaCheckbox.addChangeListener(this);
		eulaCheckbox.setFont(CLCStyles.FONT_STRONG);
		eulaCheckbox.setOpaque(false);
		c.weighty=0.0;
		c.gridy++;
		c.insets=new Insets(0, sidePadding, 20, sidePadding);
		c.fill=GridBagConstraints.NONE;
		c.anchor=GridBagConstraints.CENTER;
		mainPanel.add(eulaCheckbox,c);

		// Both boxes start unticked, so this first call leaves OK disabled.
		refreshUI();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		
		
		// Checking okButton.isEnabled() keeps the "key_enter" command from accepting before the
		// required boxes are ticked; every command, Cancel included, closes the dialog.
		if (okButton.isEnabled() && (e.getActionCommand().equals("ok") || e.getActionCommand().equals("key_enter"))) {
			accept=true;
		}
		
		dispose();
		
	}

	@Override
	protected String getTitleString() {
		return "Plugin license agreement for "+pluginName;
	}
	
	public boolean showDialog() {
		// The dialog is modal, so this blocks until dispose() and then returns the choice.
		setVisible(true);
		return accept;
	}

	private void refreshUI() {
		// The license box must always be ticked, and the disclaimer box only when the disclaimer
		// is shown.
		if (eulaCheckbox.isSelected() && (disclaimerCheckbox.isSelected() || !showDisclaimer)) {
			okButton.setEnabled(true);
		} else {
			okButton.setEnabled(false);
		}
	}

	@Override
	public void stateChanged(ChangeEvent event) {
		refreshUI();
	}

}
