// Stand-in for the LM-X licence client's status codes (com.xformation.lmx.LmxStatus): the codes
// that the callers switch on or compare with.
package com.xformation.lmx;

public enum LmxStatus {
    LMX_FEATURE_NOT_FOUND,
    LMX_NOT_ENOUGH_LICENSES,
    LMX_BAD_VERSION,
    LMX_BAD_HOSTID,
    LMX_BAD_SYSTEMCLOCK,
    LMX_TOO_LATE_DATE,
    LMX_NETWORK_SEND_ERROR,
    LMX_NETWORK_RECEIVE_ERROR,
    LMX_NO_NETWORK_HOST,
    LMX_NETWORK_DENY,
    LMX_NOT_NETWORK_FEATURE,
    LMX_VIRTUAL_DENY,
    LMX_TS_DENY,
    LMX_VENDOR_DENY,
    LMX_BORROW_TOO_LONG,
    LMX_ALREADY_BORROWED,
    LMX_BORROW_LIMIT_EXCEEDED,
    LMX_SERVER_BORROW_ERROR,
    LMX_BORROW_RETURN_ERROR,
    LMX_NOT_BORROWED
}
