/*
 * Reports whether any Experiment in the input has an analysis column whose analysis enum equals
 * the given statistical analysis. Inputs that are not experiments are ignored. The scan returns
 * true at the first match, and returns false for an empty array or when nothing matches.
 */
package com.zalvevio.main.base.experiment;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.main.base.data.experiment.AnalysisKey;
import com.zalvevio.api.main.base.data.experiment.CustomAnalysisEnum;
import com.zalvevio.api.main.base.data.experiment.Experiment;
import com.zalvevio.api.main.base.data.experiment.StatisticalAnalysisEnum;

public class StatisticalAnalysisWizardWarningTools {
	
	public static boolean containsStatisticalAnalysisEnum(ClcObject[] input, StatisticalAnalysisEnum statEnum){
		for (int i = 0; i < input.length; i++) {
		if(input[i] instanceof Experiment){
			Experiment exp = (Experiment)input[i];
			for(AnalysisKey ak : exp.getAnalysisColumns().keySet()){
				CustomAnalysisEnum analysisEnum = ak.getAnalysisEnum();
				if(analysisEnum.equals(statEnum))
					return true;
			}
		}
		}
		return false;
	}

}
