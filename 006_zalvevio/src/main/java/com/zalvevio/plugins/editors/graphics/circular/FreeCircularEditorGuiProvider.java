/*
 * Sets up the circular sequence editor's GUI by wrapping a basic provider and adding a settings
 * provider built from the wrapped editor's model. It also fixes the order of the main view's info
 * groups, with the special circular group ahead of the default one.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderGroupLocation;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeBasicEditorGuiProvider;
import com.zalvevio.plugins.editors.graphics.newsequence.FreeSequenceEditorGuiProvider;

public class FreeCircularEditorGuiProvider extends FreeSequenceEditorGuiProvider {

    private static final InfoProviderGroupLocation[] LOCATIONS = new InfoProviderGroupLocation[] {
            StaticInfoProviderGroupDefinitions.CIRCULAR_SEQUENCE_EDITOR_SPECIAL,
            StaticInfoProviderGroupDefinitions.CIRCULAR_SEQUENCE_EDITOR_DEFAULT,
    };

    public FreeCircularEditorGuiProvider(FreeBasicEditorGuiProvider wrappedProvider) {
        // The wrapped provider's editor is cast to SequenceTypeCanvasRendererContext to reach its
        // editor model, so an editor of another type fails with ClassCastException.
        super(
                wrappedProvider,
                new FreeCircularSequenceEditorModelFactorySettingsProvider(
                        ((SequenceTypeCanvasRendererContext)wrappedProvider.getEditor()).getEditorModel()
                )
        );
    }

    @Override
    protected InfoProviderGroupLocation[] getLocationsOrderedForMainView() {
        return LOCATIONS;
    }
}
