/*
 * Base for font models whose final getId returns FontModel.ID, the string Font, for every
 * subclass.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.font;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.AbstractTrackSessionViewModel;

public abstract class AbstractFontModel extends AbstractTrackSessionViewModel implements FontModel {
    public final String getId() {
        return ID;
    }
}
