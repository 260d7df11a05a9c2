/*
 * Annotates every copy-number region in a mapper with an Impact built from the given p-value
 * cutoff and amplification and deletion thresholds. It then points each of that region's target
 * records back to the region through setLargeCnv, changing the model data in place.
 */
package com.zalvevio.plugins.cnvdetection.cnv.impact;

import com.zalvevio.plugins.cnvdetection.cnv.CnvChromosomeModelDataMapper;
import com.zalvevio.plugins.cnvdetection.cnv.CnvRegionModelData;
import com.zalvevio.plugins.cnvdetection.cnv.CnvTargetModelData;

import java.util.Iterator;

public class ImpactAnnotator {

	public static void integrateCnvs(CnvChromosomeModelDataMapper<CnvRegionModelData> cnvRegionMapper,
	                                 double significance,
	                                 double strengthThresholdAmplification,
	                                 double strengthThresholdDeletion) {

		final Iterator<CnvRegionModelData> iterator = cnvRegionMapper.getModelDataIterator();
        while (iterator.hasNext()) {
            final CnvRegionModelData d = iterator.next();
            // The significance argument is the p-value cutoff, and each region gets an Impact of
            // its own before its targets are linked.
            final Impact impact = Impact.createBasicImpact(d, significance, strengthThresholdAmplification, strengthThresholdDeletion);
            d.setImpact(impact);
            for (final CnvTargetModelData m : d.getTargetModelDatas())
            	m.setLargeCnv(d);
        }

    }

}
