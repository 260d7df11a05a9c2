/*
 * Declares switching an editor's input on or off.
 */
package com.zalvevio.client.thin.gui.editors;

public interface Controllable {

    void setEnabled(boolean enabled);
}
