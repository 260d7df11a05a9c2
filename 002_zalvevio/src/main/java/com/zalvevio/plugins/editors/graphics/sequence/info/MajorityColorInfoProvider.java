package com.zalvevio.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.gui.framework.ParameterPair;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AlignmentColorInfoProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.AlignmentColumnEntry;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.MultiIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.SequencePart;
import com.zalvevio.api.free.gui.components.ColorPickerLabel;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;

public class MajorityColorInfoProvider
extends AbstractInfoProvider
implements AlignmentColorInfoProvider {

    /**
     * getId returns this constant, so this string is what identifies the provider.
     */
    public static final String ID = "NotMajorityColorInfoProvider";
    private final ColorPickerLabel fgColorLabel;
    private final ColorPickerLabel bgColorLabel;

    /**
     * Create a new MajorityColorInfoProvider
     */

    public MajorityColorInfoProvider(WorkbenchManager manager) {
        super(manager);

        // Initialise
         fgColorLabel = new ColorPickerLabel(Color.RED, "Choose a color",
                 manager) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void colorChosen(Color c) {
                MajorityColorInfoProvider.this.fireColorChange();
            }
        };

        bgColorLabel = new ColorPickerLabel(Color.PINK, "Choose a color",
                manager) {
            private static final long serialVersionUID = 1L;
            @Override
            protected void colorChosen(Color c) {
                MajorityColorInfoProvider.this.fireColorChange();
            }
        };
    }

    /**
     * Makes a clone of an InfoProvider. If the clone is not meaningful
     * for the editor, 'null' may be answered.
     */
    @Override
    public InfoProvider createClone(SequenceTypeEditor ed) {
        // Only alignment editors get a clone. Any other editor gets null.
        if (ed instanceof AlignmentEditor)
            return new MajorityColorInfoProvider(getManager());
        else
            return null;
    }

    /**
     * Answers the foreground color component linked to this color provider.
     */
    @Override
    public Component getFgColorComponent() {
            return new ParameterPair("Foreground ", fgColorLabel);
    }

    /**
     * Answers the background color component linked to this color provider.
     */
    @Override
    public Component getBgColorComponent() {
            return new ParameterPair("Background ", bgColorLabel);
    }

     /**
     * Loads the model of this InfoProvider from a loaded state. The states are
     * produced by <code>saveModel</code>. This will normally not do anything
     * for basic InfoProviders, but may be necessary for providers that keeps
     * permanent information.
     */
    @Override
    public void loadModel(State st) {
        // A null state, or a missing key, leaves the current colors in place.
        if (st != null) {

            Color fgColor = (Color) st.get("fgColor", Color.class);
            if (fgColor != null) {
                fgColorLabel.setColor(fgColor);
            }
            Color bgColor = (Color) st.get("bgColor", Color.class);
            if (bgColor != null) {
                bgColorLabel.setColor(bgColor);
            }
        }
    }

    /**
     * Saves the model of this InfoProvider to a state. The states are
     * produced by <code>saveModel</code>. This will normally store nothing
     * for basic InfoProviders, but may be necessary for providers that keep
     * permanent information.
     */
    @Override
    public State saveModel() {
        // Starts from an empty State rather than super.saveModel(), so only the two colors are
        // stored.
        State st = new State();
        st.put("fgColor", fgColorLabel.getColor());
            st.put("bgColor", bgColorLabel.getColor());
        return st;
    }

    @Override
    protected void setToFactoryInternal() {
        fgColorLabel.setColor(Color.RED);
        bgColorLabel.setColor(Color.PINK);
}

    /**
     * If the consensus is not obvious,
     * or the residue is not in the majority
     * the specified color is returned.
     * Uses this consensus function:
     * If a unique majority of residues, gap counts as a residue,
     * then that is an accetable consensus, otherwise not.
     */

    private Color colorIfNotMajority(Color col, MultiIndexer indexer,
                        SequencePart part, int seqPos) {
         //  the initial check needed
         // otherwise the thing crashes when adding rows
         // although nothing new appears visible as long
         // nothing new appears as a part.
         // i delibrately assume the parts will only grow at the end
         // or beginning. this also makes it fast...
        if (seqPos < indexer.getSequenceStart(part)  ||
            indexer.getSequenceEnd(part)  <= seqPos)
                return null;
        // First compute the majority with the alignment column entries
        Iterator<AlignmentColumnEntry> it;
        // Gaps are counted apart from residues. counts is indexed by residue index within the
        // indexer's alphabet.
        int gapNum = 0;
        int [] counts = new int[indexer.getAlphabet().size()];
        it = indexer.getAlignmentColumn(seqPos);
        while (it.hasNext()){
            AlignmentColumnEntry ace = it.next();
            int [] ncPos = ace.getSequencePositions();
            // One column entry can supply several positions, and each one is counted on its own.
            for (int nc = 0; nc < ncPos.length; nc++){
                if (ncPos[nc] < 0)
                    gapNum++;
                else {
                    BasicSequence nextSeq = indexer.getBasicSequence(ace.getSequenceLocator());
                    byte resInd = nextSeq.getResidueIndexAt(ncPos[nc]);
                    // this if should always be true, but if the counts are wrongly initialised,
                    // a crash ensues. (nicer to just ignore the residue)
                    if (resInd < counts.length)
                        counts[resInd]++;
                }
            }
        }
        // Starting at the gap count lets a gap be the majority. For example, with gap=4, A=2, C=1
        // the maximum is 4.
        int maxCount = gapNum;
        for (int i = 0; i < counts.length; i++){
            if (counts[i] > maxCount)
                maxCount = counts[i];
        }
        // Two residues tied at the maximum mean there is no unique consensus. For example, A=3,
        // C=3, gap=1 colors every cell in the column.
        int maxTimes = 0;
        for (int i = 0; i < counts.length; i++){
            if (counts[i] == maxCount){
                maxTimes++;
                if (maxTimes > 1)
                    return col;
            }
        }
        // Here one residue ties with the gap count, for example A=2 and gap=2, so there is no
        // unique majority. When gaps strictly lead, maxTimes is 0 and the code continues.
        if (maxTimes == 1 && gapNum == maxCount)
            return col;
        int otherPos = indexer.getSequencePosition(part, seqPos);
        // This row has a gap in the column. It is colored only when some residue has a higher
        // count than the gaps. For example, A=3 and gap=1 colors it.
        if (otherPos < 0){
            if (gapNum < maxCount)
                return col;
            else
                return null;
        }
        BasicSequence otherSeq = indexer.getBasicSequence(part.locator());
        byte resInd = otherSeq.getResidueIndexAt(otherPos);
        
        // A residue index beyond the alphabet was never counted, so it is always treated as not in
        // the majority.
        if (resInd < counts.length){
            if (counts[resInd] < maxCount)
                return col;
            else
                return null;
        } else
            return col;
    }

    /**
     * Answers the foreground color at a specified base.
     */
    @Override
    public Color getFgColor(MultiIndexer indexer, SequencePart part, int seqPos, boolean forTop) {
        // Foreground and background each recount the whole column independently.
        return colorIfNotMajority(fgColorLabel.getColor(), indexer, part, seqPos);
    }

    /**
     * Answers the background color at a specified base.
     */
    @Override
    public Color getBgColor(MultiIndexer indexer, SequencePart part, int seqPos, boolean forTop) {
        return colorIfNotMajority(bgColorLabel.getColor(), indexer, part, seqPos);
    }

    /**
     * The name of this InfoProvider. It is used to refer to the InfoProvider.
     */
    @Override
    public String getName() {
        return "Color different residues";
    }

    /**
     * The id of this InfoProvider. The id is used to match preferences.
     */
    @Override
    public String getId() {
        return ID;
    }
}
