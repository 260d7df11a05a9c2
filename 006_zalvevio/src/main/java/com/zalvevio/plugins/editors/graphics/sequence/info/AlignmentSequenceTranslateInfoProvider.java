/*
 * Translation provider that also serves as a SequenceGraphNodeProvider by returning its own model
 * as the node provider model. The check box and the model are kept in step both ways: ticking the
 * box writes the flag into the model, and a model reload copies the model's flag back into the
 * box. The box is created only in extendsGraphPanel, while the reload listener is registered in
 * the constructor. The panel must therefore be built before any reload event reaches
 * reloadFromInfoProviderModel.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.SequenceGraphNodeProviderModel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * Translation info provider for alignments, with a check box to choose whether translation
 * is done relative to the top sequence.
 */
public class AlignmentSequenceTranslateInfoProvider extends AbstractTranslateInfoProvider<AlignmentSequenceTranslateInfoProviderModel> implements SequenceGraphNodeProvider {
    /**
     * Created lazily by extendsGraphPanel and stays null until then.
     */
    private JCheckBox useMainSequenceBox;

    public AlignmentSequenceTranslateInfoProvider(WorkbenchManager manager, AlignmentSequenceTranslateInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);
        infoProviderModel.addReloadModelListener(() -> reloadFromInfoProviderModel());
    }

    private void reloadFromInfoProviderModel() {
        useMainSequenceBox.setSelected(infoProviderModel.isUseMainSequence());
    }

    protected void extendsGraphPanel(ParameterPanel graphPanel) {
        useMainSequenceBox = new JCheckBox("Relative to top sequence");
        useMainSequenceBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The model setter fires a graph change on every click, including when the value
                // is unchanged.
                infoProviderModel.setUseMainSequence(useMainSequenceBox.isSelected());
            }
        });
        graphPanel.addPair(useMainSequenceBox);
    }


    /**
     * The clone gets a new model bound to the target editor's layout model. As that model's
     * createClone shows, the clone's useMainSequence flag starts as false and is not copied from
     * this provider.
     */
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        AlignmentSequenceTranslateInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        return new AlignmentSequenceTranslateInfoProvider(this.getManager(), modelClone);
    }

    /**
     * The model itself is the node provider model, so node specs come from its
     * getSequenceGraphNodeSpecs.
     */
    public SequenceGraphNodeProviderModel getNodeProviderModel() {
        return infoProviderModel;
    }

    @Override
    public String getId() {
        return infoProviderModel.getId();
    }
}
