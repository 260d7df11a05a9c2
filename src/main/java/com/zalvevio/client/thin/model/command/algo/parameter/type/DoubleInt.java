/*
 * Pairs two int values in a bean that GWT RPC and Java serialization can carry; the no-argument
 * constructor leaves both at zero.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class DoubleInt implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private int integer1;
    private int integer2;

    public DoubleInt() {
    }

    /**
     * Sets the fields in argument order, so new DoubleInt(3, 7) gives getInteger1 3 and
     * getInteger2 7.
     */
    public DoubleInt(int integer1, int integer2) {
        this.integer1 = integer1;
        this.integer2 = integer2;
    }

    public int getInteger1() {
        return integer1;
    }

    public int getInteger2() {
        return integer2;
    }

    public void setInteger1(int integer1) {
        this.integer1 = integer1;
    }

    public void setInteger2(int integer2) {
        this.integer2 = integer2;
    }
}
