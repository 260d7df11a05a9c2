package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * A Product feature resolver is used to checkout products containing nested
 * sets of license dependencies. Products can be designed to be nested
 * inside other products. The resolver first tries to check out the given
 * feature set and, if that fails, recursively tries its immediate descendants,
 * returning the first one that can be checked out.
 */
public class ProductFeatureResolver {

    private static final Logger LOGGER = ClcLogger.LifeCycle;

    /**
     * Checkout a product feature using the given license resolver.
     *
     * @param featureSet
     * @param productVersionMajor
     * @param productVersionMinor
     * @param licenseResolver
     * @return Return the checked out product feature set, which is declared
     * resolvable by the {@code licenseResolver}.
     * @throws LicenseOperationException In case the given feature set cannot
     * be resolved and none of its descendants can.
     */
    public static final FeatureSet checkoutProductFeature(
            FeatureSet featureSet,
            int productVersionMajor,
            int productVersionMinor,
            LicenseResolver licenseResolver) throws LicenseOperationException {
        // First, try to checkout the given feature
        Optional<LicenseOperationException> errorOptional = licenseResolver.checkoutLicense(featureSet, productVersionMajor, productVersionMinor);

        // Second, if it can not be checked out, a derived entry must be found
        // among the immediate descendants.
        if (errorOptional.isPresent()) {
            // If no descendant can be checked out, this original error is the one rethrown.
            // Callers therefore see why the requested product failed rather than a descendant's
            // failure.
            LicenseOperationException errorThatCannotBeFixed = errorOptional.get();

            Set<FeatureSet> featureSetList = featureSet.getImmediateDescendants();
            // A feature set without descendants fails at once with its own error.
            if (featureSetList.isEmpty()) {
                throw errorThatCannotBeFixed;
            }

            // The search is depth-first: each descendant's whole subtree is tried before the next
            // sibling. Sibling order is the Set's iteration order, so which descendant wins can
            // depend on the Set implementation.
            Optional<FeatureSet> result = checkoutFirstLicensedProductFeature(
                    featureSetList,
                    productVersionMajor,
                    productVersionMinor,
                    licenseResolver);

            if (result.isPresent()) {
                return result.get();
            } else {
                throw errorThatCannotBeFixed;
            }
        }

        // The normal range - just return the resolved featureSet ID
        return featureSet;
    }

    /**
     * Returns the first descendant whose subtree checks out. Branch failures are logged and
     * swallowed, never thrown. Recursion ends only if no feature set is its own descendant.
     */
    private static Optional<FeatureSet> checkoutFirstLicensedProductFeature(
            Set<FeatureSet> featureSets,
            int productVersionMajor,
            int productVersionMinor,
            LicenseResolver licenseResolver) {

        for (FeatureSet featureSet : featureSets) {
            try {
                FeatureSet checkedOutProductFeature = checkoutProductFeature(
                        featureSet,
                        productVersionMajor,
                        productVersionMinor,
                        licenseResolver);
                return Optional.of(checkedOutProductFeature);
            } catch (LicenseOperationException ex) {
                // If one branch cannot be checked out, continue onto the next.
                LOGGER.info("No license found for derived feature " + featureSet.getProductId());
            }
        }
        // None of the given feature sets can be checked out.
        return Optional.empty();
    }
}
