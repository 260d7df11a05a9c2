/*
 * Track of features that is also tabular; it narrows getTracklet to return a FeatureTracklet,
 * exposes a set of feature type names, and supplies a feature table model.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.track;

import com.zalvevio.api.free.datatypes.Tabular;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.Set;

public interface FeatureTrack extends Track<Feature>, Tabular {

    public FeatureTracklet getTracklet(Chromosome chromosome);
    
    public Set<String> getFeatureTypes();
    
    public FeatureTrackTableModel getTableModel();
    
}
