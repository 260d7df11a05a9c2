/*
 * Supplies per-residue chain flexibility values for a sequence plot with a min-max colour
 * gradient. The registered prototype has no sequence and no calculator. createClone builds the
 * working copy: it binds the editor's sequence, creates a calculator and subscribes a listener.
 * getValue computes the whole value array on first use and caches it, and a residue replacement
 * event clears the cache so that the next read recomputes. cleanup unsubscribes the listener.
 */
package com.zalvevio.protein.actions.antigenplot;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.AbstractSequencePlotInfoProviderModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.info.InfoProviderColorGradients;
import com.zalvevio.api.clc.protein.ChainFlexibilityCalculator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

public class ChainFlexibilityInfoProviderModel
        extends AbstractSequencePlotInfoProviderModel
{
    private ChainFlexibilityCalculator cc;
    /**
     * Cached values for every position of the bound sequence; null means not yet computed or
     * invalidated, and it is guarded by this object's lock.
     */
    private float[] values;
    private Sequence sequence;
    private ObjectListener seqListener;

    public ChainFlexibilityInfoProviderModel()
    {
        super(InfoProviderColorGradients.InfoProviderGradientType.MIN_MAX);
    }

    @Override
    public String getId()
    {
        return "ChainFlexibilityInfoProvider";
    }

    @Override
    public String getName()
    {
        return "Chain Flexibility";
    }

    @Override
    public ChainFlexibilityInfoProviderModel createClone(SequenceTypeEditorModel editorModel)
    {
        ChainFlexibilityInfoProviderModel clone = new ChainFlexibilityInfoProviderModel();
        Sequence s = (Sequence) editorModel.getObject();
        // Sequences longer than 500000 residues get no clone, so callers must handle a null
        // result; a length of exactly 500000 is still accepted.
        if (s.getLength() > 500000)
            return null;
        clone.sequence = s;
        clone.cc = new ChainFlexibilityCalculator();
        // This must come after the sequence is assigned, because addListener subscribes to that
        // field.
        clone.addListener();
        return clone;
    }

    /**
     * It is synchronized with getValue, so an invalidation that arrives during a computation takes
     * effect after the new array is stored, and the next read recomputes.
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
                // Only residue replacement invalidates the cache; all other events leave it as it
                // is.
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
        // A prototype that was never cloned has no sequence, so for it this is a no-op.
        if (sequence != null)
            sequence.removeListener(seqListener);
    }

    protected float getMaximumLimit()
    {
        // The limits come from the calculator, which only clones made by createClone have.
        return cc.getMax();
    }

    protected float getMinimumLimit()
    {
        return cc.getMin();
    }

    @Override
    public synchronized float getValue(Sequence aS, int pos)
    {
        // The first call computes all positions at once from the sequence bound in createClone;
        // later calls only index the cached array.
        if (values == null)
            values = cc.calc(sequence);
        return values[pos];
    }

    @Override
    public float getMaximumLimit(BasicIndexer aIndexer)
    {
        // The indexer is not consulted; the limits do not depend on it.
        return getMaximumLimit();
    }

    @Override
    public float getMinimumLimit(BasicIndexer aIndexer)
    {
        return getMinimumLimit();
    }
}
