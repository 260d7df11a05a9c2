package com.zalvevio.client.thin.model.command.clexe.types;

public class ContextSubstitutes implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ContextSubstitutes() {
    }
}
