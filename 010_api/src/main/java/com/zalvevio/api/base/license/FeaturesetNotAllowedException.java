/*
 * Checked exception that carries nothing beyond what Exception provides.
 */
package com.zalvevio.api.base.license;

public class FeaturesetNotAllowedException extends Exception {

    private static final long serialVersionUID = -7178983531680732706L;

}
