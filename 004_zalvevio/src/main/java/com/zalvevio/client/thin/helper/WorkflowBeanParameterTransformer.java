/*
 * Walks every entry of the model parameter map and changes the workflow map in place. Ids found
 * only on the workflow side, or with a null bean on either side, keep their beans untouched, and
 * no entries are ever added.
 */
package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.Map;
import java.util.Set;

/**
 * Copies parameter meta information (value type, multiplicity and parameter group)
 * from model parameter beans to the matching workflow parameter beans.
 */
public class WorkflowBeanParameterTransformer {

	public void transferParameterMetaInformation(ServerCommandAlgoParameters modelAlgoParams, ServerCommandAlgoParameters workflowAlgoParams) {
		Map<String, AlgoParameterBean> modelParamsBeans = modelAlgoParams.getAlgoBeanParameters();
		Map<String, AlgoParameterBean> workflowParamsBeans = workflowAlgoParams.getAlgoBeanParameters();
		Set<Map.Entry<String, AlgoParameterBean>> entrySet = modelParamsBeans.entrySet();
		for (Map.Entry<String, AlgoParameterBean> entry : entrySet) {
			String paramId = entry.getKey();
			AlgoParameterBean modelAlgoParamBean = entry.getValue();
			AlgoParameterBean workflowAlgoParamBean = workflowParamsBeans.get(paramId);
			// An id missing from the workflow map gives null here and is skipped, so the workflow
			// side never gains parameters.
			if (modelAlgoParamBean == null || workflowAlgoParamBean == null)
				continue;
			// mergeParameters changes and returns the same target bean, so this put stores the
			// existing object again under its existing key.
			workflowParamsBeans.put(paramId, mergeParameters(modelAlgoParamBean, workflowAlgoParamBean));
		}
	}

	/**
	 * Only these three properties are copied; every other property of target keeps its value.
	 */
	private AlgoParameterBean mergeParameters(AlgoParameterBean source, AlgoParameterBean target) {
		target.setValueType(source.getValueType());
		target.setMultiplicity(source.getMultiplicity());
		target.setParameterGroup(source.getParameterGroup());
		return target;
	}
}
