package com.zalvevio.client.thin.model;

public class PostParameters implements java.io.Serializable {

    private static final long serialVersionUID = 1L;
    public static final java.lang.String BUG_SUB_DOWNLOAD_SYSTEM_INFORMATION = "BUG_SUB_DOWNLOAD_SYSTEM_INFORMATION";
    public static final java.lang.String BUG_SUB_ERRORDESCRIPTION = "BUG_SUB_ERRORDESCRIPTION";
    public static final java.lang.String BUG_SUB_INCLUDECOMPREHENSIVEJOBNODEINFO = "BUG_SUB_INCLUDECOMPREHENSIVEJOBNODEINFO";
    public static final java.lang.String BUG_SUB_STACKTRACE = "BUG_SUB_STACKTRACE";
    public static final java.lang.String BUG_SUB_SUBMIT_SYSTEM_INFORMATION = "BUG_SUB_SUBMIT_SYSTEM_INFORMATION";
    public static final java.lang.String BUG_SUB_USER_EMAIL = "BUG_SUB_USER_EMAIL";
    public static final java.lang.String CLC_SERVER_ROOT_PATH = "CLC_SERVER_ROOT_PATH";
    public static final java.lang.String CLC_URL_URL_PARAMETER_KEY = "CLC_URL_URL_PARAMETER_KEY";
    public static final java.lang.String DOWNLOAD_FORM_ELEMENT_NAME_TERMINATED_EXPORT_PROCESS_ID = "DOWNLOAD_FORM_ELEMENT_NAME_TERMINATED_EXPORT_PROCESS_ID";
    public static final java.lang.String ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN = "ERROR_KEY_EXCEPTION_SERIALIZED_BEGIN";
    public static final java.lang.String ERROR_KEY_EXCEPTION_SERIALIZED_END = "ERROR_KEY_EXCEPTION_SERIALIZED_END";
    public static final java.lang.String EXPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME = "EXPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME";
    public static final java.lang.String IMPORT_SERVER_CONFIGURATION_FILE = "IMPORT_SERVER_CONFIGURATION_FILE";
    public static final java.lang.String IMPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME = "IMPORT_SERVER_CONFIGURATION_MODULE_ENUM_NAME";
    public static final java.lang.String IMPORT_SERVER_PLUGIN_FORM_ELEMEN_TNAME = "IMPORT_SERVER_PLUGIN_FORM_ELEMEN_TNAME";
    public static final java.lang.String PROCESS_ID_PRESENT_END_TAG = "PROCESS_ID_PRESENT_END_TAG";
    public static final java.lang.String PROCESS_ID_PRESENT_START_TAG = "PROCESS_ID_PRESENT_START_TAG";
    public static final java.lang.String SESSION_ID = "SESSION_ID";
    public static final java.lang.String UPLOAD_FORM_ELEMENT_NAME_FILE = "UPLOAD_FORM_ELEMENT_NAME_FILE";
    public static final java.lang.String UPLOAD_FORM_ELEMENT_NAME_IMPORT_PLUGIN = "UPLOAD_FORM_ELEMENT_NAME_IMPORT_PLUGIN";
    public static final java.lang.String UPLOAD_FORM_ELEMENT_SERVER_FILE_URL_FOR_IMPORT = "UPLOAD_FORM_ELEMENT_SERVER_FILE_URL_FOR_IMPORT";

    public PostParameters() {
    }
}
