package com.zalvevio.client.thin.model.admin;

public class ThinPluginDescripterBinaryIcon extends com.zalvevio.client.thin.model.admin.ThinPluginDescriptor implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    public static final int IMAGE_SIZE_LIMIT_KB = 64;
    public static final java.lang.String IMAGE_STRING_ENCODING = "UTF-8";

    private java.lang.String id;
    private String imageFileBase64;
    private java.lang.String imageFileName;
    private java.lang.String installedIconURL;

    public ThinPluginDescripterBinaryIcon() {
    }

    public java.lang.String getId() {
        return id;
    }

    public String getImageFileBase64() {
        return imageFileBase64;
    }

    public java.lang.String getImageFileName() {
        return imageFileName;
    }

    public void setInstalledIconURL(java.lang.String arg0) {
        this.installedIconURL = arg0;
    }
}
