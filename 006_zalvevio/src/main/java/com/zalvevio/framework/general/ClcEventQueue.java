/*
 * Looks at each AWT event before normal dispatch and, for key events, once more after it. When
 * Alt-regulation is turned on, releasing Alt after mouse input made with Alt held first sends an
 * extra blank key event. Once setMainFrame has been called, a mouse press on the frame tells the
 * main frame which innermost component was hit. After dispatch, a Shift key event with the Shift
 * modifier set goes to the subclass's shiftPressed hook.
 */
package com.zalvevio.framework.general;

import com.zalvevio.api.free.workbench.MainFrame;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public abstract class ClcEventQueue extends EventQueue {
    private final boolean regulateWindowsMenuActivation;
    private boolean inputSinceAltDown = false;
    private MainFrame frame;

    ClcEventQueue(boolean regulateWindowsMenuActivation) {
        this.regulateWindowsMenuActivation = regulateWindowsMenuActivation;
    }

    void setMainFrame(MainFrame frame) {
        this.frame = frame;
    }
    
    @Override
    protected void dispatchEvent(AWTEvent event) {
        if (regulateWindowsMenuActivation) {
            //deactivate native menu
            if (event instanceof MouseEvent || event instanceof MouseWheelEvent) {
                // The flag follows the Alt state of the most recent mouse or wheel event, so a
                // later mouse event without Alt clears it.
                inputSinceAltDown = ((InputEvent) event).isAltDown();
            } else if (event instanceof KeyEvent) {
                KeyEvent e = (KeyEvent) event;
                if (inputSinceAltDown && e.getID() == KeyEvent.KEY_RELEASED && e.getKeyCode() == KeyEvent.VK_ALT) {
                    // The blank KEY_TYPED event has key char '\0' and keeps the source, time and
                    // modifiers of the release. It goes straight to the focus manager, and the
                    // real release is still dispatched normally below.
                    KeyEvent dummyEvent = new KeyEvent(e.getComponent(), KeyEvent.KEY_TYPED, e.getWhen(), e.getModifiersEx(), 0, '\0');
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().dispatchKeyEvent(dummyEvent);

                    inputSinceAltDown = false;
                }
            }
        }

        // This is handled only for presses whose source is the JFrame itself. The event's x and y
        // are in frame coordinates, and getDeepestComponentAt uses them to find the innermost
        // component under the pointer.
        if (frame != null && event.getID() == MouseEvent.MOUSE_PRESSED) {
            Object source = event.getSource();
            if (source instanceof JFrame) {
                Component c = SwingUtilities.getDeepestComponentAt((JFrame) source, ((MouseEvent) event).getX(), ((MouseEvent) event).getY());
                if (c instanceof JComponent) {
                    frame.resolveCurrentObjectsContainer((JComponent) c);
                }
            }
        }
        // The Shift check comes after normal dispatch, so the usual listeners see the key event
        // before the hook does.
        super.dispatchEvent(event);
        // check if shift went down
            if (event instanceof KeyEvent) {
                KeyEvent e = (KeyEvent) event;
                if (e.getKeyCode() == KeyEvent.VK_SHIFT && e.isShiftDown()) {
                    shiftPressed(e);
                }
            }
    }

    /**
     * Called on the event dispatch thread with the Shift key event that triggered it.
     */
    protected abstract void shiftPressed(KeyEvent shiftEvent);
}
