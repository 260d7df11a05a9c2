/*
 * Any sub-editor whose inputs can be turned on or off together through setEnabled.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

public interface Controllable {

    void setEnabled(boolean enabled);
}
