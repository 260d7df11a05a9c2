/*
 * Wraps a monospaced, line-wrapping text area where symbols are typed, pasted or set, and checks
 * them against a replaceable alphabet. Every document edit queues verifySymbols on the event
 * queue. That call updates the symbol counter, selects the first rejected character, sets the red
 * error label and the isValid flag, and reports the outcome through the verificationStatusChanged
 * hook. getSymbols hands out the text with digits and whitespace removed. returnHit is another
 * hook; it fires on Enter while the last verification succeeded.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.gui.ClcMouseAdapter;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A sequence input component. Here, a symbol text is available and its symbols can be checked upon an alphabet.
 * 
 */
public class SequenceInputComponent extends JPanel {
	private static final long serialVersionUID = -9670185682907869L;

	/** Area containing the symbols that make up the sequence. */
	private JTextArea symbolsArea;

	/** Label displaying any error. */
	private JLabel errorLabel;

	/** Label displaying the number of symbols. */
	private JLabel counterLabel;
	
	private JLabel titleLabel;
	
	private Alphabet alphabet;

	/**
	 * Dashes are only skipped during verification. getTrimmedString keeps them, so they appear in
	 * getSymbols and in the counter.
	 */
	private boolean allowDashes;

	/**
	 * Only controls the focus request when a bad symbol is selected; a successful verification
	 * requests focus regardless.
	 */
	private boolean doRequestFocus = false;
	
	/**
	 * When false, input without a single alphabet symbol fails verification.
	 */
	private boolean allowNoSymbols = true;
	
	/**
	 * Result of the most recent verifySymbols run; it gates returnHit.
	 */
	private boolean isValid = true;
	
	/**
	 * Constructor with an input title label.
	 *
	 * @param inputTitle the title of the input text
	 */
	public SequenceInputComponent(String inputTitle, Alphabet alphabet, boolean allowDashes, boolean doRequestFocus) {
		// Delegates with allowNoSymbols set to true, so empty input verifies as valid.
		this(inputTitle,alphabet,allowDashes,true,doRequestFocus);
	}

