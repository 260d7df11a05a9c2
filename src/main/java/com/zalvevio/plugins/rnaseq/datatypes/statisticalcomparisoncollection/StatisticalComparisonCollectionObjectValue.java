package com.zalvevio.plugins.rnaseq.datatypes.statisticalcomparisoncollection;

import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.framework.CLCObjectImplValue;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Saved state of a StatisticalComparisonCollectionImpl made from RNA-Seq expressions: its writeReplace fills these fields and its restoreState reads them back.
 */
public class StatisticalComparisonCollectionObjectValue extends CLCObjectImplValue {

    private static final long serialVersionUID = 1L;

    public List<String> names;
    public Map<String, Map<String, double[]>> data;
    public List<Region> regions;
    public List<Chromosome> chromosomes;
    public Map<String, List<Serializable>> commonColumns;
    public String expressionView;
    public boolean trackBased;
}
