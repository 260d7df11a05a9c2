/*
 * Supplies an insertion provider with an empty track list and no insertions, so its coordinate
 * conversions leave positions unchanged, with reference lookups clamped below at 0.
 */
package com.zalvevio.plugins.editors.graphics;

import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;

import java.util.Collections;

public class InsertionPositionProviderToolsInjectorImpl implements InsertionPositionProviderTools.InsertionPositionProviderToolsInjector {
    @Override
    public InsertionPositionProvider getNothingInsertionProvider() {
        return new InsertionPositionProviderImpl(Collections.<Track<?>>emptyList());
    }
}
