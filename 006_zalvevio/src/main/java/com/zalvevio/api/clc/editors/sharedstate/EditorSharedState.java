package com.zalvevio.api.clc.editors.sharedstate;

/**
 * Represents state shared between various bits of editors.
 */
public interface EditorSharedState {
}
