/*
 * Specializes the helper-popup wrapper for a JTextField: Shift+F1 pressed or released in the field
 * opens the pop-up just below the caret. Optionally the initial text acts as a dark-gray
 * placeholder that is cleared, and its normal color restored, on first use. A handful of
 * pass-through methods expose the inner field's text, columns, selection and caret listeners.
 */
package com.zalvevio.api.free.gui;

import com.zalvevio.api.base.logging.ClcLogger;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextField;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.slf4j.Logger;

public abstract class HelpfulTextField<H> extends HelpfulComponent<JTextField,H>
{
	private static final Logger	LOGGER				= ClcLogger.getLogger(ClcLogger.UserInterface, "HelpfulTextField");
	private static final long	serialVersionUID	= -7898938441915826593L;
	private final JTextField		textField;
	private Color foregroundColorAfterFirstUse;
	/**
	 * When true, the constructor's initial text is placeholder text removed by onFirstUse.
	 */
	private boolean clearAtFirstUse;

	public HelpfulTextField()
	{
		this(new JTextField(), false);
	}

	public HelpfulTextField(int columns)
	{
		this(new JTextField(columns), false);
	}

	public HelpfulTextField(String initialText, int columns, boolean clearAtFirstUse)
	{
		this(new JTextField(initialText, columns), clearAtFirstUse);
	}

	public HelpfulTextField(Document document, String initialText, int columns, boolean clearAtFirstUse)
	{
		this(new JTextField(document, initialText, columns), clearAtFirstUse);
	}

	public HelpfulTextField(JTextField textField, boolean clearAtFirstUse)
	{
		super(textField, "Press Shift + F1 for options");
		this.textField = textField;
		this.clearAtFirstUse = clearAtFirstUse;
		// Saves the field's normal color before it may be dimmed, so onFirstUse can restore it.
		foregroundColorAfterFirstUse = textField.getForeground();
		if(clearAtFirstUse) {
			textField.setForeground(Color.DARK_GRAY);
		}
	}

	@Override
	protected boolean isHelpPopupTrigger(InputEvent e) {
		// Only key events can trigger, so every mouse event is forwarded to registered listeners.
		// Typed events carry VK_UNDEFINED as key code, so only pressed and released events match.
		if (!(e instanceof KeyEvent)) {
			return false;
		}
		KeyEvent keyEvent = (KeyEvent) e;
		return keyEvent.isShiftDown() && keyEvent.getKeyCode() == KeyEvent.VK_F1;
	}

	@Override
	protected final Point getHelpPopupLocation(InputEvent trigger) {
		try
		{
			// Places the pop-up one line below the caret's top edge: a caret rectangle at (40, 3)
			// with a 16-pixel font height yields (40, 19).
			Rectangle2D r = textField.modelToView2D(textField.getCaretPosition());
			int fontheight=textField.getFontMetrics(textField.getFont()).getHeight();
			return new Point((int)r.getX(), (int)r.getY() + fontheight);
		}
		catch (BadLocationException e)
		{
			LOGGER.error("Unable to determine the correct corordinate for the help popup.",e);
			// When the caret offset cannot be mapped, the field's position in its parent is used
			// instead.
			return textField.getLocation();
		}
	}
	@Override
	protected final void onFirstUse() {
		if (clearAtFirstUse)
		{
			textField.setText("");
			textField.setForeground(foregroundColorAfterFirstUse);
		}
	}
	/**
	 * Narrows the inherited abstract method to the JTextField type.
	 */
	protected abstract void helpSelected(H helper, JTextField component);

	public final void setText(String text) {
		// First use is triggered before the new text is set, so a placeholder clear cannot later
		// erase text set in code.
		simulateFirstUse();
		textField.setText(text);
	}

	public final void setColumns(int col)
	{
		textField.setColumns(col);
	}

	public final String getText()
	{
		return textField.getText();
	}

	public final void select(int from, int to)
	{
		textField.select(from, to);
	}

	public final void addCaretListener(CaretListener caretListener)
	{
		textField.addCaretListener(caretListener);
	}
}
