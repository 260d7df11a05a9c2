/*
 * Holds a named band with start and end positions and a stain string, and converts to and from a
 * CytobandImplValue for persistence. writeReplace copies the four fields out, and the resolvable
 * builds an empty instance through the no-arg constructor that restoreState then fills from the
 * value object.
 */
package com.zalvevio.datatypes.bioinformatics.cytoband;

import com.zalvevio.api.free.datatypes.bioinformatics.cytoband.Cytoband;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.cytoband.CytobandImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;

public class CytobandImpl implements Cytoband, Replaceable {

    private String name;
    private int start;
    private int end;
    private String gieStain;
    
    public CytobandImpl(String name, int start, int end, String gieStain) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.gieStain = gieStain;
    }
    
    /**
     * Leaves the strings null and the positions zero until restoreState fills them.
     */
    public CytobandImpl() {
      
    }

    public static final Resolvable resolvable = new Resolvable() {
        @Override
        public Class<?> getValueObjectClass() {
            return CytobandImplValue.class;
        }

        @Override
        public Replaceable getReplaceable() {
            return new CytobandImpl();
        }
    };
    
    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public int getEnd() {
        return end;
    }

    @Override
    public String getGieStain() {
        return gieStain;
    }

    /**
     * The new instance shares the same name and stain strings.
     */
    @Override
    public Cytoband copy() {
        return new CytobandImpl(name, start, end, gieStain);
    }

    @Override
    public Object writeReplace() throws ObjectStreamException {
        CytobandImplValue cytoband = new CytobandImplValue();
        cytoband.name = name;
        cytoband.start = start;
        cytoband.end = end;
        cytoband.gieStain = gieStain;
        return cytoband;
    }

    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Throws ClassCastException if the value is of any other type.
        CytobandImplValue cytoband = (CytobandImplValue) value;
        this.name = cytoband.name;
        this.start = cytoband.start;
        this.end = cytoband.end;
        this.gieStain = cytoband.gieStain;
    }


}
