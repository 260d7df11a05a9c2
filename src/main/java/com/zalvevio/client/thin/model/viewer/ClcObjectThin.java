/*
 * Gathers the data on one object: its CLCObjectReference and ClcUrlParameter, object type, an HTML
 * description, an ElementInfoList, a sequence held as a string, and an array of HistoryEntryThin
 * entries. It is a bean with a no-argument constructor and a getter and setter per field, so Java
 * serialization and GWT RPC can both carry it.
 */
package com.zalvevio.client.thin.model.viewer;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.CLCObjectReference;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.editor.elementinfo.ElementInfoList;

import java.io.Serializable;

public class ClcObjectThin implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private ClcUrlParameter clcUrlParameter;
    private ElementInfoList elementInfo;
    /**
     * An array, not a list, that starts null; the getter and setter pass the array itself, so
     * writing an element through one reference changes what every holder sees, and readers must
     * check for null before iterating.
     */
    private HistoryEntryThin[] historyEntryThin;
    private String htmlDescription;
    private CLCObjectReference objectReference;
    private String objectType;
    private String sequenceAsGBString;

    public ClcObjectThin() {
    }

    public ClcUrlParameter getClcUrlParameter() {
        return clcUrlParameter;
    }

    public ElementInfoList getElementInfo() {
        return elementInfo;
    }

    public HistoryEntryThin[] getHistoryEntryThin() {
        return historyEntryThin;
    }

    public String getHtmlDescription() {
        return htmlDescription;
    }

    public CLCObjectReference getObjectReference() {
        return objectReference;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getSequenceAsGBString() {
        return sequenceAsGBString;
    }

    public void setClcUrlParameter(ClcUrlParameter clcUrlParameter) {
        this.clcUrlParameter = clcUrlParameter;
    }

    public void setElementInfo(ElementInfoList elementInfo) {
        this.elementInfo = elementInfo;
    }

    public void setHistoryEntryThin(HistoryEntryThin[] historyEntryThin) {
        this.historyEntryThin = historyEntryThin;
    }

    public void setHtmlDescription(String htmlDescription) {
        this.htmlDescription = htmlDescription;
    }

    public void setObjectReference(CLCObjectReference objectReference) {
        this.objectReference = objectReference;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setSequenceAsGBString(String sequenceAsGBString) {
        this.sequenceAsGBString = sequenceAsGBString;
    }
}
