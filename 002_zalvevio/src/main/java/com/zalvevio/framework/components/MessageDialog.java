/*
 * Modal dialog that shows either plain text or a loaded page, and returns whether the "do not show
 * again" box was ticked. The show methods set the content mode and call display, which builds the
 * layout and blocks in setVisible until the dialog is hidden or disposed. For pages, display
 * starts a PageLoaderThread that calls loadPage off the event thread. loadPage then queues
 * ShowHtmlTask on success, or ShowMessageTask with an error text on failure. Both tasks replace
 * the contents of contentPanel.
 */
package com.zalvevio.framework.components;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 *         A class for displaying popup-messages like error messages etc.,
 * 
 */
public class MessageDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -6903275991524640374L;

	private final WorkbenchManager manager;

	/**
	 * Package-private because ShowMessageTask reads it to show the load error text.
	 */
	String message;
	private final String title;

	private String contentType = "text/plain";
	private String pageSource;

	private int width = 400;
	private int height = 400;
	private boolean useBorder = true;
	private boolean loadingPage = false;
	private boolean loadFailed = false;
	private boolean showCheckbox = false;

	/**
	 * Holds the body of the dialog. It is package-private so the loader tasks can swap the loading
	 * label for the page or the error message.
	 */
	JComponent contentPanel;

	public MessageDialog(WorkbenchManager manager, String title) {
		super(manager.getCurrentMainFrame(), title, true);
		this.manager = manager;
		this.title = title;
	}

	public void setShowCheckbox(boolean showCheckbox) {
		this.showCheckbox = showCheckbox;
	}

	public void setDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setUseBorder(boolean useBorder) {
		this.useBorder = useBorder;
	}

	/**
	 * The argument is stored as the page source and later handed to JEditorPane.setPage, which
	 * reads it as a URL, not as markup.
	 */
	public boolean showHtml(String message) {
		pageSource = message;
		loadingPage = true;
		contentType = "text/html";
		return display(showCheckbox, true);
	}

	public boolean showHtmlWithoutIcon(String message) {
		pageSource = message;
		loadingPage = true;
		contentType = "text/html";
		return display(showCheckbox, false);
	}

	public boolean showText(String message) {
		contentType = "text/plain";
		this.message = message;
		return display(showCheckbox, true);
	}

	private JPanel createHeader(JLabel icon) {
		JPanel panel = new JPanel();
		panel.add(icon);
		panel.setBackground(Color.white);
		return panel;
	}

	private boolean display(boolean showCheckBox, boolean showHeader) {

		Container myContainer = getContentPane();
		myContainer.setLayout(new BorderLayout());
		JLabel icon = new JLabel(IconLoader.loadIcon(ProgramInfo.getDialogImagePath()));

		contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBackground(Color.white);

		// The loader thread starts before the dialog is shown, so the page can finish loading
		// while the modal dialog is already waiting.
		if (loadingPage) {
			JLabel loadingLabel = new JLabel("Loading Web Page...", SwingConstants.CENTER);
			contentPanel.add(loadingLabel, BorderLayout.CENTER);
			PageLoaderThread thread = new PageLoaderThread(this);
			thread.start();
		}

		// Plain text goes into a wrapped, read-only text area. In page mode this branch runs only
		// if a failure has already been recorded.
		if (!loadingPage || loadFailed) {
			JTextArea area = new JTextArea();
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			area.setText(message);
			area.setText(message);
			area.setEditable(false);
			area.setFont(icon.getFont());
			area.setBorder(new EmptyBorder(5, 5, 5, 5));
			area.setEditable(false);
			contentPanel.add(area, BorderLayout.CENTER);
		}

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.setBorder(new EmptyBorder(0, 10, 0, 0));
		DialogButtonPanel dialogButtons = new DialogButtonPanel(this, "OK", null, null);
		/*
		 * Create checkbox
		 */

		JCheckBox doNotShowAgainCheckBox = new JCheckBox("Do not show this message again");
		doNotShowAgainCheckBox.setName("checkbox.do_not_show_again");
		if (showCheckBox) {
			bottomPanel.add(doNotShowAgainCheckBox, BorderLayout.WEST);
		}

		bottomPanel.add(dialogButtons, BorderLayout.EAST);

		myContainer.add(contentPanel, BorderLayout.CENTER);
		if (showHeader) {
			myContainer.add(createHeader(icon), BorderLayout.NORTH);
		}
		myContainer.add(bottomPanel, BorderLayout.SOUTH);
		setResizable(false);
		setTitle(title);
		setSize(width, height);
		setLocationRelativeTo(manager.getCurrentMainFrame());
		// Because the dialog is modal, setVisible blocks until OK, Escape or the button panel
		// hides or disposes it, and only then is the checkbox read.
		setModal(true);
		setVisible(true);
		boolean selected = doNotShowAgainCheckBox.isSelected();
		return selected;

	}

	final void loadPage() {
		try {
			JEditorPane htmlArea = new JEditorPane();
			try {
				htmlArea.setContentType(contentType);
				htmlArea.setPage(pageSource);
			} catch (Exception e) {
				throw e;
			}
			// With the border turned off, the page sits flush against the scroll pane. The default
			// adds 5 pixels of padding on each side.
			htmlArea.setBorder(useBorder ? new EmptyBorder(5, 5, 5, 5) : null);
			htmlArea.setEditable(false);

			htmlArea.addHyperlinkListener(new HyperlinkHandler(this));
			// Swing components must be changed on the event dispatch thread, so the swap is queued
			// there instead of done on the loader thread.
			SwingUtilities.invokeLater(new ShowHtmlTask(this, htmlArea));
		} catch (Exception e) {
			loadFailed = true;
			message = "Unable to load the web page with additional information...";
			SwingUtilities.invokeLater(new ShowMessageTask(this));
		}
	}

	@Override
	protected JRootPane createRootPane() {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		// Pressing Escape anywhere in the focused dialog sends the "close" command to
		// actionPerformed below.
		rootPane.registerKeyboardAction(this, "close", stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		if ("ok".equals(actionEvent.getActionCommand()) || "close".equals(actionEvent.getActionCommand())) {
			this.setVisible(false);
		}
	}
}
