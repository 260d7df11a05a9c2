/*
 * Supplies per-residue surface probability values for a protein sequence plot, with a gradient
 * from 0 up to the calculator's maximum. createClone binds a working copy to the editor's
 * ProteinSequence, creates the calculator and subscribes a listener. That listener clears the
 * cached values when residues are replaced. getValue returns the minimum for short sequences and
 * for positions near the ends, and otherwise reads from an array that is computed lazily and
 * cached. cleanup unsubscribes the listener.
 */
package com.zalvevio.protein.actions.antigenplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.protein.SurfaceProbabilityCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ProteinSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

public class SurfaceProbabilityInfoProviderModel
        extends AbstractSequencePlotInfoProviderModel
{
    private SurfaceProbabilityCalculator pc;
    /**
     * Values for the whole bound sequence; null means not yet computed or cleared, and it is
     * guarded by this object's lock.
     */
    private float[] values;
    private ProteinSequence sequence;
    private ObjectListener seqListener;

    public SurfaceProbabilityInfoProviderModel()
    {
        super(InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
    }

    @Override
    public String getId()
    {
        return "SurfaceProbabilityInfoProvider";
    }

    @Override
    public String getName()
    {
        return "Surface Probability";
    }

    public SurfaceProbabilityInfoProviderModel createClone(SequenceTypeEditorModel editorModel)
    {
        SurfaceProbabilityInfoProviderModel clone = new SurfaceProbabilityInfoProviderModel();
        // The cast throws ClassCastException if the editor object is not a ProteinSequence.
        ProteinSequence s = (ProteinSequence) editorModel.getObject();
        // Above 500000 residues no clone is made and null is returned; exactly 500000 is still
        // accepted.
        if (s.getLength() > 500000)
            return null;
        clone.sequence = s;
        clone.pc = new SurfaceProbabilityCalculator();
        // This subscribes to the sequence assigned two lines above, so it has to come after that
        // assignment.
        clone.addListener();
        return clone;
    }

    /**
     * It is synchronized with getValue, so a clear from the listener cannot interleave with
     * filling the array.
     */
    private synchronized void resetValues()
    {
        values = null;
    }

    /**
     * adds this object as listener to a protein sequence
     */
    private void addListener()
    {
        seqListener = new ObjectListener()
        {
            @Override
            public void eventOccurred(ObjectEvent e)
            {
                // Only residue replacement events clear the cache.
                if (e instanceof SequenceResiduesReplacedEvent)
                    resetValues();
            }
        };
        sequence.addListener(seqListener);
    }

    /**
     * removes this object as listener to a protein sequence
     */
    public void cleanup()
    {
        // A prototype that was never cloned has no sequence, so this does nothing for it.
        if (sequence != null)
            sequence.removeListener(seqListener);
    }

    protected float getMaximumLimit()
    {
        // The maximum comes from the calculator, so it is only available on clones.
        return pc.getMax();
    }

    protected float getMinimumLimit()
    {
        // This is fixed at 0, which is also the value given to the excluded end positions.
        return 0;
    }

    /**
     * For a sequence of length 10, positions 2 to 6 are looked up, while 0, 1, 7, 8 and 9 return
     * 0; a sequence shorter than 6 returns 0 at every position.
     */
    @Override
    public synchronized float getValue(Sequence aS, int pos)
    {
        // short sequences and positions near the ends get the minimum value
        if (aS.getLength() < 6 || pos < 2 || pos > aS.getLength() - 4)
            return getMinimumLimit();
        // The array is computed once over the bound protein sequence and reused until a residue
        // replacement clears it.
        if (values == null)
            values = pc.calcValue(sequence);
        return values[pos];
    }

    @Override
    public float getMaximumLimit(BasicIndexer aIndexer)
    {
        // The indexer is not consulted; the limits are the same for any indexer.
        return getMaximumLimit();
    }

    @Override
    public float getMinimumLimit(BasicIndexer aIndexer)
    {
        return getMinimumLimit();
    }
}
