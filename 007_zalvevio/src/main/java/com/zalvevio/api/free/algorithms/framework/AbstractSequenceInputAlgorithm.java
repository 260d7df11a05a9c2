package com.zalvevio.api.free.algorithms.framework;

import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.tools.SequenceEvaluator;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the input objects and lazily flattens them into one sequence list, cached until setObjects
 * or cleanup resets it. Sequences created while stripping stop codons belong to tom and are
 * disposed only in cleanup.
 */
public abstract class AbstractSequenceInputAlgorithm extends AbstractAlgorithm implements InputObjectsAlgorithm, SequenceEvaluatorAlgorithm {
    private final TemporaryObjectManager tom=new TemporaryObjectManager();
    private List<Sequence> sequences;
    private ClcObject[] objects;
    private SequenceEvaluator seqEvaluator;    
    
    public AbstractSequenceInputAlgorithm() {
    }
            
    /**
    Whether this algorithm accepts as only input a Sequence or an object
    containing sequences, such as a SequenceList or Alignment.
    Subclasses may override this to reduce the set of acceptable
    input objects further. This implementation adds Sequence and subclasses, 
    Alignment, SequenceList and subclasses, SequenceCluster.
    @return true if the specified class is acceptable
    */
    public boolean acceptsObject(Class<?> c) {
        return Sequence.class.isAssignableFrom(c) || 
                            SequenceList.class.isAssignableFrom(c) || 
                            Alignment.class.isAssignableFrom(c) || 
                            SequenceCluster.class.isAssignableFrom(c);
    }
    
    /**
    Get the input object(s).
    */
    protected final ClcObject[] getObjects() {
        return objects;
    }
    
    public final ClcObject[] getInputObjects() {
        return objects;
    }
    
    
    /**
    Set the input object(s).
    */
    public void setObjects(ClcObject[] objects) {
        this.objects=objects;
        this.sequences=null; // so it will be recalculated
    }

    /**
    Whether all input objects are (flat lists of) NucleotideSequences.
    Note that if a SequenceCluster, for instance, contains a mixed
    list of NucleotideSequences and ProteinSequences, it will 
    always return false in this method, even if it also contains a flat
    list of NucleotideSequences. 
    @return true if the objects are all nucleotide lists.
    */
    public final boolean isNucleotide() {
        // Requires setObjects to have been called first. An empty input array counts as all
        // nucleotide.
        for (int i=0; i<objects.length; i++)
            if (!isNucleotide(objects[i]))
                return false;
        return true;
    }
    
    private boolean isNucleotide(ClcObject obj) {
        // Nucleotide types pass without looking inside them. Other objects are flattened through
        // the evaluator filter, so rejected sequences (empty ones, by default) don't affect the
        // answer. An object with no accepted sequences counts as nucleotide.
        if (obj instanceof NucleotideSequence || 
                obj instanceof NucleotideSequenceList)
            return true;
        else {
            // This also sets the field that setSequences reads, so a later setSequences call
            // filters even if getAllSequences never ran.
            seqEvaluator=getSequenceEvaluator();
            List<Sequence> l=SequenceTools.getSequences(SequenceType.ALL, 
                SequenceTools.asFilter(seqEvaluator), obj);
            for (Sequence s : l)
                if (!(s instanceof NucleotideSequence))
                    return false;
            return true;
        }
    }
    
    /**
    Get a list of all the Sequences in the input objects.
    Note that this list has had any terminal stop codons removed.
    */
    protected List<Sequence> getAllSequences() {
        // The list is computed once per input. It returns null while no objects are set.
        if (sequences==null && objects!=null) {
            // The evaluator must be stored before setSequences runs, because setSequences keeps
            // nothing while this field is null.
            seqEvaluator=getSequenceEvaluator();
            setSequences(SequenceTools.getSequences(SequenceType.ALL, 
                SequenceTools.asFilter(seqEvaluator), objects));
        }
        return sequences;
    }

     /** 
    This sequence evaluator should be used to select the input sequences.
    This implementation returns the default sequence evaluator which
    rejects sequences with lengths of zero.
    @return the sequence evaluator to use.
    */
    public SequenceEvaluator getSequenceEvaluator() {
        return SequenceTools.REMOVE_EMPTY;
    }
    
    /**
     * Stores the given sequences with any terminal stop codons removed,
     * keeping only those accepted by the current sequence evaluator.
     * Sequences created by the stop codon removal are registered as
     * temporary objects and disposed of in cleanup().
     * If no sequence evaluator has been set yet, no sequences are stored.
     * @param seqs The sequences.
     */
    protected void setSequences(List<Sequence> seqs) {
        // The list is replaced, not appended to. Temporaries registered for an earlier list stay
        // registered until cleanup.
        sequences=new ArrayList<Sequence>(seqs.size());
        if (seqEvaluator!=null) {
            for (Sequence s : seqs) {
                Sequence toUse=SequenceTools.getWithoutTerminalStopCodons(s);
                // The identity test registers only sequences that the removal actually created, so
                // cleanup never disposes the caller's own sequences. A temporary that the filter
                // then rejects is still registered and disposed.
                if (toUse!=s) 
                    tom.registerClcObject(toUse);
                // The evaluator sees the sequence after the stop codon is removed, so length
                // checks apply to the stripped length.
                if (seqEvaluator.keepSequence(toUse))
                    sequences.add(toUse);
            }
        }
    }
    
    /**
     * Explicitly dispose of the temporary sequences in this input object. 
     * Must be called by subclasses overriding this method.
     * At the end of this method, the list returned by getAllSequences() 
     * should return null.
     */
    public void cleanup() {
        // Temporaries are disposed before references are dropped. Afterwards getAllSequences and
        // getObjects both return null until setObjects is called again.
        tom.disposeAll(Sequence.class);
        sequences=null;
        objects=null;
    }
}
