package com.zalvevio.api.free.gui.dialog;

import com.zalvevio.api.free.help.HelpButtonUtils;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

public class ClcDialog extends JDialog {
	private static final long serialVersionUID = -7468516229455172167L;

	private ConfirmButtonPanel butPanel;
	private Action cancelAction = null;

	private JCheckBox neverShowBox;

	/**
	 * Starts as cancelled. Closing the dialog without a button press, or reading this before the
	 * dialog was shown, reports USER_CANCELLED.
	 */
	private UserResponse lastChosenUserResponse = USER_CANCELLED;

	public enum UserResponse {
		USER_CONFIRMED, USER_CANCELLED
	}

	/**
	 * Aliases that let callers compare against ClcDialog.USER_CONFIRMED without naming the enum.
	 */
	public static final UserResponse USER_CONFIRMED = UserResponse.USER_CONFIRMED;
	public static final UserResponse USER_CANCELLED = UserResponse.USER_CANCELLED;

	/**
	 * Create dialog
	 *
	 * @param owner
	 *            Owner of the dialog
	 * @param confirmButtonTitle
	 *            Confirm button title
	 * @param cancelButtonTitle
	 *            Cancel button title
	 * @param helpButtonTitle
	 *            Help button title or null if no help button is wanted
	 */
	public ClcDialog(Window owner, String confirmButtonTitle, String cancelButtonTitle, String helpButtonTitle) {
		super(owner);
		init(confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
	}

	/**
	 * Create dialog
	 *
	 * @param owner
	 *            Owner of the dialog
	 * @param confirmButtonTitle
	 *            Confirm button title
	 * @param cancelButtonTitle
	 *            Cancel button title
	 * @param helpButtonTitle
	 *            Help button title or null if no help button is wanted
	 */
	public ClcDialog(Dialog owner, String confirmButtonTitle, String cancelButtonTitle, String helpButtonTitle) {
		super(owner);
		init(confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
	}

	/**
	 * Create dialog
	 *
	 * @param owner
	 *            Owner of the dialog
	 * @param confirmButtonTitle
	 *            Confirm button title
	 * @param cancelButtonTitle
	 *            Cancel button title
	 * @param helpButtonTitle
	 *            Help button title or null if no help button is wanted
	 */
	public ClcDialog(Frame owner, String confirmButtonTitle, String cancelButtonTitle, String helpButtonTitle) {
		super(owner);
		init(confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
	}

	/**
	 * Create dialog
	 *
	 * @param owner
	 *            Owner of the dialog
	 * @param title
	 *            Title of the dialog
	 * @param confirmButtonTitle
	 *            Confirm button title
	 * @param cancelButtonTitle
	 *            Cancel button title
	 * @param helpButtonTitle
	 *            Help button title or null if no help button is wanted
	 * @param modalityType
	 *            ModalityType e.g. APPLICATION_MODAL represents a modal dialog that blocks all top-level windows from the same application
	 */
	public ClcDialog(Window owner, String title, String confirmButtonTitle, String cancelButtonTitle, String helpButtonTitle, ModalityType modalityType) {
		super(owner, title, modalityType);
		init(confirmButtonTitle, cancelButtonTitle, helpButtonTitle);
	}



	private void init(String confirmButtonName, String cancelButtonName, String helpButtonTitle) {

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new GridBagLayout());
		butPanel = new ConfirmButtonPanel(confirmButtonName, cancelButtonName, helpButtonTitle) {
			private static final long serialVersionUID = -6518879549632569613L;

			protected void confirmPressed() {
				ClcDialog.this.confirmPressed();
			}

			protected void cancelPressed() {
				ClcDialog.this.cancelPressed();
			}

			protected void helpPressed() {
				ClcDialog.this.helpPressed();
			}
		};
		// The confirm button can be absent; when it is present, Enter presses it.
		if (butPanel.getConfirmButton() != null) {
			getRootPane().setDefaultButton(butPanel.getConfirmButton());
		}
		// Routes the window close button through cancelPressed, so subclasses overriding it see
		// every way of cancelling. The extra dispose from DISPOSE_ON_CLOSE does no harm.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				super.windowClosing(windowEvent);
				cancelPressed();
			}
		});
		// Grid rows: row 0 holds the icon in column 0 and the content in column 1, row 1 the
		// optional checkbox, row 2 the buttons.
		getContentPane().add(butPanel, new GridBagConstraints(0, 2, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
		mapEscape();
		mapHelpShortcut();
	}

	/**
	 * Show a checkbox with the specified text above the buttons
	 * 
	 * @param neverAgainText
	 *            Text on checkbox
	 */
	public final void setShowNeverAgain(String neverAgainText) {
		neverShowBox = new JCheckBox(neverAgainText);
		neverShowBox.setName("checkbox.do_not_show_again");

		getContentPane().add(neverShowBox, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0,
				0));
		// Adds 60 pixels to whatever height the dialog has at this moment, to make room for the
		// checkbox row.
		setSize(getWidth(), getHeight() + 60);
	}

