/*
 * Property keys shared by the metadata reader and writer, so both sides name the same entries in
 * profile_metadata.properties.
 */
package com.zalvevio.framework.profiles.management;

public class ProfileMetadataKeys {

    public static final String PRODUCT_ID = "product.id";
    public static final String PRODUCT_VERSION = "product.version";
    public static final String PROFILE_VERSION = "profile.version";
    public static final String PROFILE_NAME = "profile.name";
    public static final String PROFILE_ID = "profile.id";
}
