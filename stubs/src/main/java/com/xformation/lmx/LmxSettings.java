// Stand-in for the LM-X licence client's option names (com.xformation.lmx.LmxSettings).
package com.xformation.lmx;

public enum LmxSettings {
    LMX_OPT_LICENSE_PATH,
    LMX_OPT_LICENSE_STRING,
    LMX_OPT_ALLOW_BORROW,
    LMX_OPT_CUSTOM_USERNAME
}
