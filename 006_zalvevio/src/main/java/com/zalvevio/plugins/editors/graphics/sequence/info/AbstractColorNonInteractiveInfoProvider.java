/*
 * Base class for non-interactive info providers that use a ColorInfoProviderModel. Both color
 * component getters return null, so neither a foreground nor a background color control is
 * supplied unless a subclass overrides them.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.ColorInfoProviderModel;

import java.awt.Component;

public abstract class AbstractColorNonInteractiveInfoProvider<T extends ColorInfoProviderModel> extends NonInteractiveInfoProvider<T> {
    public AbstractColorNonInteractiveInfoProvider(T infoProviderModel) {
        super(infoProviderModel);
    }

    public Component getFgColorComponent() {
        return null;
    }

    public Component getBgColorComponent() {
        return null;
    }
}
