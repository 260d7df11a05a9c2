/*
 * Wraps a string-keyed map of Serializable values. The map is either supplied and used as given,
 * or built from an algorithm. In that case the algorithm's name is stored under "AlgoName" and
 * each of its parameters under the parameter's own key.
 */
package com.zalvevio.datatypes.bioinformatics.samplereport;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.parameter.Parameter;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportDataItemMetadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SampleReportDataItemMetadataImpl implements SampleReportDataItemMetadata {

	private Map<String, Serializable> map;
	
	public SampleReportDataItemMetadataImpl(Map<String, Serializable> map) {
		this.map = map;
	}

	public SampleReportDataItemMetadataImpl(Algo algo) {
		this.map = new HashMap<>();
		this.map.put("AlgoName", algo.getName());
		HashMap<String, Parameter<?>> asMap = algo.getParameters().asMap();
		// Each Parameter object is cast to Serializable, so a parameter that is not serializable
		// throws ClassCastException. A parameter keyed "AlgoName" would overwrite the stored name.
		for(String key : asMap.keySet()) {
			this.map.put(key, (Serializable) asMap.get(key));
		}
	}

	public void put(String key, Serializable value) {
		this.map.put(key, value);
	}
	
	public Map<String, Serializable> getMap() {
		return this.map;
	}

	public Serializable getValue(String key) {
		return this.map.get(key);
	}

}
