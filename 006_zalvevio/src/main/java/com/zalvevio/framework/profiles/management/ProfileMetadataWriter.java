/*
 * Fills the inherited Properties with profile metadata, one setter per ProfileMetadataKeys entry,
 * using the same keys the reader uses. Nothing reaches the file until store is called. Properties
 * rejects null values, so each setter needs a non-null argument.
 */
package com.zalvevio.framework.profiles.management;

import java.io.File;

public class ProfileMetadataWriter extends MetadataFileWriter {

    public ProfileMetadataWriter(File metaFile) {
        super(metaFile);
    }

    public void setProductId(String id) {
        properties.setProperty(ProfileMetadataKeys.PRODUCT_ID, id);
    }

    public void setProductVersion(String version) {
        properties.setProperty(ProfileMetadataKeys.PRODUCT_VERSION, version);
    }

    public void setProfileVersion(String version) {
        properties.setProperty(ProfileMetadataKeys.PROFILE_VERSION, version);
    }

    public void setProfileName(String name) {
        properties.setProperty(ProfileMetadataKeys.PROFILE_NAME, name);
    }

    public void setProfileId(String id) {
        properties.setProperty(ProfileMetadataKeys.PROFILE_ID, id);
    }
}
