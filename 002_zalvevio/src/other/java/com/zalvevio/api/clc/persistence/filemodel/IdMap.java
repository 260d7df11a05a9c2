/*
 * Object-to-object map that also follows container moves and removals and reports whether it is
 * writable.
 */
package com.zalvevio.api.clc.persistence.filemodel;

import java.util.List;
import java.util.Map;

public interface IdMap extends Map<Object, Object> {
    void containerMoved(String from, String to);

    List<String> removeContainer(String container);

    boolean canWrite();
}
