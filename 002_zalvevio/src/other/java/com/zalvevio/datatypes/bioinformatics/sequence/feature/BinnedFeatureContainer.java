/*
 * Feature container whose per-type bins are BinnedFeatureBin instances. Its cleanup method does
 * nothing.
 */
package com.zalvevio.datatypes.bioinformatics.sequence.feature;

public class BinnedFeatureContainer extends AbstractFeatureContainer {

    public BinnedFeatureContainer(int length) {
        super(length);
    }
    
    FeatureBin createContainer(int start, int length) {
    	return new BinnedFeatureBin(start, length);
    }
	@Override
	public void cleanup() { }


}
