/*
 * Renders an alignment without user interaction by reusing the linear sequence renderer context.
 * createEditorModel builds a DefaultAlignmentEditorModel over clcObject. initInner runs the
 * superclass setup, then wraps a basic gui provider together with the alignment factory settings
 * provider, using the non-interactive alignment and residue info groups. It initialises the editor
 * model with that wrapper, inserts the sub-sequence info models and finally applies factory
 * settings. No sequence is ever reported as marked.
 */
package com.zalvevio.plugins.editors.graphics.alignment;

import com.zalvevio.api.clc.plugins.editors.graphics.AbstractNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.WrapperNonInteractiveGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.AlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.alignment.DefaultAlignmentEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.StaticInfoProviderGroupDefinitions;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.plugins.editors.graphics.FreeBasicNonInteractiveGuiProvider;
import com.zalvevio.plugins.editors.graphics.sequence.LinearSequenceTypeNonInteractiveCanvasRendererContext;

public class FreeAlignmentNonInteractiveCanvasRendererContext extends LinearSequenceTypeNonInteractiveCanvasRendererContext<AlignmentEditorModel, Alignment> implements AlignmentCanvasRendererContext {

    public static final String PLUGIN_GROUP = "free";
    public static final String ID = "AlignmentNonInteractiveCanvasRendererContext";
    private static final String NAME = ID;
    private static final double VERSION = 1.0;

    /**
     * Reports version 1.0 for this renderer context.
     */
    public double getVersion() {
        return VERSION;
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void initInner() {
        // The superclass setup runs first, before editorModel is passed to the settings provider
        // and initialised below.
        super.initInner();

        // create gui provider with info group providers
        AbstractNonInteractiveGuiProvider guiProvider = new WrapperNonInteractiveGuiProvider(new FreeBasicNonInteractiveGuiProvider(
                this),
                new FreeAlignmentEditorModelFactorySettingsProvider(editorModel, StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_ALIGNMENT_INFO, StaticInfoProviderGroupDefinitions.NON_INTERACTIVE_RESIDUE_INFO));

        // initialize editor model
        editorModel.init(guiProvider);

        // Info models are inserted into the editor model before factory settings are applied, so
        // the reset works on models that are already in place.
        guiProvider.insertSubSequenceInfoModels(editorModel);
        guiProvider.setToFactory();
    }

    @Override
    protected AlignmentEditorModel createEditorModel() {
        return new DefaultAlignmentEditorModel(clcObject);
    }

    /**
     * Returns false for every index, so this view treats no sequence as marked.
     */
    public boolean isMarked(int index) {
        return false;
    }
}
