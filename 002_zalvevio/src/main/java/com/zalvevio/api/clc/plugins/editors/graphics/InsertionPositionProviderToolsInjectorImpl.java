/*
 * Supplies the injector behind InsertionPositionProviderTools, whose one method builds a new
 * InsertionPositionProviderImpl over an empty list, so the provider it returns offers no insertion
 * positions.
 */
package com.zalvevio.api.clc.plugins.editors.graphics;

import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.Collections;

/** See {@link InsertionPositionProviderTools.InsertionPositionProviderToolsInjector}. */
@ClcObfuscationExclude
public class InsertionPositionProviderToolsInjectorImpl implements InsertionPositionProviderTools.InsertionPositionProviderToolsInjector {

    @Override
    public InsertionPositionProvider getNothingInsertionProvider() {
        return new InsertionPositionProviderImpl(Collections.<InsertionPosition>emptyList());
    }
}
