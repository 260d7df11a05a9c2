package com.zalvevio.api.clc.persistence.filemodel;

/**
 * Enum to store user home properties.
 */
public enum UserHomeProperty {

    /**
     * If on, the user's home folder should have global read permissions.
     */
    READ_GLOBAL("read_global", "no", "yes", "no"),

    /**
     * If on, the user's home folder is automatically created if it does not exist.
     */
    AUTO_CREATE("auto_create", "no", "yes", "no"),

    /**
     * The real name of the user's home folder.
     */
    DIR("dir", "", "", ".");

    /**
     * Name of the file holding the user home properties.
     */
    public static final String USER_HOME_PROPERTY_FILE_NAME = ".userhome";  

    public String propertyKey;
    public String propertyValueOff; 
    public String propertyValueOn;
    public String propertyValueDefault;
    
    /**
     * Each property has a key, the values meaning off and on, and a default. For DIR, off and on
     * are both empty and the default is ".".
     */
    UserHomeProperty(String propertyKey, String propertyValueOff, String propertyValueOn, String propertyValueDefault) {
    	this.propertyKey = propertyKey;
    	this.propertyValueOff = propertyValueOff;
    	this.propertyValueOn = propertyValueOn;
    	this.propertyValueDefault = propertyValueDefault;
    }
}
