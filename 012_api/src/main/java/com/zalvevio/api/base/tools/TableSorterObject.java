package com.zalvevio.api.base.tools;

import java.io.Serializable;

/**
 * Marker interface for tagging objects that can appear in tables and which can
 * be sorted.
 */
public interface TableSorterObject<E> extends Comparable<E>, Serializable {
}
