/*
 * Builds and shows a modal dialog that displays either a plain text message or an HTML page loaded
 * from a URL, and reports whether the user ticked a "do not show again" box. The public show
 * methods record the content choice in fields and all end in showAndReturnDisable. That method
 * lays out the content area, button row, optional checkbox and optional logo, then blocks in
 * setVisible until the dialog closes. For a URL a placeholder label is shown first and fetchPage
 * is queued on the event thread; it swaps the loaded page, or an error label if loading throws,
 * into the shared mainComponent panel. Setters take effect only if called before a show method.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ConfirmButtonPanel;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A modal dialog showing either a text message or a web page referenced by URL.
 * Optionally has a logo panel on top and a "do not show again" checkbox below.
 */
public class ClcInformationDialog extends JDialog implements ActionListener  {
	private static final long serialVersionUID = -6903275991524640374L;
	private final WorkbenchManager manager;
	/**
	 * Text shown in the text-area branch; fetchPage overwrites it with an error text when loading
	 * fails.
	 */
	private String message;
	private String url;
	private final String title;
	private String contentType = "text/plain";
	private int width = 400;
	private int height = 400;
	private boolean borderAroundHtmlArea = true;
	/**
	 * Chooses the page branch in showAndReturnDisable; only the page methods set it.
	 */
	private boolean useUrl = false;
	/**
	 * Set by fetchPage when loading throws; showAndReturnDisable reads it while building the
	 * layout.
	 */
	private boolean urlError = false;
	private boolean showDisable = false;
	/**
	 * Center panel shared by the layout code and fetchPage, which replaces its content once the
	 * page or the error is ready.
	 */
	private JComponent mainComponent;


	/**
	 * Create an information dialog
	 */
	public ClcInformationDialog(WorkbenchManager manager, String title) {
		super(manager.getCurrentMainFrame(), title, true);
		this.manager = manager;
		this.title = title;
	}

	/**
	 * Read at the next show call, which passes it to the layout.
	 */
	public void setShowDisable(boolean showDisable) {
		this.showDisable = showDisable;
	}

	/**
	 * Set the dimensions of the dialog
	 */
	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * Set whether or not html-area shall have a border around it
	 */
	public void setBorderAroundHtmlArea(boolean borderAroundHtmlArea) {
		this.borderAroundHtmlArea = borderAroundHtmlArea;
	}

	/**
	 * Show page - returns true if a disable checkbox was checked
	 */
	public boolean showPage(String url) {
		this.url = url;
		useUrl = true;
		contentType = "text/html";
		return showAndReturnDisable(showDisable, true);

	}

	/**
	 * Show page - returns true if a disable checkbox was checked
	 */
	public boolean showPageWithOutTopLogo(String url) {
		this.url = url;
		useUrl = true;
		contentType = "text/html";
		return showAndReturnDisable(showDisable, false);

	}

	/**
	 * Show a text message in a text area - returns true if a disable checkbox was checked
	 */
	public boolean showMessage(String message) {
		contentType = "text/plain";
		this.message = message;
		return showAndReturnDisable(showDisable, true);
	}

	private JPanel getTopPanel(JLabel path) {
		JPanel topPanel = new JPanel();

		topPanel.add(path);
		topPanel.setBackground(Color.white);
		return topPanel;

	}

