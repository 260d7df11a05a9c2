package com.zalvevio.api.clc.gui.framework.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.event.KeyEvent;

/**
 * You can use these tools to check if a key event is a part of a certain type of action.
 */
public final class KeyDispatchTools {

    private KeyDispatchTools() {
    }


    /**
     * Check if an action is one of the ways of pressing the <em>delete</em> key or button.
     *
     * @param event the key event in question.
     * @return true if the action is a delete action.
     *
     */
    public static boolean isDeletePressed(KeyEvent event) {
        // Delete and Backspace both count, but only on key press and only with no modifiers at
        // all, so Shift+Delete is not a delete.
        return event.getID() == KeyEvent.KEY_PRESSED &&
        		(event.getKeyCode() == KeyEvent.VK_DELETE || event.getKeyCode() == KeyEvent.VK_BACK_SPACE) &&
        		event.getModifiersEx() == 0;
    }


    /**
     * Check if a key event is relevant for inserting a character.
     *
     * @param event the key event in question.
     * @return the symbol index.
     *
     * <p>
     * This event returns index of char from keyevent, or -1 if the event is not correct
     *
     */
    public static byte getSymbolIndexTyped(KeyEvent event, Alphabet a) {
    	// We must have a typed key which does not use any modifiers other than shift
    	if (event.getID() != KeyEvent.KEY_TYPED) return -1;

    	int modifiersAsked = event.getModifiersEx();
    	// Shift alone is allowed. Any other extended modifier bit, including Ctrl, Alt, Meta or a
    	// held mouse button, rejects the event.
    	if ((modifiersAsked & ~KeyEvent.SHIFT_DOWN_MASK) != 0) return -1;

    	char ch = event.getKeyChar();

    	// Digits, punctuation and whitespace return -1 before the alphabet is consulted.
    	if (!Character.isLetter(ch)) return -1;		// if it is not a letter;

    	if (event.isShiftDown())		// shifted letters are looked up as uppercase
    		ch = Character.toUpperCase(ch);
    	// For a letter the alphabet lacks, the result is whatever getSymbolIndex returns for it.
    	byte symbolIdx = a.getSymbolIndex(ch);
    	return symbolIdx;
    }
}
