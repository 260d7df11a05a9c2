/*
 * Supplies the line colour for each sequence in a sequence-cluster editor, using five
 * user-adjustable colour pickers. getLineColor gives the main and consensus sequences the contig
 * colour, and gives every other read a colour based on its match. loadModel, saveModel and
 * setToFactoryInternal keep the picker colours in a State under five fixed keys. Instances built
 * by the public constructor have no editor; createClone produces the copy that is attached to an
 * editor and actually used for drawing.
 */
package com.zalvevio.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.LineColorInfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.gui.StandardLayout;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;

public class AssemblyColorInfoProvider extends AbstractInfoProvider implements LineColorInfoProvider {

    /**
     * Assigned only in createClone; both getLineColor and the pickers' repaint callbacks
     * dereference it, so they work only on a clone.
     */
    private FreeSequenceClusterEditor editor;
    private final ColorPickerLabel contigColorPicker;
    private final ColorPickerLabel forwardColorPicker;
    private final ColorPickerLabel reverseColorPicker;
    private final ColorPickerLabel pairedColorPicker;
    private final ColorPickerLabel nonSpecificColorPicker;
    private final StandardLayout layout;

    public AssemblyColorInfoProvider(WorkbenchManager wbm) {
        super(wbm);
        // Each picker's callback only repaints the editor, because getLineColor reads the picker
        // colour on every paint and needs no other notification.
        contigColorPicker = new ColorPickerLabel(ColorTools.BLACK, "Choose contig color", wbm) {
            private static final long serialVersionUID = 94030395976110658L;

            protected void colorChosen(Color c) {
                editor.repaint();
            }
        };
        forwardColorPicker = new ColorPickerLabel(ColorTools.GREEN, "Choose forward color", wbm) {
            private static final long serialVersionUID = 94030395976110658L;

            protected void colorChosen(Color c) {
                editor.repaint();
            }
        };
        reverseColorPicker = new ColorPickerLabel(ColorTools.RED, "Choose reverse color", wbm) {
            private static final long serialVersionUID = 94030395976110658L;

            protected void colorChosen(Color c) {
                editor.repaint();
            }
        };
        pairedColorPicker = new ColorPickerLabel(ColorTools.BLUE, "Choose paired color", wbm) {
            private static final long serialVersionUID = 94030395976110658L;

            protected void colorChosen(Color c) {
                editor.repaint();
            }
        };
        nonSpecificColorPicker = new ColorPickerLabel(ColorTools.ORANGE, "Choose non-specific color", wbm) {
            private static final long serialVersionUID = 94030395976110658L;

            protected void colorChosen(Color c) {
                editor.repaint();
            }
        };

        // One row per picker, each pairing a caption label with its picker, in the order main,
        // forward, reverse, paired, non-specific.
        layout = new StandardLayout();
        layout.addComps(new JLabel("Main: "), contigColorPicker);
        layout.addComps(new JLabel("Forward: "), forwardColorPicker);
        layout.addComps(new JLabel("Reverse: "), reverseColorPicker);
        layout.addComps(new JLabel("Paired: "), pairedColorPicker);
        layout.addComps(new JLabel("Non-specific matches: "), nonSpecificColorPicker);
    }

    /**
     * Returns null for any editor that is not a FreeSequenceClusterEditor. The clone is built
     * through the public constructor, so it starts with default picker colours rather than this
     * instance's colours.
     */
    public InfoProvider createClone(SequenceTypeEditor editor) {
        if (!(editor instanceof FreeSequenceClusterEditor)) {
            return null;
        }
        AssemblyColorInfoProvider p = new AssemblyColorInfoProvider(getManager());
        p.editor = (FreeSequenceClusterEditor) editor;
        return p;
    }

    public Component getLineColorComponent() {
        return layout;
    }

    /**
     * Compares by identity (==), not equals, so only the cluster's own main or consensus object
     * gets the contig colour.
     */
    public Color getLineColor(Sequence seq) {
        SequenceCluster cluster = editor.getCluster();
        if (cluster.getMainSequence() == seq) {
            return contigColorPicker.getColor();
        }
        if (cluster.getConsensus() != null) {
            if (cluster.getConsensus().getSequence() == seq) {
                return contigColorPicker.getColor();
            }
        }

        // Any other sequence is expected to be a match in the cluster; its match is found through
        // the match number stored for the sequence's id.
        ScatteredLocalAlignment match = cluster.getMatch(cluster.getMatchNumber(seq.getId()));

        boolean paired = seq.hasAnnotation("assembly_paired_end_info");
        Color matchColor;
        // The checks run in priority order. A match with a multi-match count of 2 or more is
        // non-specific even when it is a paired-end alignment. Otherwise a PairedEndLocalAlignment
        // wins over the strand. Only then does the assembly_reverse annotation choose between
        // reverse and forward.
        if (match.getMultiMatchCount() > 1) {
            matchColor = nonSpecificColorPicker.getColor();
        } else if (match instanceof PairedEndLocalAlignment) {
            matchColor = pairedColorPicker.getColor();
        } else {
            if (seq.hasAnnotation("assembly_reverse")) {
                matchColor = reverseColorPicker.getColor();
            } else {
                matchColor = forwardColorPicker.getColor();
            }
        }
        // Darkening is applied on top of whichever branch was taken. For example, a single-hit
        // read that is not paired-end, carries assembly_reverse and has paired-end info comes out
        // as reverseColor.darker().
        if (paired) {
            return matchColor.darker();
        }
        return matchColor;
    }

    public String getName() {
        return "Sequence colors";
    }

    public static final String ID = "AssemblyColorInfoProvider";

    public String getId() {
        return ID;
    }

    /**
     * A null state changes nothing. Each key is applied on its own, so a missing or null colour
     * keeps the picker's current colour. The keys must match those written by saveModel.
     */
    public void loadModel(State state) {
        if (state != null) {
            Color c;
            c = (Color) state.get("contigColor", Color.class);
            if (c != null) {
                contigColorPicker.setColor(c);
            }
            c = (Color) state.get("forwardColor", Color.class);
            if (c != null) {
                forwardColorPicker.setColor(c);
            }
            c = (Color) state.get("reverseColor", Color.class);
            if (c != null) {
                reverseColorPicker.setColor(c);
            }
            c = (Color) state.get("pairedendColor", Color.class);
            if (c != null) {
                pairedColorPicker.setColor(c);
            }
            c = (Color) state.get("multihitColor", Color.class);
            if (c != null) {
                nonSpecificColorPicker.setColor(c);
            }
        }
    }

    /**
     * Extends the base class state rather than replacing it, adding the five picker colours.
     */
    public State saveModel() {
        State state = super.saveModel();
        state.put("contigColor", contigColorPicker.getColor());
        state.put("forwardColor", forwardColorPicker.getColor());
        state.put("reverseColor", reverseColorPicker.getColor());
        state.put("pairedendColor", pairedColorPicker.getColor());
        state.put("multihitColor", nonSpecificColorPicker.getColor());
        return state;
    }

    /**
     * Resets the pickers using java.awt.Color constants, not the ColorTools constants the
     * constructor uses.
     */
    protected void setToFactoryInternal() {
        contigColorPicker.setColor(Color.BLACK);
        forwardColorPicker.setColor(Color.GREEN);
        reverseColorPicker.setColor(Color.RED);
        pairedColorPicker.setColor(Color.BLUE);
        nonSpecificColorPicker.setColor(Color.ORANGE);
    }
}
