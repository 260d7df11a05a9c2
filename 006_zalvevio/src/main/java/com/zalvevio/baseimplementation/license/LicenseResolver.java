/*
 * Checks out licenses for a feature set with borrow settings, returning an Optional that may hold
 * a LicenseOperationException.
 */
package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.license.LicenseOperationException;

import java.util.Optional;

public interface LicenseResolver
{
	public Optional<LicenseOperationException> checkoutLicense(FeatureSet featureSet, int borrowTime, int borrowHours);
}
