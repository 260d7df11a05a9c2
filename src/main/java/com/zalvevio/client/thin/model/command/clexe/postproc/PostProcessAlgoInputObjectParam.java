package com.zalvevio.client.thin.model.command.clexe.postproc;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class PostProcessAlgoInputObjectParam implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public PostProcessAlgoInputObjectParam() {
    }
}
