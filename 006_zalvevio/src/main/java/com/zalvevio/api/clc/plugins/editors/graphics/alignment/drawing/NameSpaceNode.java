/*
 * Declares a single query for the minimum x of a node's space.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.alignment.drawing;

public interface NameSpaceNode {
    double getSpaceMinX();
}
