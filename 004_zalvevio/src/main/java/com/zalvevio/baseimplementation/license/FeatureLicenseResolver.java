package com.zalvevio.baseimplementation.license;

import com.zalvevio.api.base.framework.FeatureSet;
import com.zalvevio.api.base.license.LicenseOperationException;
import com.zalvevio.api.base.logging.ClcLogger;

import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Resolve license of a FeatureSet.
 */
public class FeatureLicenseResolver {
    /**
     * Tries the root first and then descends depth-first; the root's own exception is what callers
     * see when nothing resolves.
     */
    private static final Logger log = ClcLogger.LifeCycle;

    /**
     * Resolve the available license of a root feature.
     * {@link FeatureSet} provides derived feature sets of a root feature.
     * Returns the root feature set in case no license error occurs.
     * Else returns the first derived feature set whose license can be resolved.
     * Else throws the license exception of the root feature.
     *
     * @param root the root feature set
     * @param majorVersion the major version
     * @param minorVersion the minor version
     * @param validator returns optional license exception
     *
     * @return the resolved feature set
     *
     * @throws LicenseOperationException if no license could be resolved
     */
    public static final FeatureSet resolveLicense(final FeatureSet root, final int majorVersion, final int minorVersion, final LicenseValidator validator) throws LicenseOperationException {
        // An empty Optional means the feature set is licensed.
        final Optional<LicenseOperationException> exception = validator.validate(root, majorVersion, minorVersion);
        if (!exception.isPresent()) {
            return root;
        }
        // A leaf with no license rethrows its own exception right away.
        final Set<FeatureSet> derived = root.getImmediateDescendants();
        if (derived.isEmpty()) {
            throw exception.get();
        }
        // The first descendant to resolve wins, in the iteration order of the returned Set.
        final Optional<FeatureSet> descendant = findDescendantLicense(derived, majorVersion, minorVersion, validator);
        if (descendant.isPresent()) {
            return descendant.get();
        }
        throw exception.get();
    }

    /**
     * Recursion through resolveLicense means a descendant's own descendants are tried before its
     * next sibling. The descendant graph must be acyclic, since no visited set is kept.
     */
    private static Optional<FeatureSet> findDescendantLicense(final Set<FeatureSet> feature, final int majorVersion, final int minorVersion, final LicenseValidator validator) {
        for (final FeatureSet f : feature) {
            try {
                return Optional.of(resolveLicense(f, majorVersion, minorVersion, validator));
            } catch (LicenseOperationException loe) {
                // Descendant failures are only logged; the caller throws the root's exception
                // instead.
                log.info("No license found for derived feature " + f.getProductId());
            }
        }
        return Optional.empty();
    }
}
