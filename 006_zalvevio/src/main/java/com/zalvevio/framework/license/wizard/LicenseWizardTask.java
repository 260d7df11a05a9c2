/*
 * A piece of wizard work whose run may throw any exception.
 */
package com.zalvevio.framework.license.wizard;

interface LicenseWizardTask {

  void run() throws Exception;
}
