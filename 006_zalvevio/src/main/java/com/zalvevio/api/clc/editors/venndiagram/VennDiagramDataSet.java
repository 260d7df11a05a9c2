/*
 * Holds a named set of elements for a Venn diagram. The set is copied into a HashSet on
 * construction and handed out only as an unmodifiable view.
 */
package com.zalvevio.api.clc.editors.venndiagram;

import com.zalvevio.api.base.util.Named;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class VennDiagramDataSet<T extends Named> {

    private final String name;
    private final Set<T> data;

    public VennDiagramDataSet(String name, Set<T> data) {
        this.name = name;
        this.data = new HashSet<>(data);
    }

    public String getName() {
        return name;
    }

    public Set<T> getData() {
        return Collections.unmodifiableSet(data);
    }

}
