package com.zalvevio.data.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.data.AbstractValue;
import java.util.Set;

/**
 * Saved state of Genome: its writeReplace fills these fields and its restoreState reads them back.
 */
public class GenomeValue extends AbstractValue {

    private static final long serialVersionUID = 1L;

    public Set<Chromosome> chromosomes;
    public String name;
}
