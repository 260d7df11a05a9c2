/*
 * Collects a license order ID and lets the user choose between downloading the license directly
 * and opening a download web page in the system browser. Every edit to the ID text fires a
 * document event that calls wizard.update, and canGoToNext allows moving on only while the text is
 * non-empty. getNextStep branches on the selected radio's action command: "direct" leads to
 * DownloadStatusStep with the trimmed ID, and anything else to ImportFileStep. For the web choice,
 * performTaskBeforeNext first builds a download URL from the ID, host details and wizard version
 * info and opens it in the browser.
 */
package com.zalvevio.framework.license.wizard;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.gui.components.ClcPopupMenu;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.baseimplementation.license.LmxCenter;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URLEncoder;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;

class DownloadLicenseStep extends LicenseWizardStep implements DocumentListener {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "DownloadLicenseStep");
	
	private static final long serialVersionUID = -3401532486584954637L;

	private ButtonGroup bg = new ButtonGroup();
	private JRadioButton directRadio, webRadio;
	private JTextArea directDescr, webDescr;

	private JLabel idLabel = new JLabel("License Order ID:");
	/**
	 * Wraps words over two rows and takes its border from a throwaway JTextField so it looks like
	 * an input field.
	 */
	private JTextArea idField;

	public DownloadLicenseStep(LicenseWizard wizard) {
		super(wizard, "Download a license...");

		idLabel.setOpaque(false);
		idLabel.setFont(boldFont);

		JTextField field = new JTextField();
		idField = new JTextArea();
		idField.setFont(baseFont);
		idField.setWrapStyleWord(true);
		idField.setLineWrap(true);
		idField.setRows(2);
		idField.setOpaque(false);

		// Right-click menu for the ID area; each item casts the menu's invoker to JTextArea, which
		// holds because in this class the menu is shown only from idField's mouse listener.
		final JPopupMenu cutpasteMenu = new ClcPopupMenu();
		DefaultClcIcon cutIcon = new DefaultClcIcon("actions/cut");
		DefaultClcIcon copyIcon = new DefaultClcIcon("actions/copy");
		DefaultClcIcon pasteIcon = new DefaultClcIcon("actions/paste");
		JMenuItem cutItem = new JMenuItem("Cut", cutIcon);
		JMenuItem copyItem = new JMenuItem("Copy", copyIcon);
		JMenuItem pasteItem = new JMenuItem("paste", pasteIcon);

		cutItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JTextArea jTextArea = (JTextArea) cutpasteMenu.getInvoker();
				jTextArea.cut();
			}
		});

		copyItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JTextArea jTextArea = (JTextArea) cutpasteMenu.getInvoker();
				jTextArea.copy();
			}
		});

		pasteItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				JTextArea jTextArea = (JTextArea) cutpasteMenu.getInvoker();
				jTextArea.paste();
			}
		});

		cutpasteMenu.add(cutItem);
		cutpasteMenu.add(copyItem);
		cutpasteMenu.add(pasteItem);

		idField.addMouseListener(new ClcMouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {

				// Matches getModifiersEx exactly, so the menu opens only when the right button is
				// the sole modifier; a right click with Shift or Ctrl held does not show it.
				switch (e.getModifiersEx()) {
					case InputEvent.BUTTON3_DOWN_MASK:
						cutpasteMenu.show(e.getComponent(), e.getX(), e.getY());
						break;
				}
			}
		});

		idField.getDocument().addDocumentListener(this);
		idField.setBorder(field.getBorder());
		
		directRadio = new JRadioButton("Direct Download");
		directRadio.setActionCommand("direct");
		// Direct download is preselected, so the group always has a selection when getNextStep
		// reads it.
		directRadio.setSelected(true);
		directRadio.setFont(boldFont);
		directRadio.setOpaque(false);
		directDescr = AbstractTwoToneDialog.createJTextArea();
		directDescr.setFont(smallfont);
		directDescr.setText("Download a license from the CLC License Web Service.\nThis option requires internet access from the workbench.");

		webRadio = new JRadioButton("Go to CLC License Download web page");
		webRadio.setActionCommand("web");
		webRadio.setFont(boldFont);
		webRadio.setOpaque(false);
		webDescr = AbstractTwoToneDialog.createJTextArea();
		webDescr.setFont(smallfont);
		webDescr.setText("Open the CLC License Download page in the system web browser.\nA license can be downloaded from the page and imported in the next step. ");

		bg.add(directRadio);
		bg.add(webRadio);

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setOpaque(false);
		contentPanel.setBorder(new EmptyBorder(0, 40, 0, 40));
		contentPanel.setLayout(new GridBagLayout());
		// Column weight starts at .01 for the label row; the ID row raises it to 1.0 with
		// HORIZONTAL fill so the area spans the width.
		GridBagConstraints c = new GridBagConstraints(0, 0, 1, 1, .01, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0);

		Insets buttonInsets = new Insets(20, 0, 0, 0);
		Insets descrInsets = new Insets(0, 24, 0, 0);

		contentPanel.add(idLabel, c);
		c.weightx = 1.0;
		c.gridy++;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(0, 24, 30, 24);
		contentPanel.add(idField, c);
		c.insets = new Insets(0, 0, 0, 0);
		c.gridx = 0;

		c.gridwidth = 2;
		c.gridy++;
		contentPanel.add(directRadio, c);
		c.gridy++;
		c.insets = descrInsets;
		contentPanel.add(directDescr, c);

		c.gridy++;
		c.insets = buttonInsets;
		contentPanel.add(webRadio, c);
		c.gridy++;
		c.insets = descrInsets;
		contentPanel.add(webDescr, c);

		// An empty filler row with weighty 1.0 keeps the content at the top of the panel.
		c.gridy++;
		c.weighty = 1.0;
		contentPanel.add(new JLabel(), c);

		JPanel mainPanel = getStepPanel();
		mainPanel.setLayout(new BorderLayout());

		JTextArea descr = AbstractTwoToneDialog.createJTextArea();
		descr.setBorder(new EmptyBorder(5, 0, 20, 0));
		descr.setFont(baseFont);
		descr.setText("Please copy and paste your license order ID into the field below and choose how to download your license.");

		mainPanel.add(descr, BorderLayout.NORTH);
		mainPanel.add(contentPanel, BorderLayout.CENTER);
	}

	@Override
	public boolean canGoToNext() {
		// Whitespace counts as content here; the ID is trimmed only later, when it is used.
		return !idField.getText().equals("");
	}

	@Override
	public boolean canGoToPrevious() {
		return true;
	}

	@Override
	public LicenseWizardStep getNextStep() {
		// The radios carry the commands "direct" and "web"; anything other than "direct" goes to
		// the import step.
		String sel = bg.getSelection().getActionCommand();

		if (sel.equals("direct"))
			return new DownloadStatusStep(wizard, idField.getText().trim());
		return new ImportFileStep(wizard);
	}

	@Override
	public boolean isLastStep() {
		return false;
	}

	public void actionPerformed(ActionEvent e) {
		wizard.update();
	}

	@Override
	public boolean performTaskBeforeNext() {

		// Only the web choice does work here; for direct download the method returns true at once.
		if (webRadio.isSelected()) {
			try {
				String licenseId = idField.getText().trim();

				// Query parameters are the trimmed ID, host ID, feature name, major and minor
				// version, OS and local host name, with the ID and OS form-encoded.
				String url = LmxCenter.getWebServiceBaseURL() + "/DownloadLicense?id=" + URLEncoder.encode(licenseId) + "&hostid=" + LmxCenter.getInstance().getHostId() + "&feature="
						+ wizard.getFeatureName() + "&major=" + wizard.getMajorVersion() + "&minor=" + wizard.getMinorVersion() + "&platform="
						+ URLEncoder.encode(Platform.getCurrentOS()) + "&hostname=" + LmxCenter.getInstance().getLocalHostName();
				BrowserLauncher.openURL(url);
			} catch (Exception e) {
				// Any failure while building the URL or launching the browser is logged and
				// reported by returning false.
				LOGGER.error("", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * The three document callbacks all forward to wizard.update, so every insert, removal or
	 * attribute change to the ID text notifies the wizard.
	 */
	public void changedUpdate(DocumentEvent e) {
		wizard.update();
	}

	public void insertUpdate(DocumentEvent e) {
		wizard.update();
	}

	public void removeUpdate(DocumentEvent e) {
		wizard.update();
	}
}
