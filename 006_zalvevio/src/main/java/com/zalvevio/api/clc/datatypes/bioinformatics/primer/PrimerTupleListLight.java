/*
 * Variant of the primer tuple list with a smaller, fixed set of eight columns per primer position
 * and no score or pair columns. Its init replaces the parent's, so the shared tuple and pair
 * property lists stay empty and getProperty returns only these primer columns. It serializes
 * through its own value class in the same way the parent does.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.primer;

import com.zalvevio.api.base.tools.HtmlString;
import com.zalvevio.data.bioinformatics.primer.PrimerTupleListLightValue;

import java.io.ObjectStreamException;
import java.util.List;

public class PrimerTupleListLight extends PrimerTupleList
{

    private static final long serialVersionUID = 1636360850310301112L;

    public PrimerTupleListLight()
    {
    }

    /**
     * Uses the name as given, without the " primers" suffix the parent adds; the parent's
     * no-argument constructor runs first, so the property lists exist before init.
     */
    public PrimerTupleListLight(List<PrimerTuple> tupleList, String name, String type)
    {
        getObjectHolder().setName(name);
        tuples = tupleList;
        this.type = type;
        init();
    }
    
    /**
     * Skips the name comparison the parent does, so labels always carry the first tuple's primer
     * names whenever there are pairs.
     */
    @Override
    protected void init()
    {
        firstTuple = tuples.get(0); //store first tuple for default getters
        numPairs = firstTuple.getNumPairs();
        tupleSize = firstTuple.getSize();
        for(int i=0; i<firstTuple.getSize(); i++)
        {
            Primer primer = firstTuple.get(i);
            String num = numPairs > 0 ? " " + primer.getName() : ""; //only add the primer name when there are pairs
            primerProperties.add(new PrimerProperty("Sequence" + num, i, "")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    // num is the inherited int primer index, not the label string declared above,
                    // so get(num) picks the primer at this column's position.
                    Primer primer = tuple.get(num);
                    return primer.getSeqString();
                }
            });
            primerProperties.add(new PrimerProperty("Melt. temp." + num, i, "Melting temperature of primer in \u00B0C")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getMeltTemp();
                }
            });
            primerProperties.add(new PrimerProperty("Self annealing" + num, i, "Number of hydrogen bonds between two copies of the primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    // Annealing counts and the secondary structure score are returned as double
                    // here, unlike the parent, which returns them unconverted.
                    return (double)tuple.get(num).getSelfAnneal();
                }
            });
            primerProperties.add(new PrimerProperty("Self annealing alignment" + num, i, "Strongest alignment of two copies of this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return new HtmlString(tuple.get(num).getSelfAnnealAlignment(), new String[]{ "small", "pre" });
                }
            });
            primerProperties.add(new PrimerProperty("Self end-annealing" + num, i, "Maximal number of hydrogen bonds in consecutive terminal matches of two copies of this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return (double)tuple.get(num).getSelfEndAnneal();
                }
            });

            primerProperties.add(new PrimerProperty("GC content" + num, i, "Fraction of G and C nucleotides in primer (in %)")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getGcContent();
                }
            });

            primerProperties.add(new PrimerProperty("Secondary structure score" + num, i, "Score of the most stable DNA structure formed by this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return (double)tuple.get(num).getSecondaryStructureScore();
                }
            });
            primerProperties.add(new PrimerProperty("Secondary structure" + num, i, "Most stable DNA structure formed by this primer")
            {
                @Override
                public Object getValue(PrimerTuple tuple)
                {
                    return tuple.get(num).getSecondaryStructure();
                }
            });
        }
        // Only primer columns exist, so their count is the total used by getProperty.
        totalNumProperties = primerProperties.size();
    }

    @Override
    public Object writeReplace() throws ObjectStreamException
    {
        PrimerTupleListLightValue pv = new PrimerTupleListLightValue();
        super.writeReplaceClcObject(pv);
        pv.tuples = this.tuples;
        pv.type = this.type;
        return pv;
    }

    /**
     * Rebuilds the light columns from the restored tuples; the restored type does not change which
     * columns exist.
     */
    @Override
    public void restoreState(Object value) throws ObjectStreamException
    {
        PrimerTupleListLightValue pv = (PrimerTupleListLightValue)value;
        super.restoreStateClcObject(pv);
        this.tuples = pv.tuples;
        this.type = pv.type;
        init();
    }

}
