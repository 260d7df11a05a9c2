package com.zalvevio.client.thin.transformation;

import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * A class used to transform workflow command parameters from one workflow
 * version to another.
 *
 */
public class WorkflowBeanParameterTransformer {

    /**
     * Transfers the meta information from the source parameters to the target
     * parameters. Only beans with matching keys in the algo bean parameter map
     * are transferred.
     *
     * @param sourceCommandParameters
     *            the parameters to take the meta information from
     * @param targetCommandParameters
     *            the parameters receiving the meta information
     */
    public void transferParameterMetaInformation(ServerCommandAlgoParameters sourceCommandParameters, ServerCommandAlgoParameters targetCommandParameters) {
        Map<String, AlgoParameterBean<?>> sourcePropertyMap = sourceCommandParameters.getAlgoBeanParameters();
        Map<String, AlgoParameterBean<?>> targetPropertyMap = targetCommandParameters.getAlgoBeanParameters();

        Set<Entry<String, AlgoParameterBean<?>>> entrySet = sourcePropertyMap.entrySet();
        for (Iterator<Entry<String, AlgoParameterBean<?>>> iterator = entrySet.iterator(); iterator.hasNext();) {
            Entry<String, AlgoParameterBean<?>> entry = iterator.next();

            String key = entry.getKey();
            AlgoParameterBean<?> sourceBean = entry.getValue();
            AlgoParameterBean<?> targetBean = targetPropertyMap.get(key);

            if ((sourceBean != null) && (targetBean != null)) {
                AlgoParameterBean<?> mergedBean = mergeParameters(sourceBean, targetBean);
                targetPropertyMap.put(key, mergedBean);

            }
        }
    }

    private AlgoParameterBean<?> mergeParameters(AlgoParameterBean<?> sourceBean, AlgoParameterBean<?> targetBean) {
        targetBean.setValueType(sourceBean.getValueType());
        return targetBean;
    }
}
