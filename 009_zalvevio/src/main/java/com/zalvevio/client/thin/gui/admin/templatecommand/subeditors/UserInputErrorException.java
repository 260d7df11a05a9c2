/*
 * Checked exception type that carries no data of its own beyond Exception.
 */
package com.zalvevio.client.thin.gui.admin.templatecommand.subeditors;

public class UserInputErrorException extends Exception {
    private static final long serialVersionUID = -7506148681525356207L;
}
