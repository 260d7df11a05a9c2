package com.zalvevio.api.clc.commands.direct.model.devops;

import java.io.Serializable;

/**
 * The configurations that a DevOps push hands to the server's {@link DevOpsApi} command. No part
 * reads or fills its contents, so it carries none yet.
 */
public class DevOpsPushOperations implements Serializable {

	private static final long serialVersionUID = 1L;
}
