/*
 * Descriptor subclass that adds a field-by-field copy constructor and nothing else.
 */
package com.zalvevio.client.thin.model.admin;

import java.io.Serializable;

public class ThinPluginDescripterReferencedIcon extends ThinPluginDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    public ThinPluginDescripterReferencedIcon() {
    }

    /**
     * Copies all 13 ThinPluginDescriptor fields from other, which must not be null; version is
     * copied as a reference, so both share one ThinPluginVersion, and icon fields of a
     * ThinPluginDescripterBinaryIcon passed in are not copied.
     */
    public ThinPluginDescripterReferencedIcon(ThinPluginDescripterReferencedIcon other) {
        setBeta(other.isBeta());
        setDenied(other.isDenied());
        setDescription(other.getDescription());
        setDisabled(other.isDisabled());
        setId(other.getId());
        setName(other.getName());
        setVersion(other.getVersion());
        setClassification(other.getClassification());
        setVendorName(other.getVendorName());
        setDeniedMsg(other.getDeniedMsg());
        setBuildId(other.getBuildId());
        setBetaVersion(other.getBetaVersion());
        setCpaFile(other.getCpaFile());
    }
}
