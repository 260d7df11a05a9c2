/*
 * Editor model for a single sequence that adds a primer sequence engine on top of the standard
 * sequence editing state. The engine is built during editor model initialization from this model
 * and the sequence, and released during cleanup, so the engine-backed getters work only between
 * those calls. Calculation completion from lazy providers is relayed to one optional listener. The
 * starting-up flag begins true.
 */
package com.zalvevio.gene.editors.primer;

import com.zalvevio.api.clc.plugins.editors.graphics.CanvasRendererGuiProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.DefaultSequenceEditorModel;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.gene.editors.primer.info.AbstractLazyDataProvider;
import com.zalvevio.gene.editors.primer.sidepanel.PrimerSidePanelModel;

public class DefaultPrimerEditorModel extends DefaultSequenceEditorModel implements PrimerEditorModel {

    private PrimerSequenceEngine primerEngine;

    private PrimerCalculationCompletionListener primerCalculationCompletionListener;
    /**
     * indicates that the editor is starting up.
     */
    private boolean startingUp = true;


    public DefaultPrimerEditorModel(Sequence sequence) {
        super(sequence);
    }


    @Override
    protected void initEditorModelInstance(CanvasRendererGuiProvider provider) {
        primerEngine = new PrimerSequenceEngine(this, getSequence());
        super.initEditorModelInstance(provider);
    }

    @Override
    protected void cleanupInner() {
        // The null check covers cleanup of a model whose initialization never ran.
        if (primerEngine != null) {
            primerEngine.cleanup();
        }
        super.cleanupInner();
    }


    public void setPrimerCalculationCompletedListener(PrimerCalculationCompletionListener listener) {
        this.primerCalculationCompletionListener = listener;
    }


    public PrimerSidePanelModel getPrimerSidePanelModel() {
        return primerEngine.getPrimerModel();
    }


    public PrimerSequenceEngine getPrimerEngine() {
        return primerEngine;
    }


    public void setStartingUp(boolean startingUp) {
        this.startingUp = startingUp;
    }


    public boolean isStartingUp() {
        return startingUp;
    }


    /**
     * The provider argument is not used, and with no listener set the call does nothing.
     */
    public void calculationCompleted(AbstractLazyDataProvider provider) {
        if (primerCalculationCompletionListener != null) {
            primerCalculationCompletionListener.calculationCompleted();
        }

    }

}