	/**
	 * Constructor with an input title label.
	 *
	 * @param inputTitle the title of the input text
	 */
	public SequenceInputComponent(String inputTitle, Alphabet alphabet, boolean allowDashes, boolean allowNoSymbols, boolean doRequestFocus) {
		
		this.doRequestFocus = doRequestFocus;
		this.alphabet = alphabet;
		this.allowDashes = allowDashes;
		this.allowNoSymbols = allowNoSymbols;
		
		setLayout(new GridBagLayout());
		
		titleLabel = new JLabel(inputTitle);
		
		errorLabel = new JLabel("");
		errorLabel.setForeground(Color.red);
		
		symbolsArea = new JTextArea();
		symbolsArea.setLineWrap(true);
		symbolsArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
		
		counterLabel = new JLabel("0");
		
		
		JPopupMenu menu = new ClcPopupMenu();
		
		AbstractAction copyAction = new AbstractAction("Copy", new DefaultClcIcon("actions/copy")) {
			private static final long serialVersionUID = -8343069414114107923L;

			public void actionPerformed(ActionEvent e) {
				symbolsArea.copy();
			}
		};
		copyAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, ClcAction.MENU_SHORTCUT_KEY_MASK));
		menu.add(copyAction);

		AbstractAction cutAction = new AbstractAction("Cut", new DefaultClcIcon("actions/cut")) {
			private static final long serialVersionUID = -8343069414114107923L;

			public void actionPerformed(ActionEvent e) {
				symbolsArea.cut();
			}
		};
		cutAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_X, ClcAction.MENU_SHORTCUT_KEY_MASK));
		menu.add(cutAction);

		AbstractAction pasteAction = new AbstractAction("Paste", new DefaultClcIcon("actions/paste")) {
			private static final long serialVersionUID = -8343069414114107923L;

			public void actionPerformed(ActionEvent e) {
				symbolsArea.paste();
			}
		};
		pasteAction.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, ClcAction.MENU_SHORTCUT_KEY_MASK));
		menu.add(pasteAction);

		// On Mac, the area's action-map entry for the cut key id is replaced with
		// TransferHandler's cut action.
		if (Platform.getCurrentPlatform() == Platform.MAC) {
			symbolsArea.getActionMap().put(ClipBoardAction.KEYID_CUT, TransferHandler.getCutAction());
		}

		// Verification is queued with invokeLater so it runs after the document has finished
		// notifying listeners. Quick edits each queue a run, and the last run sees the final text.
		symbolsArea.getDocument().addDocumentListener(new DocumentListener() {
			public void changedUpdate(DocumentEvent e) {verify();}
			public void insertUpdate(DocumentEvent e) {verify();}
			public void removeUpdate(DocumentEvent e) {verify();}
			
			private void verify() {
				SwingUtilities.invokeLater(new Runnable() {	
					public void run() {
						verifySymbols(true);
					}
				});
			}
		});
		
		symbolsArea.addMouseListener(new ClcMouseAdapter() {
			protected void handlePopup(MouseEvent e) {
				menu.show(symbolsArea, e.getX(), e.getY());
			}
		});
		
		// isValid comes from the last verification that has run. Runs are queued, so it may
		// predate the latest edit.
		symbolsArea.addKeyListener(new KeyAdapter(){

			public void keyTyped(KeyEvent e) {
				
				// detect return and call returnHit if the input is valid
				if(e.getKeyChar() == '\n' && isValid) {
					returnHit();
				}
				
			}
			
		});
		
		add(titleLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 2, 0, 0), 0, 0));
		add(errorLabel, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 0, 0), 0, 0));
		add(counterLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 0, 2), 0, 0));
		
		JScrollPane comp = new JScrollPane(symbolsArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		add(comp, new GridBagConstraints(0, 1, 6, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 2, 2, 2), 0, 0));

	}
	
	/**
	 * Empty hook, called on Enter when the input last verified; subclasses override it.
	 */
	protected void returnHit() {
		
	}

	/**
	 * Removes any whitespace and digits from the symbol array.
	 */
	String getTrimmedString(String t) {
		// Keeps every character that is neither a digit nor whitespace, so "ac gt 12-" becomes
		// "acgt-". Letters outside the alphabet pass through as well.
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			if (!Character.isDigit(c) && !Character.isWhitespace(c))
				buf.append(c);
		}
		return buf.toString();
	}
	
	public final String getSymbols()
	{
		return getTrimmedString(symbolsArea.getText());
	}
	
	/**
	 * Re-verifies immediately with selection, so switching alphabets highlights the first
	 * character the new one rejects.
	 */
	void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
		verifySymbols(true);
	}
	
	public final void setSymbols(String symbols) {
		// The text change reaches the document listener, so verification follows on the event
		// queue rather than here.
		symbolsArea.setText(symbols);
	}
	
	/**
	 * Verifies the symbols of the sequence. Indicates any failing symbols in the text field. 
	 * Returns the index of the first symbol that is invalid (according to the alphabet), 
	 * or -1 if all symbols are valid.
	 */
	int verifySymbols(boolean setSelection) {
		String symbols = symbolsArea.getText();
		int symbolCount = 0;
		// The counter shows the stripped length, which includes allowed dashes and characters the
		// alphabet rejects.
		counterLabel.setText(""+getTrimmedString(symbols).length());
		for (int i = 0; i < symbols.length(); i++) {
			char c = symbols.charAt(i);
			// Whitespace and digits are always skipped, and dashes only when allowDashes is set;
			// every other character must be in the alphabet.
			if (!Character.isWhitespace(c) && !Character.isDigit(c) && (!allowDashes || c != '-')) {
				int idx = alphabet.getSymbolIndex(c);
				// Stops at the first rejected character. For "AC X" under DNA, A and C pass, the
				// space is skipped, and X at index 3 is returned, with range 3..4 selected when
				// setSelection is true.
				if (idx == -1) {
					if (setSelection) {
						if(doRequestFocus) symbolsArea.requestFocusInWindow();
						symbolsArea.select(i, i + 1);
						errorLabel.setText("Symbols did not verify according to alphabet.");
					}
					// Without setSelection, the error label and selection are left as they were,
					// but the hook and isValid still report failure.
					verificationStatusChanged(false);
					isValid = false;
					return i;
				} else {
					symbolCount ++;
				}
			}
		}
		
		// symbolCount counts only alphabet matches, so text of only digits, whitespace or allowed
		// dashes fails here when empty input is disallowed. The text length is returned instead of
		// -1, for example 3 for "12 ".
		if(symbolCount == 0 && !allowNoSymbols) {
			errorLabel.setText("Input must contain at least one symbol");
			verificationStatusChanged(false);
			isValid = false;
			return symbols.length();
		}
		
		// Success clears the error, notifies the hook and queues a focus request for the area,
		// whatever doRequestFocus says.
		errorLabel.setText("");
		verificationStatusChanged(true);
		isValid = true;
		SwingUtilities.invokeLater(new Runnable() {	
			public void run() {
				symbolsArea.requestFocusInWindow();
			}
		});
		return -1;
	}

	/**
	 * Verification status changed. Intended for subclasses.
	 */
	protected void verificationStatusChanged(boolean b) {
		
	}
	
}
