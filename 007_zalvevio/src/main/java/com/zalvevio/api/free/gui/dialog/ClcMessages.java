package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.framework.help.HelpFetcher;
import com.zalvevio.api.free.gui.icon.ClcIconSize;
import com.zalvevio.api.free.gui.icon.ClcIconType;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.usage.UsageInformationCollector;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.util.bugsubmission.BugSubmitter;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardDialog;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.server.facade.impl.login.LoginManagerImpl;
import com.zalvevio.client.thin.model.CLCClientSession;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.slf4j.Logger;

/**
 * ClcMessages is a useful class for several kinds of messages dialogs.
 * <br>
 * <h3>Error messages</h3>
 * <br>
 * One scenario of using the class is using the function
 * <code>{@link #showError(Component, String, String)}</code>
 * by which a simple error message dialog with a simple text can be created.
 * <br>
 * Another function is 
 * <code>{@link #showError(Component, String, String, String)}</code>
 * by which the error dialog can also contain a more advanced text, that might be specifically
 * written for a more knowledge demanding end-user, e.g. a technician knowing
 * about java and thus might know how to supply us central developers with as
 * good information as possible to ease remedy of the given error.
 * <br>
 * An even better function is
 * <code>{@link #showError(Component, String, String, List, URL)}</code>
 * by which the message dialog will contain not only a simple text, but that text will have all bits
 * and pieces of causing exception data attached, so that we developers directly can remedy bugs having
 * corresponding advanced messages supplied with the function call. In addition, a submit button will
 * show creating a bug archive so that the end user can e.g. send the archive to us in a convenient manner.
 * <br>
 * <h3>Information messages</h3>
 * In addition to dialogs showing error information, we have functionality
 * for displaying dialogs intended to inform the user about specific
 * things.
 * <br>
 * Two typical scenarios may be that of warning the user and taking care of not
 * repeating itself in vain for a loop through 1000 sequences, and that of
 * informing the user in general about something useful.
 * The 
 * <code>{@link #showWarning(Component, String, String, NeverShowAgainResult)}</code>
 * method should be useful for the first scenario, while the 
 * <code>{@link #showInformation(Component, String, String, Dimension, NeverShowAgainResult)}</code>
 * method should be useful for the second scenario.
 * <br><br>
 * <b>
 * One central point in time are to be considered when designing useful software.
 * These dialogs are not useful if they need to be reacted on in an automatic
 * pipeline session. To overcome this difficulty, notice that some methods above
 * have the parameter 
 * <code>NeverShowAgainResult</code>, which information can be remembered
 * in
 * <code>{@link UserSettingsManager}</code>
 * and thus be incorporated into future calls.
 * </b>
 * <br><br>
 * <h3>Question messages</h3>
 * The
 * <code>{@link #showConfirm(Component, String, String, int)}</code>
 * methods used for asking the user about yes, no and cancel answers.
 * The first method displays simpler dialogs not using the retained knowledge
 * about the implications of questions a user has answered twice.
 * Thus, this method variant should only be used in connection with unique answers.
 * The second method adds the possibility of the user taking decisions about
 * discarding the dialog in the future. Thus, repetitive use of the dialog
 * can be made without annoying Yes answers.
 * <br><br><br>
 * <h3>It is a rule of thumb that the "best" can be obtained easily if used!</h3>
 * 
 */
public class ClcMessages {

