package com.zalvevio.client.thin.model.bulk;

public class ServerApiMethodInvocation implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object methodName;
    private java.lang.String name;
    private java.util.ArrayList<java.lang.Object> arrayList;
    private java.util.List<java.lang.Object> list;

    public ServerApiMethodInvocation() {
    }

    public ServerApiMethodInvocation(java.lang.String name, java.util.ArrayList<java.lang.Object> arg1) {
        this.name = name;
        this.arrayList = arg1;
    }

    public ServerApiMethodInvocation(java.lang.String name, java.util.List<java.lang.Object> arg1) {
        this.name = name;
        this.list = arg1;
    }

    public java.lang.Object getMethodName() {
        return methodName;
    }
}
