package com.zalvevio.api.free.datatypes.bioinformatics.control;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.AbstractClcObject;
import com.zalvevio.api.free.datatypes.ClcTableModel;
import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.rnaseq.SpikeInControlValue;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.Icon;

/**
 * A representation of control spike-ins used for RNASeq experiments.
 * <p>
 * A table-view can be accessed using {@link #getTableModel()}.
 * <p>
 * Note that the table-view is not editable.
 */
public final class SpikeInControl extends AbstractClcObject implements Tabular, Replaceable {
    
    public static final String GENOME_NAME = "Spike-ins";
    public static final String SEQUENCE_LIST_NAME_SUFFIX = " sequence list";
    
    // Constants for table headers
    private static final String SEQUENCE_HEADER = "Sequence";
    private static final String MIX_HEADER_2    = " (attomoles/\u03BCL)";
    private static final String MIX_HEADER_1    = "Mix ";
    private static final String NAME_HEADER     = "Name";

    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    
    private static final long serialVersionUID = -1738736099905984564L;
    
    private List<SpikeInControlPlasmid> data;

    private Genome genome;
    
    private List<String> headers;
    
    /**
     * The constructor for the SpikeInControl object.
     * @param data plasmid information (name, sequence and concentrations). Must not be an empty list.
     * @throws SpikeInControlInvariantViolationException if the data violates the spike-in control invariants
     */
    public SpikeInControl(final List<SpikeInControlPlasmid> data) throws SpikeInControlInvariantViolationException {
        //Validate the data
        validateData(data);
        // The list is copied after validation, so later changes to the caller's list cannot break
        // the invariants checked above.
        this.data = new ArrayList<> (data);
        // This must come after validateData, because headers are sized from the first plasmid's
        // mix count.
        assignHeaders();
    }
    
    /**
     * For internal use only (transient).
     */
    public SpikeInControl(){
        
    }

    /**
     * Headers are built only once. For two mixes they are "Name", "Mix 1 (attomoles/μL)", "Mix 2
     * (attomoles/μL)", "Sequence", which matches the order of each plasmid's concentrations.
     */
    private void assignHeaders(){
        if(headers == null){
            final List<String> headerList = new ArrayList<>();
            headerList.add(NAME_HEADER);
            //Create strings with the same order as mix concentrations
            for(int i = 0; i < data.get(0).getMixConcentrations().size(); i++)
                headerList.add(MIX_HEADER_1 + (i+1) + MIX_HEADER_2);
            //Sequence is last in the table
            headerList.add(SEQUENCE_HEADER);
            this.headers = Collections.unmodifiableList(headerList);
        }
    }

    @Override
    protected boolean sameContentsAsInner(final AbstractClcObject o) {
        if(o instanceof SpikeInControl)
        {
            //Check identity for the objects
            final SpikeInControl otherObject = (SpikeInControl) o;
            // getGenome builds and caches the genome on both objects if it is not already present.
            if (!Null.equals(this.getGenome(), otherObject.getGenome())) return false;
            if (!Null.equals(this.headers, otherObject.headers)) return false;
            // The comparison is order-sensitive: the same plasmids in a different order do not
            // count as equal.
            if(this.data.size() != otherObject.data.size()) return false;
            for (int i = 0; i < this.data.size(); i++) {
                SpikeInControlPlasmid thisSpikeIn = this.data.get(i);
                SpikeInControlPlasmid otherSpikeIn = otherObject.data.get(i);
                if(!thisSpikeIn.equals(otherSpikeIn)) return false;
            }
            return super.sameContentsAsInner(o);
        } 
        else
            return false;
    }
    
    /**
     * Gets the plasmid information for the given name. 
     * Null names are not allowed.
     * @param name name of the spike-in plasmid as found in the unmodified fasta (no description inclusion). 
     * Must not be null.
     * @return plasmid information associated with the name
     * @throws IllegalArgumentException if the name does not match a valid spike-in plasmid
     */
    public SpikeInControlPlasmid getPlasmidFromName(final String name) {
        // If several plasmids share a name, the first one in list order is returned.
        return this.data.stream()
                        .filter(x->x.getName().equals(name))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(String.format("Unknown spike in plasmid name: %s", name)));
    }
    
    /**
     * Gets the plasmid information for the given sequence name. 
     * Null names are not allowed.
     * @param sequenceName name of the spike-in plasmid sequence as defined by {@link SpikeInControlPlasmid#getSequenceName}
     * Must not be null.
     * @return plasmid information associated with the sequence name
     * @throws IllegalArgumentException if the name does not match a known plasmid sequence name
     */
    public SpikeInControlPlasmid getPlasmidFromSequenceName(final String sequenceName) {
        return this.data.stream()
                        .filter(x->x.getSequenceName().equals(sequenceName))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException(String.format("Unknown spike in plasmid sequence name: %s", sequenceName)));
    }
    
    /**
     * The number of mixes found for all entries is the same, so take the first value.
     * @return The number of concentrations found for all entries.
     */
    public int getMixesSize(){
        // This relies on validateData: data is never empty and every plasmid has the same number
        // of mixes.
        return this.data.get(0).getMixConcentrations().size();
    }

    /**
     * Gets the genome object used to represent the spike-ins in mapping based RNA-Seq.
     * @return the genome object
     */
    public Genome getGenome() {
        // The genome is built lazily on first use and then cached. The cache is not synchronized.
        if(this.genome == null){
            // LinkedHashSet keeps the chromosomes in plasmid order.
            final LinkedHashSet<Chromosome> spikeInChromosomes = new LinkedHashSet<>();
            final SequenceList seqList = asSequenceList();
            // Usage counts are raised and lowered in pairs. The finally block releases the list
            // even when building a chromosome throws.
            seqList.increaseUsage();
            try {
                Iterator<Sequence> iter = seqList.getSequenceIterator();
                while (iter.hasNext()) {
                    Sequence seq = iter.next();
                    seq.increaseUsage();
                    Chromosome chr = Chromosome.fromSequence(seq);
                    seq.decreaseUsage();
                    spikeInChromosomes.add(chr);
                }
                this.genome = new Genome(GENOME_NAME, spikeInChromosomes);
            } finally {
                seqList.decreaseUsage();
            }
        }
        return this.genome;
    }
    
    /**
     * Gets a sequence list with all spike-in sequences, representing the list of spike-in sequences.
     * <p>
     * Note that the display-name of the {@code SequenceList} object is {@code "<SpikeInControlName>" + }{@value #SEQUENCE_LIST_NAME_SUFFIX},
     * as opposed to name of the actual object (e.g. returned by {@code getName()}).
     * @return a list with all spike-in sequences
     */
    public SequenceList asSequenceList() {
        // A new SequenceList is built on every call. cleanup runs whether or not finish succeeds.
        final SequenceListBuilder builder = FACTORY_MANAGER.getSequenceListFactory().createBuilder();
        final SequenceList seqList;
        try {
            for (final SpikeInControlPlasmid spikeIns: data) {
                final Sequence sequence = spikeIns.getSequence();
                builder.addSequence(sequence);
            }
            seqList = builder.finish();
        } finally {
            builder.cleanup();
        }
        // The name is set only after finish. An object named "X" gives a list named "X sequence
        // list".
        seqList.setName(getName() + SEQUENCE_LIST_NAME_SUFFIX);
        return seqList;
    }
    
