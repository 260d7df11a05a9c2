/*
 * Mutable holder for the metadata of a copy: several identifiers, a recycle-bin flag and a
 * reference, filled either all at once by the full constructor or field by field through setters.
 */
package com.zalvevio.api.clc.commands.direct.modelapi;

public class CopyRequest{
    private String pmId;
    private String containerId;
    private String origPmId;
    /**
     * Boxed Boolean, so it can be null when unset, and unboxing it into a boolean would then throw
     * NullPointerException.
     */
    private Boolean isInRecycleBin;
    private String structId;
    private String reference;
    public String getPmId() {
        return pmId;
    }

    public void setPmId(String pmId) {
        this.pmId = pmId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public String getOrigPmId() {
        return origPmId;
    }

    public void setOrigPmId(String origPmId) {
        this.origPmId = origPmId;
    }

    public Boolean getIsInRecycleBin() {
        return isInRecycleBin;
    }

    public void setIsInRecycleBin(Boolean isInRecycleBin) {
        this.isInRecycleBin = isInRecycleBin;
    }

    public String getStructId() {
        return structId;
    }

    public void setStructId(String structId) {
        this.structId = structId;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Leaves every field null, so callers must set what they need before use.
     */
    public CopyRequest() {
    }

    /**
     * Arguments follow field declaration order and are stored as given, without checks.
     */
    public CopyRequest(String pmId, String containerId, String origPmId, Boolean isInRecycleBin, String structId, String reference) {
        this.pmId = pmId;
        this.containerId = containerId;
        this.origPmId = origPmId;
        this.isInRecycleBin = isInRecycleBin;
        this.structId = structId;
        this.reference = reference;
    }
}