	/**
	 * Add a checkbox to the dialog to hide if it should be shown again.
	 */
	public void setShowNeverAgain() {
		setShowNeverAgain("Never show this dialog again");
	}

	/**
	 * Get whether this dialog should never be shown again. The dialog must have the setShowNeverAgain() set and the user must have checked the box.
	 *
	 * @return True if this dialog should never be shown again
	 */
	public final boolean shouldNeverShowAgain() {
		// Precondition: setShowNeverAgain must have been called first, otherwise neverShowBox is
		// null.
		return neverShowBox.isSelected();
	}

	protected void mapEscape() {
		InputMap map = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Bound on the root pane for any focused descendant, so Escape cancels wherever focus is
		// inside the dialog.
		map.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		ActionMap actionMap = getRootPane().getActionMap();
		Action close = new AbstractAction() {
			private static final long serialVersionUID = 7274982994719711023L;

			public void actionPerformed(ActionEvent ae) {
				cancelPressed();
			}
		};
		actionMap.put("cancel", close);
	}

	private void mapHelpShortcut() {
		JButton helpButton = getHelpButton();
		// The help key shortcut is installed only when the panel created a help button.
		if (helpButton != null) {
			HelpButtonUtils.enableHelpKeyShortcut(getRootPane(), helpButton);
		}
	}

	/**
	 * The entry name links the keystroke in the input map to the action in the action map, so
	 * reusing a name replaces the earlier action.
	 */
	void mapKey(String keyMapEntry, KeyStroke keyStroke, final ActionListener actionListener) {
		InputMap map = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		map.put(keyStroke, keyMapEntry);
		ActionMap actionMap = getRootPane().getActionMap();
		Action aa = new AbstractAction() {
            private static final long serialVersionUID = 3367918761373954506L;

            public void actionPerformed(ActionEvent ae) {
				actionListener.actionPerformed(ae);
			}
		};
		actionMap.put(keyMapEntry, aa);
	}

	public final void addKeyListenersForButtons() {
		List<JButton> butList = butPanel.getButtons();
		for (JButton button : butList) {

			final String bName = button.getText().toLowerCase();

			// Binds the lower-cased first letter of each button text as a typed-key shortcut, so a
			// button with empty text throws here. The handler gets the typed character as the
			// action command and clicks the first button in list order whose text starts with it.
			// When two buttons share a letter, the earlier one wins.
			mapKey(bName, KeyStroke.getKeyStroke(bName.charAt(0)), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					final String com = e.getActionCommand();
					List<JButton> bList = butPanel.getButtons();

					for (JButton b : bList) {
						if (b.getText().toLowerCase().charAt(0) == com.charAt(0)) {
							b.doClick();
							return;
						}
					}

				}
			});

		}

	}

	protected void helpPressed() {
		// Subclasses may override
	}

	protected void confirmPressed() {
		// Subclasses that override this must call it to close the dialog and record
		// USER_CONFIRMED.
		dispose();
		lastChosenUserResponse = USER_CONFIRMED;
	}

	protected Action getCancelAction() {
		// Created once and reused, so Escape, the close button and cancelPressed all run the same
		// action and record USER_CANCELLED.
		if (cancelAction == null) {
			cancelAction = new AbstractAction() {
				private static final long serialVersionUID = 2516552114574762408L;

				public void actionPerformed(ActionEvent actionEvent) {
					dispose();
					lastChosenUserResponse = USER_CANCELLED;
				}
			};
		}
		return cancelAction;
	}

	/**
	 * Get info about which button the user pressed last time the dialog was open.
	 *
	 * @return User response (ok, cancel, etc)
	 */
	public final UserResponse getLastUserResponse() {
		return lastChosenUserResponse;
	}

	protected void cancelPressed() {
		// Synthetic event with id 0 and an empty command; the cancel action uses neither.
		getCancelAction().actionPerformed(new ActionEvent(this, 0, ""));
	}

	public final void addButton(JButton button) {
		butPanel.addButton(button);
	}

	public final JButton getConfirmButton() {
		return butPanel.getConfirmButton();
	}

	public final JButton getCancelButton() {
		return butPanel.getCancelButton();
	}

	public final JButton getHelpButton() {
		return butPanel.getHelpButton();
	}

	public final void setComponent(JComponent contents) {
		setComponent(contents, new Insets(10, 10, 10, 10));
	}

	public final void setComponent(JComponent contents, Insets insets) {
		// A gridwidth of 0 is REMAINDER, so the content fills the rest of row 0, and its weights
		// of 1 give it all extra space. Each call adds another component to the same cell.
		getContentPane().add(contents, new GridBagConstraints(1, 0, 0, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, insets, 0, 0));
	}

	public void setText(String text) {
		setComponent(new JLabel(text));
	}

	public final void setIcon(Icon icon) {
		getContentPane().add(new JLabel(icon), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
	}

}
