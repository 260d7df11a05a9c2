package com.zalvevio.api.free.datatypes.bioinformatics.control;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A representation of {@link SpikeInControl} element, which objects store spike-in plasmid name, sequence and concentrations.
 *  
 * <p>
 * Note that both name and sequence are required, and at least one mix concentration is always present.
 */
public final class SpikeInControlPlasmid{
    
    public static final String SEQUENCE_NAME_SUFFIX = " sequence";
    
    private static final SequenceFactory SEQUENCE_FACTORY = FactoryManager.getInstance().getSequenceFactory();
    
    private final String name;
    // Derived from the plasmid name, see getSequenceName(String)
    private final String sequenceName;
    private final String sequence;
    private final List<Double> mixConcentrations;
    
    /**
     * The constructor for the SpikeInControlPlasmid object.
     * @param name spike-in plasmid name as found in the unmodified fasta (no description inclusion). Must not be null.
     * @param sequence sequence belonging to the spike-in plasmid. Must not be null.
     * @param firstMix concentration of the first mix.
     * @param otherMixes concentrations of the remaining mixes.
     */
    public SpikeInControlPlasmid(final String name, final String sequence, final double firstMix, final double... otherMixes){

        // Only null is rejected here. Concentration values are not checked until a SpikeInControl
        // is built from the plasmid.
        if(!Null.notNull(name, sequence)) throw new IllegalArgumentException("Invalid input parameter. Null is not permitted.");
        this.name = name;
        // The sequence name is derived once from the name: "A" gives "A sequence".
        this.sequenceName = getSequenceName(name);
        this.sequence = sequence;
        
        final List<Double> list = new ArrayList<>(1+otherMixes.length);
        list.add(firstMix);
        for(final double d:otherMixes) {
            list.add(d);
        }
        
        // No other reference to the backing list exists, so the wrapped list cannot change and can
        // be returned directly by getMixConcentrations.
        this.mixConcentrations = Collections.unmodifiableList(list);
    }
    
    /**
     * Gets the name of the spike-in plasmid.
     * @return spike-in plasmid name
     */
    public String getName(){
        return this.name;
    }
    
    /**
     * Creates a DNA sequence of the spike-in plasmid, named by {@link #getSequenceName()}.
     * @return spike-in plasmid sequence
     */
    public Sequence getSequence(){
        // A new DNA Sequence is built on every call, named by the derived sequence name rather
        // than the plasmid name.
        SequenceBuilder builder = SEQUENCE_FACTORY.createBuilder();
        builder.setAlphabet(AlphabetTools.getDnaAlphabet());
        builder.setName(getSequenceName());
        builder.addSequenceData(sequence);
        return builder.finish();
    }
    
    /**
     * Gets the sequence of the spike-in plasmid as a {@code String}.
     * @return spike-in plasmid sequence as a {@code String}
     */
    public String getSequenceString(){
        return this.sequence;
    }
    
    /**
     * Gets the mix concentrations associated with this plasmid.
     * @return plasmid concentrations as an unmodifiable list
     */
    public List<Double> getMixConcentrations(){
        return this.mixConcentrations;
    }
    
    
    /**
     * Gets the mix concentrations associated with this plasmid as an array.
     * @return the mix concentrations
     */
    /* package */ double[] getConcentrationsAsArray() {
        // A fresh array is returned, so writing into it does not change the plasmid.
        final double[] array = mixConcentrations.stream().mapToDouble(concentration->concentration).toArray();
        return array;
    }
    
    
    /**
     * gets the sequence name associated to this spike in control plasmid.
     * this is a derived string from the plasmid name (i.e plasmid name + " sequence")
     */
    public final String getSequenceName(){
        return this.sequenceName;
    }

    /**
     * Get the sequence name associated with a plasmid name, which is obtained by adding suffix {@value #SEQUENCE_NAME_SUFFIX} to its name
     * @param name the plasmid name
     * @return the sequence name
     */
    public static String getSequenceName(final String name) {
        return name + SEQUENCE_NAME_SUFFIX;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // sequenceName is left out of the hash, which stays consistent with equals because that
        // field is derived from name.
        result = prime * result + ((mixConcentrations == null) ? 0 : mixConcentrations.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((sequence == null) ? 0 : sequence.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final SpikeInControlPlasmid other = (SpikeInControlPlasmid) obj;
        // List equality compares values with Double.equals, so NaN matches NaN but 0.0 does not
        // match -0.0.
        if (!Null.equals(this.mixConcentrations, other.mixConcentrations))
            return false;
        if (!Null.equals(this.name, other.name))
            return false;
        if (!Null.equals(this.sequence, other.sequence))
            return false;
        if (!Null.equals(this.sequenceName, other.sequenceName))
            return false;
        return true;
    }

}
