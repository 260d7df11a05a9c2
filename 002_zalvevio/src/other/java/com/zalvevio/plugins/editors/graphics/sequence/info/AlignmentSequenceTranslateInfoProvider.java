/*
 * Lays out translation tracks for the sequences of an alignment view. layout returns an empty
 * array when the indexer's sequence for the part is not a NucleotideSequence; otherwise it returns
 * a node covering all frames or a layer for one frame and strand, named with the inherited canvas
 * name. createClone builds a fresh provider bound to the editor's layout model. extendsGraphPanel
 * adds a "Relative to top sequence" checkbox, which isRelativeToTop reads and which is stored
 * under "useMain". loadModel and isRelativeToTop need extendsGraphPanel to have run first;
 * saveModel leaves the key out when it has not.
 */
package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.editors.graphics.sequence.PositionProvider;
import com.zalvevio.api.clc.gui.framework.ParameterPanel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AbstractLinearSequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractTranslateInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.alignment.AlignmentDrawingNode;
import com.zalvevio.plugins.editors.graphics.sequence.MultiSequenceTranslationLayer;
import com.zalvevio.plugins.editors.graphics.sequence.TranslationInfoFramesNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class AlignmentSequenceTranslateInfoProvider extends AbstractTranslateInfoProvider implements CutSiteLayout {
    /**
     * Null until extendsGraphPanel creates it, and each clone gets its own.
     */
    private JCheckBox relativeToTopCheckBox;

    public AlignmentSequenceTranslateInfoProvider(WorkbenchManager wbm) {
        super(wbm);
    }


    /**
     * Extend the panel that is generated for the graph tab.
     *
     * @param panel
     */
    protected void extendsGraphPanel(ParameterPanel panel) {
        relativeToTopCheckBox = new JCheckBox("Relative to top sequence");
        relativeToTopCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Each toggle calls fireGraphChange so the new setting is announced at once rather
                // than on the next redraw.
                fireGraphChange();
            }
        });
        panel.addPair(relativeToTopCheckBox);
    }

    public InfoProvider createClone(SequenceTypeEditor editor) {
        // Only the manager and the editor's layout model carry over, so the clone starts with no
        // checkbox and none of this provider's selection.
        AlignmentSequenceTranslateInfoProvider clone = new AlignmentSequenceTranslateInfoProvider(getManager());
        clone.sequenceLayoutModel = editor.getLayoutModel();
        return clone;
    }

    /**
     * Creates the translation node for the given aligned sequence.
     *
     * @param scale viewport scale
     * @param bpp   baseline position information
     * @param model the sequence editor
     * @param alignmentNode the alignment node
     * @param indexer the sequences of the alignment
     * @param alignedSequence sequence to translate
     * @return the named layout entries, empty for non-nucleotide sequences
     */
    public LayoutEntry[] layout(PositionProvider scale, PositionProvider bpp, AbstractLinearSequenceTypeEditor model,
        AlignmentDrawingNode alignmentNode, MultiIndexer indexer, SequencePart alignedSequence) {
        // The type check uses the sequence behind the part's locator, so a non-nucleotide sequence
        // in the alignment gets no translation track.
        if (!(indexer.getSequence(alignedSequence.locator()) instanceof NucleotideSequence)) {
            return LayoutEntry.emptyArray();
        }

        // -2 selects all frames at once
        if (getFrame() == -2) {
            return LayoutEntry.createNamed(new TranslationInfoFramesNode(scale, bpp, model, indexer, alignedSequence, this), super.getCanvasName());
        } else {
            // The frame number and strand both come from the inherited translation settings.
            return LayoutEntry.createNamed(new MultiSequenceTranslationLayer(scale, bpp, model, indexer, alignedSequence, this, getFrame(),
                    isPositiveStrand()), super.getCanvasName());
        }
    }


    //**** ACCESSORS
    public boolean isRelativeToTop() {
        // Needs the checkbox made by extendsGraphPanel.
        return relativeToTopCheckBox.isSelected();
    }

    public String getId() {
        return "AlignmentSequenceTranslateInfoProvider";
    }

    public void loadModel(State s) {
        super.loadModel(s);
        // Superclass state is loaded first. A missing "useMain" key leaves the box as it is, but a
        // present key needs the checkbox to exist already.
        Boolean use = (Boolean) s.get("useMain", Boolean.class);
        if (use != null) {
            relativeToTopCheckBox.setSelected(use);
        }
    }

    public State saveModel() {
        State s = super.saveModel();
        // Without the panel the key is left out, so reloading such a state keeps the box's current
        // selection.
        if (relativeToTopCheckBox != null) {
            s.put("useMain", relativeToTopCheckBox.isSelected());
        }
        return s;
    }
}
