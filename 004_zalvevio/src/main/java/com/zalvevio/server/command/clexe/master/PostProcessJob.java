package com.zalvevio.server.command.clexe.master;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.util.Map;

/**
 * Holds what the post-process step needs. The fields are public and mutable, and the map is stored
 * as passed.
 */
public class PostProcessJob {
	
	// Store all info needed to start the post process step in the algo
	public ServerCommandReference commandReference;
	public Map<String,String> userArgIdToPostProcessAlgoParamIdMap;
	public String userArgId;

	public PostProcessJob(
			ServerCommandReference commandReference,
			Map<String, String> userArgIdToPostProcessAlgoParamIdMap,
			String userArgId) {
		this.commandReference = commandReference;
		this.userArgIdToPostProcessAlgoParamIdMap = userArgIdToPostProcessAlgoParamIdMap;
		this.userArgId = userArgId;
	}

}
