/*
 * Contract for checking a feature set against a major and minor version, returning any problem as
 * an Optional LicenseOperationException.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.license.LicenseOperationException;

import java.util.Optional;

public interface LicenseValidator {
    Optional<LicenseOperationException> validate(FeatureSet featureSet, int majorVersion, int minorVersion);
}
