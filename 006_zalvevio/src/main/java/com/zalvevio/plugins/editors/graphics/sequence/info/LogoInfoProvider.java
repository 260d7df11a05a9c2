/*
 * Side-panel provider for the sequence logo plot. It wraps a LogoInfoProviderModel and adds a
 * "Colors" combo box to the inherited graph panel, writing each selection back to the model as a
 * colour index. It also returns that model as the alignment graph node-provider model. Cloning
 * builds a fresh provider around a model cloned for the target editor.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractAlignmentPlotInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

public class LogoInfoProvider extends AbstractAlignmentPlotInfoProvider<LogoInfoProviderModel> implements AlignmentGraphNodeProvider {

    private JComboBox<String> colorBox;

    public LogoInfoProvider(WorkbenchManager manager, LogoInfoProviderModel infoProviderModel) {
        super(manager, infoProviderModel);

        // The list offered depends on the model's nucleotide flag. The default index set in either
        // branch is replaced at once by the model's stored index, so the model's value decides the
        // initial selection.
        if(infoProviderModel.isNucleotide()) {
            colorBox = new JComboBox<String>(LogoInfoProviderModel.NUCLEOTIDE_DISPLAY_NAMES);
            colorBox.setSelectedIndex(1);
        }
        else  {
            colorBox = new JComboBox<String>(LogoInfoProviderModel.PROTEIN_DISPLAY_NAMES);
            colorBox.setSelectedIndex(2);
        }
        colorBox.setSelectedIndex(infoProviderModel.getColorIndex());
        colorBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // setColorIndex fires a colour change on the model, so the plot follows the combo
                // box.
                infoProviderModel.setColorIndex(colorBox.getSelectedIndex());
            }

        });

        graphPanel.addPair(new ParameterPair("Colors", colorBox));

    }

    @Override
    public InfoProvider createClone(SequenceTypeCanvasRendererContext canvasRendererContext) {
        LogoInfoProviderModel modelClone = infoProviderModel.createClone(canvasRendererContext.getEditorModel());
        return new LogoInfoProvider(getManager(), modelClone);
    }

    @Override
    public String getName() {
        return infoProviderModel.getName();
    }
    @Override
    public String getId() {
        return infoProviderModel.getId();
    }

    @Override
    public String getGraphLabel() {
        return "Logo";
    }

    @Override
    public AlignmentGraphNodeProviderModel getNodeProviderModel() {
        return infoProviderModel;
    }
}
