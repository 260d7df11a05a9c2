package com.zalvevio.client.thin.model.command.clexe.postproc;

public class PostProcessAlgoInputObjectParam implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public PostProcessAlgoInputObjectParam() {
    }
}
