/*
 * Turns key events into held and released notifications for one key. consumeKeyEvent updates the
 * pressed and released flags and notifies listeners only when the held state flips. When a key
 * character is given, a release still counts as held for 50 ms by the clock, and a repeating Swing
 * timer calls checkStillHeld to report the release once that window has passed. With
 * CHAR_UNDEFINED, no timer or clock is created and a release is reported immediately.
 */
package com.zalvevio.api.clc.graphics.tools;

import com.zalvevio.api.base.math.misc.Source;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class KeyHeldObservable {
    private static final Source<Long> SYSTEM_CLOCK = new Source<Long>() {
        public Long get() {
            return System.currentTimeMillis();
        }
    };

    private final int keyCode;
    private final char keyChar;
    private final int modifiersEx;
    /**
     * A copy-on-write list lets listeners be added while notifications are being fired.
     */
    private final List<KeyHeldListener> listeners = new CopyOnWriteArrayList<KeyHeldListener> ();
    private final javax.swing.Timer timer;
    private final Source<Long> clock;
    private boolean isPressed;
    private boolean isReleased;
    private long releasedWhen;

    interface KeyHeldListener {
        void keyHeld(int keyCode, boolean isHeld);
    }

    KeyHeldObservable(int keyCode, char keyChar, int modifiersEx) {
        this.keyCode  = keyCode;
        this.keyChar = keyChar;
        this.modifiersEx = modifiersEx;

        if (timerNeeded()) {
            clock = SYSTEM_CLOCK;
            timer = new javax.swing.Timer(50, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    checkStillHeld();
                }
            });
            timer.setRepeats(true);
        } else {
            clock = null;
            timer = null;
        }
    }

    private boolean timerNeeded() {
        return keyChar != KeyEvent.CHAR_UNDEFINED;
    }

    /**
     * Uses the supplied clock and creates no timer, so the owner must call checkStillHeld to
     * report late releases.
     */
    KeyHeldObservable(int keyCode, char keyChar, int modifiersEx, Source<Long> clock) {
        this.keyCode  = keyCode;
        this.keyChar = keyChar;
        this.modifiersEx = modifiersEx;
        this.clock = clock;
        this.timer = null;
    }


    void checkStillHeld() {
        if (isPressed) {
            boolean held = isKeyHeld();
            if (!held) {
                isReleased = false;
                isPressed = false;
                // Marks that no release is pending, so the 50 ms window check has nothing to
                // measure.
                releasedWhen = -1;
                fireKeyHeld(false);
            }
        }
    }

    void consumeKeyEvent(KeyEvent event) {
        boolean heldBefore = isKeyHeld();

        // Any event for another key, or with a modifier outside the allowed mask, resets all
        // state. This ends a hold.
        if (isForeign(event)) {
            isReleased = false;
            isPressed = false;
            releasedWhen = -1;
        } else if (event.getID() == java.awt.event.KeyEvent.KEY_PRESSED) {
            isPressed = true;
            isReleased = false;
            releasedWhen = -1;
        } else if (event.getID() == KeyEvent.KEY_RELEASED) {
            isReleased = true;
            releasedWhen = event.getWhen();
        }

        boolean heldAfter = isKeyHeld();

        if (heldBefore != heldAfter) {
            fireKeyHeld(heldAfter);
        }

        // While a release is still inside its 50 ms window, the timer keeps polling until the key
        // is found no longer held.
        if (heldAfter && isReleased && (timerNeeded() && timer != null)) {
            timer.restart(); //make sure we check if the key is still pressed
        }
    }

    private boolean isForeign(KeyEvent event) {
        // Shift plus Control, for example, sets a bit outside the mask, so the event counts as
        // foreign.
        if ( (event.getModifiersEx() & ~modifiersEx) != 0) {
            return true;
        }
        if (event.getID() == KeyEvent.KEY_TYPED) {
            return event.getKeyChar() != keyChar;
        }
        return event.getKeyCode() != keyCode;
    }

    private boolean isKeyHeld() {
        // The clock is read only when timerNeeded is true, so a null clock is never called. For
        // example, a release at 1000 still counts as held at 1030 but not at 1060.
        return isPressed && (!isReleased || (timerNeeded() && (clock.get() - releasedWhen) < 50));
    }

    private void fireKeyHeld(boolean isHeld) {
        for (KeyHeldListener listener : listeners) {
            listener.keyHeld(keyCode, isHeld);
        }
    }

    void addListener(KeyHeldListener listener) {
        listeners.add(listener);
    }
}
