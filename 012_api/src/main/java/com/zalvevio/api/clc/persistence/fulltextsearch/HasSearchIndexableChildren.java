package com.zalvevio.api.clc.persistence.fulltextsearch;

/**
 * HasSearchIndexableChildren is intended to discern objects that will have FTS_indexable elements contained somewhere
 * down below. It is a "FTS_indexable child" if any of the following instances hold for *any* of its destinations:
 * <ul>
 * <li>HasSearchIndexableChildren</li>
 * <li>FTS_indexable</li>
 * </ul>
 */
public interface HasSearchIndexableChildren {

}
