/*
 * Declares two callbacks, each taking a serializable configuration: one to add and save it, one to
 * cancel it.
 */
package com.zalvevio.client.thin.gui.editors;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface MotherEditor {

    void addAnsSaveSubConfiguration(IsSerializable toBeAdded);

    void cancelSubConfiguration(IsSerializable templ);
}