	/**
	 * Because the dialog is modal, setVisible(true) blocks, so the checkbox state is read only
	 * after the user closes the dialog with OK, cancel or Escape.
	 */
	private boolean showAndReturnDisable(boolean showDisable, boolean showTopPanel) {
		final Container pane = getContentPane();
		pane.setLayout(new BorderLayout());


		JLabel pic = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));
		mainComponent = new JPanel();
		mainComponent.setLayout(new BorderLayout());
		mainComponent.setBackground(Color.white);

		if (useUrl) {
			JLabel busy = new JLabel("Loading Web Page...", JLabel.CENTER);
			mainComponent.add(busy, BorderLayout.CENTER);
			// Queued rather than called directly so the dialog first appears with the placeholder;
			// the fetch runs once the modal event loop processes it.
			SwingUtilities.invokeLater( () -> fetchPage() );
		}

		// Plain text branch, also taken for a URL when urlError is already set at the time the
		// layout is built.
		if (!useUrl || urlError) {
			JTextArea textArea = new JTextArea();
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setText(message);
			textArea.setEditable(false);
			textArea.setFont(pic.getFont());
			textArea.setBorder(new EmptyBorder(5, 5, 5, 5));
			textArea.setEditable(false);
			mainComponent.add(textArea, BorderLayout.CENTER);
		}

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.setBorder(new EmptyBorder(0, 10, 0, 0));

		// OK and cancel both dispose the dialog, which ends the modal wait in setVisible.
		ConfirmButtonPanel butPanel = new ConfirmButtonPanel("OK", null, null) {

			private static final long serialVersionUID = 1519387821924395295L;

			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				ClcInformationDialog.this.dispose();
			}

			@Override
			protected void cancelPressed() {
				super.cancelPressed();
				ClcInformationDialog.this.dispose();
			}
		};


		// Always created so there is a value to return; it is added only when showDisable is set,
		// otherwise it stays unselected and the method returns false.
		JCheckBox doNotShowAgain = new JCheckBox("Do not show this message again");
		doNotShowAgain.setName("checkbox.do_not_show_again");

		if (showDisable) {
			bottomPanel.add(doNotShowAgain, BorderLayout.WEST);
		}

		bottomPanel.add(butPanel, BorderLayout.EAST);
		pane.add(mainComponent, BorderLayout.CENTER);

		if (showTopPanel) {
			pane.add(getTopPanel(pic), BorderLayout.NORTH);
		}

		pane.add(bottomPanel, BorderLayout.SOUTH);
		setResizable(false);
		setTitle(title);
		setSize(width, height);

        setLocationRelativeTo(manager.getCurrentMainFrame());

		setModal(true);
		setVisible(true);

		return doNotShowAgain.isSelected();
	}

	/**
	 * Any exception while creating the pane or loading the URL is caught and turned into an error
	 * label plus urlError.
	 */
	private void fetchPage() {
		try {
			JEditorPane htmlArea = new JEditorPane();
			htmlArea.setContentType(contentType);
			htmlArea.setPage(url);
			// A null border removes the padding when borderAroundHtmlArea is false.
			htmlArea.setBorder(borderAroundHtmlArea ? new EmptyBorder(5, 5, 5, 5) : null);
			htmlArea.setEditable(false);

			htmlArea.addHyperlinkListener(new HyperlinkListener() {

				@Override
				public void hyperlinkUpdate(HyperlinkEvent e) {
					// Activated links open in the external browser; entering and leaving a link
					// toggles the hand cursor on the dialog.
					if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
						try {
							BrowserLauncher.openURL(e.getURL().toExternalForm());
						} catch (IOException ex) {

							String errorMsg = "Unable to open web-page";

							ClcMessages.showError(ClcInformationDialog.this, "Error", errorMsg, ex, BugSubmission.CLC_URL);
						}
					} else if (e.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					} else if (e.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
						setCursor(Cursor.getDefaultCursor());
					}
				}
			});


			// Swaps the placeholder for the scrolling page; revalidate and repaint are needed
			// because the children change while the dialog is already visible.
			SwingUtilities.invokeLater( ()-> {
				mainComponent.removeAll();
				mainComponent.add(new JScrollPane(htmlArea), BorderLayout.CENTER);
				mainComponent.revalidate();
				mainComponent.repaint();
			} );

		} catch (Exception e) {
			urlError = true;
			message = "Unable to load the web page with additional information...";
			SwingUtilities.invokeLater( ()-> {
				mainComponent.removeAll();
				mainComponent.add(new JLabel(message, JLabel.CENTER), BorderLayout.CENTER);
				mainComponent.revalidate();
				mainComponent.repaint();
			} );
		}
	}

	@Override
	protected JRootPane createRootPane() {
		// Binds Escape to this dialog's actionPerformed with the command "close", active whenever
		// the window has focus.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Hides instead of disposing; hiding a modal dialog also returns from the blocked
		// setVisible call, so showAndReturnDisable completes.
		if ("ok".equals(e.getActionCommand()) || "close".equals(e.getActionCommand())) {
			setVisible(false);
		}
	}
}
