package com.zalvevio.framework.general;

/**
 * Runs when the fade animation has ended: hides the popup if the bubble
 * faded out, otherwise shows the bubble again at the animation's location.
 */
class HintPopupManager$FadeAnimation$FadeEndTask implements Runnable {
    HintPopupManager$FadeAnimation$FadeEndTask(HintPopupManager$FadeAnimation a) { animation = a; }
    @Override
    public void run() {
        animation.manager.animating = false;

        // A negative elapsed means the fade-out finished, so the bubble is dropped. Otherwise the
        // fade stopped early for pending messages.
        if (animation.elapsed < 0) {
            animation.manager.bubble = null;
            animation.manager.popup.setVisible(false);
        } else {
            animation.manager.showBubble(animation.locX, animation.locY,
                                         animation.width, animation.height,
                                         false);
        }
    }
    final HintPopupManager$FadeAnimation animation;
}