	/** Central logger for all dialogs. */
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.UserInterface, "ClcMessages");
	
	/** The central name of all of these dialogs. May be used in unit tests. */
	public static final String DIALOG_NAME = "clc message dialog";
	
	/** 
	 * The central name of all input widgets processing say
	 * strings. May be used in unit tests.
	 */
	public static final String INPUT_WIDGET_NAME = "clc message input";
	
	/** The logical OK button of a dialog. */
	private static final int OK_BUTTON = 1;
	
	/** The logical CANCEL button of a dialog. */
	private static final int CANCEL_BUTTON = 2;
	
	/** The logical HELP button of a dialog. */
	private static final int HELP_BUTTON = 4;
	
	/** The logical YES button of a dialog. */
	private static final int YES_BUTTON = 8;
	
	/** The logical NO button of a dialog. */
	private static final int NO_BUTTON = 16;
	
	/** Stored as result of the last executed method. */
	public static final int CANCEL_OPTION = 0;
	
	/** Stored as result of the last executed method. */
	public static final int OK_OPTION = 1;
	
	/** Stored as result of the last executed method. */
	public static final int NO_OPTION = 2;
	
	/** Stored as result of the last executed method. */
	public static final int YES_OPTION = 3;
	
	/** The internal id representing a YES, NO type of dialog. */
	public static final int YES_NO_OPTIONS = 0;
	
	/** The internal id representing a OK, CANCEL type of dialog. */
	public static final int OK_CANCEL_OPTIONS = 1;
	
	/** The internal id representing a YES, NO, CANCEL type of dialog. */
	public static final int YES_NO_CANCEL_OPTIONS = 2;
	
	/** The internal id representing a message dialog only having the OK button. */
	public static final int ONLY_OK_BUTTON = 4;
	
	/** The used icon size for the popup dialog. */
	private static final ClcIconSize ICONSIZE = ClcIconSize.size48;
	
	/** The used icon type for the popup dialog. */
	private static final ClcIconType ICONTYPE = ClcIconType.NORMAL;
	
	/** The internal id representing the information icon of a dialog. */
	private static final String INFO_ICON = "messages/info";
	
	/** The internal id representing the warning icon of a dialog. */
	private static final String WARNING_ICON = "messages/alert_or_warning_1";
	
	/** The internal id representing the error icon of a dialog. */
	private static final String ERROR_ICON = "messages/exclamation_red";
	
	/** The internal id representing the question icon of a dialog. */
	private static final String QUESTION_ICON = "messages/help_blue";
	
	/** An internal list of remembering seen icons. */
	private static final Map<String, Icon> ICONS = new HashMap<String, Icon>();
	
	/** This static value is the result of the last executed method. */
	private static int result = CANCEL_OPTION;
	
	/** An internal String remembering the name for the confirm button. */
	private static String confirmButtonName;
	
	/** An internal String remembering the name for the cancel button. */
	private static String cancelButtonName;
	
	/** An internal String remembering the name for the help button. */
	private static String helpButtonName;
	
	private static Dimension SHORT_MESSAGE_DIMENSION;
	private static Dimension LONG_MESSAGE_DIMENSION;
	private static Dimension TABBED_MESSAGES_DIMENSION;
	
	private static ClcWizardModel injectedBugSubmitWizardModel = null;
	
	static {
		// The macOS dialog sizes are larger than those on other platforms. All dialog sizes in
		// this class come from these three values unless a caller passes its own size.
		if (Platform.getCurrentPlatform() == Platform.MAC) {
			SHORT_MESSAGE_DIMENSION = new Dimension(400, 300);
			LONG_MESSAGE_DIMENSION = new Dimension(500, 375);
			TABBED_MESSAGES_DIMENSION = new Dimension(510, 405);
			
		} else {
			SHORT_MESSAGE_DIMENSION = new Dimension(360, 200);
			LONG_MESSAGE_DIMENSION = new Dimension(450, 250);
			TABBED_MESSAGES_DIMENSION = new Dimension(460, 280);
		}
	}
	
	/**
	 * A miss on any name loads all four message icons at once. A failure is only logged, so the
	 * map may stay partly filled and the returned icon may be null. The method is synchronized
	 * because ICONS is a plain HashMap shared across threads. addIconIfNotPresent is only called
	 * from here, so it runs under the same lock.
	 */
	private static synchronized Icon getIcon(String icon) {
		if (!ICONS.containsKey(icon)) {
			try {
				addIconIfNotPresent(QUESTION_ICON);
				addIconIfNotPresent(WARNING_ICON);
				addIconIfNotPresent(INFO_ICON);
				addIconIfNotPresent(ERROR_ICON);			
			} catch (Exception e) {
				LOGGER.error("Problem loading icons", e);
			}
		}
			
		return ICONS.get(icon);
	}
	
	private static void addIconIfNotPresent(String iconName) {
		if (!ICONS.containsKey(iconName)) {
			DefaultClcIcon icon = new DefaultClcIcon(iconName);
			// Each icon is stored already scaled to the 48-pixel normal variant, so later lookups
			// do no resizing.
			ICONS.put(iconName, icon.deriveIconVariant(ICONSIZE, ICONTYPE));
		}
	}
	
	/** 
	 * This action disposes the display dialog, in this case the dialog
	 * seen as the parent to a given component.
	 */
	private static class CloseAction implements ActionListener {
	    /** 
	     * When the component's parent dialog is found out, it is put
	     * invisible and disposed.
	     */ 
	    public void actionPerformed(ActionEvent e) {
	    	// This assumes the button sits inside a Dialog; any other window ancestor fails the
	    	// cast. The dialog is hidden before it is disposed, which ends the modal setVisible
	    	// call waiting on it.
	    	Component source = (Component) e.getSource();
	        Dialog w = (Dialog) SwingUtilities.getWindowAncestor(source);
	        w.setVisible(false);
	        w.dispose();
	    }
	}
	
	/**
	 * An interface for easing swapping input widgets supplying the results of
	 * an Alert showInputDialog-like popup.
	 */
	private interface OutputableComponent {
		/** 
		 * Calling this method will retrieve the component of type JComponent
		 * supplying the answers in form of a number of strings.
		 * @return the concrete component
		 */
		public JComponent getComponent();
		
		/** 
		 * Calling this method will retrieve the output string of the concrete
		 * widget as the user has filled in his answer.
		 * @return the String result of the widget.
		 */
		public String getOutput();
	}
	
	/**
	 * Resets the static result variable to a default starting point.
	 */
	private static void resetResults() {
		// Every dialog that reports a result calls this first, so an answer from a previous dialog
		// is never returned.
		result = CANCEL_OPTION;
	}
	
	public static ClcDialog createDialog(Component parent, String title, JComponent contents, Dimension size) {
		return createDialog(parent, title, contents, size, false);
	}
	
	/**
	 * ClcDialog needs a Frame or Dialog owner. The parent itself is used when it is one; otherwise
	 * its nearest window is used if it is a Frame or Dialog. In every other case, including a null
	 * parent, WorkbenchManager.dummyFrame is used.
	 */
	public static Window getDialogOrFrame(Component component) {
		if (component instanceof Frame || component instanceof Dialog) {
			return (Window) component;
		} else if (component != null) {
			Window window = SwingUtilities.getWindowAncestor(component);
			if (window instanceof Dialog || window instanceof Frame) {
				return window;
			}
		}
		return WorkbenchManager.dummyFrame;
	}
	
	/**
	 * Creates a simple dialog given a parent component, a title dialog text, its
	 * content component and the wanted dimension for the returned
	 * dialog.
	 * @param parent the parent
	 * @param title the title
	 * @param contents the contents 
	 * @param size the size
	 * @return the produced
	 * <code>{@link ClcDialog}</code>. 
	 */
	private static ClcDialog createDialog(Component parent, String title,
			                              JComponent contents, Dimension size, boolean pack) {
		Window window = getDialogOrFrame(parent);
			
		ClcDialog dialog = new ClcDialog(window,
										 confirmButtonName,
					                     cancelButtonName,
					                     helpButtonName);
		dialog.setName(DIALOG_NAME);
		dialog.setModal(true);
		
		dialog.setTitle(title);
		// When packing, the dialog's height comes from the contents. Its width is pinned by the
		// zero-height label in row 0, and HORIZONTAL fill stretches the contents to that width.
		// The height of size is ignored in this case.
		if (pack) {
			JPanel panel = new JPanel(new GridBagLayout());
			panel.setBorder(BorderFactory.createEtchedBorder());
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0);

			// zero-height label that fixes the width of the packed dialog
			JLabel label = new JLabel();
			label.setPreferredSize(new Dimension(size.width, 0));
			
			panel.add(label, gbc);
			gbc.gridy = 1;
			panel.add(contents, gbc);
			dialog.setComponent(panel);
			dialog.pack();
		} else {			
			dialog.setComponent(contents);
			dialog.setSize(size);
		}
		
		// The dialog is centred on the resolved owner window, not on the passed component.
		dialog.setLocationRelativeTo(window);
		
		return dialog;
	}
	
	public static Icon getErrorIcon() {
		return getIcon(ERROR_ICON);
	}
	
	public static Icon getWarningIcon() {
		return getIcon(WARNING_ICON);
	}
	
	public static Icon getInfoIcon() {
		return getIcon(INFO_ICON);
	}
	
	public static Icon getQuestionIcon() {
		return getIcon(QUESTION_ICON);
	}
	
	public static Component createMainFrameErrorComponent(final JFrame frame,
			                                              String message,
			                                              Exception e,
			                                              final URL bugSubmissionURL,
			                                              Icon icon) {
		// The exception is turned into a stack trace string, including session info, which then
		// serves as the advanced message.
		return createMainFrameErrorComponent(frame, message, createStackTraceString(e), bugSubmissionURL, icon);
	}
	
	public static Component createMainFrameErrorComponent(final JFrame frame,
	                                                      String message,
	                                                      String advancedMessage,
	                                                      final URL bugSubmissionURL,
	                                                      Icon icon) {
		final JPanel result = new JPanel(new BorderLayout());
		result.setName("error.panel");
		
		JComponent normalPane = getMessageComponent(message, icon);
		normalPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		// When an advanced message is given, it starts hidden and the button toggles it.
		// revalidate and repaint are needed so the panel re-lays out after the visibility change.
		// Without an advanced message, only the plain message is shown.
		if (advancedMessage != null) {
			final JComponent cadvancedPane = getAdvancedMessageComponent(advancedMessage);
			cadvancedPane.setVisible(false);
			cadvancedPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), cadvancedPane.getBorder()));

			final JButton showHideButton = new JButton("Show details");
			showHideButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					cadvancedPane.setVisible(!cadvancedPane.isVisible());
					showHideButton.setText(cadvancedPane.isVisible() ? "Hide details" : "Show details");
					result.revalidate();
					result.repaint();
				}
				
			});
			
			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
			buttonPanel.add(showHideButton);
			if (bugSubmissionURL != null) {
				JButton submitBugButton = createBugSubmissionButton(BugSubmission.CLC_URL, frame, null, advancedMessage, null);
				buttonPanel.add(submitBugButton);
			}
			
			JPanel northPanel = new JPanel(new BorderLayout());
			northPanel.add(normalPane, BorderLayout.CENTER);
			northPanel.add(buttonPanel, BorderLayout.SOUTH);
			
			result.add(northPanel, BorderLayout.NORTH);
			result.add(cadvancedPane, BorderLayout.CENTER);
		} else {
			result.add(normalPane, BorderLayout.NORTH);
		}
	
		return result;
	}

	private static JComponent getMessageComponent(String text, Icon icon) {
		
		JComponent component;
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 12);
		
		JLabel label = new JLabel(icon);
		panel.add(label, gbc);
		
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 0, 0, 0);
		
		JTextArea field = new JTextArea();
		field.setName("dialogtextfield");
		field.setText(text);
		// The caret is placed at 0 so a long message opens scrolled to its top.
		field.setCaretPosition(0);
		field.setLineWrap(true);
		field.setWrapStyleWord(true);
		field.setFont(UIManager.getFont("OptionPane.font"));
		field.setEditable(false);
		// The label background makes the read-only text area look like a label rather than an
		// input field.
		field.setBackground(UIManager.getColor("Label.background"));
		// The scroll pane reports a fixed 200x200 as its minimum, preferred and maximum size. This
		// keeps a long, wrapped text from dictating the dialog's size. BOTH fill still stretches
		// the pane to fill its cell.
		panel.add( new JScrollPane( field ) {
			
				private static final long serialVersionUID = -314615548836692341L;
			private final Dimension size = new Dimension( 200, 200 );

			public Dimension getMinimumSize() {

				return size;
			}
			
			public Dimension getPreferredSize() {
				return size;
			}
			
			public Dimension getMaximumSize() {
				return size;
			}
		} , gbc);
		
		component = panel;
		
		return component;
	}
	
	private static JComponent getAdvancedMessageComponent(String text) {
		JTextArea result = new JTextArea(text);
		result.setName("advanced.message");
		result.setEditable(false);
		result.setLineWrap(true);
		result.setBackground(UIManager.getColor("Label.background"));
		return new JScrollPane(result, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	}
	
	private static void createButtons(int buttons) {
		// The three button names are static fields that createDialog reads when it builds the
		// ClcDialog. This method must run before createDialog, and every call first clears all
		// three so names from an earlier dialog never carry over.
		confirmButtonName = null;
		cancelButtonName = null;
		helpButtonName = null;
		if ((buttons & OK_BUTTON) == OK_BUTTON) {
			confirmButtonName = "OK";
		}
		if ((buttons & CANCEL_BUTTON) == CANCEL_BUTTON) {
			cancelButtonName = "Cancel";
		}
		// YES replaces the OK label and NO (below) replaces the Cancel label, because both pairs
		// share the dialog's confirm and cancel slots. A mask of YES_BUTTON | NO_BUTTON = 8 | 16 =
		// 24 gives "Yes"/"No"; OK_BUTTON | CANCEL_BUTTON = 1 | 2 = 3 gives "OK"/"Cancel".
		if ((buttons & YES_BUTTON) == YES_BUTTON) {
			confirmButtonName = "Yes";
		}
		if ((buttons & NO_BUTTON) == NO_BUTTON) {
			cancelButtonName = "No";
		}
		if ((buttons & HELP_BUTTON) == HELP_BUTTON) {
			helpButtonName = "Help";
		}
	}
	
	/**
	 * The mask uses the private button bits (OK=1, CANCEL=2, HELP=4, YES=8, NO=16), not the public
	 * *_OPTIONS ids. It must match the mask given to createButtons, so that each listener lands on
	 * a button that was actually named. The help bit only attaches a listener; when help is null,
	 * callers enable help through the HelpBroker instead.
	 */
	private static void addActionListeners(int buttons,
			                               ClcDialog dialog,
			                               ActionListener confirm,
			                               ActionListener cancel,
			                               ActionListener help) {
		if ((buttons & OK_BUTTON) == OK_BUTTON) {
			JButton b = dialog.getConfirmButton();
			dialog.getRootPane().setDefaultButton(b);
			b.addActionListener(confirm);
		}
		if ((buttons & CANCEL_BUTTON) == CANCEL_BUTTON) {
			JButton b = dialog.getCancelButton();
			b.addActionListener(cancel);
		}
		if ((buttons & YES_BUTTON) == YES_BUTTON) {
			JButton b = dialog.getConfirmButton();
			dialog.getRootPane().setDefaultButton(b);
			b.addActionListener(confirm);
		}
		if ((buttons & NO_BUTTON) == NO_BUTTON) {
			JButton b = dialog.getCancelButton();
			b.addActionListener(cancel);
		}
		if ((buttons & HELP_BUTTON) == HELP_BUTTON) {
			JButton b = dialog.getHelpButton();
			b.addActionListener(help);			
		}
	}
	
	/**
	 * Show error message.
	 * @param parent the parent component
	 * @param title the given title
	 * @param message the message string
	 */
	public static void showError(Component parent, String title, String message) {
		showError(parent, title, message, SHORT_MESSAGE_DIMENSION);
	}
	
	/**
	 * Makes the dialog visible. Notice that the method is modal,
	 * and makes the execution stop at this point giving the user
	 * knowledge of the content in a given message dialog.
	 * @param parent the parent component
	 * @param title the given title
	 * @param message the message string
	 * @param dimension the wanted dimension of the dialog
	 */
	public static void showError(Component parent, String title, String message, Dimension dimension) {
		createError(parent, title, message, dimension).setVisible(true);
	}
	
	public static ClcDialog createError(Component parent, String title, String message) {
		return createError(parent, title, message, SHORT_MESSAGE_DIMENSION);
	}
	
	public static ClcDialog createError(Component parent, String title, String message, Dimension dimension) {
		resetResults();
		
		JComponent contents = getMessageComponent(message, getErrorIcon());
		createButtons(OK_BUTTON);
		ClcDialog dialog = createDialog(parent, title, contents, dimension);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		
		return dialog;
	}
	
	
	/**
	 * Shows a message dialog with a simple message for hard knowledge end users and a
	 * more advanced one intended for easing developers in debugging the cause of error.
	 * @param parent the parent component
	 * @param title the given title
	 * @param message the message string
	 * @param advancedMessage stack trace strings, debugging information, logging info
	 * 
	 */
	public static void showError(Component parent, String title, String message, String advancedMessage) {
		showError(parent, title, message, advancedMessage, TABBED_MESSAGES_DIMENSION);
	}
	
	/**
	 * Makes the dialog visible. Notice that the method is modal,
	 * and makes the execution stop at this point giving the user
	 * knowledge of the content in a given message dialog.
	 * @param parent the parent component
	 * @param title the given title
	 * @param message the message string
	 * @param advancedMessage stack trace strings, debugging information, logging info
	 * @param dimension the wanted dimension of the dialog
	 */
	public static void showError(Component parent, String title, String message, String advancedMessage, Dimension dimension) {
		createError(parent, title, message, advancedMessage, null, dimension, null, true).setVisible(true);
	}
	
	private static ClcDialog createError(Component parent,
			                             String title,
			                             String message,
			                             String advancedMessage,
			                             URL bugSubmissionURL,
			                             Dimension dimension,
			                             List<? extends Throwable> throwables,
			                             boolean showAdvanced) {
		resetResults();
		
		JComponent normal = getMessageComponent(message, getErrorIcon());
		normal.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setName("message.dialog.tabbedpane");
		tabbedPane.addTab("Message", normal);
		
		// The Advanced tab is shown when requested or always in DEBUGMODE. advancedMessage is only
		// read when this tab is added.
		if (showAdvanced || ApplicationContext.DEBUGMODE) {
			tabbedPane.addTab("Advanced", getAdvancedMessageComponent(advancedMessage));
		}
		
		createButtons(OK_BUTTON);
		ClcDialog dialog = createDialog(parent, title, tabbedPane, dimension);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		
		// The dialog is passed both as the owner of the bug wizard and as the dialog to dispose.
		if (bugSubmissionURL != null) {
			dialog.addButton(createBugSubmissionButton(bugSubmissionURL, dialog, dialog, advancedMessage, throwables));
		}

		return dialog;
	}
	
	/**
	 * Makes the dialog visible. Notice that the method is modal,
	 * and makes the execution stop at this point giving the user
	 * knowledge of the content in a given message dialog.
	 * @param parent the parent component
	 * @param title the given title
	 * @param message the message string.
	 * @param throwables the exceptions.
	 * @param bugSubmissionURL the URL where the bug will be sent.
	 * @param buttonTypes the involved possible buttons.
	 * @return OK_OPTION if the confirm button was pressed, otherwise CANCEL_OPTION.
	 */
	public static int showErrorConfirm(Component parent, String title, String message, final List<Throwable> throwables,
	                                   final URL bugSubmissionURL, int buttonTypes) {
		resetResults();
		
		String advancedMessage = createStackTraceString(throwables);
		
		JComponent normal = getMessageComponent(message, getErrorIcon());
		normal.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Normal", normal);
		tabbedPane.addTab("Advanced", getAdvancedMessageComponent(advancedMessage));
		
		// Any buttonTypes other than OK_CANCEL_OPTIONS gives Yes/No buttons. Both confirm buttons
		// store OK_OPTION and both cancel buttons store CANCEL_OPTION.
		int buttonMask = YES_BUTTON | NO_BUTTON;
		if (buttonTypes == OK_CANCEL_OPTIONS) {
			buttonMask = OK_BUTTON | CANCEL_BUTTON;
		}
		createButtons(buttonMask);
		
		CloseAction cancelAction = new CloseAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				result = CANCEL_OPTION;
				super.actionPerformed(event);
			}
		};
		CloseAction okAction = new CloseAction() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				result = OK_OPTION;
				super.actionPerformed(event);
			}
		};
		
		ClcDialog dialog = createDialog(parent, title, tabbedPane, TABBED_MESSAGES_DIMENSION);

		addActionListeners(buttonMask, dialog, okAction, cancelAction, null);
		
		if (bugSubmissionURL != null) {
			dialog.addButton(createBugSubmissionButton(bugSubmissionURL, dialog, dialog, advancedMessage, throwables));
		}

		dialog.setVisible(true);
		
		return result;
	}
	
	/**
	 * Shows an error containing a stack trace, plus an easy way of sending a bug fix
	 * request to support
	 *  
	 * @param parent The component in which this is shown
	 * @param title Title of the dialog containing the message
	 * @param message The message itself
	 * @param throwable The exception that occured
	 * @param bugSubmissionURL The URL that the bug report should be submitted to
	 */
	public static void showError(Component parent, String title, String message, Throwable throwable, URL bugSubmissionURL) {
		ArrayList<Throwable> throwables = new ArrayList<Throwable>(1);
		throwables.add(throwable);
		showError(parent, title, message, throwables, bugSubmissionURL);
	}
	
	/**
	 * Shows an error containing a stack trace, plus an easy way of sending a bug fix
	 * request to support - with an EXTRA message for the END USER
	 *  
	 * !!!
	 * NB!!! ERROR MESSAGES SHOULD BE KEPT AS LOW AS POSSIBLE
	 * !!!
	 *  
	 *  
	 * @param parent The component in which this is shown
	 * @param title Title of the dialog containing the message
	 * @param message The message itself
	 * @param throwable The exception that occured
	 * @param bugSubmissionURL The URL that the bug report should be submitted to
	 */
	public static void showEndUserError(Component parent, String title, String message, Throwable throwable, URL bugSubmissionURL) {
		// The text shown is the caller's message plus a blank line and a cause summary. The
		// out-of-disk-space hint takes priority over the summary.
		StringBuilder extendedMessage = new StringBuilder(message); 
		
		extendedMessage.append("\n\n");
		if(containsOutOfDiskSpaceMessage(throwable)) {
			extendedMessage.append(getOutOfDiskSpaceUserMessage(throwable));	
		} else if ( throwable.getCause() == null ) {
			extendedMessage.append( throwable.getMessage() ).append( '\n' );
		} else {
			
			
			// Lists the messages along the cause chain, skipping repeats. At most five distinct
			// messages are printed. messageNumber only grows when a new message is printed, so for
			// a chain "x" -> "x" -> "y" the output is "Error 1: x", then "Error 2: y". A null
			// message is printed once as "null".
			int messageNumber = 1;
			Set<String> seenMessages = new HashSet<String>();
			Throwable curThrowable = throwable;
			while( curThrowable!=null &&  messageNumber<=5 ) {
				
				String curMessage = curThrowable.getMessage();
				if( !seenMessages.contains( curMessage ) ) {
					extendedMessage.append( "Error " +  messageNumber + ": " ).append( curMessage );
					extendedMessage.append('\n');
					messageNumber++;
					seenMessages.add( curMessage );
				}
				
				curThrowable = curThrowable.getCause();
			}
		}
		
		if ( bugSubmissionURL!=null ) {
			extendedMessage.append( "\nIf the cause of this error is not clear and you would like" +
			" help from our Support team, please press the button labeled \"Contact Support\"." );
		}
		
		// showAdvanced is false, so the Advanced tab appears only in DEBUGMODE. The full stack
		// trace still goes to the bug submission button whenever a URL is given.
		createError( parent,  title, extendedMessage.toString(),  createStackTraceString(throwable),
				bugSubmissionURL, TABBED_MESSAGES_DIMENSION,
				CreateList.of(throwable), false ).setVisible(true);
	}
	
	/**
	 * Shows an error containing a stack trace, plus an easy way of sending a bug fix
	 * request to support
	 * @param parent The component in which this is shown
	 * @param title Title of the dialog containing the message
	 * @param message The message itself
	 * @param throwables The exceptions that occured
	 * @param bugSubmissionURL The URL that the bug report should be submitted to
	 */
	public static void showError(Component parent, String title, String message, List<? extends Throwable> throwables, URL bugSubmissionURL) {
		String extendedMessage = message;
		// Each throwable is passed to the usage collector in list order. The loop stops at the
		// first out-of-disk-space throwable, so its hint is appended only once, and the throwables
		// after it are neither checked nor passed to the collector.
		for (Throwable t : throwables) {
			UsageInformationCollector usageInformationCollector = WorkbenchManager.getSharedInstance().getUsageInformationCollector();
			if (usageInformationCollector != null) {
				usageInformationCollector.uncaughtException(t);
			}
			
			if (containsOutOfDiskSpaceMessage(t)) {
				extendedMessage += "\n\n" + getOutOfDiskSpaceUserMessage(t);
				break;
			}
		}
		createError(parent,  title, extendedMessage, createStackTraceString(throwables),
				bugSubmissionURL, TABBED_MESSAGES_DIMENSION, throwables, true ).setVisible(true);
	}
	
	/**
	 * 
	 * Creates an error containing a stack trace, plus an easy way of sending a bug fix
	 * request to support
	 * @param parent The component in which this is shown
	 * @param title Title of the dialog containing the message
	 * @param message The message itself
	 * @param throwables The exceptions that occured
	 * @param bugSubmissionURL The URL that the bug report should be submitted to
	 */
	public static ClcDialog createError(Component parent, String title, String message, List<? extends Throwable> throwables, URL bugSubmissionURL) {
		return createError(parent, title, message, createStackTraceString(throwables), bugSubmissionURL, TABBED_MESSAGES_DIMENSION, throwables, true);
	}
	
	private static JButton createBugSubmissionButton(final URL bugSubmissionURL,
			                                         final Component owner, 
			                                         final Dialog dialogToDispose,
			                                         final String stackTrace,
			                                         final List<? extends Throwable> throwables) {
		JButton bugBut = new JButton("Contact Support...");
		bugBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new wizard model and dialog are built on each click, so repeated clicks start
				// fresh submissions.
				ClcWizardModel wModel = BugSubmitter.createWizardModel(bugSubmissionURL, dialogToDispose, stackTrace, throwables);
				final ClcWizardDialog d = new ClcWizardDialog(SwingUtilities.getWindowAncestor(owner), wModel);
				// The text change is queued instead of made directly. The modal setVisible below
				// blocks, so the change runs once the wizard is showing, after its construction
				// has finished. In DEBUGMODE the finish action is labelled as saving an archive
				// instead of sending.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						d.getFinishButton().setText(ApplicationContext.DEBUGMODE ? "Save bug archive to current dir" : "Send");
					}
				});
				d.setVisible(true);
			}
		});
		
		return bugBut;
	}
	
	/**
	 * Extracts the message and stack trace from a throwable
	 * @param throwable The error to extract from
	 * @return The message including the stack trace
	 */
	public static String createStackTraceString(Throwable throwable) {
		// The PrintWriter writes into an in-memory StringWriter. After the trace, the login info
		// is appended, which is an empty string when there is no login session.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw, true);
		throwable.printStackTrace(pw);
		
		pw.println(getLoginInfo());
		
		pw.close();
		try {
			sw.close();
		} catch (IOException e) {
		}
		
		return sw.toString();
	}
	
	/**
	 * Walks the whole cause chain recursively. Only IOException messages containing one of the two
	 * phrases count. A null throwable or a chain without a match gives false.
	 */
	private static boolean containsOutOfDiskSpaceMessage(Throwable t) {
		if (t == null) {
			return false;
		}
		
		if (t instanceof IOException) {
			String message = ((IOException) t).getMessage();
			if (message != null && (message.contains("not enough space") || message.contains("No space left"))) {
				return true;
			}
		}
		
		Throwable cause = t.getCause();
		if (cause != null) {
			return containsOutOfDiskSpaceMessage(cause);
		}
		
		return false;
	}
	
	private static String getOutOfDiskSpaceUserMessage(Throwable throwable) {
		String res = "Most likely cause: There is not enough free space for temporary files.\n";
		res += "Temp folder location (workbench): " + System.getProperty("java.io.tmpdir") + "\n";
		res += "Error message: " + throwable.getMessage() + "\n";
		res += "If the error occurred on the server, temp folder is located elsewhere.\n";
		
		return res;
	}
	
	/**
	 * Throwables are numbered from 1, and each trace is preceded by the disk-space hint when one
	 * applies. An empty list gives an empty string. Because every trace ends with the login info,
	 * the session line repeats once per throwable.
	 */
	private static String createStackTraceString(List<? extends Throwable> throwables) {
		String stackTraceDescription = "";
		
		int i = 1;
		for (Throwable throwable : throwables) {
			if (containsOutOfDiskSpaceMessage(throwable)) {
				stackTraceDescription += getOutOfDiskSpaceUserMessage(throwable) + "\n";
			}
			stackTraceDescription += "Exception " + i + ":\n";
			stackTraceDescription += createStackTraceString(throwable);
			i++;
		}
		
		return stackTraceDescription;
	}
	

	/**
	 * Extracts login info and assoiated data from the session if a defualt session exists
	 * @return systemt debugging data regarding session in question
	 */
	private static String getLoginInfo() {
		// An empty string is returned when no session exists, so the stack trace is left without a
		// session line.
		CLCClientSession session = LoginManagerImpl.getManager().getLoginSession();
		
		if (session == null) {
			return "";
		}
		
		return "\n\n*** Exception injected server session info:" 
		+ "server=" + session.getServerName()  + ":" + session.getServerPort() 
		+ ",client=" + session.getClientHost() + ",user=" 
		+ session.getUsername() + ",sessionId=" + session.getSessionId() + "***\n";
	}

	/**
	 * Shows a warning containing a message.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 * @param pack whether to pack the dialog
	 */
	public static void showWarning(Component parent, String message, String title, boolean pack) {
		showWarning(parent, message, title, (NeverShowAgainResult)null, SHORT_MESSAGE_DIMENSION, pack);
	}
	
	/**
	 * Shows a warning containing a message.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 */
	public static void showWarning(Component parent, String message, String title) {
		showWarning(parent, message, title, (NeverShowAgainResult)null, SHORT_MESSAGE_DIMENSION, false);
	}
	
	/** 
	 * Shows a warning dialog.
	 * @param parent the component hosting the dialog
	 * @param message the warning message
	 * @param title the title of the dialog
	 * @param dimension the dimensions of the dialog 
	 */
	public static void showWarning(Component parent, String message, String title, Dimension dimension) {
		showWarning(parent, message, title, (NeverShowAgainResult)null, dimension, false);
	}
	
	/** 
	 * Shows a warning dialog.
	 * @param parent the component hosting the dialog
	 * @param message the warning message
	 * @param title the title of the dialog
	 * @param showAnswer a result the user can set to remember in future this dialog
	 * doesn't need to be shown again.
	 */
	public static void showWarning(Component parent, String message, String title, NeverShowAgainResult showAnswer) {
		showWarning(parent, message, title, showAnswer, SHORT_MESSAGE_DIMENSION, false);
	}
	
	/** 
	 * Shows a warning dialog.
	 * @param parent the component hosting the dialog
	 * @param message the warning message
	 * @param title the title of the dialog
	 * @param manager the workbench manager from which a "never again"
	 * answer is checked if to be displayed again.
	 * @param neverShowAgainKey the key of the dialog that is checked against in the workbench manager.
	 */
	public static void showWarning(Component parent, String message, String title, WorkbenchManager manager,
	                               String neverShowAgainKey) {
		NeverShowAgainResult neverShowDialogAgain = new NeverShowAgainResult();
		// Nothing is shown when the setting says the dialog should be suppressed. After the dialog
		// closes, the setting is stored as the inverse of the checkbox.
		if (manager.getUserSettingsManager().shouldDialogShow(neverShowAgainKey)) {
			showWarning(parent, message, title, neverShowDialogAgain);
			manager.getUserSettingsManager().setDialogShouldShow(neverShowAgainKey, !neverShowDialogAgain.isSet());
		}
	}
	
	/** 
	 * Shows a warning dialog.
	 * @param parent the component hosting the dialog
	 * @param message the warning message
	 * @param title the title of the dialog
	 * @param showAnswer a result the user can set to remember in future this dialog
	 * doesn't need to be shown again.
	 * @param dimension the dimensions of the dialog 
	 */
	public static void showWarning(Component parent, String message, String title, NeverShowAgainResult showAnswer, Dimension dimension) {
		showWarning(parent, message, title, showAnswer, dimension, false);
	}
	
	/** 
	 * Shows a warning dialog.
	 * @param parent the component hosting the dialog
	 * @param message the warning message
	 * @param title the title of the dialog
	 * @param showAnswer a result the user can set to remember in future this dialog
	 * doesn't need to be shown again.
	 * @param dimension the dimensions of the dialog
	 */
	public static void showWarning(Component parent, String message, String title, NeverShowAgainResult showAnswer, Dimension dimension, boolean pack) {
		resetResults();
		
		JComponent contents = getMessageComponent(message, getWarningIcon());
		createButtons(OK_BUTTON);
		ClcDialog dialog = createDialog(parent, title, contents, dimension, pack);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		
		// The never-show-again checkbox must be enabled before the modal show. Its state can only
		// be read after setVisible returns.
		if (showAnswer != null) {
			dialog.setShowNeverAgain();
		}
		
		dialog.setVisible(true);
		
		if (showAnswer != null) {
			showAnswer.set(dialog.shouldNeverShowAgain());
		}
	}
	
	/**
	 * Creates a simple warning dialog without displaying it.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 */
	public static ClcDialog createWarning(Component parent, String message, String title) {
		JComponent contents = getMessageComponent(message, getWarningIcon());
		createButtons(OK_BUTTON);
		ClcDialog dialog = createDialog(parent, title, contents, SHORT_MESSAGE_DIMENSION, false);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		return dialog;
	}
	
	/**
	 * Shows a simple information dialog with an OK buttton.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 */
	public static void showInformation(Component parent, String message, String title) {
		showInformation(parent, message, title, SHORT_MESSAGE_DIMENSION);
	}
	
	/**
	 * Shows a simple information dialog with an OK buttton.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 * @param showAnswer if this is not null, then a check box for not
	 * showing this dialog ever anymore is displayed, and the objects
	 * boolean value is changed thus.
	 */
	public static void showInformation(Component parent, String message, String title, NeverShowAgainResult showAnswer) {
		showInformation(parent, message, title, SHORT_MESSAGE_DIMENSION, showAnswer);
	}
	
	/**
	 * Shows a simple information dialog with an OK button.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 * @param newDimDialog the wanted dimension of the dialog
	 */
	public static void showInformation(Component parent, String message, String title, Dimension newDimDialog) {
		showInformation(parent, message, title, newDimDialog, null);
	}
	
	/**
	 * Shows a simple information dialog with an OK button.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 * @param newDimDialog the wanted dimension of the dialog
	 * @param showAnswer if this is not null, then a check box for not
	 * showing this dialog ever anymore is displayed, and the objects
	 * boolean value is changed thus.
	 */
	public static void showInformation(Component parent, String message, String title, Dimension newDimDialog, NeverShowAgainResult showAnswer) {
		resetResults();
		
		JComponent contents = getMessageComponent(message, getInfoIcon());
		createButtons(OK_BUTTON);
		ClcDialog dialog = createDialog(parent, title, contents, newDimDialog);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		
		if (showAnswer != null) {
			dialog.setShowNeverAgain();
		}
		
		dialog.setVisible(true);
		
		if (showAnswer != null) {
			showAnswer.set(dialog.shouldNeverShowAgain());
		}
	}
	
	/**
	 * Shows a simple information dialog with an OK button and appropriate help button.
	 * @param parent the parent component
	 * @param message the message string
	 * @param title the given title
	 * @param newDimDialog the wanted dimension of the dialog
	 * @param helpId the ID of help topic
	 * @param helpBroker the help borker
	 */
	public static void showInformation(Component parent, String message, String title, Dimension newDimDialog, String helpId, HelpBroker helpBroker) {
		resetResults();
		
		JComponent contents = getMessageComponent(message, getInfoIcon());
		// The HELP bit only names the Help button. Its action comes from helpBroker below, so
		// addActionListeners gets only the OK bit, and helpBroker must be non-null.
		createButtons(OK_BUTTON | HELP_BUTTON);
		ClcDialog dialog = createDialog(parent, title, contents, newDimDialog);
		addActionListeners(OK_BUTTON, dialog, new CloseAction(), null, null);
		
		String helpReference = HelpFetcher.fetchHelpReference(helpId);
		helpBroker.enableHelpOnButton(dialog.getHelpButton(), helpReference, helpBroker.getHelpSet());
		
		dialog.setVisible(true);
	}
	
	private static class OutputableTextField implements OutputableComponent {
		private JTextField textField;

		public OutputableTextField() {
			textField = new JTextField();
		}
		
		@Override
		public JComponent getComponent() {
			return textField;
		}
		
		@Override
		public String getOutput() {
			return textField.getText();
		}
	}
	
	private static class OutputableComboBox implements OutputableComponent {
		private JComboBox<String> comboBox;

		public OutputableComboBox(String[] items) {
			comboBox = new JComboBox<String>(items);
		}
		
		@Override
		public JComponent getComponent() {
			return comboBox;
		}
		
		@Override
		public String getOutput() {
			return (String) comboBox.getSelectedItem();
		}
	}
	
	/**
	 * Creates a <code>OutputableComponent</code> component that supplies a way
	 * of easily asking for one of some String items.
	 * @param defaultValues the supplied wanted values
	 * @return if exactly 1 item, a <code>JTextField</code> is returned, otherwise an
	 * editable <code>JComboBox</code>.
	 */
	private static OutputableComponent createInputComponent(String[] defaultValues) {
		// Both branches read defaultValues[0], so the array must hold at least one entry. With
		// exactly one entry, a text field is used with its whole text selected, so typing replaces
		// the default. With more entries, an editable combo box is used and the first entry's
		// length sets the selection.
		if (defaultValues.length == 1) {
			OutputableTextField outputableTextField = new OutputableTextField();
			JTextField comp = outputableTextField.textField;
			comp.setName(INPUT_WIDGET_NAME);
			comp.setText(defaultValues[0]);
			comp.setSelectionStart(0);
			comp.setSelectionEnd(defaultValues[0].length());
			return outputableTextField;
		} else {
			OutputableComboBox outputableComboBox = new OutputableComboBox(defaultValues);
			
			JComboBox<String> comp = outputableComboBox.comboBox;
			comp.setName(INPUT_WIDGET_NAME);
			comp.setEditable(true);
			Component c = comp.getEditor().getEditorComponent();
			
			if (c instanceof JTextField) {
				((JTextField)c).setSelectionStart(0);
				((JTextField)c).setSelectionEnd(defaultValues[0].length());
			}
			
			return outputableComboBox;
		}
	}
	
	/**
	 * Displays a modal input dialog containing an input-field requiring text data from the user.
	 * @param parent the parent component serving as host for the dialog
	 * @param message the message to display
	 * @param title the title to display
	 * @return the given input data from the user as a string. null is returned
	 * if the user presses cancel.
	 */
	public static String showInputDialog(Component parent, String message, String title) {
		return showInputDialog(parent, message, title, new OutputableTextField(), null, null, false);
	}
	
	/**
	 * Displays a modal input dialog containing an input-field requiring text data from the user,
	 * presenting the supplied default answers as inputs.
	 * @param parent the parent component serving as host for the dialog
	 * @param message the message to display
	 * @param title the title to display
	 * @param defaultAnswers the default given answers of an intelligent use as inputs
	 * @return the given input data from the user as a string. null is returned
	 * if the user presses cancel.
	 */
	public static String showInputDialog(Component parent, String message, String title, String[] defaultAnswers) {
		return showInputDialog(parent, message, title, null, null, defaultAnswers);
	}

	/**
	 * Displays a modal input dialog containing an input-field requiring text data from the user,
	 * presenting the supplied default answers as inputs.
	 * @param parent the parent component serving as host for the dialog
	 * @param message the message to display
	 * @param title the title to display
	 * @param helpId the ID of help topic
	 * @param helpBroker the help borker
	 * @param defaultAnswers the default given answers of an intelligent use as inputs
	 * @param packDialog whether to pack the resulting dialog
	 * @return the given input data from the user as a string. null is returned
	 * if the user presses cancel.
	 */
	public static String showInputDialog(Component parent, String message, String title, String helpId, HelpBroker helpBroker, String[] defaultAnswers, boolean packDialog) {
		return showInputDialog(parent, message, title, createInputComponent(defaultAnswers), helpId, helpBroker, packDialog);
	}
	
	private static String showInputDialog(Component parent, final String message, String title, final OutputableComponent outputableComponent, String helpId, HelpBroker helpBroker, boolean packDialog) {
		final SingleReference<String> answer = new SingleReference<String>(null);
		
		JLabel label = new JLabel(message);
	
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		
		GridBagConstraints constraints = new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 2), 0, 0);
		panel.add(label, constraints);
		
		constraints.gridy++;
		panel.add(outputableComponent.getComponent(), constraints);
		
		// A Help button is created only when helpId is given. In that case helpBroker must be
		// non-null, because it is used to wire the button below.
		String hTitle = helpId == null ? null : "Help";

		Window window = getDialogOrFrame(parent);
		// The answer is set only when the confirm button is pressed. Cancel or closing the window
		// leaves it null, which is what the public overloads document.
		ClcDialog dialog = new ClcDialog(window, "OK", "Cancel", hTitle) {
			private static final long serialVersionUID = 1L;
			
			@Override
			protected void confirmPressed() {
				super.confirmPressed();
				answer.r = outputableComponent.getOutput();
			}
		};
		
		if (helpId != null) {
			helpBroker.enableHelpOnButton(dialog.getHelpButton(), HelpFetcher.fetchHelpReference(helpId), helpBroker.getHelpSet());
		}
		
		dialog.setName(DIALOG_NAME);
		dialog.setTitle(title);
		dialog.setIcon(getQuestionIcon());
		dialog.setComponent(panel);
		
		if (packDialog) {
			dialog.pack();
		} else {
			// Unpacked input dialogs take the short message size. Packed dialogs size themselves
			// to the label and input widget.
			dialog.setSize(SHORT_MESSAGE_DIMENSION);
		}
		dialog.setModal(true);
		dialog.setLocationRelativeTo(window);
		dialog.setVisible(true);
		
		return answer.r;
	}
	
	/**
	 * Displays a modal input dialog containing an input-field requiring text data from the user,
	 * presenting the supplied default answers as inputs.
	 * @param parent the parent component serving as host for the dialog
	 * @param message the message to display
	 * @param title the title to display
	 * @param helpId the ID of help topic
	 * @param helpBroker the help borker
	 * @param defaultAnswers the default given answers of an intelligent use as inputs
	 * @return the given input data from the user as a string. null is returned
	 * if the user presses cancel.
	 */
	public static String showInputDialog(Component parent, String message, String title, String helpId, HelpBroker helpBroker, String[] defaultAnswers) {
		return showInputDialog(parent, message, title, helpId, helpBroker, defaultAnswers, false);
	}
	
	/**
	 * Displays a modal dialog asking for yes, no and cancel answers.
	 * @param parent the parent component serving as host for the dialog.
	 * @param message the message text for the dialog.
	 * @param title the title text for the dialog.
	 * @param buttonTypes means of saying what buttons are involved as answers
	 * @return one of the options YES_OPTION, NO_OPTION, CANCEL_OPTION and OK_OPTION indicating what button was pressed.
	 */
	public static int showConfirm(Component parent, String message, String title, int buttonTypes) {
		return showConfirm(parent, message, title, buttonTypes, SHORT_MESSAGE_DIMENSION, null);
	}
	
	/**
	 * Displays a modal dialog asking for yes, no and cancel answers.
	 * @param parent the parent component serving as host for the dialog.
	 * @param message the message text for the dialog.
	 * @param title the title text for the dialog.
	 * @param buttonTypes means of saying what buttons are involved as answers
	 * @param showAnswer showAnswer if this is not null, then a check box for not
	 * showing this dialog ever anymore is displayed, and the objects
	 * boolean value is changed thus.
	 * @return one of the options YES_OPTION, NO_OPTION, CANCEL_OPTION and OK_OPTION indicating what button was pressed.
	 */
	public static int showConfirm(Component parent, String message, String title, int buttonTypes, NeverShowAgainResult showAnswer) {
		return showConfirm(parent, message, title, buttonTypes, SHORT_MESSAGE_DIMENSION, showAnswer);
	}

	/**
	 * Displays a modal dialog asking for yes, no and cancel answers.
	 * @param parent the parent component serving as host for the dialog.
	 * @param message the message text for the dialog.
	 * @param title the title text for the dialog.
	 * @param buttonTypes means of saying what buttons are involved as answers
	 * @param manager check history whether should be shown
	 * @param showAgainKey key for history check
	 * @return one of the options YES_OPTION, NO_OPTION, CANCEL_OPTION and OK_OPTION indicating what button was pressed.
	 */
	public static int showConfirm(Component parent, String message, String title, int buttonTypes,
	                              WorkbenchManager manager, String showAgainKey) {
		NeverShowAgainResult neverShowDialogAgain = new NeverShowAgainResult();
		// The stored flag means "should show", so it is saved as the inverse of the
		// never-show-again checkbox.
		if (manager.getUserSettingsManager().shouldDialogShow(showAgainKey)) {
			int res = ClcMessages.showConfirm(parent, message, title, buttonTypes, neverShowDialogAgain);
			manager.getUserSettingsManager().setDialogShouldShow(showAgainKey, !neverShowDialogAgain.isSet());
			return res;
		} else {
			// When the dialog is suppressed, the affirmative answer is returned without asking.
			// OK_CANCEL_OPTIONS yields OK_OPTION; every other type, including ONLY_OK_BUTTON,
			// yields YES_OPTION.
			if (buttonTypes == ClcMessages.OK_CANCEL_OPTIONS) {
				return ClcMessages.OK_OPTION;
			} else {
				return ClcMessages.YES_OPTION;
			}
		}
	}
	
	/**
	 * Displays a modal dialog asking for yes, no and cancel answers.
	 * @param parent the parent component serving as host for the dialog.
	 * @param message the message text for the dialog.
	 * @param title the title text for the dialog.
	 * @param buttonTypes means of saying what buttons are involved as answers.
	 * @param size the wanted size of the dialog.
	 * @param showAnswer showAnswer if this is not null, then a check box for not
	 * showing this dialog ever anymore is displayed, and the objects
	 * boolean value is changed thus.
	 * @return one of the options YES_OPTION, NO_OPTION, CANCEL_OPTION and OK_OPTION indicating what button was pressed.
	 */
	public static int showConfirm(final Component parent, final String message, final String title, final int buttonTypes, final Dimension size, final NeverShowAgainResult showAnswer) {
		// The holder starts at CANCEL_OPTION. If the wait on the event dispatch thread is
		// interrupted, the caller gets a cancel answer.
		final SingleInt result = new SingleInt(ClcMessages.CANCEL_OPTION);
		
		try {
			// The dialog is built and shown on the event dispatch thread, and this thread blocks
			// until it is closed. This lets the method be called from a worker thread and still
			// return the pressed button.
			Edt.executeAndWait(new Runnable() {
				@Override
				public void run() {
					result.n = showConfirm(parent, message, title, buttonTypes, size, showAnswer, getQuestionIcon());
				}
			});
		} catch (InterruptedException e) {
			ClcLogger.UserInterface.error("confirmation dialog interrupted", e);
		}
		
		return result.n;
	}
	
	/**
	 * Displays a modal dialog asking for yes, no and cancel answers.
	 * @param parent the parent component serving as host for the dialog.
	 * @param message the message text for the dialog.
	 * @param title the title text for the dialog.
	 * @param buttonTypes means of saying what buttons are involved as answers.
	 * @param size the wanted size of the dialog.
	 * @param showAnswer showAnswer if this is not null, then a check box for not
	 * showing this dialog ever anymore is displayed, and the objects
	 * boolean value is changed thus.
	 * @return one of the options YES_OPTION, NO_OPTION, CANCEL_OPTION and OK_OPTION indicating what button was pressed.
	 */
	public static int showConfirmWarn(final Component parent, final String message, final String title, final int buttonTypes, final Dimension size, final NeverShowAgainResult showAnswer) {
		return showConfirm(parent, message, title, buttonTypes, size, showAnswer, getWarningIcon());
	}
	
	private static int showConfirm(Component parent, String message,
			                       String title, int buttonTypes, Dimension size,
			                       NeverShowAgainResult showAnswer, Icon icon) {
		{
			resetResults();
	
			JComponent contents = getMessageComponent(message, icon);
			int buttonMask = 0;
			ActionListener confirmAction = null;
			ActionListener noAction = null;
			ActionListener cancelAction = null;
			
			// Maps the public buttonTypes id to the private button mask and to the result each
			// button stores. Any other value throws before a dialog is built. In the OK/CANCEL
			// case the Cancel button sits in the "no" slot and stores CANCEL_OPTION.
			if (buttonTypes == OK_CANCEL_OPTIONS) {
				confirmAction = closeAction(OK_OPTION);
				noAction = closeAction(CANCEL_OPTION);
				buttonMask = OK_BUTTON | CANCEL_BUTTON;
			} else if (buttonTypes == YES_NO_OPTIONS) {
				confirmAction = closeAction(YES_OPTION);
				noAction = closeAction(NO_OPTION);
				buttonMask = YES_BUTTON | NO_BUTTON;
			} else if (buttonTypes == ONLY_OK_BUTTON) {
				confirmAction = closeAction(OK_OPTION);
				buttonMask = OK_BUTTON;
			} else if (buttonTypes == YES_NO_CANCEL_OPTIONS) {
				confirmAction = closeAction(YES_OPTION);
				noAction = closeAction(NO_OPTION);
				cancelAction = closeAction(CANCEL_OPTION);
				buttonMask = YES_BUTTON | NO_BUTTON | CANCEL_BUTTON;
			} else {
				throw new IllegalStateException("Illegal button types");
			}
			
			createButtons(buttonMask);
			ClcDialog dialog = createDialog(parent, title, contents, size);
			
			// The 'y' and 'n' keys fire the same listeners as the Yes and No buttons, so they
			// store the same result.
			if (buttonTypes == YES_NO_OPTIONS || buttonTypes == YES_NO_CANCEL_OPTIONS) {
				dialog.mapKey("Yes", KeyStroke.getKeyStroke('y'), confirmAction);
				dialog.mapKey("No", KeyStroke.getKeyStroke('n'), noAction);
			}

			addActionListeners(buttonMask, dialog, confirmAction, noAction, null);
			
			// The dialog has only one cancel slot, and in YES_NO_CANCEL it already holds "No". A
			// separate Cancel button is added and bound to the 'c' key.
			if (cancelAction != null) {
				JButton jButton = new JButton("Cancel");
				jButton.addActionListener(cancelAction);
				dialog.addButton(jButton);
				dialog.mapKey("Cancel", KeyStroke.getKeyStroke('c'), cancelAction);
			}
			
			if (showAnswer != null) {
				dialog.setShowNeverAgain();
			}
			
			// The focus request is queued rather than made directly. The modal setVisible below
			// runs a nested event loop, so the request runs once the dialog is showing and can
			// take focus.
			final JButton confirmButton = dialog.getConfirmButton();
			if (confirmButton != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						confirmButton.requestFocusInWindow();
					}
				});
			}
			
			dialog.setVisible(true);
			
			if (showAnswer != null) {
				showAnswer.set(dialog.shouldNeverShowAgain());
			}
			
			
			// The answer comes from the static result field, not from a local variable.
			// resetResults() sets it to CANCEL_OPTION and the closeAction listeners overwrite it
			// while the modal setVisible call blocks. Closing the window without pressing a button
			// therefore reports CANCEL_OPTION.
			return result;
		}
	}
	
	private static CloseAction closeAction(final int resultType) {
		return new CloseAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				result = resultType;
				super.actionPerformed(event);
			}
		};      
	}
	
    /**
     * This class serves as record internally to the given Alert, but can also be
     * used by the outside world as a simple holder of a boolean value.
     */
	public static final class NeverShowAgainResult {
		/** Internal value. */
		private boolean value = false;
	    
		/**
		 * @return true if the user has stated earlier the message should never be shown again.
		 */
	    public boolean isSet() {
	       // The value starts false and changes only through set. The dialogs call set with the
	       // checkbox state after they close.
	       return value; 
	    }
	    
	    /**
	     * From the outside world, we want to be able to set the object's
	     * internal value so that the Alert's contract can give back the
	     * decision of the user to the given object.
	     * @param value internal value of this object's state.
	     */
	    public void set(boolean value) {
	    	this.value = value;
	    }
	}
	
	/**
	 * There are many times some questions of numbers should be asked the end user in an easy manner.
	 * For this purpose we have the showDecisionCombo function, by which we supply a number of wanted
	 * message description types, together with a number of string descriptions of the dialog. We
	 * provide the answer in a simple format of two integers, the former one supplying what button
	 * was pressed, and the latter one supplying the user's choise to the supplied description so
	 * answered. The first variable will be one of OK_OPTION and CANCEL_OPTION and the seconed variable
	 * will be a number between 0 and the number of supplied string descriptions minus 1. 
	 * 
	 * @param parent Typical a frame
	 * @param message The message of the dialog
	 * @param title The title of the dialog
	 * @param types The string descriptions of the wanted inputs of what the user has to chose among
	 * @return [result option int, number chosen int]
	 */
	public static int[] showDecisionCombo(Component parent, String message, String title, String[] types) {
		return showDecisionCombo(parent, message, title, types, null, null);
	}
	
	/**
	 * There are many times some questions of numbers should be asked the end user in an easy manner.
	 * For this purpose we have the showDecisionCombo function, by which we supply a number of wanted
	 * message description types, together with a number of string descriptions of the dialog. We
	 * provide the answer in a simple format of two integers, the former one supplying what button
	 * was pressed, and the latter one supplying the user's choise to the supplied description so
	 * answered. The first variable will be one of OK_OPTION and CANCEL_OPTION and the seconed variable
	 * will be a number between 0 and the number of supplied string descriptions minus 1. 
	 * 
	 * @param parent Typical a frame
	 * @param message The message of the dialog
	 * @param title The title of the dialog
	 * @param types The string descriptions of the wanted inputs of what the user has to chose among
	 * @param helpId the ID of help topic
	 * @param helpBroker the help borker
	 * @return [result option int, number chosen int]
	 */
	public static int[] showDecisionCombo(Component parent, String message, String title, String[] types, String helpId, HelpBroker helpBroker) {
		resetResults();
		
		// the gui
		JPanel panel = new JPanel( new GridBagLayout() );
		
		// icon
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridheight = 2; // this takes the full y-extent
		gb.fill = GridBagConstraints.NONE;
		gb.anchor = GridBagConstraints.CENTER;
		gb.insets = new Insets(0, 0, 0, 12);
		JLabel labelIcon = new JLabel(getQuestionIcon());
		panel.add(labelIcon, gb);
		
		// message
		gb.gridx = 1;
		gb.gridy = 0;
		gb.insets = new Insets(0, 0, 0, 0);
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.anchor = GridBagConstraints.NORTH;
		
		JTextArea field = new JTextArea(message);
		field.setEditable(false);
		field.setLineWrap(true);
		field.setWrapStyleWord(true);
		field.setFont(UIManager.getFont("OptionPane.font"));
		field.setBackground(UIManager.getColor("Label.background"));
		panel.add(field, gb);		
		
		JPanel east = new JPanel();
		east.setLayout(new BorderLayout(0, 3));
		east.add(field, BorderLayout.NORTH);

		// standard buttons
		int buttonMask = 0;
		ActionListener confirmAction = null;
		ActionListener cancelAction = null;
		
		confirmAction = new CloseAction() {
			public void actionPerformed(ActionEvent event) {
				result = OK_OPTION;
				super.actionPerformed(event);
			}
		};
		cancelAction = new CloseAction() {
			public void actionPerformed(ActionEvent event) {
				result = CANCEL_OPTION;
				super.actionPerformed(event);
			}
		};
		buttonMask = OK_BUTTON | CANCEL_BUTTON;
		
		// help buttons
		if ( helpId != null ) {
			// HELP_BUTTON is not yet set in the mask, so adding it equals OR-ing it: 3 + 4 = 7.
			buttonMask = buttonMask + HELP_BUTTON;
		}
		
		createButtons(buttonMask);
		
		// combobox
		DefaultComboBoxModel<String> comboModel = new DefaultComboBoxModel<String>();
		for( String type : types ) {
			comboModel.addElement(type);
		}
		JComboBox<String> combo = new JComboBox<String>(comboModel);
		east.add(combo, BorderLayout.SOUTH );
		
		gb.gridx = 1;
		gb.gridy = 1;
		gb.insets = new Insets(0, 0, 0, 0);
		gb.weightx = 1.0;
		gb.weighty = 1.0;
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.anchor = GridBagConstraints.CENTER;
		panel.add(east, gb);		
		
		// dialog
		ClcDialog dialog = createDialog(parent, title, panel, SHORT_MESSAGE_DIMENSION );
		
		// help stuff
		if ( helpId != null ) {
			helpBroker.enableHelpOnButton(dialog.getHelpButton(), HelpFetcher.fetchHelpReference(helpId), helpBroker.getHelpSet() );
		}
		
		addActionListeners(buttonMask, dialog, confirmAction, cancelAction, null);
		dialog.setVisible(true);
		// getSelectedIndex returns -1 when types is empty.
		return new int[] {result, combo.getSelectedIndex()};
	}
	
	/**
	 * There are many times some questions of numbers should be asked the end user in an easy manner.
	 * For this purpose we have the showDecision function, by which we supply a number of wanted
	 * message description types, together with a number of string descriptions of the dialog. We
	 * provide the answer in a simple format of two integers, the former one supplying what button
	 * was pressed, and the latter one supplying the user's choice to the supplied description so
	 * answered. The first variable will be one of OK_OPTION and CANCEL_OPTION and the seconed variable
	 * will be a number between 0 and the number of supplied string descriptions minus 1. 
	 * 
	 * @param parent Typical a frame
	 * @param message The message of the dialog
	 * @param title The title of the dialog
	 * @param types The string descriptions of the wanted inputs of what the user has to chose among
	 * @return [result option int, number chosen int]
	 */
	public static int[] showDecision(Component parent, String message, String title, String[] types) {
		resetResults();
		
		// the gui
		JPanel panel = new JPanel( new GridBagLayout() );
		
		// icon
		GridBagConstraints gb = new GridBagConstraints();
		gb.gridheight = 2; // this takes the full y-extent
		gb.fill = GridBagConstraints.NONE;
		gb.anchor = GridBagConstraints.CENTER;
		gb.insets = new Insets(0, 0, 0, 12);
		JLabel labelIcon = new JLabel(getQuestionIcon());
		panel.add(labelIcon, gb);
		
		// message
		gb.gridx = 1;
		gb.gridy = 0;
		gb.insets = new Insets(0, 0, 0, 0);
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.anchor = GridBagConstraints.NORTH;
		
		JLabel field = new JLabel(message);
		
		JPanel east = new JPanel();
		east.setLayout(new BorderLayout(0, 3));
		east.add(field, BorderLayout.NORTH);

		// standard buttons
		int buttonMask = 0;
		ActionListener confirmAction = null;
		ActionListener cancelAction = null;
		
		confirmAction = new CloseAction() {
			public void actionPerformed(ActionEvent event) {
				result = OK_OPTION;
				super.actionPerformed(event);
			}
		};
		cancelAction = new CloseAction() {
			public void actionPerformed(ActionEvent event) {
				result = CANCEL_OPTION;
				super.actionPerformed(event);
			}
		};
		buttonMask = OK_BUTTON | CANCEL_BUTTON;
		createButtons(buttonMask);
		
		// radio buttons
		JPanel buttons = new JPanel();
		buttons.setLayout(new GridLayout(0, 1));
		ButtonGroup bg = new ButtonGroup();
		JRadioButton[] typeButtons = new JRadioButton[types.length];
		for(int i = 0; i < types.length; i++) {
			typeButtons[i] = new JRadioButton(types[i]);
			bg.add(typeButtons[i]);
			buttons.add(typeButtons[i]);
		}
		
		east.add(buttons, BorderLayout.SOUTH );
		
		gb.gridx = 1;
		gb.gridy = 1;
		gb.insets = new Insets(0, 0, 0, 0);
		gb.weightx = 1.0;
		gb.weighty = 1.0;
		gb.fill = GridBagConstraints.HORIZONTAL;
		gb.anchor = GridBagConstraints.CENTER;
		panel.add(east, gb);		
		
		// dialog
		ClcDialog dialog = createDialog(parent, title, panel, SHORT_MESSAGE_DIMENSION );
		// The first radio button is preselected, so the group always has a selection when types is
		// non-empty.
		if ( typeButtons.length > 0 ) {
			ButtonModel model = typeButtons[0].getModel();
			bg.setSelected(model, true);
		}
		
		addActionListeners(buttonMask, dialog, confirmAction, cancelAction, null);
		
		// The pack here replaces the short message size set by createDialog.
		dialog.pack();
		dialog.setVisible(true);
		
		// With no radio buttons, the selection stays 0 even though there is no option 0.
		int selection = 0;
		for( int i = 0; i < typeButtons.length; i++ ) {
			JRadioButton b = typeButtons[i];
			if ( b.getModel() == bg.getSelection() ) {
				selection = i;
				break;
			}
		}
		
		return new int[] {result, selection};
	}
	
	/**
	 * Use this function to obtain the static dimension object used for short messages.
	 * @return a dimension object of suitable size.
	 */
	public static Dimension getDimensionForShortMessage() {
		// A new Dimension is returned so that changes made by the caller never reach the shared
		// static size.
		return new Dimension(SHORT_MESSAGE_DIMENSION);
	}
	
	/**
	 * Use this function to obtain the static dimension object used for long messages.
	 * @return a dimension object of suitable size.
	 */
	public static Dimension getDimensionForLongMessage() {
		return new Dimension(LONG_MESSAGE_DIMENSION);
	}
	
	/**
	 * Use this function to obtain the static dimension object used for
	 * messages involving a tabbed pane, e.g. errors, warnings and messages with
	 * both normal and advanced information.
	 * @return a dimension object of suitable size.
	 */
	public static Dimension getDimensionForTabbedMessages() {
		return new Dimension(TABBED_MESSAGES_DIMENSION);
	}
	
	public static ClcWizardModel getInjectedBugSubmitWizardModel() {
		return injectedBugSubmitWizardModel;
	}

	public static void setInjectedBugSubmitWizardModel(ClcWizardModel injectedBugSubmitWizardModel) {
		ClcMessages.injectedBugSubmitWizardModel = injectedBugSubmitWizardModel;
	}
}
