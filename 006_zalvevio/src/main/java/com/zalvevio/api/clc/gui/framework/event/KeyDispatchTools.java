package com.zalvevio.api.clc.gui.framework.event;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public final class KeyDispatchTools {
    
    private KeyDispatchTools() {
    }
    
    /**
     * Checks if the reported key event should be interpreted as the delete key.
     * <br>
     * <b>This is probably on all platforms the delete or the backspace key.</b>
     */
    public static boolean isDeletePressed(KeyEvent event) {
        // Any held modifier, even shift, means this is not a plain delete.
        return event.getID() == KeyEvent.KEY_PRESSED &&
            (event.getKeyCode() == KeyEvent.VK_DELETE
             || event.getKeyCode() == KeyEvent.VK_BACK_SPACE) &&
            event.getModifiersEx() == 0;
    }
    
    /**
     * Returns the alphabet's symbol index for a typed letter (upper-cased
     * when shift is held), with no modifier other than shift.<br>
     * Returns -1 if the event was another key event.
     */
    public static byte getSymbolIndexTyped(KeyEvent event, Alphabet alphabet) {
        // Shift is the only modifier allowed, so ctrl or alt makes the result -1.
        if (event.getID() == KeyEvent.KEY_TYPED &&
                (event.getModifiersEx() & ~InputEvent.SHIFT_DOWN_MASK) == 0) {
            char c = event.getKeyChar();
            if (!Character.isLetter(c))
                return -1;
            // Shift forces upper case, so the alphabet lookup sees the capital letter.
            if (event.isShiftDown())
                c = Character.toUpperCase(c);
            return alphabet.getSymbolIndex(c);
        }
        return -1;
    }
}
