/*
 * Checks that a set of read-mapping objects can be processed together. It returns null when they
 * can, or the first error message found. Every object must be one of three mapping kinds and must
 * not be de novo, all must be of the same kind as the first one, and all references must be
 * compatible with each other in pairs.
 */
package com.zalvevio.genomics.base.algo;

import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.AssemblySequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools.ReadMappingAndGenome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ReadMappingInputValidator {

	public static final String MULTIPLE_INPUT_WARNING = "Multiple input read mappings are NOT processed independently!";

	public static String validateObjects(ClcObject[] libs, ClcObject ref) {
		// The reference object is added after the libraries, so it must pass the same type checks.
		return validate(IterableTools.asIterable(libs, new ClcObject[] { ref }));
	}

	public static String validate(Iterable<? extends ClcObject> objects) {
		Iterator<? extends ClcObject> iter = objects.iterator();
		int refType = -1;
		List<ReadMappingAndGenome> readMappingsAndGenomes = new ArrayList<ReadMappingAndGenome>();
		while (iter.hasNext()) {
			ClcObject obj = iter.next();
			int type = -1;
			boolean denovo = false;
			if (obj instanceof MatchTrack) {
				// The type codes only group objects by kind; the first object's code sets refType,
				// and every later object must match it.
				type = 0;
			} else if (obj instanceof SequenceClusterList) {
				type = 3;
				SequenceClusterList scl = (SequenceClusterList)obj;
				denovo = scl.isDeNovoResult();
			} else if (obj instanceof AssemblySequenceCluster) {
				type = 1;
				denovo = ((AssemblySequenceCluster)obj).isDeNovoResult();
			}
			if (type < 0) {
				return "Unsupported read mapping data set.";
			}
			if (denovo) {
				return "De-novo assembly data cannot be used with this tool.";
			}
			if (refType < 0) {
				refType = type;
			}
			if (refType != type) {
				return "These data sets cannot be processed together.";
			}
			ReadMappingAndGenome readMappingAndGenome =
					ReadMappingTools.asReadMappingAndGenome(
							IterableTools.<ClcObject>getSingletonIterable(obj));
			readMappingsAndGenomes.add(readMappingAndGenome);
		}
		// An empty input reaches this point, because any failing object returns earlier from
		// inside the loop.
		if(readMappingsAndGenomes.size()==0) {
			return "No valid input found.";
		}
		// Every pair is compared once, so n inputs need n(n-1)/2 compatibility checks; the first
		// conflicting pair ends the check.
		for(int i=0; i<readMappingsAndGenomes.size(); ++i) {
			for(int j=i+1; j<readMappingsAndGenomes.size(); ++j) {
				if(!readMappingsAndGenomes.get(i).genome.isCompatible(readMappingsAndGenomes.get(j).genome)) {
					return "Data sets contain conflicting reference sequences.";
				}
			}
		}
		return null;
	}


}
