package com.zalvevio.client.thin.gui.dialogs;

/** 
 * Simple one way async callback. No return types.
 */
public interface DialogCallBack {
    public void dialogConfirmed(boolean confirmed, String directoryPath);
}
