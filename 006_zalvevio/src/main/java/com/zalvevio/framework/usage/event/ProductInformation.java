/*
 * Captures the product name, the version string and whether the current license is an evaluation
 * license. The values are read at construction from ProgramInfo and from the license manager of
 * the shared WorkbenchManager. Having no arguments, it depends on that shared instance being
 * reachable when it is built. equals and hashCode cover all three fields.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.license.LicenseManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Optional;

public final class ProductInformation {
    public final String name;

    public final String version;

    public final Boolean isEvaluation;

    public ProductInformation() {
        this.name = ProgramInfo.getProductName();
        this.version = ProgramInfo.getVersionString();

        Optional<LicenseManager> licenseManager = Optional.of(WorkbenchManager.getSharedInstance().getLicenseManager());
        // Stored as a boxed Boolean, so the field can hold null; it is compared through the same
        // Null helpers as the strings.
        this.isEvaluation = licenseManager.<Boolean>map(lm -> lm.isEvaluation()).orElse(null);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(version);
        result = prime * result + Null.hashCode(isEvaluation);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final ProductInformation other = (ProductInformation)obj;
        if (! Null.equals(name, other.name))
            return false;
        if (! Null.equals(version, other.version))
            return false;
        if (! Null.equals(isEvaluation, other.isEvaluation))
            return false;

        return true;
    }
}
