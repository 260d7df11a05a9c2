package com.zalvevio.client.thin.gui.selectors.clcurl.impl;

/**
 * Told when the children of a node of a selector's tree have been loaded.
 */
public interface NodeLoaded<T> {

    void nodeModelLoaded(T node);
}
