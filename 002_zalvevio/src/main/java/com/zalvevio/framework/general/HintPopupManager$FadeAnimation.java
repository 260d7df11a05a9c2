package com.zalvevio.framework.general;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Timer action that fades the bubble in, holds it and fades it out again;
 * it ends early when more messages are pending.
 */
class HintPopupManager$FadeAnimation extends AbstractAction {
    HintPopupManager$FadeAnimation(HintPopupManager m, boolean fadein, int x, int y, int w, int h,
                  ArrayList timerlist) {
        manager = m;
        fadeIn = fadein;
        locX = x;
        locY = y;
        width = w;
        height = h;
        timers = timerlist;
        // A fade-in counts up from 0. Otherwise it starts at 300, fully opaque and inside the hold
        // period.
        elapsed = (fadein ? 0 : 300);
        step = 10;
        alpha = (fadein ? 0 : 100);
        firstTick = true;
    }
    @Override
    public void actionPerformed(ActionEvent ae) {
        // repaint the bubble explicitly while it fades and on the first tick
        if (manager.bubble != null) {
            if (elapsed <= 100 || firstTick) {
                manager.bubble.repaintNow();
                firstTick = false;
            }
            // update opacity
            if (elapsed <= 100) {
                // Elapsed 0..100 is the alpha percentage. Example: 40 gives opacity 0.4. Above 100
                // the alpha stays at 100.
                alpha = elapsed;
            }
            manager.bubble.setOpacity((float) alpha / 100.0f);
        }

        // advance the animation and turn back once the hold period is over
        elapsed += step;
        if (elapsed > 600) {
            // Ticks add 10 until past 600, then count back down by 10.
            step = -1 * step;
        }
        // Stops once elapsed is negative, or while fading out at or below 100 with messages
        // pending.
        boolean check1 = elapsed > 100 || step > 0;
        boolean check2 = manager.pending.size() > 0;
        boolean stop = true;
        boolean continueFading = check1 || !check2;
        if (elapsed >= 0 && continueFading) {
            stop = false;
        }
        if (stop) {
            SwingUtilities.invokeLater(new HintPopupManager$FadeAnimation$FadeEndTask(this));

            ((Timer) timers.get(0)).stop();
        }
    }
    private static final long serialVersionUID = 5758842771261710982L;
    int elapsed;
    int step;
    int alpha;
    boolean firstTick;
    final boolean fadeIn;
    final int locX, locY, width, height;
    final ArrayList timers;
    final HintPopupManager manager;
}