//============== overriding abstract methods =====================

    @Override
    public String getClassKey() {
        return "SpikeInControl";
    }

    @Override
    public Icon getIcon() {
        return IconLoader.loadIcon("clcobjects/spike_in_table_16_n_p.png");
    }

    @Override
    public String getTypeName() {
        return "Spike-in Control";
    }

    @Override
    public ClcTableModel getTableModel() {
        return new SpikeInTableModel(this.getHeaders(),this.data);
    }
    
    private List<String> getHeaders(){
        return this.headers;
    }
    
    public int getSpikeInSize(){
        return this.data.size();
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        final SpikeInControlValue value = new SpikeInControlValue();
        super.writeReplaceClcObject(value);
        value.names = new ArrayList<>();
        value.sequences = new ArrayList<>();
        // names, sequences and concentrations are parallel: index i in each belongs to the same
        // plasmid.
        value.concentrations = new double[data.size()][];
        for(int i = 0; i < this.data.size(); i++){
            SpikeInControlPlasmid spikeIn = this.data.get(i);
            value.names.add(spikeIn.getName());
            value.sequences.add(spikeIn.getSequenceString());
            
            value.concentrations[i] = spikeIn.getConcentrationsAsArray();
        }
        return value;
    }
    
    public void restoreState(final Object input) throws ObjectStreamException {
        final SpikeInControlValue value = (SpikeInControlValue) input;
        super.restoreStateClcObject(value);
        this.data = new ArrayList<>();
        final double[][] concentrations = value.concentrations;
        for(int i = 0; i < concentrations.length; i++)
        {
            final String name = (String) value.names.get(i);
            final String sequence = (String) value.sequences.get(i);
            // Each stored row has at least one value, because every plasmid carries a first mix.
            // The row is split back into the constructor's first-mix and remaining-mix arguments,
            // so [1.0, 2.0, 3.0] becomes 1.0 and [2.0, 3.0].
            double firstConcentration = concentrations[i][0];
            double[] otherConcentrations = new double[0];
            //Make sure there is an additional concentration
            if(concentrations[i].length > 1) {
                int length = concentrations[i].length;
                otherConcentrations = Arrays.copyOfRange(concentrations[i], 1, length);
            }
        
            final SpikeInControlPlasmid spikeIn = new SpikeInControlPlasmid(name, sequence, firstConcentration,otherConcentrations);
            this.data.add(spikeIn);    
        }
        
        assignHeaders();
        
        try {
            // Validation failures are rethrown as InvalidObjectException so that they surface as a
            // stream error during restore.
            validateData(this.data);
        } catch (SpikeInControlInvariantViolationException ex) {
            throw new InvalidObjectException(ex.getMessage());
        }
    }
    
    /**
     * Emptiness is checked first, because the next check reads the first element. NaN and both
     * infinities are rejected, while -0.0 passes because it is not less than 0.
     */
    private static final void validateData(final List<SpikeInControlPlasmid> data) throws SpikeInControlInvariantViolationException{
        //cannot be empty
        if (data.isEmpty())
            throw new SpikeInControlInvariantViolationException("An empty spike-in control is not permitted.");
        
        //all elements must have the same size
        int numberOfConcentrations = data.get(0).getMixConcentrations().size();
        if(!data.stream().allMatch(spikeIn -> spikeIn.getMixConcentrations().size() == numberOfConcentrations))
            throw new SpikeInControlInvariantViolationException("All spike-ins must contain the same number of mix concentrations.");
     
        //concentrations required to be non-negative and finite
        final boolean negativeNumberPresent = data.stream()
                                          .flatMapToDouble(spikeIn -> spikeIn.getMixConcentrations().stream().mapToDouble(conc -> conc))
                                          .anyMatch(conc -> conc < 0 || !Double.isFinite(conc));
        if(negativeNumberPresent) throw new SpikeInControlInvariantViolationException("All concentrations must be a non-negative number");
    }
}
