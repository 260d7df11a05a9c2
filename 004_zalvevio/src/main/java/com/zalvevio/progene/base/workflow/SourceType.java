/*
 * Tells whether a workflow source wraps a ClcObject or an imported URL.
 */
package com.zalvevio.progene.base.workflow;

public enum SourceType {
    CLC_OBJECT, IMPORTED;
}
