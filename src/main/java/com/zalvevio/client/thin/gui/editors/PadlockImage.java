/*
 * Wraps a toggle button whose pressed state is the lock. The constructor sets the starting state
 * and whether the user may turn it, and every click passes this object to the handler, which can
 * read isLocked. getUi returns the button for placing in a layout.
 */
package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.ToggleButton;
import com.google.gwt.user.client.ui.Widget;
import com.zalvevio.client.thin.helper.ModelChangeHandler;

/**
 * A padlock that locks or unlocks a parameter; its handler is told each time the user turns it.
 */
public class PadlockImage {

    private final ToggleButton button;
    private final ModelChangeHandler<PadlockImage> handler;

    public PadlockImage(ModelChangeHandler<PadlockImage> handler, boolean editable, boolean locked) {
        this.handler = handler;
        button = new ToggleButton();
        button.setStyleName("padlock");
        button.setDown(locked);
        // A disabled button shows the lock state but cannot be turned.
        button.setEnabled(editable);
        button.addClickHandler(new ClickHandler() {
            @Override
            public void onClick(ClickEvent event) {
                PadlockImage.this.handler.modelChanged(PadlockImage.this);
            }
        });
    }

    public boolean isLocked() {
        return button.isDown();
    }

    public void setTitle(String title) {
        button.setTitle(title);
    }

    public Widget getUi() {
        return button;
    }
}
