/*
 * Handles selection shortcuts for a sequence before passing each event on to an optional wrapped
 * dispatcher. On a key press, Ctrl or Command with A selects the whole sequence, and Shift with
 * the right or left arrow moves the last selected interval by one position. Every event, including
 * one just handled here, then goes to the delegate, and the delegate's answer is the result. With
 * no delegate the result is false, which lets the caller fall back to its own handling.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceEditorKeyDispatcher;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.KeyEvent;

final class SelectionKeyDispatcher implements SequenceEditorKeyDispatcher {

    final SequenceEditorKeyDispatcher delegate;

    SelectionKeyDispatcher(final SequenceEditorKeyDispatcher delegate) {
        this.delegate = delegate;
    }
    
    @Override
    public boolean dispatchKeyEvent(final WorkbenchManager manager, final Sequence sequence, final KeyEvent e) {
        if (e.getID() == KeyEvent.KEY_PRESSED) {
            if (e.getKeyCode() == KeyEvent.VK_A && Platform.isControlOrCommandDown(e)) {
                sequence.getSelection().setRegion( new Region( 0, sequence.getLength() ) );
            }
            if (e.isShiftDown()) {
                if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    moveSelection(sequence, 1);
                } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    moveSelection(sequence, -1);
                }
            }
        }
        return delegate != null ? delegate.dispatchKeyEvent(manager, sequence, e) : false;
    }
    
    private final void moveSelection(final Sequence seq, final int amount) {
        seq.getSelection().moveLastInterval( amount );
    }

}
