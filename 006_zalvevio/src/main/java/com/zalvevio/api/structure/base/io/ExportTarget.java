package com.zalvevio.api.structure.base.io;

/**
 * Marker for objects that an <code>Exporter</code> can write.
 */
public interface ExportTarget {

}
