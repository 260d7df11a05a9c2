/*
 * Typed table model whose rows are features: for a row index it returns the feature, its
 * chromosome, and the key-value held in a given key column.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.TypedClcTableModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

public interface FeatureTrackTableModel extends TypedClcTableModel {

    public Chromosome getChromosome(int rowIndex);
    
    public Feature getFeature(int rowIndex);
    
    public ClcKeyValue getKeyValue(int rowIndex, int keyColumnIndex);
    
}
