/*
 * Runnable that, when run, asks Swing to give keyboard focus to the stored button.
 */
package com.zalvevio.api.free.gui.dialog;

import javax.swing.JButton;

final class ConfirmButtonFocuser implements Runnable
{
    final JButton confirmButton;

    ConfirmButtonFocuser(JButton confirmButton)
    {
        this.confirmButton = confirmButton;
    }

    public void run()
    {
        // This is only a request, and it can fail if the button cannot take focus.
        confirmButton.requestFocusInWindow();
    }
}
