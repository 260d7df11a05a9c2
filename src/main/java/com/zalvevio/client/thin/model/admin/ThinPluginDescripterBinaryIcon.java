/*
 * Plugin descriptor that also carries an icon as a Base64 string with its file name and an
 * installed icon URL, on top of all the ThinPluginDescriptor fields it inherits.
 */
package com.zalvevio.client.thin.model.admin;

import java.io.Serializable;

public class ThinPluginDescripterBinaryIcon extends ThinPluginDescripterReferencedIcon implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Kilobyte limit, here 64; this class declares it but does not check imageFileBase64 against
     * it.
     */
    public static final int IMAGE_SIZE_LIMIT_KB = 64;
    /**
     * Charset name declared for the icon string; this class itself does not use it.
     */
    public static final String IMAGE_STRING_ENCODING = "UTF-8";

    private String imageFileBase64;
    private String imageFileName;
    private String installedIconURL;

    public ThinPluginDescripterBinaryIcon() {
    }

    public String getImageFileBase64() {
        return imageFileBase64;
    }

    public String getImageFileName() {
        return imageFileName;
    }

    public String getInstalledIconURL() {
        return installedIconURL;
    }

    public void setImageFileBase64(String imageFileBase64) {
        this.imageFileBase64 = imageFileBase64;
    }

    public void setImageFileName(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    public void setInstalledIconURL(String installedIconURL) {
        this.installedIconURL = installedIconURL;
    }
}
