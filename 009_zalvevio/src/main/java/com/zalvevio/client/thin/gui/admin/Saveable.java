/*
 * Save contract made of a pre-save hook, listener registration and the save itself.
 */
package com.zalvevio.client.thin.gui.admin;

public interface Saveable {

    public void presaveAction();

    public void addSavelistner(Savelistener l);

    public void doSave();

}
