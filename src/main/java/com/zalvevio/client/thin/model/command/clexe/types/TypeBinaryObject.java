package com.zalvevio.client.thin.model.command.clexe.types;

public class TypeBinaryObject extends com.zalvevio.client.thin.model.command.clexe.types.UserClArg implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.ThinBinaryData value;

    public TypeBinaryObject() {
    }

    public com.zalvevio.client.thin.model.ThinBinaryData getValue() {
        return value;
    }

    public void setValue(com.zalvevio.client.thin.model.ThinBinaryData arg0) {
        this.value = arg0;
    }
}
