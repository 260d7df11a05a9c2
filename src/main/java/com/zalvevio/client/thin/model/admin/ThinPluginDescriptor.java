/*
 * Serializable description of one plugin: id, name, vendor, description, build id, a
 * ThinPluginVersion, a CLC or workflow classification, a file reference and three status flags
 * with a message for the denied case. The class only stores values; nothing here links the flags
 * to each other or to deniedMsg. ThinPluginDescripterReferencedIcon copies these fields one by
 * one, so its copy constructor must grow when a field is added here.
 */
package com.zalvevio.client.thin.model.admin;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ThinPluginDescriptor implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A number kept beside the beta flag; nothing here requires it to be 0 when beta is false.
     */
    private int betaVersion;
    private String buildId;
    private ThinPluginClassification classification;
    private String cpaFile;
    private String deniedMsg;
    private String description;
    private String id;
    private String name;
    private String vendorName;
    /**
     * Held by reference; getVersion and setVersion pass the same ThinPluginVersion object, which
     * copies then share.
     */
    private ThinPluginVersion version;
    /**
     * The three flags default to false, so a new descriptor is not beta, not denied and not
     * disabled.
     */
    private boolean beta;
    private boolean denied;
    private boolean disabled;

    public ThinPluginDescriptor() {
    }

    public int getBetaVersion() {
        return betaVersion;
    }

    public String getBuildId() {
        return buildId;
    }

    public ThinPluginClassification getClassification() {
        return classification;
    }

    public String getCpaFile() {
        return cpaFile;
    }

    public String getDeniedMsg() {
        return deniedMsg;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVendorName() {
        return vendorName;
    }

    public ThinPluginVersion getVersion() {
        return version;
    }

    public boolean isBeta() {
        return beta;
    }

    public boolean isDenied() {
        return denied;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    public void setBetaVersion(int betaVersion) {
        this.betaVersion = betaVersion;
    }

    public void setBuildId(String buildId) {
        this.buildId = buildId;
    }

    public void setClassification(ThinPluginClassification classification) {
        this.classification = classification;
    }

    public void setCpaFile(String cpaFile) {
        this.cpaFile = cpaFile;
    }

    public void setDenied(boolean denied) {
        this.denied = denied;
    }

    public void setDeniedMsg(String deniedMsg) {
        this.deniedMsg = deniedMsg;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public void setVersion(ThinPluginVersion version) {
        this.version = version;
    }
}
