package com.zalvevio.client.thin.gui.editors;

public interface MotherEditor {

    void addAnsSaveSubConfiguration(com.google.gwt.user.client.rpc.IsSerializable toBeAdded);

    void cancelSubConfiguration(com.google.gwt.user.client.rpc.IsSerializable templ);
}
