package com.zalvevio.client.thin.helper;

import com.zalvevio.client.thin.model.command.algo.ServerCommandAlgoParameters;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper for picking out parameter beans from an algo.
 */
public class AlgoParameterDestiller
{
    /**
     * Filters all beans with a value type of being a ClcURL from the given parameters.
     * @param params Given AlgoParameters
     * @return The filtered parameter beans
     */
    public static Map<String, AlgoParameterBean> getClcUrlParameters(ServerCommandAlgoParameters params)
    {
        return getClcUrlParameters(params.getAlgoBeanParameters());
    }

    /**
     * Filters all beans with a value type of being a ClcURL from the given parameter bean dictionary.
     * @param parameters Given parameters
     * @return The filtered parameters
     */
    public static Map<String, AlgoParameterBean> getClcUrlParameters(Map<String, AlgoParameterBean> parameters)
    {
        Map<String, AlgoParameterBean> filteredParams = new HashMap<String, AlgoParameterBean>();
        for (Map.Entry<String, AlgoParameterBean> entry : parameters.entrySet())
        {
            if (entry.getValue().getValueType() instanceof ValueTypeClcUrl)
            {
                filteredParams.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredParams;
    }
}
