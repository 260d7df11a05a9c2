/*
 * Lists why a provider cannot meet the given requirements; an empty result means the provider is
 * suitable.
 */
package com.zalvevio.api.genomics.base.rnaseq.readmapper;

import com.zalvevio.api.genomics.base.rnaseq.RnaSeqRequirements;

import java.util.ArrayList;
import java.util.Collection;

public class RnaSeqReadMapperRequirementsChecker {
	public static Collection<? extends String> checkRequirements(RnaSeqReadMapperProvider readMapperProvider, RnaSeqRequirements requirements) {
		Collection<String> problems = new ArrayList<>();
		// Each requirement adds a problem only when it is requested and the provider lacks the
		// matching capability; unmapped output and paired reads are not checked here.
		if (requirements.isPreserveInputReadsOrder() && !readMapperProvider.canPreserveInputReadsOrder()) {
			problems.add("The read mapper is not able to preserve order of reads");
		}
		if (requirements.isPreserveInputReadAnnotations() && !readMapperProvider.canPreserveInputReadAnnotations()) {
			problems.add("The read mapper is not able to preserve annotations");
		}
		return problems;
	}
}
