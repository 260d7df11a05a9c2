/*
 * An abstract click listener that adds only a settable deaf flag; onClick is left to subclasses.
 */
package com.zalvevio.client.thin.gui.admin;

import com.google.gwt.user.client.ui.ClickListener;

public abstract class MuteableClickListener implements ClickListener {

    private boolean deaf = false;

    public boolean isDeaf() {
        return deaf;
    }

    public void setDeaf(boolean deaf) {
        this.deaf = deaf;
    }

}
