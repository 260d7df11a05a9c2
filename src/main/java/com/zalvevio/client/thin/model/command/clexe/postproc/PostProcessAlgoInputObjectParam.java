package com.zalvevio.client.thin.model.command.clexe.postproc;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterBean;
import com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject;

import java.io.Serializable;
import java.util.Map;

/**
 * The input objects of a post-processing algorithm, offered beside its parameters as the place a
 * user argument's data can go: the key is {@link #INPUT_OBJECT_PARAM_ID}, the value a parameter of
 * data locations.
 */
public class PostProcessAlgoInputObjectParam implements Map.Entry<String, AlgoParameterBean>, Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public static final String INPUT_OBJECT_PARAM_ID = "postProcessAlgoInputObjects";

    private AlgoParameterBean value;

    public PostProcessAlgoInputObjectParam() {
        ValueTypeClcUrlObject valueType = new ValueTypeClcUrlObject();
        valueType.setFullClassName(ClcUrlParameter.class.getName());
        value = new AlgoParameterBean();
        value.setValueType(valueType);
        value.setShortDescription("Input objects");
        value.setMandatory(true);
    }

    @Override
    public String getKey() {
        return INPUT_OBJECT_PARAM_ID;
    }

    @Override
    public AlgoParameterBean getValue() {
        return value;
    }

    @Override
    public AlgoParameterBean setValue(AlgoParameterBean value) {
        AlgoParameterBean old = this.value;
        this.value = value;
        return old;
    }
}
