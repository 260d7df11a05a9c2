package com.zalvevio.client.thin.model.command.algo.parameter;

public class AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String fullClassName;

    public AlgoParameterValueType() {
    }

    public static com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType createFromName(java.lang.String className) {
        if (className == null) {
            return null;
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeBoolean();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeByte();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrl();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlFile();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeClcUrlObject();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeDouble();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeEnum();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeGeneticCode")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeGeneticCode();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeInteger();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeLong();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypePassword();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeSampleId();
        }
        if (className.equals("com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString")) {
            return new com.zalvevio.client.thin.model.command.algo.parameter.type.ValueTypeString();
        }
        return null;
    }

    public String getFullClassName() {
        return fullClassName;
    }
}
