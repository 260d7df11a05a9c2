/*
 * Supplies track session renderers with letter and line position providers, which
 * AbstractTrackSessionNode hands to its parent node class, and an insertion position provider.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.session;

import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;

/**
 * Provides the configuration for the track session renderers
 */
public interface RendererConfiguration {
    PositionProvider getLetterPositionProvider();

    PositionProvider getLinePositionProvider();

    InsertionPositionProvider getInsertionPositionProvider();
}
