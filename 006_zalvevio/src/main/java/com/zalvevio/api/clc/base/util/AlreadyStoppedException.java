/*
 * Checked exception that carries just a reason message.
 */
package com.zalvevio.api.clc.base.util;

public class AlreadyStoppedException extends Exception {
    private static final long serialVersionUID = -8435620474401417931L;

    public AlreadyStoppedException(String reason) {
        super(reason);
    }
}
