/*
 * Shows a closable dialog with three read-only tabs. The first is an HTML user agreement read from
 * license.html in the product home directory; the other two are plain-text notices and third-party
 * licenses. Each plain-text tab joins the product-home NOTICE or LICENSE file with every file of
 * the same name found under the plugin and dynamic plugin install locations. Read failures are
 * logged and shown as text inside the tab rather than thrown. The Close button and the Escape key
 * both reach dispose through actionPerformed.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog;
import com.zalvevio.api.structure.base.utils.StringJoiner;
import com.zalvevio.baseimplementation.plugin.BasePluginManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Dialog containing legal information
 */
public class LegalDialog extends AbstractTwoToneDialog {

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "LegalDialog");

	public LegalDialog(Frame owner) {
		super(owner);
		this.init();
	}

	public LegalDialog(Dialog owner) {
		super(owner);
		this.init();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog#localInit()
	 */
	@Override
	protected void localInit() {
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setSize(650, 700);
		setTopPanelEnabled(false);
		addRightButton("Close", "close");

		JTabbedPane tabs = new JTabbedPane();
		tabs.setName("legal.tabbedpane");
		tabs.setOpaque(false);
		tabs.add(this.getContentComponent(this.getEULA(), true), "QIAGEN Digital Insights User Agreement");
		tabs.add(this.getContentComponent(this.getLegalContent("NOTICE"), false), "Legal Notices");
		tabs.add(this.getContentComponent(this.getLegalContent("LICENSE"), false), "Third Party License");

		JPanel mainPanel = getMainPanel();
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPanel.setLayout(new BorderLayout());
		mainPanel.add(tabs, BorderLayout.CENTER);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Handles the "close" command, which comes from the Close button added with that command
		// and from the Escape binding in createRootPane.
		if ("close".equals(event.getActionCommand())) {
			this.dispose();
		}
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.gui.dialog.AbstractTwoToneDialog#getTitleString()
	 */
	@Override
	protected String getTitleString() {
		return "Legal";
	}

	private String getEULA() {
		File f = new File(ProgramInfo.getProductHomeDir() + File.separator + "license.html");
		return getFileContent(f);
	}

	private String getLegalContent(String contentName) {
		// Sections are joined with the platform line separator: the product-home file comes first,
		// then matches under the plugin install location, then matches under the dynamic plugin
		// location.
		final StringJoiner joiner = new StringJoiner(System.lineSeparator());

		File f = new File(ProgramInfo.getProductHomeDir() + File.separator + contentName);
		joiner.append(this.getFileContent(f));
		this.addPluginContent(joiner, contentName, BasePluginManager.getPluginInstallLocation());
		this.addPluginContent(joiner, contentName, BasePluginManager.getDynamicPluginInstallLocation());

		return joiner.toString();
	}

	/**
	 * Walks sourceDir at any depth and appends the content of each path whose last name element
	 * equals contentName. So "NOTICE" matches a file at .../NOTICE but not NOTICE.txt. If the walk
	 * itself fails, for example when the directory cannot be opened, a single error text is
	 * appended instead.
	 */
	private void addPluginContent(StringJoiner joiner, String contentName, String sourceDir) {
		try (Stream<Path> licenseFiles = Files.find(Path.of(sourceDir), Integer.MAX_VALUE,
				(path, fileAttr) -> path.endsWith(contentName))) {
				licenseFiles.map(Path::toFile)
						.map(this::getFileContent)
						.forEach(joiner::append);
		} catch (IOException e) {
			joiner.append(reportError("Failed to read legal content - ", contentName, e));
		}
	}

	/**
	 * Reads the whole file as UTF-8. On failure it returns the error text from reportError, so
	 * callers get a string to display either way.
	 */
	private String getFileContent(File source) {
		try (FileInputStream input = new FileInputStream(source)) {
			return IOUtils.toString(input, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return reportError("Failed to read from: ", source.toString(), e);
		}
	}

	/**
	 * Logs a warning and returns the message for display. For example, prefix "Failed to read
	 * from: " and element "NOTICE" give "Failed to read from: NOTICE", a line break, then the
	 * exception message.
	 */
	private String reportError(String messagePrefix, String failingElement, Exception e) {
		LOGGER.warn(messagePrefix + failingElement, e);
		return messagePrefix + failingElement + System.lineSeparator() + e.getMessage();
	}

	/**
	 * HTML content goes into a UTF-8 editor pane; plain content goes into a word-wrapping
	 * monospaced text area. Both are read-only, and the caret is reset to 0 so the view opens
	 * scrolled to the top rather than at the end of the inserted text.
	 */
	private JComponent getContentComponent(String contents, boolean html) {
		JTextComponent component;

		if (html) {
			JEditorPane htmlPane = new JEditorPane();
			htmlPane.setContentType("text/html;charset=UTF-8");
			component = htmlPane;
		} else {
			JTextArea textPane = new JTextArea();
			textPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
			textPane.setLineWrap(true);
			textPane.setWrapStyleWord(true);
			component = textPane;
		}
		component.setText(contents);
		component.setEditable(false);
		component.setEnabled(true);
		component.setBorder(new EmptyBorder(5, 5, 5, 5));
		component.setCaretPosition(0);
		component.setOpaque(true);

		JScrollPane scroll = new JScrollPane(component);
		scroll.setOpaque(true);
		scroll.getViewport().setOpaque(false);

		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(new EmptyBorder(5, 10, 10, 10));
		p.setOpaque(false);
		p.add(scroll, BorderLayout.CENTER);
		return p;
	}

	/* (non-Javadoc)
	 * @see javax.swing.JDialog#createRootPane()
	 */
	@Override
	protected JRootPane createRootPane() {
		// Binds Escape anywhere in the focused window to this dialog's actionPerformed, with the
		// "close" command.
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(this,
				"close",
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				JComponent.WHEN_IN_FOCUSED_WINDOW
		);
		return rootPane;
	}
}
