/*
 * Checked exception whose static errorCode is shared by all instances rather than held per
 * exception.
 */
package com.zalvevio.api.base.license;

public class LicenseInvalidException extends Exception {

    private static final long serialVersionUID = -1911279946131239874L;

    public static int errorCode;
}
