/*
 * Marks one unpaired nucleotide inside a multi-loop, with its energy contribution and position
 * held by AbstractUnpairedNucleotideRnaStructureElement. Copies go through a private copy
 * constructor, and serialization goes through a MultiLoopNucleotideRnaStructureElementValue filled
 * by the superclass.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopNucleotideRnaStructureElementValue;

public final class MultiLoopNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement {
    private static final long serialVersionUID = -3422600237067161225L;

    public MultiLoopNucleotideRnaStructureElement(int energyContribution, int position) {
        super(energyContribution, position);
    }

    private MultiLoopNucleotideRnaStructureElement(MultiLoopNucleotideRnaStructureElement original) {
        super(original);
    }

    @Override
    public Object clone() {
        // Builds the copy through the copy constructor instead of Object.clone.
        return new MultiLoopNucleotideRnaStructureElement(this);
    }

    public String toString() {
        return "Multiloop nucleotide[" + super.toString() + "]";
    }

    public MultiLoopNucleotideRnaStructureElement() {

    }

    public Object writeReplace() {
        MultiLoopNucleotideRnaStructureElementValue producedInstance = new MultiLoopNucleotideRnaStructureElementValue();
        // All state written to the value object comes from the superclass.
        super.writeReplace(producedInstance);

        return producedInstance;
    }

    public void restoreState(Object state) {
        // The cast throws ClassCastException if the state is of any other type.
        MultiLoopNucleotideRnaStructureElementValue instance = (MultiLoopNucleotideRnaStructureElementValue) state;
        super.restoreState(instance);
    }
}
