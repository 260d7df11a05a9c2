// Stand-in for the LM-X licence client's host id kinds (com.xformation.lmx.LmxHostidType).
package com.xformation.lmx;

public enum LmxHostidType {
    LMX_HOSTID_ETHERNET
}
